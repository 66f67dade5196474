/*
 * Keeps a foreground notification about one watched subway train current by polling Seoul's open
 * subway API from a background handler thread. Messages posted through the static handler drive
 * it: 10 redraws the notification and starts a poll, 20 only redraws it, and 1002 stops the
 * service. A poll reads the saved line, train and station settings and fetches real-time positions
 * for the line. It takes the first listed train in the reply and, for two status values, also
 * fetches arrivals at that train's station to find the same train. checkStationInfo stores the
 * chosen rows in two fields that the next redraw reads, schedules a kill alarm at the terminal and
 * launches the station alert when the station is watched.
 */
package net.lanvefen.android.subwayforseoul.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Process;
import android.preference.PreferenceManager;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.google.gson.Gson;

import fr.arnaudguyon.xmltojsonlib.XmlToJson;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import net.lanvefen.android.subwayforseoul.common.AlarmScheduler;
import net.lanvefen.android.subwayforseoul.common.AppUtils;
import net.lanvefen.android.subwayforseoul.common.StationAlarmUtils;
import net.lanvefen.android.subwayforseoul.common.VolleyManager;
import net.lanvefen.android.subwayforseoul.pojo.PojoRealtimePosition;
import net.lanvefen.android.subwayforseoul.pojo.PojoRealtimeStationArrival;

public class StationPositionService extends Service {
    /**
     * Static, so the value outlives any one service instance. It starts at 1002, and every
     * onStartCommand sets it to 1000.
     */
    public static int serviceState = 1002;

    private Context appContext;

    /**
     * Read by the 1002 message when it calls stopSelf.
     */
    private int startId = 0;
    /**
     * Static, so postMessage can reach it without a service reference. It is null until the first
     * onCreate, and each later onCreate replaces it. After onDestroy it still points at a handler
     * whose looper has quit, so messages sent to it are not handled.
     */
    private static ServiceHandler handler = null;
    private Looper serviceLooper;
    private HandlerThread serviceThread;

    /**
     * Latest matched position row and arrival row, written by checkStationInfo and read each time
     * message 10 or 20 redraws the notification. Both stay null until the first match, and
     * stationArrival is null whenever no arrival row matched.
     */
    private PojoRealtimePosition.Row trainPosition = null;
    private PojoRealtimeStationArrival.Row stationArrival = null;

    private String logTag = StationPositionService.class.getSimpleName();

    @Override
    public IBinder onBind(Intent intent) {
        AppUtils.logDebug(this, logTag + " onBind : ");
        // Returning null means the service can only be started, never bound.
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        AppUtils.logDebug(this, logTag + " onCreate : ");
        appContext = getApplicationContext();

        // A dedicated thread at background priority, so notification redraws and poll setup run
        // off the main thread, one message at a time in the order they were posted.
        serviceThread = new HandlerThread("net.lanvefen.android.subwayforseoul", Process.THREAD_PRIORITY_BACKGROUND);
        serviceThread.start();
        serviceLooper = serviceThread.getLooper();
        handler = new ServiceHandler(serviceLooper);

    }

    @Override
    public void onDestroy() {
        AppUtils.logDebug(this, logTag + " onDestroy : ");
        // quitSafely lets messages that are already due run before the looper stops. Messages
        // posted after that are not handled.
        serviceThread.quitSafely();
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        AppUtils.logDebug(this, logTag + " onStartCommand : ");

        // stopSelf stops only with the latest start's id, so every start records its id.
        serviceState = 1000;
        this.startId = startId;
        // Every start, including a sticky restart, triggers an immediate redraw and poll.
        StationPositionService.postWhat(10);

        // START_STICKY asks the system to recreate the service after it is killed, calling
        // onStartCommand again with a null intent. This method never reads that intent.
        return START_STICKY;
    }

