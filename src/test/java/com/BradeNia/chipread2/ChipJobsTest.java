/*
 * Drives the main screen with a blank chip held to it and no base loaded, and checks the chip
 * blocks right after each action. The screen reads the chip on its own timer and shows blocks 1 to
 * 6 as text lines. The keypad, the raw text box and the station row each write blocks when their
 * button is clicked. Phone.run lets the timers work between steps, and close cancels them after
 * every test.
 */
package com.BradeNia.chipread2;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Environment;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.BradeNia.KeyNumTable;
import com.BradeNia.MainMenuButton;
import com.BradeNia.stubs.ShadowNfcV;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.LocalTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TimeZone;

/** Jobs 1 to 5: the main screen with a chip held to the phone. */
@RunWith(RobolectricTestRunner.class)
public class ChipJobsTest {
    private ActivityController<SFRChipReadActivity> screen;
    private SFRChipReadActivity app;

    @Before
    public void open() {
        screen = Phone.launch();
        app = screen.get();
        Phone.hold(screen, ShadowNfcV.newChip());
    }

    @After
    public void close() {
        Phone.stop(app);
    }

    @Test
    public void screenOpensWithClockChipMarkStationRowAndTable() throws Exception {
        Phone.run(1200);
        MainMenuButton top = app.findViewById(R.id.TopButton);
        // Status 2 is what the top button reports while a chip answers; after takeAway it drops to
        // 1.
        assertEquals(2, top.GetNfcStatus());
        String clock = ReflectionHelpers.getField(top, "Time");
        // Takes local seconds of the day from the raw zone offset. The gap is measured around
        // midnight, so 86399 and 1 count as 2 s apart.
        long now = (System.currentTimeMillis() + TimeZone.getDefault().getRawOffset()) / 1000 % 86400;
        long gap = Math.abs(LocalTime.parse(clock).toSecondOfDay() - now);
        assertTrue(clock, Math.min(gap, 86400 - gap) <= 2);
        assertEquals(View.VISIBLE, app.findViewById(R.id.setStationActivity1).getVisibility());
        assertEquals(View.VISIBLE, app.findViewById(R.id.chessTable1).getVisibility());
        assertEquals(View.GONE, app.findViewById(R.id.setChipActivity1).getVisibility());
        assertEquals(View.GONE, app.findViewById(R.id.Settings).getVisibility());
    }

    @Test
    public void chipIsReadEverySecondUntilItIsGone() throws Exception {
        // Block n gets bytes 11 22 33 40+n in hex. Each shown line is its block in reverse byte
        // order, so block 1 reads 41:33:22:11.
        for (int n = 1; n <= 6; n++) ShadowNfcV.setBlock(n, (byte) 0x11, (byte) 0x22, (byte) 0x33, (byte) (0x40 + n));
        Phone.run(1500);
        assertEquals(Arrays.asList("41:33:22:11", "42:33:22:11", "43:33:22:11", "44:33:22:11",
                "45:33:22:11", "46:33:22:11"), chipLines());
        ShadowNfcV.setBlock(2, (byte) 0xa1, (byte) 0xb2, (byte) 0xc3, (byte) 0xd4);
        // A block changed on the chip shows at the next read, with no action on the screen.
        Phone.run(1500);
        assertEquals("d4:c3:b2:a1", chipLines().get(1));
        ShadowNfcV.takeAway();
        Phone.run(1500);
        assertEquals(1, ((MainMenuButton) app.findViewById(R.id.TopButton)).GetNfcStatus());
    }

    @Test
    public void closedScreenReadsNoMore() throws Exception {
        screen.pause().stop().destroy();
        Phone.run(100); // a read posted before the close lands now
        List<String> closed = chipLines();
        ActivityController<SFRChipReadActivity> again = Phone.launch();
        // newChip wipes the shared chip memory, so block 1 then holds only what is set below.
        Phone.hold(again, ShadowNfcV.newChip());
        ShadowNfcV.setBlock(1, (byte) 1, (byte) 2, (byte) 3, (byte) 4);
        Phone.run(1500);
        Phone.stop(again.get());
        // The destroyed screen's text must stay as it was right after the close, even though
        // another screen read a chip with new data.
        assertEquals(closed, chipLines());
    }

