/*
 * Drives the station alarm end to end under Robolectric. Each test hands a chosen train and
 * station to StationAlarmUtils, takes the StationPositionService start that Robolectric recorded,
 * and runs that service by hand. It then idles the main looper until the service's polls of the
 * API server show up in the foreground notification, started activities, scheduled alarms or the
 * debug log. Robolectric records service starts, activity starts and alarms instead of carrying
 * them out, so the app() and alarms() shadows are read between steps to see what the code asked
 * Android to do.
 */
package net.lanvefen.android.subwayforseoul;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.TextView;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.lanvefen.android.subwayforseoul.activity.MainActivity;
import net.lanvefen.android.subwayforseoul.activity.StationFindActivity;
import net.lanvefen.android.subwayforseoul.common.AppUtils;
import net.lanvefen.android.subwayforseoul.common.StationAlarmUtils;
import net.lanvefen.android.subwayforseoul.pojo.PojoRealtimePosition;
import net.lanvefen.android.subwayforseoul.pojo.PojoRealtimeStationArrival;
import net.lanvefen.android.subwayforseoul.pojo.PojoStationByLine;
import net.lanvefen.android.subwayforseoul.receiver.AlarmExactReceiver;
import net.lanvefen.android.subwayforseoul.receiver.AlarmKillReceiver;
import net.lanvefen.android.subwayforseoul.receiver.AlarmReceiver;
import net.lanvefen.android.subwayforseoul.receiver.BootReceiver;
import net.lanvefen.android.subwayforseoul.service.StationPositionService;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowApplication;

public class AlarmServiceTest extends AppTestBase {

    /**
     * Robolectric's view of the application, which queues the services and activities started
     * through it so tests can take them off in order.
     */
    private ShadowApplication app() {
        return shadowOf((Application) context);
    }

    /**
     * Shadow of the app's AlarmManager listing the alarms scheduled so far; none of them fires
     * unless a test calls fireAlarm or sends its PendingIntent.
     */
    private ShadowAlarmManager alarms() {
        return shadowOf((AlarmManager) context.getSystemService(android.content.Context.ALARM_SERVICE));
    }

    /** Chooses the train and the station as the search page does, starts the alarm and runs the service it starts. */
    private StationPositionService startAlarm(PojoRealtimePosition.Row train, PojoStationByLine.Row station) {
        // Trains are keyed by train number and stations by station id, each map holding the single
        // pick.
        Map<String, PojoRealtimePosition.Row> trains = new HashMap<>();
        trains.put(train.getTrainNo(), train);
        Map<String, PojoStationByLine.Row> stations = new HashMap<>();
        stations.put(station.getStatnId(), station);
        // startStationAlarm only requests the service start, which Robolectric records without
        // running, so runStartedService has to follow.
        StationAlarmUtils.startStationAlarm(context, trains, stations);
        return runStartedService();
    }

    /**
     * Takes the oldest recorded service start, fails unless it targets StationPositionService, and
     * runs onCreate and onStartCommand (flags 0, start id 1) on a controller built from that same
     * intent so the service sees its extras.
     */
    private StationPositionService runStartedService() {
        Intent started = app().getNextStartedService();
        assertEquals(StationPositionService.class.getName(), started.getComponent().getClassName());
        return Robolectric.buildService(StationPositionService.class, started).create().startCommand(0, 1).get();
    }

    /**
     * Empty title when nothing has been posted yet, so idleUntil conditions can call startsWith
     * before the service's first notification.
     */
    private static String title(Notification notification) {
        return notification == null ? "" : shadowOf(notification).getContentTitle().toString();
    }

