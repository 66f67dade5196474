/*
 * Robolectric tests of the station arrival screen, StationFindActivity. Each test uses open to
 * store an alarm for one train and some station ids, then launches the screen with the intent
 * extras it expects. Tests drive the two SlideToUnlock controls with synthetic touches from slide.
 * They then check what the screen shows, whether it vibrates, how the ring volume changes and
 * which alarm preferences remain.
 */
package net.lanvefen.android.subwayforseoul;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import java.util.HashMap;
import java.util.Map;

import net.lanvefen.android.subwayforseoul.activity.StationFindActivity;
import net.lanvefen.android.subwayforseoul.common.SlideToUnlock;
import net.lanvefen.android.subwayforseoul.common.StationAlarmUtils;
import net.lanvefen.android.subwayforseoul.pojo.PojoRealtimePosition;
import net.lanvefen.android.subwayforseoul.pojo.PojoStationByLine;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

public class StationFindTest extends AppTestBase {

    /**
     * Set by open, so that tests can read the alarm preferences after the screen acts on them.
     */
    private SharedPreferences pref;

    /** Starts the alarm for train 0123 and the given stations, then opens the screen as the service does. */
    private ActivityController<StationFindActivity> open(PojoRealtimePosition.Row train, String... stationIds) throws Exception {
        pref = PreferenceManager.getDefaultSharedPreferences(context);
        Map<String, PojoRealtimePosition.Row> trains = new HashMap<>();
        trains.put(train.getTrainNo(), train);
        Map<String, PojoStationByLine.Row> stations = new HashMap<>();
        for (String id : stationIds) {
            // All stations share one name; the assertions look only at the ids kept in the station
            // preference.
            stations.put(id, station(id, "역"));
        }
        // Saved before the activity starts, so the stored train and stations exist for a check or
        // end slide to remove.
        StationAlarmUtils.saveAlarmPreferences(context, trains, stations);

        Bundle bundle = new Bundle();
        bundle.putParcelable("BUNDLE_EXTRA_POJOREALTIMEPOSITION", train);
        Intent intent = new Intent(context, StationFindActivity.class)
                .putExtra("BUNDLE_EXTRA_POJOREALTIMEPOSITION_BUNDLE", bundle)
                .putExtra("BUNDLE_EXTRA_FIND_FROM_NOTIFICATION", false);
        // setup() takes the activity through create, start and resume, and idleFor then lets
        // posted work run.
        ActivityController<StationFindActivity> controller = Robolectric.buildActivity(StationFindActivity.class, intent).setup();
        idleFor(100);
        return controller;
    }

