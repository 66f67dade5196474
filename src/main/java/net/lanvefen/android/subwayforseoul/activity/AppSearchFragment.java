/*
 * Shows the stations stored for the name picked in a spinner, together with live train positions,
 * in a RecyclerView. Picking an item leads to loadDataDB, which reads stored rows into mItems.
 * When none exist, loadData fetches them from the Seoul open API, saves each row and reads the
 * database again. A successful read redraws the list and calls loadDataRealtimePosition, which
 * merges trains into mPositionItems by train number. Setting mIsRepeat after that answer lets
 * mRunnable, started in onResume and stopped in onPause, refetch positions every mDetectInterval
 * milliseconds, while setViewMode and toggleViewMode switch between the list and detail layouts.
 */
package net.lanvefen.android.subwayforseoul.activity;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.database.Cursor;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.google.gson.Gson;

import fr.arnaudguyon.xmltojsonlib.XmlToJson;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.lanvefen.android.subwayforseoul.R;
import net.lanvefen.android.subwayforseoul.activity.search.SearchMode;
import net.lanvefen.android.subwayforseoul.common.AppConstants;
import net.lanvefen.android.subwayforseoul.common.AppUtils;
import net.lanvefen.android.subwayforseoul.common.StationAlarmUtils;
import net.lanvefen.android.subwayforseoul.common.VolleyManager;
import net.lanvefen.android.subwayforseoul.pojo.PojoRealtimePosition;
import net.lanvefen.android.subwayforseoul.pojo.PojoStationByLine;

/**
 * A fragment representing a list of Items.
 */
public class AppSearchFragment extends Fragment implements YesNoDialogFragment.YesNoDialogListener {

    /**
     * Bundle key under which newInstance stores the column count that onCreate reads back.
     */
    private static final String ARG_COLUMN_COUNT = "column-count";

    private final long refreshInterval = 600000; // 10 min
    /**
     * Request code passed to setTargetFragment when the start dialog is shown.
     */
    private final int DIALOG_FIND_START = 0;

    /**
     * One column gives a linear list; any larger value gives a grid with that many columns, see
     * onCreateView.
     */
    private int mColumnCount = 1;

    private RecyclerView mRecyclerView;
    protected SwipeRefreshLayout mSwipeRefreshLayout;
    protected SwipeRefreshLayout.OnRefreshListener mSwipeRefreshListener;
    private AppSearchAdapter mAdapter;

    private Button mNoResultButton;
    private Button mStationButton;

    /**
     * The modes form a back stack of depth three: DETAIL_SUB goes back to DETAIL, DETAIL goes back
     * to ALL, and ALL leaves back handling to the caller.
     */
    private static final int VIEWMODE_ALL = 40000;
    private static final int VIEWMODE_DETAIL = 40010;
    private static final int VIEWMODE_DETAIL_SUB = 40020;

    /**
     * setViewMode keeps this in step with which layouts are visible.
     */
    private int mViewMode = VIEWMODE_ALL;

    private View mMainLayout;
    private FrameLayout mContentLayout, mContentSubLayout, mContentDetailLayout;

    private Spinner mStationSpinner;

    private ProgressBar mProgressBar;

    private Activity mActivity;
    private Resources mResources;

    private SharedPreferences mPreferences;
    private String mStationName;

    /**
     * Same list object the adapter is built with, so loadDataDB clears and refills it in place
     * rather than replacing it.
     */
    private List<PojoStationByLine.Row> mItems;
    /**
     * Latest known row per train number; a new answer overwrites the trains it contains and leaves
     * all others in place.
     */
    private Map<String, PojoRealtimePosition.Row> mPositionItems;

    private String LOG_TAG;

    /**
     * Gate for the periodic job: false while a position request is outstanding, true once it has
     * answered or failed twice, so timer ticks skip starting another request while one is in
     * flight.
     */
    private boolean mIsRepeat;
    /**
     * Created in onCreate on the main thread, so the posted job runs there and may touch views.
     */
    private Handler mHandler;
    private Runnable mRunnable;

    private SharedPreferences.Editor mPreferencesEditor;
    /**
     * Delay in milliseconds between timer ticks, read from the preferences as a string.
     */
    private long mDetectInterval;

