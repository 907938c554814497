/*
 * Helpers that every screen test goes through. launch resets the app's static state and starts the
 * main screen on a phone with NFC, hold delivers a chip, and clockAt moves the local clock. run
 * lets real timer threads and the main looper advance together, and stop cancels a screen's two
 * timers so they do not run on into later tests.
 */
package com.BradeNia.chipread2;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.os.Looper;

import com.BradeNia.ReadSfrBase;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNfcAdapter;

import java.time.Duration;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

/** The phone's part in a run: NFC hardware, the launcher's start, a chip held to it, time. */
final class Phone {
    private Phone() {}

    /** Starts SFRChipReadActivity as the launcher does, on a phone with NFC. */
    static ActivityController<SFRChipReadActivity> launch() {
        // These static fields outlive a screen, so each launch clears what an earlier one left.
        SFRChipReadActivity.ChipOps.tagV = null;
        SFRChipReadActivity.ChipOps.Status = 0;
        SFRChipReadActivity.ChipOps.write_time = 0;
        ReadSfrBase.localDir = "";
        ShadowNfcAdapter.setNfcHardwareExists(true);
        PackageManager pm = RuntimeEnvironment.getApplication().getPackageManager();
        shadowOf(pm).setSystemFeature(PackageManager.FEATURE_NFC, true);
        Intent launcher = pm.getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        return Robolectric.buildActivity(SFRChipReadActivity.class, launcher).setup();
    }

    /** Holds a chip to the phone: the TECH_DISCOVERED intent with its tag. */
    static void hold(ActivityController<SFRChipReadActivity> screen, Tag chip) {
        screen.newIntent(new Intent(NfcAdapter.ACTION_TECH_DISCOVERED).putExtra(NfcAdapter.EXTRA_TAG, chip));
    }

    /** Sets the phone's time zone so that its clock reads secondOfDay now. */
    static void clockAt(int secondOfDay) {
        // The offset is secondOfDay seconds minus the UTC time of day, so local time lands on
        // secondOfDay: 36010 reads 10:00:10, then moves on with the real clock.
        TimeZone.setDefault(new SimpleTimeZone((int) (secondOfDay * 1000L - System.currentTimeMillis() % 86400000), "test"));
    }

    /** Lets the clock's timers run for ms and the screen take what they post. */
    static void run(long ms) throws InterruptedException {
        long end = System.currentTimeMillis() + ms;
        // Real sleeps let the timer threads work, and looper idling runs what they post; run(0)
        // still makes one 50 ms step.
        do {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        } while (System.currentTimeMillis() < end);
    }

    /** Stops the clock of a screen, whose timers would outlive it. */
    static void stop(SFRChipReadActivity screen) {
        screen.clockTimer.cancel();
        screen.clockTimer1.cancel();
    }
}
