/*
 * Opens ModeSelect and checks three things. Its table view exists, its options menu holds the
 * settings item, and a click on Start asks for SFRChipReadActivity.
 */
package com.BradeNia.chipread2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.Menu;
import android.widget.PopupMenu;

import com.BradeNia.ChessTable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Job 14: ModeSelect's table, menu and Start control. */
@RunWith(RobolectricTestRunner.class)
public class ModeSelectTest {
    @Test
    public void showsTableAndMenuAndStartOpensTheMainScreen() {
        ModeSelect screen = Robolectric.setupActivity(ModeSelect.class);
        assertNotNull((ChessTable) screen.findViewById(R.id.chessTable1));
        // The PopupMenu only supplies an empty Menu for onCreateOptionsMenu to fill; it is never
        // shown.
        Menu menu = new PopupMenu(screen, screen.findViewById(R.id.BStart)).getMenu();
        assertTrue(screen.onCreateOptionsMenu(menu));
        assertNotNull(menu.findItem(R.id.action_settings));
        screen.findViewById(R.id.BStart).performClick();
        assertEquals(SFRChipReadActivity.class.getName(),
                shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
    }
}
