/*
 * Handles the alarm broadcast by posting message 10, so the running service redraws its
 * notification and starts a poll. It asks for no further alarm here.
 */
package net.lanvefen.android.subwayforseoul.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import net.lanvefen.android.subwayforseoul.common.AppUtils;
import net.lanvefen.android.subwayforseoul.service.StationPositionService;

public class AlarmReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        AppUtils.logDebug(context, "AlarmReceiver onReceive");
        AppUtils.updateNotificationState(context, false, AppUtils.colorText("AlarmReceiver onReceive", "purple"));
        // The message is dropped if the service handler was never created.
        StationPositionService.postWhat(10);
    }
}
