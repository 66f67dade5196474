/*
 * Opens the arrival screen from its intent. It reads a train row and an arrival row from a nested
 * Bundle extra, plus a flag for whether a notification opened it, and puts a StationFindFragment
 * built from them in place of the whole content. The fragment ends the screen through
 * finishWithResult.
 */
package net.lanvefen.android.subwayforseoul.activity;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import net.lanvefen.android.subwayforseoul.common.AppUtils;
import net.lanvefen.android.subwayforseoul.pojo.PojoRealtimePosition;
import net.lanvefen.android.subwayforseoul.pojo.PojoRealtimeStationArrival;

/**
 * Arrival screen. Opened by the service when the train is at a chosen station, or from the
 * notification; the extras are the ones StationAlarmUtils writes.
 */
public class StationFindActivity extends AppCompatActivity implements StationFindFragment.OnFragmentInteractionListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppUtils.applyScreenOrientation(this);

        // On recreation the fragment manager restores the fragment, so replacing it again would
        // throw away its state.
        if (savedInstanceState == null) {
            PojoRealtimePosition.Row train = null;
            PojoRealtimeStationArrival.Row arrival = null;
            Bundle bundle = getIntent().getBundleExtra("BUNDLE_EXTRA_POJOREALTIMEPOSITION_BUNDLE");
            if (bundle != null) {
                // Gives the Bundle the app's class loader so that it can rebuild the Row
                // Parcelables when they are read.
                bundle.setClassLoader(getClassLoader());
                // Either row is null when its key is absent, and the fragment receives it that
                // way.
                train = bundle.getParcelable("BUNDLE_EXTRA_POJOREALTIMEPOSITION");
                arrival = bundle.getParcelable("BUNDLE_EXTRA_POJOREALTIMESTATIONARRIVAL");
            }
            // false when the extra is absent.
            boolean fromNotification = getIntent().getBooleanExtra("BUNDLE_EXTRA_FIND_FROM_NOTIFICATION", false);

            getSupportFragmentManager().beginTransaction()
                    .replace(android.R.id.content, StationFindFragment.newInstance(train, arrival, fromNotification))
                    .commit();
        }
    }

    /**
     * The result is set before finish, so the calling activity receives this code.
     */
    public void finishWithResult(int code) {
        setResult(code);
        finish();
    }
}
