/*
 * Restarts the station position service through StationAlarmUtils after this app's own package has
 * been replaced by an update.
 */
package net.lanvefen.android.subwayforseoul.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import net.lanvefen.android.subwayforseoul.common.AppUtils;
import net.lanvefen.android.subwayforseoul.common.StationAlarmUtils;

public class UpdateReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        AppUtils.logDebug(context, "UpdateReceiver : action : " + action);
        // Any other action is only logged. The null check covers an intent that carries no action.
        if (action != null && action.equals(Intent.ACTION_MY_PACKAGE_REPLACED)) {
            StationAlarmUtils.startStationPositionService(context);
        }
    }
}