    @Test
    public void keypadNumberIsWrittenWithTimeShownAndListed() throws Exception {
        app.findViewById(R.id.TopButton).performClick();
        Phone.run(100);
        assertEquals(View.VISIBLE, app.findViewById(R.id.setChipActivity1).getVisibility());
        TextView number = app.findViewById(R.id.textViewSC2);
        // Keys count row by row from the top left of a 3-by-4 pad: keys 6, 7 and 8 type 1, 2 and
        // 3, and key 11 clears.
        touchKeys(6, 7, 8);
        assertEquals("123", number.getText().toString());
        touchKeys(11);
        assertEquals("", number.getText().toString());
        touchKeys(6, 7, 8);
        app.findViewById(R.id.WriteChipSCBut).performClick();

        // 123 is 0x7b, written in the last byte of block 3.
        assertArrayEquals(new byte[] {0, 0, 0, 0x7b}, ShadowNfcV.block(3));
        assertArrayEquals(new byte[] {0, (byte) 0xf2, 0, 5}, ShadowNfcV.block(4));
        byte[] time = ShadowNfcV.block(1), end = ShadowNfcV.block(5);
        assertEquals(0, time[3]);
        assertEquals((byte) 0xf2, end[3]);
        // Block 5 repeats block 1's first three bytes, the written time, which bcdSeconds must
        // read as within 2 s of now.
        assertArrayEquals(Arrays.copyOf(time, 3), Arrays.copyOf(end, 3));
        long now = (System.currentTimeMillis() + TimeZone.getDefault().getRawOffset()) / 1000 % 86400;
        assertTrue(Math.abs(bcdSeconds(time) - now) <= 2);
        assertEquals("123", ReflectionHelpers.getField(app.findViewById(R.id.TopButton), "ChipNum"));
        assertEquals("", number.getText().toString());
        List<String> listed = Files.readAllLines(new File(Environment.getExternalStorageDirectory(), "StartList.txt").toPath());
        // The last line of StartList.txt must be the number, a tab and HH:MM:SS.
        assertTrue(listed.get(listed.size() - 1).matches("123\\t\\d\\d:\\d\\d:\\d\\d"));
    }

    @Test
    public void numberThatTheChipDoesNotTakeIsNotReportedWritten() {
        // Block 3 refuses the write, so the screen must neither report the number as written nor
        // list it.
        ShadowNfcV.lock(3);
        ((TextView) app.findViewById(R.id.textViewSC2)).setText("123");
        app.findViewById(R.id.WriteChipSCBut).performClick();
        assertArrayEquals(new byte[4], ShadowNfcV.block(3));
        assertFalse(new File(Environment.getExternalStorageDirectory(), "StartList.txt").exists());
    }

    @Test
    public void clearBoxZeroesBlocksSixToFifty() {
        for (int n = 6; n <= 51; n++) ShadowNfcV.setBlock(n, (byte) 9, (byte) 9, (byte) 9, (byte) 9);
        ((CheckBox) app.findViewById(R.id.ClearBox)).setChecked(true);
        ((TextView) app.findViewById(R.id.textViewSC2)).setText("12345");
        app.findViewById(R.id.WriteChipSCBut).performClick();
        assertArrayEquals(new byte[] {0, 0, 61, (byte) 145}, ShadowNfcV.block(3));
        // With ClearBox checked, the write zeroes blocks 6 to 50, and block 51 keeps its 9s.
        for (int n = 6; n <= 50; n++) assertArrayEquals(new byte[4], ShadowNfcV.block(n));
        assertArrayEquals(new byte[] {9, 9, 9, 9}, ShadowNfcV.block(51));
    }

    @Test
    public void emptyZeroOrTooLargeNumberWritesNothing() {
        TextView number = app.findViewById(R.id.textViewSC2);
        // Empty, zero and 70000 are each refused, and the field is still cleared.
        for (String typed : new String[] {"", "0", "70000"}) {
            number.setText(typed);
            app.findViewById(R.id.WriteChipSCBut).performClick();
            assertArrayEquals(new byte[4], ShadowNfcV.block(3));
            assertEquals("", number.getText().toString());
        }
    }

    @Test
    public void rawLinesAreWrittenToBlocksAndReadBack() throws Exception {
        ((EditText) app.findViewById(R.id.ChipInfo)).setText("01:02:03:04\n0a:0b:0c:0d\n05::zz:08");
        // Each line goes to one block from block 1, bytes in reverse. An empty or non-hex field
        // becomes 0, so 05::zz:08 writes {8, 0, 0, 5} to block 3.
        app.findViewById(R.id.WriteChipInfo).performClick();
        assertArrayEquals(new byte[] {4, 3, 2, 1}, ShadowNfcV.block(1));
        assertArrayEquals(new byte[] {8, 0, 0, 5}, ShadowNfcV.block(3));
        Phone.run(1500);
        assertEquals(Arrays.asList("01:02:03:04", "0a:0b:0c:0d"), chipLines().subList(0, 2));
    }

