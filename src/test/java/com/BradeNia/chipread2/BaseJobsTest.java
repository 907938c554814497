/*
 * Drives the main screen with a start base read from an .sfr file that writeBase builds, on a
 * clock set to 10:00:10. The base holds 101 to 103 starting at 10:00, 104 at 10:01 and 105 at
 * 10:02. open launches the screen through Phone, and each test loads the base through the file
 * picker's result. Each test then lets the timers fill the table, taps or swipes it, and checks
 * the numbers shown, the chip blocks written and the files saved beside the base. Cells are read
 * by reflection from the table's field n, each holding a number and its start mark.
 */
package com.BradeNia.chipread2;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.BradeNia.ChessTable;
import com.BradeNia.FilesActivity;
import com.BradeNia.stubs.ShadowNfcV;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.TimeZone;

/** Jobs 6 to 13: the main screen with a loaded base, its clock at 10:00:10. */
@RunWith(RobolectricTestRunner.class)
public class BaseJobsTest {
    /**
     * Base times are milliseconds of the day: TEN is 36,000,000, which is 10:00:00.
     */
    private static final int MINUTE = 60000, TEN = 10 * 3600000;
    private final TimeZone zone = TimeZone.getDefault();
    /**
     * Holds every screen a test opens, relaunches included, so that close can cancel the timers of
     * each one.
     */
    private final List<SFRChipReadActivity> opened = new ArrayList<>();
    private ActivityController<SFRChipReadActivity> screen;
    private SFRChipReadActivity app;
    private File base;

    @Before
    public void open() throws Exception {
        Phone.clockAt(10 * 3600 + 10);
        base = new File(Environment.getExternalStorageDirectory(), "event/base.sfr");
        base.getParentFile().mkdirs();
        // number, start (ms of the day), start mark
        writeBase(base, new int[][] {{101, TEN, 0}, {102, TEN, 0}, {103, TEN, 0}, {104, TEN + MINUTE, 0},
                {105, TEN + 2 * MINUTE, 0}});
        launch();
    }

    @After
    public void close() {
        for (SFRChipReadActivity a : opened) Phone.stop(a);
        TimeZone.setDefault(zone);
    }

    private void launch() {
        screen = Phone.launch();
        app = screen.get();
        opened.add(app);
        Phone.hold(screen, ShadowNfcV.newChip());
    }

    /** Load base, and the file list answers with fileName. */
    private void load(String fileName) {
        // The click asks for FilesActivity with a result. Instead of running it, its answer with
        // the given file name is handed straight back.
        app.findViewById(R.id.LoadBaseBut).performClick();
        shadowOf(app).receiveResult(shadowOf(app).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                new Intent().putExtra("filename", fileName));
    }

    @Test
    public void loadBaseListsSfrFilesAndLoadsThePickedOne() throws Exception {
        new File(base.getParentFile(), "OLD.SFR").createNewFile();
        new File(base.getParentFile(), "notes.txt").createNewFile();
        app.findViewById(R.id.LoadBaseBut).performClick();
        ShadowActivity.IntentForResult asked = shadowOf(app).getNextStartedActivityForResult();
        assertEquals(FilesActivity.class.getName(), asked.intent.getComponent().getClassName());
        FilesActivity files = Robolectric.buildActivity(FilesActivity.class, asked.intent).setup().get();
        // Waits, for up to 100 steps of Phone.run(50), until the title reads Select .sfr File, and
        // only then reads the list.
        for (int i = 0; i < 100 && !"Select .sfr File".contentEquals(files.getTitle()); i++) Phone.run(50);
        ListView list = files.getListView();
        List<String> listed = new ArrayList<>();
        for (int i = 0; i < list.getCount(); i++) listed.add((String) list.getItemAtPosition(i));
        // Only .sfr names count, in either case: OLD.SFR is listed and notes.txt is not, and the
        // order is not checked.
        assertEquals(Set.of(base.getAbsolutePath(), new File(base.getParentFile(), "OLD.SFR").getAbsolutePath()),
                Set.copyOf(listed));
        int at = listed.indexOf(base.getAbsolutePath());
        list.performItemClick(null, at, at);
        assertEquals(Activity.RESULT_OK, shadowOf(files).getResultCode());
        Intent result = shadowOf(files).getResultIntent();
        assertEquals(base.getAbsolutePath(), result.getStringExtra("filename"));
        shadowOf(app).receiveResult(asked.intent, Activity.RESULT_OK, result);
        assertEquals(base.getAbsolutePath(), ((TextView) app.findViewById(R.id.textView2)).getText().toString());
        // An empty file name unloads the base, and the label shows the Russian no-base text.
        load("");
        assertEquals("Нет загруженной базы", ((TextView) app.findViewById(R.id.textView2)).getText().toString());
    }