    private final class ServiceHandler extends Handler {
        public ServiceHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                // refresh the foreground notification and poll the train positions
                case 10:
                    // Calling startForeground again with the same id replaces the shown
                    // notification rather than adding another, so messages 10 and 20 keep updating
                    // one notification.
                    startForeground(171118,
                            StationAlarmUtils.buildStationAlarmNotification(
                                    appContext, trainPosition, stationArrival));
                    startTracking(appContext);
                    break;
                // refresh the foreground notification only
                case 20:
                    startForeground(
                            171118,
                            StationAlarmUtils.buildStationAlarmNotification(
                                    appContext, trainPosition, stationArrival));
                    break;
                // The id passed is whatever the latest onStartCommand had recorded when this
                // message is handled.
                case 1002:
                    StationPositionService.this.stopSelf(startId);
                    break;
                default:
            }
        }
    }

    public static void postWhat(int what) {
        postWithArg(what, 0);
    }

    public static void postWithArg(int what, int arg) {
        postMessage(what, arg, 0);
    }

    /**
     * Callable from any thread, because the message is queued onto the service looper. If no
     * service has been created, the null handler throws, the catch prints the stack trace and the
     * message is lost.
     */
    public static void postMessage(int what, int arg1, int arg2) {
        try {
            Message msg = handler.obtainMessage();
            msg.what = what;
            msg.arg1 = arg1;
            msg.arg2 = arg2;
            handler.sendMessage(msg);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void startTracking(final Context context) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        String pref_alarm_subways = pref.getString("pref_setting_alarm_subways", "");
        String pref_alarm_trains = pref.getString("pref_setting_alarm_trains", "");
        String pref_alarm_stations = pref.getString("pref_setting_alarm_stations", "");
        // All three settings must be non-empty. If any one is empty, the alarm is ended through
        // StationAlarmUtils instead of polling.
        if (pref_alarm_subways.isEmpty() || pref_alarm_trains.isEmpty() || pref_alarm_stations.isEmpty()) {
            StationAlarmUtils.endStationAlarm(context);
        } else {
            // cancelPendingRequests on the shared VolleyManager runs before each new position
            // request.
            VolleyManager.getInstance(context).cancelPendingRequests();

            // false marks this as the first attempt, which leaves room for one repeat request on
            // failure.
            loadDataRealtimePosition(pref_alarm_subways, false);
        }
    }

    /**
     * Requests the real-time position list for the saved line value. On success the parsed rows go
     * to checkStationPosition, and a parse failure only updates the debug state as Error 1. On a
     * Volley error, the first attempt (isAddQueue false) sends the same request once more with
     * isAddQueue true. A second error only reports Error 2, so each poll makes at most two
     * requests.
     */
    private void loadDataRealtimePosition(final String subways, final boolean isAddQueue) {
        AppUtils.logDebug(appContext, logTag + " loadDataRealtimePosition : " + subways);
        AppUtils.updateNotificationState(appContext, false, AppUtils.colorText(logTag + " loadDataRealtimePosition : " + subways, "purple"));

        String inputSubways = subways;
        try {
            inputSubways = URLEncoder.encode(subways, "UTF-8");
        } catch (UnsupportedEncodingException e) {
        }
        String pathFormat = "http://swopenapi.seoul.go.kr/api/subway/YOUR_API_KEY/xml" +
                "/realtimePosition/1/1000/%s";
        // The locale affects only numeric formatting, so it cannot change a URL built from a
        // single %s string.
        final String dataUrl = String.format(Locale.getDefault(), pathFormat, inputSubways);

        Request<String> stringRequest = new StringRequest(Request.Method.GET, dataUrl,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        try {
                            // the XML response is converted to JSON before mapping
                            PojoRealtimePosition positionItem = new Gson().fromJson(
                                    new XmlToJson.Builder(AppUtils.toUtf8(response)).forceList("/realtimePosition/row").build().toString(), PojoRealtimePosition.class);
                            // forceList makes a single row still arrive as an array. A reply
                            // without the realtimePosition section or its rows throws a
                            // NullPointerException here or in checkStationPosition and ends in the
                            // catch.
                            checkStationPosition(positionItem.getRealtimePosition().getRow());

                            AppUtils.updateNotificationState(appContext, false,
                                    AppUtils.colorText(logTag + " loadDataRealtimePosition : OK : ", "red"));
                        } catch (Exception e) {
                            AppUtils.updateNotificationState(appContext, false, AppUtils.colorText(logTag + " loadDataRealtimePosition : Error 1", "red"));
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        if (isAddQueue) {
                            AppUtils.updateNotificationState(appContext, false, AppUtils.colorText(logTag + " loadDataRealtimePosition : Error 2", "red"));
                        } else {
                            loadDataRealtimePosition(subways, true);
                        }
                    }
                }
        );
        // Each request gets a 10 second timeout and one Volley retry, with backoff multiplier 1.0.
        // The error listener below runs only after both of those attempts fail.
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(
                10 * 1000,
                1,
                1.0F));

        VolleyManager.getInstance(appContext).addToRequestQueue(stringRequest);
    }

    /**
     * Looks up arrivals at the train's current station and takes the first row whose btrainNo
     * equals the train number. checkStationInfo then receives that row, or null when nothing
     * matched, when the reply failed to parse, or when the repeat request also failed. The retry
     * rule is the same as for the position request.
     */
    private void loadDataRealtimeStationArrival(final String trainNo, final String station, final PojoRealtimePosition.Row positionRow, final boolean isAddQueue) {
        AppUtils.logDebug(appContext, logTag + " loadDataRealtimeStationArrival : " + station + " :: " + trainNo);
        AppUtils.updateNotificationState(appContext, false, AppUtils.colorText(logTag + " loadDataRealtimeStationArrival : " + station + " :: " + trainNo, "purple"));

        String inputStation = station;
        try {
            inputStation = URLEncoder.encode(station, "UTF-8");
        } catch (UnsupportedEncodingException e) {
        }
        String pathFormat = "http://swopenapi.seoul.go.kr/api/subway/YOUR_API_KEY/xml" +
                "/realtimeStationArrival/1/1000/%s";
        final String dataUrl = String.format(Locale.getDefault(), pathFormat, inputStation);
        AppUtils.logDebug(appContext, logTag + " loadDataRealtimeStationArrival dataUrl : " + dataUrl);

        Request<String> stringRequest = new StringRequest(Request.Method.GET, dataUrl,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        // Starts empty, so a parse failure leaves nothing to match and still
                        // reaches checkStationInfo with a null arrival row.
                        List<PojoRealtimeStationArrival.Row> mPositionItems = new ArrayList<>();
                        try {
                            // the XML response is converted to JSON before mapping
                            PojoRealtimeStationArrival positionItem = new Gson().fromJson(
                                    new XmlToJson.Builder(AppUtils.toUtf8(response)).forceList("/realtimeStationArrival/row").build().toString(), PojoRealtimeStationArrival.class);
                            Collections.addAll(mPositionItems, positionItem.getRealtimeStationArrival().getRow());
                            AppUtils.logDebug(appContext, logTag + " loadDataRealtimeStationArrival mPositionItems count : " + mPositionItems.size());
                            AppUtils.updateNotificationState(appContext, false, AppUtils.colorText(logTag + " loadDataRealtimeStationArrival : Find Station info OK : ", "red"));
                        } catch (Exception e) {
                            AppUtils.logDebug(appContext, logTag + " loadDataRealtimeStationArrival : Error 1");
                            AppUtils.updateNotificationState(appContext, false, AppUtils.colorText(logTag + " loadDataRealtimeStationArrival : Error 1", "red"));
                        }

                        PojoRealtimeStationArrival.Row arrivalRow = null;
                        for (PojoRealtimeStationArrival.Row row : mPositionItems) {
                            AppUtils.logDebug(appContext, logTag + " loadDataRealtimeStationArrival trainNo, btrain : " + trainNo
                                    + " :: " + row.getBtrainNo());
                            // equals is called on trainNo, so a row with a null btrainNo simply
                            // fails to match.
                            if (trainNo.equals(row.getBtrainNo())) {
                                arrivalRow = row;
                                break;
                            }
                        }
                        checkStationInfo(positionRow, arrivalRow);
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        AppUtils.logDebug(appContext, logTag + " loadDataRealtimeStationArrival onErrorResponse : " + error.toString());
                        if (isAddQueue) {
                            // After the second failure the position row is still shown, just
                            // without arrival data.
                            checkStationInfo(positionRow, null);
                            AppUtils.logDebug(appContext, logTag + " loadDataRealtimeStationArrival : Error 2");
                            AppUtils.updateNotificationState(appContext, false, AppUtils.colorText(logTag + " loadDataRealtimeStationArrival : Error 2", "red"));
                        } else {
                            loadDataRealtimeStationArrival(trainNo, station, positionRow, true);
                        }
                    }
                }
        );
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(
                10 * 1000,
                1,
                1.0F));

        VolleyManager.getInstance(appContext).addToRequestQueue(stringRequest);
    }

    /**
     * Reads the saved train list and scans the position rows in order. Only the first row whose
     * train number is listed is handled, and then the loop stops. If no row matches, neither the
     * notification fields nor the last-match time change.
     */
    private void checkStationPosition(PojoRealtimePosition.Row[] mPositionItems) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(appContext);
        String pref_alarm_trains = pref.getString("pref_setting_alarm_trains", "");
        String pref_alarm_stations = pref.getString("pref_setting_alarm_stations", "");
        AppUtils.logDebug(appContext, logTag + " checkStationPosition : trains, stations : "
                + pref_alarm_trains + " :: " + pref_alarm_stations);
        AppUtils.updateNotificationState(appContext, false, AppUtils.colorText(logTag + " checkStationPosition : trains, stations : "
                + pref_alarm_trains + " :: " + pref_alarm_stations, "purple"));
        long currentTime = System.currentTimeMillis();
        long diff = pref.getLong("pref_setting_alarm_last_time", 0);
        int setting_alarm_last_time_state = (diff == 0 ? 0 : (diff < 0 ? -1 : 1));
        // Example: a saved list "1234,5678," becomes ",1234,5678,", which contains ",5678," for
        // train 5678 but not ",567," for train 567.
        for (final PojoRealtimePosition.Row row : mPositionItems) {
            // The stored string lists each train number followed by a comma, so a whole number
            // is looked for between commas.
            if (("," + pref_alarm_trains).contains("," + row.getTrainNo() + ",")) {
                AppUtils.logDebug(appContext, logTag + " checkStationPosion : find OK trains : "
                        + row.getTrainNo());
                AppUtils.updateNotificationState(appContext, false, AppUtils.colorText(logTag + " checkStationPosion : find OK trains : "
                        + row.getTrainNo(), "red"));
                // getTrainSttus is dereferenced directly, so a matched row without a status
                // throws. Because this runs inside onResponse's try, that throw is reported as
                // Error 1.
                if ((row.getTrainSttus().equals("0") || row.getTrainSttus().equals("1"))) {
                    loadDataRealtimeStationArrival(row.getTrainNo(), row.getStatnNm(), row, false);
                } else {
                    checkStationInfo(row, null);
                }
                // The current time is saved as the last-match time as soon as a listed train is
                // found, before any arrival request completes.
                SharedPreferences.Editor editor = pref.edit();
                editor.putLong("pref_setting_alarm_last_time", currentTime);
                editor.apply();
                editor.commit();
                break;
            }
        }
    }

    /**
     * Publishes the chosen rows to the fields the notification reads, then posts message 20 so the
     * redraw happens on the service thread. The fields are assigned before the post, so the redraw
     * sees this row pair. row must be non-null, while arrivalRow may be null.
     */
    private void checkStationInfo(PojoRealtimePosition.Row row, PojoRealtimeStationArrival.Row arrivalRow) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(appContext);
        String pref_alarm_stations = pref.getString("pref_setting_alarm_stations", "");

        trainPosition = row;
        stationArrival = arrivalRow;
        StationPositionService.postWhat(20);
        AppUtils.logDebug(appContext, logTag + " checkStationInfo addStationAlarmNotification : " +
                row.getStatnNm() + " :: " + StationAlarmUtils.getTrainStatusText(appContext, row));
        AppUtils.updateNotificationState(appContext, false, AppUtils.colorText(logTag + " checkStationInfo addStationAlarmNotification : " +
                row.getStatnNm() + " :: " + StationAlarmUtils.getTrainStatusText(appContext, row), "red"));

        // train has arrived at its terminal station: schedule the location kill
        if (row.getStatnNm().equals(row.getStatnTnm()) && row.getTrainSttus().equals("1")) {
            // The value passed is 3 * 60 * 1000 = 180000. The check runs on every poll that still
            // sees the train at its terminal with status 1, so scheduleKill is called again each
            // time.
            AlarmScheduler.scheduleKill(appContext, 3 * 60 * 1000);

            AppUtils.logDebug(appContext, logTag + " checkStationInfo alarmLocationKill : ");
            AppUtils.updateNotificationState(appContext, false, logTag + " checkStationInfo alarmLocationKill");
        }

        // A substring test on the saved station string. The alert launches whenever that string
        // contains this station id, and the arrival row passed may be null.
        if (pref_alarm_stations.contains(row.getStatnId())) {
            StationAlarmUtils.launchStationFind(appContext, row, arrivalRow);
            AppUtils.logDebug(appContext, logTag + " checkStationInfo launchStationFind : " + row.getStatnNm());
            AppUtils.updateNotificationState(appContext, false, AppUtils.colorText(logTag + " checkStationInfo launchStationFind : " +
                    row.getStatnNm(), "red"));
        }
    }
}