    @Test
    public void pollFindsChosenTrainInNotificationAndOpensArrivalScreenAtChosenStation() throws Exception {
        // The train's current station id equals the chosen station's id, which is the case in
        // which the service opens StationFindActivity.
        StationPositionService service = startAlarm(train("0123", "1001000134", "동대문", "서울역", "1", "1"), station("1001000134", "동대문"));
        // Waits for the poll to return through Volley and start an activity; peek leaves the
        // intent queued for the next line to take.
        idleUntil(() -> app().peekNextStartedActivity() != null);

        Intent find = app().getNextStartedActivity();
        assertEquals(StationFindActivity.class.getName(), find.getComponent().getClassName());
        // The default of true means this check fails if the extra is absent, so it proves the
        // service set it to false, unlike the notification's intent checked below.
        assertFalse(find.getBooleanExtra("BUNDLE_EXTRA_FIND_FROM_NOTIFICATION", true));
        // One bundle carries both the position row and the arrival row, and both must name the
        // same train 0123.
        Bundle bundle = find.getBundleExtra("BUNDLE_EXTRA_POJOREALTIMEPOSITION_BUNDLE");
        assertEquals("0123", ((PojoRealtimePosition.Row) bundle.getParcelable("BUNDLE_EXTRA_POJOREALTIMEPOSITION")).getTrainNo());
        assertEquals("0123", ((PojoRealtimeStationArrival.Row) bundle.getParcelable("BUNDLE_EXTRA_POJOREALTIMESTATIONARRIVAL")).getBtrainNo());

        // The notification is updated separately from the activity start, so it gets its own wait,
        // and it is matched by prefix on the station, 도착 and the side in parentheses.
        idleUntil(() -> title(shadowOf(service).getLastForegroundNotification()).startsWith("동대문 도착 (왼쪽)"));
        Notification notification = shadowOf(service).getLastForegroundNotification();
        assertEquals("1호선 서울역행 0123열차", shadowOf(notification).getContentText().toString());
        // The service also appends a trace naming the station to the debug log that
        // AppDebugActivity displays.
        assertTrue(AppUtils.readDebugLog(context).contains("launchStationFind : 동대문"));

        // The notification's tap opens the arrival screen with that train, marked as from the notification.
        List<Intent> tap = Arrays.asList(shadowOf(notification.contentIntent).getSavedIntents());
        // getSavedIntents lists the stack the PendingIntent launches, with MainActivity first and
        // StationFindActivity, marked as from the notification, last.
        Intent fromNotification = tap.get(tap.size() - 1);
        assertEquals(StationFindActivity.class.getName(), fromNotification.getComponent().getClassName());
        assertTrue(fromNotification.getBooleanExtra("BUNDLE_EXTRA_FIND_FROM_NOTIFICATION", false));
        assertEquals(MainActivity.class.getName(), tap.get(0).getComponent().getClassName());
        // Opening the screen from the notification's intent must show the arrival text and must
        // not start the vibrator.
        StationFindActivity screen = Robolectric.buildActivity(StationFindActivity.class, fromNotification).setup().get();
        assertTrue(findText(screen.findViewById(android.R.id.content), "동대문 도착") != null);
        assertFalse(shadowOf(context.getSystemService(android.os.Vibrator.class)).isVibrating());
    }

    @Test
    public void trainAloneOnItsLineIsFoundAndItsOnlyArrivalGivesDoorSide() throws Exception {
        // 9101 is 9호선's only train and 노들's only arrival, so both answers hold a single row.
        startAlarm(train("9호선", "9101", "1009000916", "노들", "구반포", "1", "0"), station("1009000916", "노들"));
        // Same flow as above, but on 9호선 and with updnLine 1 and trainSttus 0.
        idleUntil(() -> app().peekNextStartedActivity() != null);
        Intent find = app().getNextStartedActivity();
        // The arrival row the service picked travels to the screen, and its subwayHeading holds
        // the side shown.
        PojoRealtimeStationArrival.Row arrival = find.getBundleExtra("BUNDLE_EXTRA_POJOREALTIMEPOSITION_BUNDLE").getParcelable("BUNDLE_EXTRA_POJOREALTIMESTATIONARRIVAL");
        assertEquals("왼쪽", arrival.getSubwayHeading());

        // The screen is built from the exact intent the service started; its info text is filled
        // once its own request answers, hence the wait.
        StationFindActivity screen = Robolectric.buildActivity(StationFindActivity.class, find).setup().get();
        TextView info = screen.findViewById(R.id.station_find_station_info);
        idleUntil(() -> info.getText().toString().equals("내리는 문: 왼쪽\n구반포행 - 흑석방면"));
    }