    @Test
    public void secondLoadKeepsNoRowOfTheFirst() throws Exception {
        int[][] many = new int[4002][];
        for (int i = 0; i < many.length; i++) many[i] = new int[] {1000 + i, TEN + MINUTE, 0};
        writeBase(base, many);
        load(base.getAbsolutePath());
        many[0][0] = 0;
        writeBase(base, many);
        load(base.getAbsolutePath());
        screen.pause();
        // The pause saves ShrtBase.anr. Its expected size of 4001 rows of 9 bytes holds only if
        // the zero-number row is left out and nothing of the first load's 4002 rows remains.
        assertEquals(4001 * 9, new File(base.getParentFile(), "ShrtBase.anr").length());
    }

    @Test
    public void tableHoldsTheCompetitorsOfTheCurrentMinute() throws Exception {
        load(base.getAbsolutePath());
        Phone.run(1100);
        assertEquals(List.of(101, 102, 103), shown());
        // The reloaded base has only 101 at 10:00, so 102 and 103 from the first load must be gone
        // from the table.
        writeBase(base, new int[][] {{105, TEN + MINUTE, 0}, {101, TEN, 0}});
        load(base.getAbsolutePath());
        Phone.run(1100);
        assertEquals(List.of(101), shown());
    }

    @Test
    public void tableIsEmptyWithNoOneThisMinute() throws Exception {
        Phone.stop(app);
        // 10:05:10 falls in a minute in which no competitor of the base starts.
        Phone.clockAt(10 * 3600 + 5 * 60 + 10);
        launch();
        load(base.getAbsolutePath());
        Phone.run(1100);
        assertEquals(List.of(), shown());
    }

    @Test
    public void tapStartsCompetitorAndStartedOneAsksToResetItsMark() throws Exception {
        load(base.getAbsolutePath());
        Phone.run(1100);
        // Each cell is {number, start mark}; cell 1 is whichever competitor the table put second.
        int number = cells()[1][0];
        tapCell(1);
        // Block 3 holds the started number in its last byte, which is enough for the numbers under
        // 256 used here.
        assertArrayEquals(new byte[] {0, 0, 0, (byte) number}, ShadowNfcV.block(3));
        assertEquals(1, (int) cells()[1][1]);
        assertEquals("" + number, ReflectionHelpers.getField(app.findViewById(R.id.TopButton), "ChipNum"));

        // A second tap on a started competitor asks first: the negative button keeps its mark at
        // 1, and the positive one sets it back to 0.
        tapCell(1);
        AlertDialog asked = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Reset Start Mark", shadowOf(asked).getTitle().toString());
        asked.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        Phone.run(0);
        assertEquals(1, (int) cells()[1][1]);
        tapCell(1);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Phone.run(0);
        assertEquals(0, (int) cells()[1][1]);
    }

