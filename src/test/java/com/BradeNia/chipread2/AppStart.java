/*
 * Runs the app once as a user would, with a blank chip held to it. It lets the timers work for two
 * seconds, prints the NFC status and the chip text the screen shows, then cancels the screen's
 * timers.
 */
package com.BradeNia.chipread2;

import android.widget.EditText;

import com.BradeNia.MainMenuButton;
import com.BradeNia.stubs.ShadowNfcV;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** The start (mvn -q test -Dtest=AppStart): the app on its host, a chip held to the phone. */
@RunWith(RobolectricTestRunner.class)
public class AppStart {
    @Test
    public void start() throws Exception {
        ActivityController<SFRChipReadActivity> screen = Phone.launch();
        Phone.hold(screen, ShadowNfcV.newChip());
        Phone.run(2000);
        SFRChipReadActivity app = screen.get();
        System.out.println("NFC status: " + ((MainMenuButton) app.findViewById(R.id.TopButton)).GetNfcStatus());
        System.out.print("Chip:\n" + ((EditText) app.findViewById(R.id.ChipInfo)).getText());
        Phone.stop(app);
    }
}