    @Test
    public void trainArrivedAtTerminalArmsKillAlarmAndOtherStationsOpenNothing() throws Exception {
        // The train already stands at 서울역, its own terminal (statnNm equals statnTnm), while the
        // chosen station is 동대문, so no arrival screen is expected.
        StationPositionService service = startAlarm(train("0177", "1001000139", "서울역", "서울역", "1", "1"), station("1001000134", "동대문"));
        idleUntil(() -> title(shadowOf(service).getLastForegroundNotification()).startsWith("서울역 도착"));
        // Gives a late activity start 200 ms to appear before asserting none did.
        idleFor(200);
        assertNull(app().getNextStartedActivity());
        // Looks through every scheduled alarm for the one whose PendingIntent targets
        // AlarmKillReceiver; if several match, the last one found is kept.
        ScheduledAlarm kill = null;
        for (ScheduledAlarm alarm : alarms().getScheduledAlarms()) {
            if (AlarmKillReceiver.class.getName().equals(shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName())) {
                kill = alarm;
            }
        }
        // The delay is measured from now, after the polling has already taken some time, so it
        // must fall just under 180000 ms, within 10 s.
        long delay = kill.getTriggerAtMs() - System.currentTimeMillis();
        assertTrue(delay > 170000 && delay <= 180000);

        // The kill alarm ends the alarm.
        alarms().fireAlarm(kill);
        // Idling delivers the fired broadcast to AlarmKillReceiver on the main looper.
        shadowOf(Looper.getMainLooper()).idle();
        // getString returns the default "x" only when the key is missing, so an empty result
        // proves the trains setting was written as an empty string.
        assertEquals("", PreferenceManager.getDefaultSharedPreferences(context).getString("pref_setting_alarm_trains", "x"));
        assertEquals(StationPositionService.class.getName(), app().getNextStoppedService().getComponent().getClassName());
        // Ending the alarm leaves no alarm scheduled, polling ones included.
        assertTrue(alarms().getScheduledAlarms().isEmpty());
    }

    @Test
    public void serviceWithoutSelectionsEndsAlarm() throws Exception {
        // The service is started with a plain intent carrying no selections, while the static
        // selection still holds a train.
        MainActivity.selectedTrains.put("0123", train("0123", "1001000134", "동대문", "서울역", "1", "1"));
        context.startService(new Intent(context, StationPositionService.class));
        runStartedService();
        // Without selections in its start, the service stops itself, and the leftover static
        // selection must be cleared as part of that.
        idleUntil(() -> app().getNextStoppedService() != null);
        assertTrue(MainActivity.selectedTrains.isEmpty());
    }

    /**
     * Live JVM threads named exactly as the package; comparing snapshots taken before and after
     * create isolates the thread the service adds.
     */
    private static Set<Thread> serviceThreads() {
        Set<Thread> threads = new HashSet<>(Thread.getAllStackTraces().keySet());
        threads.removeIf(thread -> !thread.getName().equals("net.lanvefen.android.subwayforseoul"));
        return threads;
    }

    @Test
    public void destroyedServiceEndsItsThread() throws Exception {
        Set<Thread> before = serviceThreads();
        ServiceController<StationPositionService> service = Robolectric.buildService(StationPositionService.class).create();
        Set<Thread> started = serviceThreads();
        started.removeAll(before);
        // Creating the service must add exactly one such thread.
        assertEquals(1, started.size());
        service.destroy();
        Thread thread = started.iterator().next();
        // join returns as soon as the thread ends, or after 5 s, after which it must no longer be
        // alive.
        thread.join(5000);
        assertFalse(thread.isAlive());
    }

