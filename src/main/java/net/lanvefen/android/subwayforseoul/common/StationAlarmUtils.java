/*
 * Controls the station-approach alarm and renders its notification. startStationAlarm resets the
 * last update time, stores the chosen trains and stations as comma-joined key lists in the default
 * SharedPreferences, then schedules AlarmScheduler and starts StationPositionService.
 * endStationAlarm undoes this by clearing those preferences, cancelling the alarm, stopping the
 * service and emptying MainActivity's static selection collections. changeStationAlarmPreferences
 * removes one station from the stored list and ends the alarm when none remain.
 * buildStationAlarmNotification turns a train position and optional arrival status into a
 * notification that reopens StationFindActivity, while the station-by-line helpers cache and query
 * line stations through StationByLineContentProvider.
 */
package net.lanvefen.android.subwayforseoul.common;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Html;
import android.text.Spanned;

import androidx.core.app.NotificationCompat;
import androidx.core.app.TaskStackBuilder;

import com.google.android.gms.ads.RequestConfiguration;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.lanvefen.android.subwayforseoul.R;
import net.lanvefen.android.subwayforseoul.activity.MainActivity;
import net.lanvefen.android.subwayforseoul.activity.StationFindActivity;
import net.lanvefen.android.subwayforseoul.pojo.PojoRealtimePosition;
import net.lanvefen.android.subwayforseoul.pojo.PojoRealtimeStationArrival;
import net.lanvefen.android.subwayforseoul.pojo.PojoStationByLine;
import net.lanvefen.android.subwayforseoul.provider.StationByLineContentProvider;
import net.lanvefen.android.subwayforseoul.service.StationPositionService;

/**
 * Extends AppUtils so its static logging, toast, HTML and debug-log helpers can be called
 * unqualified.
 */
public class StationAlarmUtils extends AppUtils {
    // 알람 종료
    public static void endStationAlarm(Context context) {
        // The preferences are cleared before the alarm is cancelled and the service stopped;
        // stopService failures are swallowed so the static selections at the end are still
        // cleared.
        logDebug(context, "Utils endStationAlarm");

        // 역접근 알람 상태 노티
        updateNotificationState(context, false, colorText("Utils.endStationAlarm", "purple"));

        // 설정값 초기화
        saveAlarmPreferences(context, null, null);

        // 알람 해제
        AlarmScheduler.cancelAlarm(context);

        // 서비스 종료
        try {context.stopService(new Intent(context, StationPositionService.class));} catch (Exception e) {}

        // 변수 초기화
        MainActivity.selectedTrains.clear();
        MainActivity.selectedStations.clear();
    }

    /**
     * Deletes matching rows from the station-by-line cache and returns the count the provider
     * reports.
     */
    public static int deleteStationByLine(Context context, String selection, String[] selectionArgs) {
        return context.getContentResolver().delete(StationByLineContentProvider.Table01.CONTENT_URI, selection, selectionArgs);
    }

    /**
     * Upsert keyed by station ID in text3 alone: existing rows get fresh values and mdate,
     * otherwise a new row is inserted. Returns the updated count, so 0 after an insert or for a
     * null row. parseInt on the sequence or ID throws NumberFormatException for non-numeric values
     * before any write.
     */
    public static int saveStationByLine(Context context, PojoStationByLine.Row row) {
        if ((row == null)) {return 0;}

        ContentResolver resolver = context.getContentResolver();

        String selection = "text3 = ? ";
        String where_texts[] = {row.getStatnId()};

        ContentValues contentValues = new ContentValues();
        contentValues.put("mdate", System.currentTimeMillis());
        contentValues.put("text1", row.getSubwayId());
        contentValues.put("text2", row.getSubwayNm());
        contentValues.put("text3", row.getStatnId());
        contentValues.put("text4", row.getStatnNm());
        contentValues.put("text5", row.getStatnSn());
        // int1 holds the numeric station sequence that queryStationByLineCursor sorts on, so "10"
        // sorts after "9" rather than before it as text would.
        contentValues.put("int1", Integer.parseInt(row.getStatnSn()));
        contentValues.put("int2", Integer.parseInt(row.getStatnId()));

        int updates = resolver.update(StationByLineContentProvider.Table01.CONTENT_URI, contentValues, selection, where_texts);

        if (updates < 1) {
            contentValues.put("text3", row.getStatnId());
            resolver.insert(StationByLineContentProvider.Table01.CONTENT_URI, contentValues);
        }

        return updates;
    }

