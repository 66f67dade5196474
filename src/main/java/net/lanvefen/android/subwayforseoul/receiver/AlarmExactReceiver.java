/*
 * Handles the exact alarm's broadcast. It posts message 10 to StationPositionService, which
 * redraws its notification and starts a poll. It then reads the saved detect interval and hands it
 * to AlarmScheduler.scheduleNext.
 */
package net.lanvefen.android.subwayforseoul.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import net.lanvefen.android.subwayforseoul.common.AlarmScheduler;
import net.lanvefen.android.subwayforseoul.common.AppUtils;
import net.lanvefen.android.subwayforseoul.service.StationPositionService;

public class AlarmExactReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        AppUtils.logDebug(context, "AlarmExactReceiver onReceive");
        AppUtils.updateNotificationState(context, false, AppUtils.colorText("AlarmExactReceiver onReceive", "purple"));
        // If the service has not created its handler yet, postWhat catches the failure and the
        // message is lost.
        StationPositionService.postWhat(10);

        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        String defaultInterval = "15000";

        String detectIntervalString = pref.getString("setting_detect_interval", defaultInterval);
        // The interval is stored as a string and is 15000 when the setting is absent. A value that
        // is not a whole number makes parseLong throw, and then scheduleNext is never reached.
        long detectInterval = Long.parseLong(detectIntervalString);
        AlarmScheduler.scheduleNext(context, detectInterval);
    }
}