    @Test
    public void exactAlarmChainPollsAndArmsNextOneShotAlarmPollsOnly() throws Exception {
        // With exact alarms allowed, the app schedules a one-shot AlarmExactReceiver alarm
        // (interval 0).
        ShadowAlarmManager.setCanScheduleExactAlarms(true);
        StationPositionService service = startAlarm(train("0123", "1001000134", "동대문", "서울역", "1", "1"), station("1001000139", "서울역"));
        // getNextScheduledAlarm also removes the alarm from the shadow's list, so later reads see
        // only alarms scheduled afterwards.
        ScheduledAlarm exact = alarms().getNextScheduledAlarm();
        assertEquals(AlarmExactReceiver.class.getName(), shadowOf(exact.operation).getSavedIntent().getComponent().getClassName());
        assertEquals(0, exact.getIntervalMs());
        idleUntil(() -> title(shadowOf(service).getLastForegroundNotification()).startsWith("동대문 도착"));

        // Counts polls by splitting the debug log on the trace text: n occurrences give n + 1
        // pieces, so a larger count later proves at least one more poll ran.
        int polls = AppUtils.readDebugLog(context).split("loadDataRealtimePosition : 1호선").length;
        // Sending the PendingIntent directly runs the receiver just as the alarm would.
        exact.operation.send();
        idleUntil(() -> AppUtils.readDebugLog(context).split("loadDataRealtimePosition : 1호선").length > polls);
        // The poll the exact alarm triggered has armed a fresh exact alarm, continuing the chain.
        assertEquals(AlarmExactReceiver.class.getName(), shadowOf(alarms().getNextScheduledAlarm().operation).getSavedIntent().getComponent().getClassName());

        // With exact alarms denied, restarting the service falls back to a repeating AlarmReceiver
        // alarm every 15000 ms.
        ShadowAlarmManager.setCanScheduleExactAlarms(false);
        StationAlarmUtils.startStationPositionService(context);
        ScheduledAlarm repeating = alarms().getNextScheduledAlarm();
        assertEquals(AlarmReceiver.class.getName(), shadowOf(repeating.operation).getSavedIntent().getComponent().getClassName());
        assertEquals(15000, repeating.getIntervalMs());
        int morePolls = AppUtils.readDebugLog(context).split("loadDataRealtimePosition : 1호선").length;
        repeating.operation.send();
        idleUntil(() -> AppUtils.readDebugLog(context).split("loadDataRealtimePosition : 1호선").length > morePolls);
        // The repeating alarm was already removed from the shadow's list when read above, so an
        // empty list shows its poll armed nothing further.
        assertNull(alarms().peekNextScheduledAlarm());
    }

    @Test
    public void bootAndUpdateRestartTrackingOtherActionsDoNot() throws Exception {
        // Scoped to the app's package so the manifest's BootReceiver gets the broadcast, and
        // idling delivers it.
        context.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED).setPackage(context.getPackageName()));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(StationPositionService.class.getName(), app().getNextStartedService().getComponent().getClassName());
        // Boot also arms the repeating AlarmReceiver alarm.
        assertEquals(AlarmReceiver.class.getName(), shadowOf(alarms().getNextScheduledAlarm().operation).getSavedIntent().getComponent().getClassName());

        context.sendBroadcast(new Intent(Intent.ACTION_MY_PACKAGE_REPLACED).setPackage(context.getPackageName()));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(StationPositionService.class.getName(), app().getNextStartedService().getComponent().getClassName());

        // Called directly with an intent that names no package, the same action starts no service.
        new BootReceiver().onReceive(context, new Intent(Intent.ACTION_MY_PACKAGE_REPLACED));
        assertNull(app().getNextStartedService());
    }
}
