package com.BradeNia.chipread2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;

import com.BradeNia.MainMenuButton;
import com.BradeNia.stubs.ShadowNfcV;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import java.time.LocalTime;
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
        assertEquals(2, top.GetNfsStatus());
        String clock = ReflectionHelpers.getField(top, "Time");
        long now = (System.currentTimeMillis() + TimeZone.getDefault().getRawOffset()) / 1000 % 86400;
        long gap = Math.abs(LocalTime.parse(clock).toSecondOfDay() - now);
        assertTrue(clock, Math.min(gap, 86400 - gap) <= 2);
        assertEquals(View.VISIBLE, app.findViewById(R.id.setStationActivity1).getVisibility());
        assertEquals(View.VISIBLE, app.findViewById(R.id.chessTable1).getVisibility());
        assertEquals(View.GONE, app.findViewById(R.id.setChipActivity1).getVisibility());
        assertEquals(View.GONE, app.findViewById(R.id.Settings).getVisibility());
    }
}