    /**
     * Joins the keys in the map's iteration order, each followed by a comma: keys "A" and "B" give
     * "A,B," and an empty map gives "". Keys are cast to String, so a map with other key types
     * throws ClassCastException.
     */
    public static <K extends Comparable<? super K>, V> String joinKeys(Map<K, V> map) {
        StringBuilder sb = new StringBuilder("");
        for (K k : map.keySet()) {
            sb.append((String) k);
            sb.append(",");
        }
        return sb.toString();
    }

    /**
     * Selects the stations of one line by its name, which saveStationByLine stores in text2.
     */
    public static Cursor queryStationByLine(Context context, String subwayNm) {
        String selection = "text2 = ? ";
        String selectionArgs[] = new String[]{subwayNm};

        return queryStationByLineCursor(context, selection, selectionArgs);
    }

    /**
     * Orders rows by int1, the numeric station sequence, ascending. The caller must close the
     * returned cursor.
     */
    public static Cursor queryStationByLineCursor(Context context, String selection, String selectionArgs[]) {
        String sort = "int1 ASC";

        return context.getContentResolver().query(
                StationByLineContentProvider.Table01.CONTENT_URI,
                StationByLineContentProvider.columns,
                selection,
                selectionArgs,
                sort);
    }

    /**
     * Builds but does not post the notification; the caller posts it. With no train, both
     * templates get "-" placeholders. With a train, the title combines position detail and
     * received time, and the content names the line, terminal station and train number, both in
     * bold purple HTML. It may also show a toast and it creates the notification channel on each
     * call.
     */
    public static Notification buildStationAlarmNotification(Context context, PojoRealtimePosition.Row train, PojoRealtimeStationArrival.Row status) {
        logDebug(context, "Utils addStationAlarmNotification");

        Resources res = context.getResources();

        // Preferences
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);

        Spanned title;
        Spanned text;

        if (train == null) {
            title = Html.fromHtml(String.format(Locale.getDefault(), res.getString(R.string.notification_station_alarm_title), "-", "-"));
            text = Html.fromHtml(String.format(Locale.getDefault(), res.getString(R.string.notification_station_alarm_content), "-"));

        } else {
            String detail;
            // With an arrival status the template also gets the heading; without one only station
            // name and train status are filled.
            if (status != null) {detail = String.format(Locale.getDefault(), res.getString(R.string.notification_station_alarm_position_info), train.getStatnNm(), getTrainStatusText(context, train), status.getSubwayHeading());}
            else {detail = String.format(Locale.getDefault(), res.getString(R.string.notification_station_alarm_position), train.getStatnNm(), getTrainStatusText(context, train));}
            String trainKey = String.format(Locale.getDefault(), res.getString(R.string.notification_station_alarm_train), train.getSubwayNm(), train.getStatnTnm(), train.getTrainNo());

            detail = boldColorText(detail, "purple");
            trainKey = boldColorText(trainKey, "purple");

            // recptnDt is parsed as "yyyy-MM-dd HH:mm:ss" and shown as the locale's short time, so
            // a 14:05:30 reception shows as "2:05 PM" in US English; an unparsable value leaves
            // "-".
            String STIME = "-";
            DateFormat df = DateFormat.getTimeInstance(DateFormat.SHORT, Locale.getDefault());
            SimpleDateFormat ft = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
            try {
                Date date = ft.parse(train.getRecptnDt());
                STIME = df.format(date);
            } catch (ParseException p) {
            }

            title = Html.fromHtml(String.format(Locale.getDefault(), res.getString(R.string.notification_station_alarm_title), detail, STIME));
            text = Html.fromHtml(String.format(Locale.getDefault(), res.getString(R.string.notification_station_alarm_content), trainKey));
        }

        // Intent
        Intent intentToFire = new Intent(context, StationFindActivity.class);
        intentToFire.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intentToFire.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // True marks a launch from the notification, while launchStationFind sends false for the
        // same extra.
        intentToFire.putExtra("BUNDLE_EXTRA_FIND_FROM_NOTIFICATION", true);
        // Train and status travel as Parcelables in a nested bundle, and status may be null inside
        // it; with no train the activity gets only the flag.
        if (train != null) {
            Bundle bundle = new Bundle();
            bundle.putParcelable("BUNDLE_EXTRA_POJOREALTIMEPOSITION", train);
            bundle.putParcelable("BUNDLE_EXTRA_POJOREALTIMESTATIONARRIVAL", status);
            intentToFire.putExtra("BUNDLE_EXTRA_POJOREALTIMEPOSITION_BUNDLE", bundle);
        }

        // This channel ID must equal the one created below, or Android 8.0 and later will not show
        // the notification.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, "net.lanvefen.android.subwayforseoul.CHANNEL_ID");