    private ListInteractionListener mListener;

    /**
     * Mandatory empty constructor for the fragment manager to instantiate the
     * fragment (e.g. upon screen orientation changes).
     */
    public AppSearchFragment() {
        this.LOG_TAG = this.getClass().getSimpleName();

        // The collections are built here, before any view exists, so the adapter and the network
        // callbacks share them for the fragment's whole life.
        this.mItems = new ArrayList<PojoStationByLine.Row>();
        this.mPositionItems = new HashMap<>();
        // No timer-driven refresh happens until the first position answer arrives.
        this.mIsRepeat = false;

    }

    /**
     * Fetches the rows for mStationName from the server, stores them, then rebuilds the list from
     * the database. tryDirect marks the second attempt: a first failure calls this again with
     * true, and a second failure just redraws the current list. Since Volley retries each request
     * once under the policy below, one call can send up to four requests.
     */
    private void loadData(final boolean tryDirect) {
        AppUtils.logDebug(mActivity, this.LOG_TAG + " loadData : " + mStationName + " :: " + tryDirect);

        // loading
        mNoResultButton.setVisibility(View.GONE);
        // updateList hides the bar again; the delayed job below also hides it after 10 seconds in
        // case no callback reaches updateList first.
        mProgressBar.setVisibility(View.VISIBLE);
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                mProgressBar.setVisibility(View.GONE);
            }
        }, 10000);


        String encodedStationName;
        try {
            // UTF-8 is always supported, so the catch only keeps the raw name as a fallback;
            // encoding turns spaces into plus signs and non-ASCII letters into percent escapes.
            encodedStationName = URLEncoder.encode(mStationName, "UTF-8");
        } catch (UnsupportedEncodingException ex) {
            encodedStationName = mStationName;
        }
        // The encoded name fills the last path segment, and the answer comes back as XML.
        String dataUrl =
                String.format(Locale.getDefault(),
                        "http://swopenapi.seoul.go.kr/api/subway/YOUR_API_KEY/xml/stationByLine/1/1000/%s",
                        encodedStationName);

        AppUtils.logDebug(mActivity, this.LOG_TAG + " loadData dataUrl : " + dataUrl);

        // Volley delivers both callbacks on the main thread, which lets them change views and the
        // shared lists directly.
        Request<String> req =
                new StringRequest(
                        Request.Method.GET,
                        dataUrl,
                        new Response.Listener<String>() {
                            @Override
                            public void onResponse(String response) {

                                try {

                                    // Any failure in converting, parsing or saving, such as an
                                    // answer with no rows, shows the current list as a failed
                                    // request does. Otherwise the screen shows the stored rows.
                                    String json = new XmlToJson.Builder(AppUtils.toUtf8(response)).forceList("/subwayLine/row").build().toString();

                                    // The forceList call above makes row a JSON array even when
                                    // the answer holds a single row, so Gson can map it onto the
                                    // list type.
                                    Gson gson = new Gson();
                                    PojoStationByLine pojo =
                                            gson.fromJson(json, PojoStationByLine.class);

                                    // all items
                                    for (PojoStationByLine.Row row : pojo.getSubwayLine().getRow()) {
                                        // Rows are saved one at a time; if a later one throws, the
                                        // earlier ones stay saved but are not read back until the
                                        // next loadDataDB.
                                        StationAlarmUtils.saveStationByLine(mActivity, row);
                                    }
                                } catch (Exception ex) {
                                    // Reading the empty database would ask the server again.
                                    updateList();
                                    return;
                                }

                                // load DB
                                loadDataDB();
                            }
                        },
                        new Response.ErrorListener() {
                            @Override
                            public void onErrorResponse(VolleyError error) {

                                // not found
                                AppUtils.logDebug(mActivity, LOG_TAG + " loadData onErrorResponse : " + error.toString());

                                // retry once
                                if (tryDirect) {
                                    // Second failure: stop retrying and redraw whatever mItems
                                    // already holds; updateList shows the error toast if it is
                                    // empty.
                                    updateList();
                                } else {
                                    // First failure: start a fresh request with tryDirect set.
                                    loadData(true);
                                }
                            }
                        });

        // timeout and retry
        req.setRetryPolicy(new DefaultRetryPolicy(10000, 1, 1.0f));

        // request add
        VolleyManager.getInstance(mActivity).addToRequestQueue(req);
    }

    /**
     * Reads the stored rows for mStationName into mItems, mapping columns text1 to text5 in order
     * onto subwayId, subwayNm, statnId, statnNm and statnSn. For example, on the first pick of a
     * name with nothing stored, this misses, loadData saves the server rows, this runs again and
     * now finds them, redraws the list and starts the position request.
     */
    private void loadDataDB() {
        AppUtils.logDebug(mActivity, this.LOG_TAG + " loadDataDB : " + mStationName);

        Cursor theCursor = StationAlarmUtils.queryStationByLine(mActivity, mStationName);
        // A null cursor and an empty one both count as nothing stored and lead to the server fetch
        // in the else branch.
        if (theCursor != null && theCursor.getCount() > 0) {
            AppUtils.logDebug(mActivity, this.LOG_TAG + " loadDataDB cursor count : " + theCursor.getCount());

            // mItems is cleared only once rows are known to exist, so a miss keeps the old list on
            // screen while the server fetch runs.
            mItems.clear();

            // The count check guarantees moveToFirst lands on a row, which the do-while needs
            // because it reads before advancing.
            theCursor.moveToFirst();
            do {
                PojoStationByLine.Row row = new PojoStationByLine.Row();

                row.setSubwayId(theCursor.getString(theCursor.getColumnIndex("text1")));
                row.setSubwayNm(theCursor.getString(theCursor.getColumnIndex("text2")));
                row.setStatnId(theCursor.getString(theCursor.getColumnIndex("text3")));
                row.setStatnNm(theCursor.getString(theCursor.getColumnIndex("text4")));
                row.setStatnSn(theCursor.getString(theCursor.getColumnIndex("text5")));

                mItems.add(row);
            } while (theCursor.moveToNext());
            theCursor.close();

            // adapter
            updateList();

            // load realtime
            this.loadDataRealtimePosition(false);
        } else {
            if (theCursor != null) {
                theCursor.close();
            }
            // nothing stored yet, load from server
            loadData(false);
        }
    }

    /**
     * Fetches the trains now reported for mStationName, merges them into mPositionItems, then
     * redraws. tryDirect follows the same two-attempt scheme as loadData, but a second failure
     * also shows the error toast. Clearing mIsRepeat first pauses the timer job until a callback
     * sets it again.
     */
    private void loadDataRealtimePosition(final boolean tryDirect) {
        AppUtils.logDebug(mActivity, this.LOG_TAG + " loadDataRealtimePosition : " + mStationName + " :: " + tryDirect);

        // loading
        mIsRepeat = false;
        mNoResultButton.setVisibility(View.GONE);
        mProgressBar.setVisibility(View.VISIBLE);
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                mProgressBar.setVisibility(View.GONE);
            }
        }, 10000);


        String encodedStationName;
        try {
            // Same encoding and fallback as in loadData.
            encodedStationName = URLEncoder.encode(mStationName, "UTF-8");
        } catch (UnsupportedEncodingException ex) {
            encodedStationName = mStationName;
        }
        // Same URL scheme as in loadData, with realtimePosition as the service; its rows sit under
        // realtimePosition in the XML.
        String dataUrl =
                String.format(Locale.getDefault(),
                        "http://swopenapi.seoul.go.kr/api/subway/YOUR_API_KEY/xml/realtimePosition/1/1000/%s",
                        encodedStationName);

        AppUtils.logDebug(mActivity, this.LOG_TAG + " loadDataRealtimePosition dataUrl : " + dataUrl);

        Request<String> req =
                new StringRequest(
                        Request.Method.GET,
                        dataUrl,
                        new Response.Listener<String>() {
                            @Override
                            public void onResponse(String response) {

                                long currentTime = System.currentTimeMillis();
                                long updateTime = 0;
                                PojoRealtimePosition.Row existingRow;
                                // Any exception in this block is swallowed; merging stops where it
                                // was thrown, and the list is still redrawn and the timer
                                // re-enabled below.
                                try {

                                    // forceList keeps row an array even when only one train is
                                    // reported.
                                    String json = new XmlToJson.Builder(AppUtils.toUtf8(response)).forceList("/realtimePosition/row").build().toString();

                                    Gson gson = new Gson();
                                    PojoRealtimePosition pojo =
                                            gson.fromJson(
                                                    json, PojoRealtimePosition.class);


                                    // Parses each stored row's recptnDt with the pattern
                                    // yyyy-MM-dd HH:mm:ss; a value in another format throws
                                    // ParseException, which skips the whole merge below.
                                    for (String trainNo : mPositionItems.keySet()) {
                                        existingRow = mPositionItems.get(trainNo);
                                        updateTime = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault())
                                                .parse(existingRow.getRecptnDt()).getTime();
                                    }

                                    // all items
                                    for (PojoRealtimePosition.Row row : pojo.getRealtimePosition().getRow()) {
                                        // Keyed by train number, so a train reported again
                                        // replaces its old row and the map never holds two rows
                                        // for one train.
                                        mPositionItems.put(row.getTrainNo(), row);
                                    }
                                } catch (Exception ex) {
                                }

                                // update list
                                updateList();

                                if (tryDirect) {
                                    AppUtils.showLongToast(mActivity, R.string.search_result_error);
                                }

                                // Re-enables the timer job only after the answer is handled,
                                // including when handling threw.
                                mIsRepeat = true;
                            }
                        },
                        new Response.ErrorListener() {
                            @Override
                            public void onErrorResponse(VolleyError error) {

                                AppUtils.logDebug(mActivity, LOG_TAG + " loadDataRealtimePosition onErrorResponse : " + error.toString());

                                // retry once
                                if (tryDirect) {
                                    // Second failure: redraw with the positions already known,
                                    // tell the user, and let the timer try again on its next tick.
                                    updateList();
                                    AppUtils.showLongToast(mActivity, R.string.search_result_error);
                                    mIsRepeat = true;
                                } else {
                                    // First failure: one more request, with mIsRepeat still false
                                    // so the timer keeps waiting.
                                    loadDataRealtimePosition(true);
                                }
                            }
                        });

        // timeout and retry
        req.setRetryPolicy(new DefaultRetryPolicy(10000, 1, 1.0f));

        // request add
        VolleyManager.getInstance(mActivity).addToRequestQueue(req);
    }

    /**
     * Factory that puts the column count in the arguments, which the system keeps when it
     * recreates the fragment; onCreate reads it back.
     */
    @SuppressWarnings("unused")
    public static AppSearchFragment newInstance(int columnCount) {
        AppSearchFragment fragment = new AppSearchFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_COLUMN_COUNT, columnCount);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Selects the spinner item at the saved index, unless MainActivity.selectedLineIndex is zero
     * or more, which takes precedence. The listener set in onCreateView then loads the data for
     * that item when the spinner reports the selection.
     */
    private void setSubwaySpinner() {
        AppUtils.logDebug(mActivity, this.LOG_TAG + " setSubwaySpinner PREF_SETTING_SEARCH_SUBWAY : ");

        // Falls back to the first item when nothing was saved.
        int selectPrefer = mPreferences.getInt("pref_setting_search_subway", 0);
        if (MainActivity.selectedLineIndex >= 0) {
            selectPrefer = MainActivity.selectedLineIndex;
        }

        mStationSpinner.setSelection(selectPrefer);
        AppUtils.logDebug(mActivity, this.LOG_TAG + " setSubwaySpinner PREF_SETTING_SEARCH_SUBWAY : " + selectPrefer);
    }

    /**
     * Pushes mItems and the positions to the adapter and ends both loading indicators. Empty
     * mItems only shows the error toast, and 9999 or more rows only show the limit toast; in both
     * cases the adapter keeps its previous data.
     */
    private void updateList() {
        AppUtils.logDebug(mActivity, this.LOG_TAG + " updateList mItems, mPositionItems count : " + mItems.size() + " :: " + mPositionItems.size());

        if (mItems.size() == 0) {
            AppUtils.showLongToast(mActivity, R.string.search_result_error);
        } else if (mItems.size() < 9999) {

            // update the adapter
            ArrayList<PojoRealtimePosition.Row> rePositionItems = new ArrayList<PojoRealtimePosition.Row>(mPositionItems.values());
            // HashMap values come in no defined order, so the adapter receives the trains in
            // arbitrary order.
            mAdapter.updateData(mItems, rePositionItems);

        } else {
            AppUtils.showLongToast(mActivity, R.string.search_result_max);
        }

        // Runs on every path, so a pull-to-refresh or progress bar reaching this method always
        // ends here.
        mSwipeRefreshLayout.setRefreshing(false);
        mProgressBar.setVisibility(View.GONE);
    }

    @Override
    public void onPause() {
        AppUtils.logDebug(mActivity, LOG_TAG + " onPause : ");

        // Stops the periodic job while the fragment is paused; onResume starts it again, so only
        // one chain of ticks ever runs.
        if (mHandler != null)
            mHandler.removeCallbacks(mRunnable);

        super.onPause();
    }

    @Override
    public void onResume() {
        AppUtils.logDebug(mActivity, LOG_TAG + " onResume : ");

        super.onResume();

        setSubwaySpinner();

        // Runs one tick at once, which loads positions if mIsRepeat is already set, and schedules
        // the next tick after mDetectInterval.
        mRunnable.run();
    }

    @Override
    public void onNegativeClick(DialogFragment dialog) {
        AppUtils.logDebug(mActivity, LOG_TAG + " onDialogNegativeClick : ");
    }

    /**
     * Steps one level back through the view modes and reports whether it did; false means the list
     * was already showing, so the caller should handle back itself.
     */
    protected boolean toggleViewMode() {

        switch (mViewMode) {
            case VIEWMODE_DETAIL_SUB:
                mViewMode = VIEWMODE_DETAIL;
                setViewMode(VIEWMODE_DETAIL);
                // detail sub to detail

                return true;
            case VIEWMODE_DETAIL:
                mViewMode = VIEWMODE_ALL;
                setViewMode(VIEWMODE_ALL);
                // detail to all
                return true;
        }

        return false;
    }

    @Override
    public void onPositiveClick(DialogFragment dialog) {
        // User touched the dialog's positive button
        AppUtils.logDebug(mActivity, LOG_TAG + " onDialogNegativeClick : ");

        // Clears only when a listener is attached and MainActivity.selectedTrains holds at least
        // one train; otherwise the click does nothing.
        if (mListener != null && MainActivity.selectedTrains.size() > 0) {
            mListener.onListCleared();
        }
    }

    protected void resetAdapter() {
        mAdapter.refresh();
    }

    /**
     * Vibrates, then asks the user to confirm starting; title and message depend on whether
     * MainActivity.selectedStations is empty.
     */
    void showFindStartDialog() {
        AppUtils.runVibrator(mActivity, AppConstants.vibratePattern);

        YesNoDialogFragment yesNoDialogFragment = new YesNoDialogFragment();
        Bundle args = new Bundle();
        PowerManager pmPower = (PowerManager) mActivity.getSystemService(Context.POWER_SERVICE);

        String title;
        String message;
        if (MainActivity.selectedStations.size() == 0) {
            title = mResources.getString(R.string.dialog_title_find_start_no_station);
            message = mResources.getString(R.string.dialog_message_find_start_no_station);
        } else {
            title = mResources.getString(R.string.dialog_title_find_start);
            message = mResources.getString(R.string.dialog_message_find_start);
        }

        // isIgnoringBatteryOptimizations exists from API 23, so older versions get no warning; on
        // newer ones the warning is appended only when the app is not exempt.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && pmPower != null) {
            if (!pmPower.isIgnoringBatteryOptimizations("net.lanvefen.android.subwayforseoul")) {
                // add warning message if Doze mode activated
                message += mResources.getString(R.string.dialog_message_battery_optimization);
            }
        }

        args.putString("BUNDLE_ARGS_YESNO_TITLE", title);
        args.putString("BUNDLE_ARGS_YESNO_MESSAGE", message);
        args.putString("BUNDLE_ARGS_YESNO_OPTION", "BUNDLE_ARGS_VALUE_YESNO_OPTION_STOP");

        yesNoDialogFragment.setArguments(args);
        // The target with DIALOG_FIND_START lets the dialog reach this fragment, which implements
        // YesNoDialogListener for the button callbacks.
        yesNoDialogFragment.setTargetFragment(this, DIALOG_FIND_START);
        yesNoDialogFragment.show(this.getParentFragmentManager(), YesNoDialogFragment.class.getSimpleName());
    }

    /**
     * Shows the station and the trains now at it in the content layout. Back returns through
     * toggleViewMode.
     */
    protected void showStationDetail(SearchMode.StationDetail mode) {
        PojoStationByLine.Row station = mode.getStation();
        // The header formats station name, then line name, into app_history_station; each train
        // whose statnId equals the station's adds one line, so a station with no train shows the
        // header alone.
        StringBuilder text = new StringBuilder(String.format(mResources.getString(R.string.app_history_station), station.getStatnNm(), station.getSubwayNm()));
        for (PojoRealtimePosition.Row train : mPositionItems.values()) {
            if (station.getStatnId().equals(train.getStatnId())) {
                text.append("\n").append(AppSearchAdapter.trainText(mActivity, train));
            }
        }
        ((TextView) mContentLayout.findViewById(R.id.app_search_detail)).setText(text);
        setViewMode(VIEWMODE_DETAIL);
    }

    /**
     * Sets mViewMode and shows the matching layout. Only DETAIL_SUB returns early and keeps
     * mContentSubLayout visible; every other path hides it at the end, and unknown values fall
     * back to ALL.
     */
    protected void setViewMode(int viewMode) {

        switch (viewMode) {
            case VIEWMODE_ALL:
                mViewMode = VIEWMODE_ALL;
                mMainLayout.setVisibility(View.VISIBLE);
                mContentLayout.setVisibility(View.GONE);
                break;
            case VIEWMODE_DETAIL:
                mViewMode = VIEWMODE_DETAIL;
                mMainLayout.setVisibility(View.GONE);
                mContentLayout.setVisibility(View.VISIBLE);
                break;
            case VIEWMODE_DETAIL_SUB:
                mViewMode = VIEWMODE_DETAIL_SUB;
                mMainLayout.setVisibility(View.GONE);
                mContentLayout.setVisibility(View.GONE);
                mContentSubLayout.setVisibility(View.VISIBLE);
                return;
            default:
                mViewMode = VIEWMODE_ALL;
                mMainLayout.setVisibility(View.VISIBLE);
                mContentLayout.setVisibility(View.GONE);
                break;
        }
        mContentSubLayout.setVisibility(View.GONE);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host activity must implement ListInteractionListener; any other host makes attaching
        // fail with a RuntimeException.
        if (context instanceof ListInteractionListener) {
            mListener = (ListInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnListFragmentInteractionListener");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Context, resources and preferences are cached here for the network and view callbacks
        // that run later.
        mActivity = getActivity();
        mResources = getResources();
        mPreferences = PreferenceManager.getDefaultSharedPreferences(mActivity);
        mPreferencesEditor = mPreferences.edit();
        mPreferencesEditor.apply();

        if (getArguments() != null) {
            mColumnCount = getArguments().getInt(ARG_COLUMN_COUNT);
        }

        // The preference holds milliseconds as a string, 15000 by default; a non-numeric value
        // makes parseLong throw NumberFormatException here.
        this.mDetectInterval =
                Long.parseLong(mPreferences.getString("setting_detect_interval", "15000"));

        // do repeat
        this.mHandler = new Handler();
        // Each tick posts the next one in finally, so the chain continues even if a load throws;
        // onResume starts the chain and onPause cuts it.
        this.mRunnable =
                new Runnable() {
                    @Override
                    public void run() {
                        AppUtils.logDebug(mActivity, LOG_TAG + " onCreate mIsRepeat : " + mIsRepeat);

                        try {
                            // do Job
                            if (mIsRepeat) loadDataRealtimePosition(false);
                        } finally {
                            mHandler.postDelayed(mRunnable, mDetectInterval);
                        }
                    }
                };
    }

    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        AppUtils.logDebug(mActivity, LOG_TAG + " onCreateView : ");

        View view = inflater.inflate(R.layout.fragment_appsearch_list, container, false);

        mSwipeRefreshLayout = view.findViewById(R.id.app_search_swiperefresh);
        mSwipeRefreshListener =
                new SwipeRefreshLayout.OnRefreshListener() {
                    /**
                     * Called when a swipe gesture triggers a refresh.
                     */
                    @Override
                    public void onRefresh() {
                        // Marks refreshing explicitly; updateList or the 10-second job below
                        // clears it, whichever comes first.
                        mSwipeRefreshLayout.setRefreshing(true);

                        // loading
                        loadDataRealtimePosition(false);
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                mSwipeRefreshLayout.setRefreshing(false);
                            }
                        }, 10000);
                    }
                };
        mSwipeRefreshLayout.setOnRefreshListener(mSwipeRefreshListener);
        mSwipeRefreshLayout.setEnabled(true);

        mMainLayout = view.findViewById(R.id.app_search_flMain);
        mContentLayout = view.findViewById(R.id.app_search_flContent);
        mContentSubLayout = view.findViewById(R.id.app_search_flContentSub);
        mContentDetailLayout = view.findViewById(R.id.app_search_flContentDetail);

        mNoResultButton = view.findViewById(R.id.app_search_no_result);
        mProgressBar = view.findViewById(R.id.app_search_progressbar);

        // station name
        mStationButton = view.findViewById(R.id.app_search_button_station);
        // A short tap only shows a toast; the work is done on long press.
        mStationButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppUtils.showLongToast(mActivity, R.string.app_search_toast_delete_station);
            }
        });

        mStationButton.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // Passes null for both arguments of deleteStationByLine; returning true consumes
                // the long press so no click follows. If no rows remain stored for the selected
                // name, the next loadDataDB fetches them from the server again.
                StationAlarmUtils.deleteStationByLine(mActivity, null, null);
                AppUtils.showLongToast(mActivity, R.string.app_search_toast_delete_station_done);
                return true;
            }
        });

        // spinner
        mStationSpinner = view.findViewById(R.id.app_search_spinner_station);
        mStationSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Items are read as strings; the chosen text becomes mStationName for both URLs
                // and the database query.
                mStationName = (String) parent.getItemAtPosition(position);
                loadDataDB();

                // Saving the position lets setSubwaySpinner reselect it on the next resume.
                mPreferencesEditor.putInt("pref_setting_search_subway", position);
                mPreferencesEditor.apply();
                mPreferencesEditor.commit();

                AppUtils.logDebug(mActivity, LOG_TAG + " onCreateView PREF_SETTING_SEARCH_SUBWAY : " + position);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        // init list
        View listView = view.findViewById(R.id.app_search_list);

        if (listView instanceof RecyclerView) {
            Context context = listView.getContext();
            mRecyclerView = (RecyclerView) listView;
            // The layout manager follows mColumnCount: one or fewer gives a vertical list, more
            // gives a grid.
            if (mColumnCount <= 1) {
                mRecyclerView.setLayoutManager(new LinearLayoutManager(context));
            } else {
                mRecyclerView.setLayoutManager(new GridLayoutManager(context, mColumnCount));
            }
            // The adapter gets the very mItems list, which loadDataDB later refills in place.
            mAdapter = new AppSearchAdapter(mItems, mListener);
            mRecyclerView.setAdapter(mAdapter);
        }

        return view;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Dropped so that no callback reaches an activity that is gone.
        mListener = null;
    }

    /**
     * Callbacks the host activity receives; onAttach requires the host to implement them, and the
     * adapter receives the same listener. Of these, the fragment itself calls only onListCleared.
     */
    public interface ListInteractionListener {
        void onListCleared();

        void onStationSelected(PojoStationByLine.Row item);

        void onStationDetail(SearchMode.StationDetail mode);

        void onRealtimePosition(PojoRealtimePosition.Row existingRow, final int position, final boolean showThis);
    }

}
