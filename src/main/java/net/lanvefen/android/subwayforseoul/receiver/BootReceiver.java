/*
 * Starts the station position service through StationAlarmUtils once the device has finished
 * booting.
 */
package net.lanvefen.android.subwayforseoul.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import net.lanvefen.android.subwayforseoul.common.AppUtils;
import net.lanvefen.android.subwayforseoul.common.StationAlarmUtils;

public class BootReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        AppUtils.logDebug(context, "BootReceiver : action : " + action);
        // Any other action is only logged. The null check covers an intent that carries no action.
        if (action != null && action.equals(Intent.ACTION_BOOT_COMPLETED)) {
            StationAlarmUtils.startStationPositionService(context);
        }
    }
}
