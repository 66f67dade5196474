/*
 * Robolectric test of the settings screen opened from the main menu. It checks that the preference
 * keys exist and picks list entries through the choose helper. It then verifies that a newly built
 * MainActivity and the station position service read the changed values.
 */
package net.lanvefen.android.subwayforseoul;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.widget.ListView;

import net.lanvefen.android.subwayforseoul.activity.MainActivity;
import net.lanvefen.android.subwayforseoul.activity.SettingsActivity;
import net.lanvefen.android.subwayforseoul.common.StationAlarmUtils;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

public class SettingsTest extends AppTestBase {

    /** Taps the setting, then the entry, as a user does. */
    private static void choose(SettingsActivity settings, String key, int entry) throws Exception {
        ListView list = settings.findViewById(android.R.id.list);
        // Clicks each row whose preference key matches. getChildAt(i) is the row for adapter
        // position i only while the list is not scrolled.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (key.equals(((android.preference.Preference) list.getAdapter().getItem(i)).getKey())) {
                list.performItemClick(list.getChildAt(i), i, i);
            }
        }
        idleFor(100);
        // The latest dialog is the entry list opened by the clicked preference, and entry is a
        // zero-based position in it.
        ListView entries = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        entries.performItemClick(entries.getChildAt(entry), entry, entry);
        idleFor(100);
    }

    @Test
    @SuppressWarnings("deprecation")
    public void settingsFromMenuChangeWhatTheAppThenReads() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Before any change, the main activity requests portrait.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, main.getRequestedOrientation());
        shadowOf(main).clickMenuItem(R.id.action_settings);
        Intent intent = shadowOf(main).getNextStartedActivity();
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, intent).setup().get();
        idleFor(100);

        assertTrue((settings.getSupportActionBar().getDisplayOptions() & androidx.appcompat.app.ActionBar.DISPLAY_HOME_AS_UP) != 0);
        for (String key : new String[]{"setting_screen_orientation", "setting_detect_interval", "setting_notification_toast_use",
                "setting_alarm_vibrator_use", "setting_alarm_sound_use"}) {
            assertNotNull(key, settings.findPreference(key));
        }

        choose(settings, "setting_screen_orientation", 1);
        // Orientation is applied when the activity is built, so only a new MainActivity shows the
        // change; entry 1 gives landscape.
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, main.getRequestedOrientation());

        choose(settings, "setting_detect_interval", 2);
        // Entry 2 of the interval setting shows up as a 30000 ms repeat interval once starting the
        // service schedules its alarm.
        StationAlarmUtils.startStationPositionService(context);
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(android.content.Context.ALARM_SERVICE);
        assertEquals(30000, shadowOf(alarmManager).getNextScheduledAlarm().getIntervalMs());

        // The up button finishes the settings activity.
        shadowOf(settings).clickMenuItem(android.R.id.home);
        assertTrue(settings.isFinishing());
    }
}
