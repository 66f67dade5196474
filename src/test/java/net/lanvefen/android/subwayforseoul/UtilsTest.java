/*
 * Robolectric tests that call the static helpers of AppUtils and StationAlarmUtils, and
 * VolleyManager, directly with the base class's context. They cover text repair and HTML colour
 * markup, serialization, screen orientation from preferences, and the test-lab system setting.
 * They also cover settings and main-activity intents, the comma-joined alarm preferences, train
 * status text, vibration, ad test device ids and request cancelling. Each test checks the returned
 * value or the platform shadow the helper touched.
 */
package net.lanvefen.android.subwayforseoul;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.provider.Settings;

import com.android.volley.toolbox.StringRequest;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import net.lanvefen.android.subwayforseoul.activity.AppDebugActivity;
import net.lanvefen.android.subwayforseoul.activity.MainActivity;
import net.lanvefen.android.subwayforseoul.common.AppConstants;
import net.lanvefen.android.subwayforseoul.common.AppUtils;
import net.lanvefen.android.subwayforseoul.common.StationAlarmUtils;
import net.lanvefen.android.subwayforseoul.common.VolleyManager;
import net.lanvefen.android.subwayforseoul.pojo.PojoRealtimePosition;
import net.lanvefen.android.subwayforseoul.pojo.PojoStationByLine;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

public class UtilsTest extends AppTestBase {

    @Test
    public void textHelpers() throws Exception {
        // Encodes 서울역 as UTF-8 and decodes those bytes as ISO-8859-1, producing the misread text
        // that toUtf8 is expected to repair.
        String misread = new String("서울역".getBytes(StandardCharsets.UTF_8), StandardCharsets.ISO_8859_1);
        assertEquals("서울역", AppUtils.toUtf8(misread));
        assertEquals("<font color=purple>x</font>", AppUtils.colorText("x", "purple"));
        assertEquals("<b><font color=red>x</font></b>", AppUtils.boldColorText("x", "red"));

        Map<String, String> keys = new LinkedHashMap<>();
        // joinKeys writes each key followed by a comma, and an empty map gives an empty string.
        // The LinkedHashMap keeps A before B, so the result is fixed.
        assertEquals("", StationAlarmUtils.joinKeys(keys));
        keys.put("A", "a");
        keys.put("B", "b");
        assertEquals("A,B,", StationAlarmUtils.joinKeys(keys));
    }

    @Test
    public void serializeRoundTripsRowsAndFailsToNull() {
        PojoStationByLine.Row row = station("1001000134", "동대문");
        // Rows are compared by toString because the round trip yields a new object.
        PojoStationByLine.Row back = (PojoStationByLine.Row) AppUtils.deserialize(AppUtils.serialize(row));
        assertEquals(row.toString(), back.toString());
        // Bytes that are not a serialized object give null, and so does an Object, which does not
        // implement Serializable; neither call throws.
        assertNull(AppUtils.deserialize(new byte[]{1, 2, 3}));
        assertNull(AppUtils.serialize(new Object()));
    }

    @Test
    public void screenOrientationFollowsSetting() {
        // The land qualifier makes the current configuration landscape for the rest of this test.
        RuntimeEnvironment.setQualifiers("+land");
        Activity activity = Robolectric.buildActivity(AppDebugActivity.class).setup().get();
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);

