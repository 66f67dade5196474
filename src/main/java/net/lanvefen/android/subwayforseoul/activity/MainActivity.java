/*
 * Hosts a three-page ViewPager and keeps the live page fragments in pages so that menu, back and
 * callback handling can reach them. The search adapter's taps arrive here, toggle the static
 * selection maps and rebuild the search list. onListCleared then starts the alarm with those maps
 * and writes history rows. Back goes first to the how-to or search page, and the activity handles
 * it only when that page does not consume it.
 */
package net.lanvefen.android.subwayforseoul.activity;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.ViewGroup;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentOnAttachListener;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import net.lanvefen.android.subwayforseoul.R;
import net.lanvefen.android.subwayforseoul.activity.search.SearchMode;
import net.lanvefen.android.subwayforseoul.common.AppUtils;
import net.lanvefen.android.subwayforseoul.common.StationAlarmUtils;
import net.lanvefen.android.subwayforseoul.pojo.PojoRealtimePosition;
import net.lanvefen.android.subwayforseoul.pojo.PojoStationByLine;

/**
 * Hosts the three pages: 0 how-to, 1 search, 2 history. The trains and stations chosen on the
 * search page are kept here until the alarm starts or ends.
 */
public class MainActivity extends AppCompatActivity implements HowtoFragment.OnFragmentInteractionListener,
        AppSearchFragment.ListInteractionListener, AppHistoryFragment.StationClickListener {

    /** Chosen trains, keyed by train number. */
    public static Map<String, PojoRealtimePosition.Row> selectedTrains = new HashMap<>();
    /** Chosen stations, keyed by station id. */
    public static Map<String, PojoStationByLine.Row> selectedStations = new HashMap<>();
    /** Spinner position of the line picked on the history page; -1 until one is picked. */
    public static int selectedLineIndex = -1;

    /**
     * Indexed by page position. An entry stays null until its page is instantiated, and the length
     * of 3 is the page count.
     */
    private final Fragment[] pages = new Fragment[3];
    private ViewPager viewPager;
    /**
     * Makes the version-help check run at most once for each activity instance.
     */
    private boolean helpChecked = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppUtils.applyScreenOrientation(this);
        setContentView(R.layout.activity_main);

        // The about dialog needs an attached page, so it is asked for when the first one attaches.
        getSupportFragmentManager().addFragmentOnAttachListener(new FragmentOnAttachListener() {
            @Override
            public void onAttachFragment(FragmentManager fragmentManager, Fragment fragment) {
                // Dialog fragments are skipped, so the help dialog attaching itself does not count
                // as the first page.
                if (!helpChecked && !(fragment instanceof DialogFragment)) {
                    helpChecked = true;
                    AppUtils.showVersionHelpIfUpdated(fragment, false);
                }
            }
        });

        viewPager = findViewById(R.id.pager);
        // Only the visible page is resumed. Off-screen pages stay created but not resumed.
        viewPager.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager(), FragmentPagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {
            @Override
            public Fragment getItem(int position) {
                // Position 2, and any other value, gives the history page.
                switch (position) {
                    case 0:
                        return HowtoFragment.newInstance("", "");
                    case 1:
                        return AppSearchFragment.newInstance(1);
                    default:
                        return AppHistoryFragment.newInstance(1);
                }
            }

            @Override
            public Object instantiateItem(ViewGroup container, int position) {
                // super returns the fragment the manager already holds for this position, for
                // example after recreation, so pages tracks the instance actually on screen rather
                // than a new one from getItem.
                pages[position] = (Fragment) super.instantiateItem(container, position);
                return pages[position];
            }

            @Override
            public int getCount() {
                return pages.length;
            }
        });
    }

    public void selectPage(int page) {
        viewPager.setCurrentItem(page);
    }

    @Override
    public void onBackPressed() {
        // A page's toggle returns true when it used the back press itself. Only otherwise does the
        // default back run.
        Fragment page = pages[viewPager.getCurrentItem()];
        if (page instanceof HowtoFragment && ((HowtoFragment) page).toggleContent()) {
            return;
        }
        if (page instanceof AppSearchFragment && ((AppSearchFragment) page).toggleViewMode()) {
            return;
        }
        super.onBackPressed();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.action_find_start) {
            ((AppSearchFragment) pages[1]).showFindStartDialog();
            return true;
        } else if (id == R.id.action_settings) {
            AppUtils.startSettingsActivity(this);
            return true;
        } else if (id == R.id.action_about) {
            // true asks for the about dialog even when the version has not changed.
            AppUtils.showVersionHelpIfUpdated(pages[viewPager.getCurrentItem()], true);
            return true;
        } else if (id == R.id.action_debug) {
            AppUtils.startAppDebugActivity(this);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * The search page may not be instantiated yet, for example when a callback arrives early.
     */
    private void refreshSearchList() {
        if (pages[1] != null) {
            ((AppSearchFragment) pages[1]).resetAdapter();
        }
    }

    /**
     * The find-start dialog was confirmed: starts the alarm and records each chosen station in the
     * history, once for each direction of the chosen trains.
     */
    @Override
    public void onListCleared() {
        StationAlarmUtils.startStationAlarm(this, selectedTrains, selectedStations);
        for (PojoRealtimePosition.Row train : selectedTrains.values()) {
            // Any value other than "0", including null, counts as 하행. Calling "0".equals avoids a
            // null dereference.
            String direction = "0".equals(train.getUpdnLine()) ? "상행" : "하행";
            // Writes one history row for every train and station pair. With 2 chosen trains and 3
            // stations that is 6 calls, and two up trains write each station twice as 상행.
            for (PojoStationByLine.Row station : selectedStations.values()) {
                AppUtils.updateAppHistory(this, station, direction);
            }
        }
        // The history list is reloaded only when that page has a view to show it in.
        if (pages[2] != null && pages[2].getView() != null) {
            ((AppHistoryFragment) pages[2]).loadHistory();
        }
    }

    @Override
    public void onStationSelected(PojoStationByLine.Row item) {
        // remove returns null only when the id was not chosen, so the first tap adds the station
        // and a second tap removes it.
        if (selectedStations.remove(item.getStatnId()) == null) {
            selectedStations.put(item.getStatnId(), item);
        }
        refreshSearchList();
    }

    @Override
    public void onStationDetail(SearchMode.StationDetail mode) {
        ((AppSearchFragment) pages[1]).showStationDetail(mode);
    }

    @Override
    public void onRealtimePosition(PojoRealtimePosition.Row existingRow, int position, boolean showThis) {
        // Same toggle as for stations, keyed by train number.
        if (selectedTrains.remove(existingRow.getTrainNo()) == null) {
            selectedTrains.put(existingRow.getTrainNo(), existingRow);
        }
        // The toast appears whether the tap added or removed the train.
        if (showThis) {
            AppUtils.showShortToastText(this, String.format(Locale.getDefault(), getString(R.string.notification_station_alarm_position),
                    existingRow.getStatnNm(), StationAlarmUtils.getTrainStatusText(this, existingRow)));
        }
        refreshSearchList();
    }

    /**
     * Opens the search page on the line of the history entry.
     */
    @Override
    public void onListItemSelected(PojoStationByLine.Row mItem) {
        // indexOf gives -1 when the line name is not in R.array.lines, which equals the "not
        // picked" value.
        selectedLineIndex = Arrays.asList(getResources().getStringArray(R.array.lines)).indexOf(mItem.getSubwayNm());
        selectPage(1);
    }

    @Override
    public void onEmptyAction() {
        selectPage(1);
    }
}