        builder.setAutoCancel(true)
                .setSmallIcon(R.drawable.ic_my_location_black_24dp)
                .setContentTitle(title)
                .setPriority(NotificationCompat.PRIORITY_LOW)
                .setContentText(text);

        // Toast is shown only when the preference enables it
        if (train != null) {
            // The toast repeats the plain detail text without HTML styling and is on unless the
            // user turned the preference off.
            if (pref.getBoolean("setting_notification_toast_use", true)) {
                showLongToastText(context, (status != null) ? String.format(Locale.getDefault(), res.getString(R.string.notification_station_alarm_position_info), train.getStatnNm(), getTrainStatusText(context, train), status.getSubwayHeading()) : String.format(Locale.getDefault(), res.getString(R.string.notification_station_alarm_position), train.getStatnNm(), getTrainStatusText(context, train)));
            }
        }

        // Create the stack builder and add the intent, which inflates the back stack
        TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);
        // addParentStack adds the parent activities declared for StationFindActivity, so Back from
        // the opened screen leads to its parent instead of leaving the app.
        stackBuilder.addParentStack(StationFindActivity.class);
        stackBuilder.addNextIntent(intentToFire);

        // Desired Action has PendingIntent
        PendingIntent resultPendingIntent = stackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        builder.setContentIntent(resultPendingIntent);

        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        // Channels exist only on Android 8.0 and later; creating one whose ID already exists does
        // not fail, so this runs on every build.
        if (notificationManager != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            CharSequence name = res.getString(R.string.notification_channel_name);
            String description = res.getString(R.string.notification_channel_description);
            int importance = NotificationManager.IMPORTANCE_LOW;
            NotificationChannel channel = new NotificationChannel("net.lanvefen.android.subwayforseoul.CHANNEL_ID", name, importance);
            channel.setDescription(description);
            // Register the channel with the system. You can't change the importance
            // or other notification behaviors after this.

            channel.enableLights(true);
            channel.setLightColor(Color.RED);
            channel.enableVibration(false);

            notificationManager.createNotificationChannel(channel);
        }

        return builder.build();
    }

    /**
     * Splits the stored comma list, drops every entry equal to station as well as empty entries,
     * and rewrites the rest with trailing commas. "101,102," minus "101" gives "102,", and
     * removing "102" from "102," gives "", which ends the alarm when stopNoStation is true. The
     * "0," placeholder that saveAlarmPreferences writes for an empty station map stays unless
     * station is "0". Returns true only when the alarm was ended.
     */
    public static boolean changeStationAlarmPreferences(Context context, String station, boolean stopNoStation) {
        logDebug(context, "Utils changeStationAlarmPreferences station : " + station);

        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = pref.edit();

        String selectedStations = pref.getString("pref_setting_alarm_stations", "");
        String[] selectedStationArray = selectedStations.split(",");

        // 선택된 역(들)을 제외시키는 로직
        StringBuilder sb = new StringBuilder();
        String value = "";
        for (int i = 0; i < selectedStationArray.length; i++) {
            value = selectedStationArray[i];

            if (value.equals(station) || value.equals("")) {
                continue;
            } else {
                sb.append(value);
                sb.append(",");
            }
        }
        logDebug(context, "Utils changeStationAlarmPreferences newStations : " + sb);

        editor.putString("pref_setting_alarm_stations", sb.toString());
        editor.apply();
        editor.commit();

        // 남은 역(들)이 없다면 알람 종료
        if ((sb.toString().equals("")) && (stopNoStation)) {
            endStationAlarm(context);

            return true;
        }

        return false;
    }

    /**
     * trainSttus "0" picks the status_enter text, "1" the status_arrive text and any other value
     * the status_start text; directAt "1" and lstcarAt "1" each append their suffix. For ("1",
     * "1", "0") the result is the arrive text plus the direct suffix.
     */
    public static String getTrainStatusText(Context context, PojoRealtimePosition.Row train) {
        Resources res = context.getResources();

        String detail = (train.getTrainSttus().equals("0")) ? res.getString(R.string.app_search_train_status_enter) : ((train.getTrainSttus().equals("1")) ? res.getString(R.string.app_search_train_status_arrive) : res.getString(R.string.app_search_train_status_start));
        detail = (train.getDirectAt().equals("1")) ? detail + res.getString(R.string.app_search_train_direct_at) : detail;
        detail = (train.getLstcarAt().equals("1")) ? detail + res.getString(R.string.app_search_train_lastcar_at) : detail;
        return detail;
    }

    /**
     * Opens StationFindActivity directly with the same nested bundle the notification carries, but
     * with the notification flag false. NEW_TASK lets a service call it, and any failure is logged
     * and swallowed.
     */
    public static void launchStationFind(Context context, PojoRealtimePosition.Row train, PojoRealtimeStationArrival.Row status) {
        logDebug(context, "Utils launchStationFind : ");

        try {
            logDebug(context, "Utils launchStationFind : 1");

            Bundle bundle = new Bundle();
            bundle.putParcelable("BUNDLE_EXTRA_POJOREALTIMEPOSITION", train);
            bundle.putParcelable("BUNDLE_EXTRA_POJOREALTIMESTATIONARRIVAL", status);

            Intent intent = new Intent(context, StationFindActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.putExtra("BUNDLE_EXTRA_POJOREALTIMEPOSITION_BUNDLE", bundle);
            intent.putExtra("BUNDLE_EXTRA_FIND_FROM_NOTIFICATION", false);
            context.startActivity(intent);
        } catch (Exception e) {
            logDebug(context, "Utils launchStationFind : 2");

            e.printStackTrace();
        }
    }

    public static void startStationPositionService(Context context) {
        // The interval is stored as a millisecond string, default "15000" (15 s); a non-numeric
        // value throws before anything is scheduled. The repeating alarm stays registered even if
        // starting the service below fails.
        long interval = Long.parseLong(PreferenceManager.getDefaultSharedPreferences(context).getString("setting_detect_interval", "15000"));
        AlarmScheduler.startAlarm(context, interval);

        try {
            Intent intent = new Intent(context, StationPositionService.class);
            // Android 8.0 and later need startForegroundService to start a service from the
            // background, after which the service must call startForeground promptly.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                context.startForegroundService(intent);
            } else {
                context.startService(intent);
            }
        } catch (Exception e) {}
    }

    /**
     * The last-update time is reset and the selection saved before startStationPositionService
     * runs, so both are already in preferences when the service starts.
     */
    public static void startStationAlarm(Context context, Map<String, PojoRealtimePosition.Row> trains, Map<String, PojoStationByLine.Row> stations) {
        logDebug(context, "Utils startStationAlarm train : " + trains);
        logDebug(context, "Utils startStationAlarm stations : " + stations);

        updateNotificationState(context, true, colorText("Utils.startStationAlarm", "purple"));

        // 알람 시작 안내
        showLongToast(context, R.string.app_search_alarm_find_disclaimer);

        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = pref.edit();

        // 마지막 알람 위치정보 업데이트 시간 초기화
        editor.putLong("pref_setting_alarm_last_time", 0L);
        editor.apply();
        editor.commit();

        // 선택한 열차(들) 정보 > Preferences 등록
        saveAlarmPreferences(context, trains, stations);

        // 인터벌 알람 등록
        startStationPositionService(context);
    }

    /**
     * With a non-empty train map and a non-null station map, stores the first train's line name,
     * the joined train keys, and the joined station keys or "0," when no station was chosen.
     * Otherwise, including the null, null call from endStationAlarm, all three keys are set to
     * empty strings.
     */
    public static void saveAlarmPreferences(Context context, Map<String, PojoRealtimePosition.Row> trains, Map<String, PojoStationByLine.Row> stations) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = pref.edit();

        String selected_trains = "";
        String selected_stations = "";

        if ((trains != null) && (trains.size() > 0) && (stations != null)) {
            // The line name comes from whichever train the map iterates first, so if trains span
            // several lines only one name is kept.
            editor.putString("pref_setting_alarm_subways", trains.values().toArray(new PojoRealtimePosition.Row[trains.size()])[0].getSubwayNm());
            selected_trains = joinKeys(trains);
            selected_stations = (stations.size() == 0) ? "0," : joinKeys(stations);
        } else {
            editor.putString("pref_setting_alarm_subways", "");
        }

        editor.putString("pref_setting_alarm_trains", selected_trains);
        editor.putString("pref_setting_alarm_stations", selected_stations);
        editor.apply();
        editor.commit();
    }

    /**
     * Marks a fixed list of device IDs as ad test devices, so ad requests from those devices
     * receive test ads.
     */
    public static RequestConfiguration createTestDeviceRequestConfiguration() {
        List<String> testDeviceIds = new ArrayList<>();
        testDeviceIds.add("B3EEABB8EE11C2BE770B684D95219ECB");
        testDeviceIds.add("9BF9587328CA9BAF867125AB883AB1E8");
        testDeviceIds.add("0367687C9B91E867048F3238741819B6");
        testDeviceIds.add("AC123BCB6204EB3205556DC49FD6D283");
        testDeviceIds.add("D7C242E4E034A798C64A98A1A8A5B07B");
        return new RequestConfiguration.Builder().setTestDeviceIds(testDeviceIds).build();
    }
}
