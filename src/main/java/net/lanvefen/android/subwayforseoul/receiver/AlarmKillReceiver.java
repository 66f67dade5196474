/*
 * Handles the kill alarm's broadcast by ending the station alarm through
 * StationAlarmUtils.endStationAlarm. It logs and updates the debug notification state first.
 */
package net.lanvefen.android.subwayforseoul.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import net.lanvefen.android.subwayforseoul.common.AppUtils;
import net.lanvefen.android.subwayforseoul.common.StationAlarmUtils;

public class AlarmKillReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        AppUtils.logDebug(context, "AlarmKillReceiver onReceive");
        AppUtils.updateNotificationState(context, false, AppUtils.colorText("AlarmKillReceiver onReceive", "purple"));
        // Unlike the other alarm receivers, this one posts nothing to the service handler.
        StationAlarmUtils.endStationAlarm(context);
    }
}