    private static void slide(SlideToUnlock slider, float fraction) {
        float left = slider.getPaddingLeft();
        // Places x at a fraction of the track between the paddings. With width 200, padding 10 on
        // each side and fraction 0.5, x = 10 + 180 × 0.5 = 100.
        float x = left + (slider.getWidth() - left - slider.getPaddingRight()) * fraction;
        float y = slider.getHeight() / 2f;
        // A down at the track's left edge, one move to x, then an up at x, with rising event
        // times, makes one whole drag.
        slider.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, left, y, 0));
        slider.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, x, y, 0));
        slider.dispatchTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_UP, x, y, 0));
    }

    @Test
    public void screenShowsTrainAndArrivalAlertsAndCheckOnLastStationEndsAlarm() throws Exception {
        AudioManager audio = context.getSystemService(AudioManager.class);
        // The ring volume starts at 1, so the test can see it raised to the maximum during the
        // alert and restored to 1 after destroy.
        audio.setStreamVolume(AudioManager.STREAM_RING, 1, 0);
        Uri sound = Uri.parse("content://media/internal/audio/media/7");
        // Registers 3000 ms of media info for this URI so the shadow player can open the sound.
        // The next test uses a URI with no info registered.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(context, sound), new ShadowMediaPlayer.MediaInfo(3000, 0));
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("setting_alarm_sound_use", sound.toString()).commit();
        ActivityController<StationFindActivity> controller = open(train("0123", "1001000134", "동대문", "서울역", "1", "1"), "1001000134");
        StationFindActivity activity = controller.get();

        assertEquals("동대문 도착", ((TextView) activity.findViewById(R.id.station_find_station_now)).getText().toString());
        TextView info = activity.findViewById(R.id.station_find_station_info);
        // The door text may appear only after posted work runs, hence idleUntil rather than a
        // direct check.
        idleUntil(() -> info.getText().toString().startsWith("내리는 문"));
        assertEquals("내리는 문: 왼쪽\n서울역행 - 종로5가방면", info.getText().toString());
        assertTrue(shadowOf(context.getSystemService(Vibrator.class)).isVibrating());
        assertEquals(audio.getStreamMaxVolume(AudioManager.STREAM_RING), audio.getStreamVolume(AudioManager.STREAM_RING));

        SlideToUnlock check = activity.findViewById(R.id.find_check);
        // A half slide springs back to progress 0 and does nothing; only a full slide acts.
        slide(check, 0.5f);
        assertEquals(0, check.getProgress());
        assertFalse(activity.isFinishing());

        // A full check slide at the only alarm station finishes the screen and empties both
        // preferences. The "x" default shows that the keys still exist with empty values.
        slide(check, 1f);
        assertTrue(activity.isFinishing());
        assertEquals("", pref.getString("pref_setting_alarm_trains", "x"));
        assertEquals("", pref.getString("pref_setting_alarm_stations", "x"));
        // Destroying the activity restores the ring volume it raised.
        controller.destroy();
        assertEquals(1, audio.getStreamVolume(AudioManager.STREAM_RING));
    }

    @Test
    public void soundThatCannotBeOpenedStillShowsScreenAndVibrates() throws Exception {
        // No media info is registered for this URI, so the sound cannot be opened, yet the screen
        // still shows and vibrates.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("setting_alarm_sound_use", "content://media/internal/audio/media/8").commit();
        StationFindActivity activity = open(train("0123", "1001000134", "동대문", "서울역", "1", "1"), "1001000134").get();
        assertEquals("동대문 도착", ((TextView) activity.findViewById(R.id.station_find_station_now)).getText().toString());
        assertTrue(shadowOf(context.getSystemService(Vibrator.class)).isVibrating());
    }

    @Test
    public void checkKeepsAlarmForRemainingStations() throws Exception {
        // With two stations, checking removes only the current one, 1001000134, and keeps the
        // train alarm for 1001000139.
        StationFindActivity activity = open(train("0123", "1001000134", "동대문", "서울역", "1", "1"), "1001000134", "1001000139").get();
        slide(activity.findViewById(R.id.find_check), 1f);
        assertTrue(activity.isFinishing());
        assertEquals("1001000139,", pref.getString("pref_setting_alarm_stations", ""));
        assertEquals("0123,", pref.getString("pref_setting_alarm_trains", ""));
    }

    @Test
    public void endSliderAsksThenEndsAlarm() throws Exception {
        StationFindActivity activity = open(train("0124", "1001000131", "제기동", "서울역", "1", "2"), "1001000134").get();
        // Here the train's station differs from the alarm station, and the info line shows the
        // train's station and status.
        assertEquals("제기동 출발", ((TextView) activity.findViewById(R.id.station_find_station_info)).getText().toString());

        // A full slide of the end control only opens a confirmation dialog. The screen finishes
        // after the positive button, with result code 2 and the train preference cleared.
        slide(activity.findViewById(R.id.find_end), 1f);
        idleFor(100);
        assertFalse(activity.isFinishing());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idleFor(100);
        assertTrue(activity.isFinishing());
        assertEquals(2, shadowOf(activity).getResultCode());
        assertEquals("", pref.getString("pref_setting_alarm_trains", "x"));
    }
}