    @Test
    public void keypadNumberInTheBaseStartsThatCompetitor() throws Exception {
        load(base.getAbsolutePath());
        TextView number = app.findViewById(R.id.textViewSC2);
        // 104 starts at 10:01, outside the shown minute, yet the keypad path finds it in the base
        // and writes it without asking.
        number.setText("104");
        app.findViewById(R.id.WriteChipSCBut).performClick();
        assertArrayEquals(new byte[] {0, 0, 0, 104}, ShadowNfcV.block(3));
        // Unlike ChipJobsTest's keypad write with no base loaded, this write leaves StartList.txt
        // uncreated.
        assertFalse(new File(Environment.getExternalStorageDirectory(), "StartList.txt").exists());
        number.setText("104");
        app.findViewById(R.id.WriteChipSCBut).performClick();
        assertEquals("Reset Start Mark", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
    }

    @Test
    public void swipesShiftTheMinuteAndAnEarlyStartAsksFirst() throws Exception {
        load(base.getAbsolutePath());
        Phone.run(1100);
        ChessTable table = app.findViewById(R.id.chessTable1);
        // An upward swipe over most of the table's height moves it one minute on, to 10:01, where
        // only 104 starts.
        swipe(table.getWidth() / 2, table.getHeight() * 0.9f, table.getWidth() / 2, table.getHeight() * 0.1f);
        Phone.run(1100);
        assertEquals(List.of(104), shown());
        // Starting 104 a minute ahead of its 10:01 start first asks, under the Russian early-start
        // title, and writes nothing to block 3 until the positive button is pressed.
        tapCell(0);
        AlertDialog asked = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Раньше на 1 мин", shadowOf(asked).getTitle().toString());
        assertArrayEquals(new byte[4], ShadowNfcV.block(3));
        asked.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Phone.run(0);
        assertArrayEquals(new byte[] {0, 0, 0, 104}, ShadowNfcV.block(3));

        // A right-to-left swipe across the width brings the table back to the current minute.
        swipe(table.getWidth() * 0.9f, table.getHeight() / 2, table.getWidth() * 0.1f, table.getHeight() / 2);
        Phone.run(1100);
        assertEquals(List.of(101, 102, 103), shown());
    }

    @Test
    public void startDelayShiftsTableAndWrittenTime() throws Exception {
        load(base.getAbsolutePath());
        ((EditText) app.findViewById(R.id.StartDelay)).setText("2");
        // With a delay of 2, the shown minute moves to 10:02, where only 105 starts.
        Phone.run(1100);
        assertEquals(List.of(105), shown());
        tapCell(0);
        assertArrayEquals(new byte[] {0, 0, 0, 105}, ShadowNfcV.block(3));
        // Read the way bcdSeconds in ChipJobsTest reads a block, byte 1 is minutes and byte 2 is
        // hours, so 0x02 and 0x10 give 10:02, the delayed minute.
        assertEquals(0x02, ShadowNfcV.block(1)[1]);
        assertEquals(0x10, ShadowNfcV.block(1)[2]);
        ((EditText) app.findViewById(R.id.StartDelay)).setText("");
        Phone.run(1100);
        assertEquals(List.of(101, 102, 103), shown());
    }

    @Test
    public void saveDnsListsNotStartedCompetitorsBeforeThisMinute() throws Exception {
        // 91 at 9:58 and 93 at 9:59 have mark 0, 92 at 9:59 has mark 1, and 101 is in the current
        // minute, so only 91 and 93 may be listed.
        writeBase(base, new int[][] {{91, TEN - 2 * MINUTE, 0}, {92, TEN - MINUTE, 1}, {93, TEN - MINUTE, 0}, {101, TEN, 0}});
        load(base.getAbsolutePath());
        Phone.run(1100);
        app.findViewById(R.id.SaveDNSBut).performClick();
        assertEquals(List.of("91", "93"), Files.readAllLines(new File(base.getParentFile(), "dnsList.txt").toPath()));
    }

    @Test
    public void startMarksAreSavedAndLoadedByTheNextStart() throws Exception {
        load(base.getAbsolutePath());
        Phone.run(1100);
        int number = cells()[2][0];
        tapCell(2);
        screen.pause();
        assertTrue(new File(base.getParentFile(), "ShrtBase.anr").exists());
        Phone.stop(app);
        // This launch loads nothing, so the table and its marks can only come from the saved
        // ShrtBase.anr.
        launch();
        Phone.run(1100);
        assertEquals(List.of(101, 102, 103), shown());
        for (Integer[] cell : cells()) assertEquals(cell[0] == number ? 1 : 0, (int) cell[1]);
    }

    @Test
    public void topButtonAndBackSwitchPanels() {
        View top = app.findViewById(R.id.TopButton), table = app.findViewById(R.id.chessTable1),
                keypad = app.findViewById(R.id.setChipActivity1), settings = app.findViewById(R.id.Settings);
        top.performClick();
        assertEquals(View.VISIBLE, keypad.getVisibility());
        assertEquals(View.GONE, table.getVisibility());
        top.performClick();
        assertEquals(View.VISIBLE, table.getVisibility());
        assertEquals(View.GONE, keypad.getVisibility());
        top.performLongClick();
        assertEquals(View.VISIBLE, settings.getVisibility());
        assertEquals(View.GONE, table.getVisibility());
        top.performLongClick();
        assertEquals(View.VISIBLE, table.getVisibility());
        top.performLongClick();
        // Back closes an open panel first, whether settings or keypad, and finishes the activity
        // only when the table is showing.
        app.onBackPressed();
        assertEquals(View.GONE, settings.getVisibility());
        assertEquals(View.VISIBLE, table.getVisibility());
        assertFalse(app.isFinishing());
        top.performClick();
        app.onBackPressed();
        assertEquals(View.VISIBLE, table.getVisibility());
        assertFalse(app.isFinishing());
        app.onBackPressed();
        assertTrue(app.isFinishing());
    }

    /**
     * The table's private n array, one {number, start mark} per shown cell; shown() allows it to
     * be null.
     */
    private Integer[][] cells() {
        return ReflectionHelpers.getField(app.findViewById(R.id.chessTable1), "n");
    }

    /** The numbers that the start table shows. */
    private List<Integer> shown() {
        List<Integer> numbers = new ArrayList<>();
        if (cells() != null) for (Integer[] cell : cells()) numbers.add(cell[0]);
        numbers.sort(null);
        return numbers;
    }

    private void tapCell(int i) {
        ChessTable table = app.findViewById(R.id.chessTable1);
        int w = ReflectionHelpers.getField(table, "cellW"), h = ReflectionHelpers.getField(table, "cellH"),
                cols = ReflectionHelpers.getField(table, "cols");
        // Gives the centre of cell i in a grid of cols columns of w by h pixels: with 3 columns,
        // cell 4 is at 1.5w, 1.5h.
        float x = (i % cols + 0.5f) * w, y = (i / cols + 0.5f) * h;
        swipe(x, y, x, y);
    }

    /**
     * Sends a press at one point and a release at another with nothing between, so a tap is the
     * same call with both points equal.
     */
    private void swipe(float x0, float y0, float x1, float y1) {
        View table = app.findViewById(R.id.chessTable1);
        table.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x0, y0, 0));
        table.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x1, y1, 0));
    }

    /** A base in the layout that ReadSfrBase.loadFullbase reads, for day 1. */
    private static void writeBase(File file, int[][] competitors) throws Exception {
        // Competitor i's record sits at 114688 + 120 i, and the int at 32768 + 4 i points to it.
        // The record holds the number at +4, the start in ms at +100 and the start mark at +116,
        // all little-endian. For i = 2, the record is at 114928 and its pointer at 32776.
        int records = 114688;
        ByteBuffer b = ByteBuffer.allocate(records + 120 * competitors.length).order(ByteOrder.LITTLE_ENDIAN);
        b.putInt(0, 3000).putInt(4, 0).putInt(184, 1);
        for (int i = 0; i < competitors.length; i++) {
            int at = records + 120 * i;
            b.putInt(32768 + 4 * i, at);
            b.putInt(at + 4, competitors[i][0]).putInt(at + 100, competitors[i][1]).putInt(at + 116, competitors[i][2]);
        }
        Files.write(file.toPath(), b.array());
    }
}
