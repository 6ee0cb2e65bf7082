/*
 * Robolectric tests for the push quiet-hours screen. A switch enables two hour pickers, and save
 * stores the hours in PrefsStore, gives the push SDK a silent period and finishes. The settings
 * fragment then shows the saved range, and reopening the screen reads the stored hours back. Back
 * leaves without storing anything.
 */
package com.pelnevo.forum.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import androidx.appcompat.app.AppCompatActivity;

import app.home.SettingsFragment;
import app.util.PrefsStore;

import com.igexin.sdk.PushManager;
import com.pelnevo.forum.R;

import java.lang.reflect.Field;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import testsupport.ForumStub;

@RunWith(RobolectricTestRunner.class)
public class PushSettingsActivityTest {
    private final Context ctx = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        ForumStub.start();
    }

    /** The silent period the Getui stand-in was given (the SDK has no getter). */
    private int silent(String field) throws Exception {
        Field f = PushManager.class.getDeclaredField(field);
        f.setAccessible(true);
        return f.getInt(PushManager.getInstance());
    }

    /**
     * Hosts a new SettingsFragment in a bare activity with commitNow, so its views exist before
     * quietHoursText is read.
     */
    private String settingsQuietText() {
        AppCompatActivity host = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        SettingsFragment f = new SettingsFragment();
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, f).commitNow();
        return f.quietHoursText.getText().toString();
    }

    @Test
    public void quietHoursAreSavedShownBySettingsAndGivenToThePushSdk() throws Exception {
        PushSettingsActivity a = Robolectric.buildActivity(PushSettingsActivity.class).setup().get();
        // Defaults before any save: switch off, pickers disabled, start 23 and end 7.
        assertFalse(a.quietSwitch.isChecked());
        assertFalse(a.startPicker.isEnabled());
        assertEquals(23, a.startPicker.getValue());
        assertEquals(7, a.endPicker.getValue());

        a.quietSwitch.setChecked(true);
        assertTrue(a.startPicker.isEnabled());
        a.startPicker.setValue(22);
        a.endPicker.setValue(6);
        a.findViewById(R.id.saveButton).performClick();
        assertEquals("已保存", ShadowToast.getTextOfLatestToast());
        assertTrue(a.isFinishing());
        assertTrue(PrefsStore.isPushQuietEnabled(ctx));
        assertEquals(22, PrefsStore.getPushQuietStart(ctx));
        assertEquals(6, PrefsStore.getPushQuietEnd(ctx));
        assertEquals(22, silent("silentBeginHour"));
        // The silent duration counts hours across midnight: from 22 to 6 is 24 - 22 + 6 = 8.
        assertEquals(8, silent("silentDuration"));
        assertEquals("22:00-06:00", settingsQuietText());

        // Off again: the hours stay for next time, the SDK's silent period ends.
        PushSettingsActivity b = Robolectric.buildActivity(PushSettingsActivity.class).setup().get();
        // A new screen restores the switch and the start hour from PrefsStore.
        assertTrue(b.quietSwitch.isChecked());
        assertEquals(22, b.startPicker.getValue());
        b.quietSwitch.setChecked(false);
        b.findViewById(R.id.saveButton).performClick();
        assertFalse(PrefsStore.isPushQuietEnabled(ctx));
        // Saving with the switch off sets the SDK's silent duration to 0, and the settings text
        // shows the off state.
        assertEquals(0, silent("silentDuration"));
        assertEquals("未开启", settingsQuietText());
    }

    @Test
    public void backLeavesWithoutSaving() {
        PushSettingsActivity a = Robolectric.buildActivity(PushSettingsActivity.class).setup().get();
        a.quietSwitch.setChecked(true);
        a.findViewById(R.id.backButton).performClick();
        assertTrue(a.isFinishing());
        // Back discards the switch change, so the stored flag keeps its default of false.
        assertFalse(PrefsStore.isPushQuietEnabled(ctx));
    }
}