    @Test
    public void stationIsSetUpAndCountsDownWithAStartDelay() throws Exception {
        ((EditText) app.findViewById(R.id.StartDelay)).setText("1");
        ((EditText) app.findViewById(R.id.editTextSS1)).setText("31");
        app.findViewById(R.id.WriteChipBut).performClick();
        assertArrayEquals(new byte[4], ShadowNfcV.block(2));
        assertArrayEquals(new byte[4], ShadowNfcV.block(3));
        assertArrayEquals(new byte[] {0, 0, 1, 0}, ShadowNfcV.block(4));
        byte[] station = ShadowNfcV.block(5);
        assertEquals(31, station[3]);
        // The station time is now plus the one-minute delay plus 4 s, in local seconds of the day,
        // checked to within 1 s.
        long due = (System.currentTimeMillis() + TimeZone.getDefault().getRawOffset() + 60000) / 1000 % 86400 + 4;
        assertTrue(Math.abs(bcdSeconds(station) - due) <= 1);

        TextView row = app.findViewById(R.id.textViewSS2);
        // Waits up to 2 s for the countdown to replace the row's prompt.
        for (int i = 0; i < 20 && row.getText().toString().equals("Enter CP Number"); i++) Phone.run(100);
        ((TextView) app.findViewById(R.id.textViewSC2)).setText("5");
        app.findViewById(R.id.WriteChipSCBut).performClick();
        // A keypad write while the countdown runs leaves block 3 untouched.
        assertArrayEquals(new byte[4], ShadowNfcV.block(3));

        List<String> shown = new ArrayList<>(Arrays.asList(row.getText().toString()));
        // Collects each new row text, for up to 8 s, until the prompt returns after at least one
        // other text.
        for (int i = 0; i < 80 && !(shown.size() > 1 && row.getText().toString().equals("Enter CP Number")); i++) {
            Phone.run(100);
            String text = row.getText().toString();
            if (shown.isEmpty() || !shown.get(shown.size() - 1).equals(text)) shown.add(text);
        }
        assertEquals(Arrays.asList("3", "2", "1", "Press!", "Enter CP Number"), shown);
    }

    @Test
    public void stationNumberOutsideOneTo253WritesNothing() {
        ShadowNfcV.setBlock(5, (byte) 7, (byte) 7, (byte) 7, (byte) 7);
        for (String typed : new String[] {"abc", "300", "0"}) {
            ((EditText) app.findViewById(R.id.editTextSS1)).setText(typed);
            app.findViewById(R.id.WriteChipBut).performClick();
            assertArrayEquals(new byte[] {7, 7, 7, 7}, ShadowNfcV.block(5));
        }
        // A refused station number must not set ChipOps.write_time.
        assertFalse(SFRChipReadActivity.ChipOps.write_time > 0);
    }

    private List<String> chipLines() {
        return Arrays.asList(((EditText) app.findViewById(R.id.ChipInfo)).getText().toString().split("\n"));
    }

    /** Touches keys of the keypad by index through the panel's own touch listener. */
    private void touchKeys(int... keys) {
        KeyNumTable pad = app.findViewById(R.id.keyNumTable1);
        for (int key : keys) {
            // Gives the centre of key k in the pad's 3 columns and 4 rows: key 7 is at 1.5/3 of
            // the width and 2.5/4 of the height.
            float x = (key % 3 + 0.5f) * pad.getWidth() / 3, y = (key / 3 + 0.5f) * pad.getHeight() / 4;
            pad.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
            pad.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x, y, 0));
        }
    }

    /** Seconds of the day in a block's BCD seconds, minutes, hours. */
    private static long bcdSeconds(byte[] b) {
        // Each byte is printed as two hex digits and read as decimal, so 0x10 counts as 10: bytes
        // {0x15, 0x02, 0x10} give 10*3600 + 2*60 + 15 = 36135.
        return Long.parseLong(String.format("%02x", b[2])) * 3600 + Long.parseLong(String.format("%02x", b[1])) * 60
                + Long.parseLong(String.format("%02x", b[0]));
    }
}