        // With 14 stored, under this landscape configuration the method both returns and requests
        // landscape.
        pref.edit().putString("setting_screen_orientation", "14").commit();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, AppUtils.applyScreenOrientation(activity));
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, activity.getRequestedOrientation());

        // With no stored value, the default is portrait.
        pref.edit().remove("setting_screen_orientation").commit();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, AppUtils.applyScreenOrientation(activity));
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.getRequestedOrientation());

        // With -1, the method returns the configuration's orientation, which is a Configuration
        // constant rather than an ActivityInfo one. The requested orientation stays portrait from
        // the previous step.
        pref.edit().putString("setting_screen_orientation", "-1").commit();
        assertEquals(Configuration.ORIENTATION_LANDSCAPE, AppUtils.applyScreenOrientation(activity));
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.getRequestedOrientation());
    }

    @Test
    public void testLabIsRecognisedBySystemSetting() {
        assertTrue(AppUtils.isNotTestLab(context));
        // Writing "true" to this system setting key is what flips the result.
        Settings.System.putString(context.getContentResolver(), "firebase.test.lab", "true");
        assertFalse(AppUtils.isNotTestLab(context));
    }

    @Test
    public void settingsPagesAndMainActivityAreOpened() {
        Activity activity = Robolectric.buildActivity(AppDebugActivity.class).setup().get();
        AppUtils.openAppDetailsSettings(activity);
        Intent details = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, details.getAction());
        // Both settings helpers open the same application details page for this package.
        assertEquals("package:net.lanvefen.android.subwayforseoul", details.getData().toString());
        AppUtils.openAppSettingsPage(activity);
        assertEquals(details.getData(), shadowOf(activity).getNextStartedActivity().getData());

        AppUtils.startMainActivity(context);
        // The intent appears on the application's shadow, and its flags must be exactly NEW_TASK,
        // CLEAR_TOP and SINGLE_TOP.
        Intent main = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP, main.getFlags());
    }

    @Test
    public void alarmPreferencesAreSavedChangedAndCleared() {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        Map<String, PojoRealtimePosition.Row> trains = new HashMap<>();
        trains.put("0123", train("0123", "1001000134", "동대문", "서울역", "1", "1"));

        // Saving a train with an empty station map stores the train's line, and "0," as the
        // station list.
        StationAlarmUtils.saveAlarmPreferences(context, trains, new HashMap<>());
        assertEquals("1호선", pref.getString("pref_setting_alarm_subways", ""));
        assertEquals("0,", pref.getString("pref_setting_alarm_stations", ""));
        // Removing an id that is not in the list returns false and leaves the list unchanged.
        assertFalse(StationAlarmUtils.changeStationAlarmPreferences(context, "101", true));
        assertEquals("0,", pref.getString("pref_setting_alarm_stations", ""));

        // The empty entry between the commas is dropped when 102 is removed, leaving "101,".
        pref.edit().putString("pref_setting_alarm_stations", "101,,102,").commit();
        assertFalse(StationAlarmUtils.changeStationAlarmPreferences(context, "102", true));
        assertEquals("101,", pref.getString("pref_setting_alarm_stations", ""));
        // With false as the last argument, the call also returns false and the train list is kept.
        assertFalse(StationAlarmUtils.changeStationAlarmPreferences(context, "101", false));
        assertEquals("0123,", pref.getString("pref_setting_alarm_trains", ""));

        // Removing the last station returns true and clears the train and line preferences, which
        // then hold empty strings rather than being absent.
        pref.edit().putString("pref_setting_alarm_stations", "101,").commit();
        assertTrue(StationAlarmUtils.changeStationAlarmPreferences(context, "101", true));
        assertEquals("", pref.getString("pref_setting_alarm_trains", "x"));
        assertEquals("", pref.getString("pref_setting_alarm_subways", "x"));

        // A null station map also clears the train preference.
        StationAlarmUtils.saveAlarmPreferences(context, trains, null);
        assertEquals("", pref.getString("pref_setting_alarm_trains", "x"));
    }

    @Test
    public void trainStatusText() {
        // Only the last argument differs between these two calls, and it switches the text from 진입
        // to 도착.
        assertEquals("진입", StationAlarmUtils.getTrainStatusText(context, train("1", "1", "a", "b", "0", "0")));
        assertEquals("도착", StationAlarmUtils.getTrainStatusText(context, train("1", "1", "a", "b", "0", "1")));
        // Gson accepts the single-quoted JSON here. Status 3 with the direct and last-car flags
        // set gives 출발 plus the 급행 and 막차 suffixes, in that order.
        PojoRealtimePosition.Row express = new com.google.gson.Gson().fromJson(
                "{trainSttus:'3',directAt:'1',lstcarAt:'1'}", PojoRealtimePosition.Row.class);
        assertEquals("출발 (급행) (막차)", StationAlarmUtils.getTrainStatusText(context, express));
    }

    @Test
    public void vibratorAdsConfigurationAndRequestQueue() {
        AppUtils.runVibrator(context, AppConstants.vibratePattern);
        assertArrayEquals(AppConstants.vibratePattern, shadowOf(context.getSystemService(Vibrator.class)).getPattern());

        // The ad request configuration is built with five test device ids.
        assertEquals(5, StationAlarmUtils.createTestDeviceRequestConfiguration().getTestDeviceIds().size());

        VolleyManager volley = VolleyManager.getInstance(context);
        // getInstance returns the same manager on a second call.
        assertSame(volley, VolleyManager.getInstance(context));
        StringRequest request = new StringRequest("http://swopenapi.seoul.go.kr/", response -> { }, error -> { });
        volley.addToRequestQueue(request);
        // cancelPendingRequests marks a request that is still in the queue as cancelled.
        volley.cancelPendingRequests();
        assertTrue(request.isCanceled());
    }
}
