/*
 * Runs the arrival-alarm screen for one tracked train. On each resume it shows the train's current
 * station and status. For status "0" or "1" it shows heading and line details, either from a row
 * passed in or by fetching the station's realtime arrival list and matching the train number.
 * Unless the screen was opened from the notification, it vibrates with a random pattern and plays
 * the configured sound at maximum ring volume. onDestroy stops both and restores the ring volume
 * captured in onCreate. One slider stops the alarm and finishes the host. The other opens a
 * YesNoDialogFragment whose positive answer comes back through onPositiveClick to end the alarm.
 */
package net.lanvefen.android.subwayforseoul.activity;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.media.AudioManager;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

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
import java.util.Random;

import net.lanvefen.android.subwayforseoul.R;
import net.lanvefen.android.subwayforseoul.common.AppConstants;
import net.lanvefen.android.subwayforseoul.common.AppUtils;
import net.lanvefen.android.subwayforseoul.common.SlideToUnlock;
import net.lanvefen.android.subwayforseoul.common.StationAlarmUtils;
import net.lanvefen.android.subwayforseoul.common.VolleyManager;
import net.lanvefen.android.subwayforseoul.pojo.PojoRealtimePosition;
import net.lanvefen.android.subwayforseoul.pojo.PojoRealtimeStationArrival;

public class StationFindFragment extends Fragment implements YesNoDialogFragment.YesNoDialogListener {

    private String logTag = getClass().getSimpleName();

    private Activity mActivity;
    private Resources mResources;

    /**
     * Set in onAttach and cleared in onDetach; nothing in this class calls through it.
     */
    private OnFragmentInteractionListener mListener;

    private TextView mStationInfoText, mStationNowText;
    private Button mNoResultButton;
    private ProgressBar mProgressBar;
    private SlideToUnlock mFindCheckSlider, mFindEndSlider;

    /**
     * Train position row from the arguments; when null, onResume leaves the station texts at their
     * placeholders and fetches nothing.
     */
    private PojoRealtimePosition.Row mStation;
    /**
     * Arrival row from the arguments; when present, onResume shows it directly instead of
     * fetching.
     */
    private PojoRealtimeStationArrival.Row mStationInfo;
    private boolean mFindFromNotification;

    /**
     * Rows of the latest arrival response, emptied at the start of every response and scanned by
     * updateStationInfo.
     */
    private List<PojoRealtimeStationArrival.Row> mPositionItems= new ArrayList<>();

    private Vibrator mVibrator;
    private boolean mVibrateEnabled;
    private Ringtone mRingtone;
    private String mAlarmSoundUri;
    private AudioManager mAudioManager;
    /**
     * Ring volume read in onCreate, or -1 when no audio service was obtained, in which case
     * onDestroy leaves the volume untouched.
     */
    private int mOriginalVolume;

    public StationFindFragment() {
        // Required empty public constructor
    }

    /**
     * Each handle is nulled after it is stopped, so repeated calls from onFindChecked and
     * onDestroy do nothing the second time.
     */
    private void stopAlarm() {
        if (mVibrator != null) {
            mVibrator.cancel();
            mVibrator = null;
        }

        if (mRingtone != null) {
            mRingtone.stop();
            mRingtone = null;
        }
    }

    /**
     * Fetches the arrival list for stationName and passes trainNo on to updateStationInfo. A
     * network error on the first attempt calls this method again with isRetry true. A second error
     * only updates the text and shows an error toast, so there are at most two attempts.
     */
    private void loadStationArrival(final String trainNo, final String stationName, final boolean isRetry) {
        AppUtils.logDebug(mActivity,   logTag + " loadDataRealtimeStationArrival : " + stationName + " :: " + isRetry + " :: " + trainNo);
        mNoResultButton.setVisibility(View.GONE);
        mProgressBar.setVisibility(View.VISIBLE);
        // Hides the spinner after 10 seconds whether or not the request has finished;
        // updateStationInfo also hides it when a response or final error arrives.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                mProgressBar.setVisibility(View.GONE);
            }
        }, 10000);

        String stationNameEncoded;
        try {
            // The encoded name becomes the last path segment; if UTF-8 is reported unsupported,
            // the raw name is used instead.
            stationNameEncoded = URLEncoder.encode(stationName, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            stationNameEncoded = stationName;
        }
        // The path asks for rows 1 to 1000 of the arrival list in XML.
        String url = String.format(Locale.getDefault(), "http://swopenapi.seoul.go.kr/api/subway/YOUR_API_KEY/xml/realtimeStationArrival/1/1000/%s", stationNameEncoded);
        AppUtils.logDebug(mActivity,   logTag + " loadDataRealtimeStationArrival dataUrl : " + url);

        StringRequest request = new StringRequest(Request.Method.GET, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                AppUtils.logDebug(mActivity,   logTag + " loadDataRealtimeStationArrival onResponse : " + response);
                // The list is cleared before parsing, so a response that fails to parse leaves it
                // empty rather than holding rows from an earlier request.
                mPositionItems.clear();
                try {
                    // forceList makes row a JSON array even when the response holds a single row,
                    // so Gson can always map it to the array that getRow returns.
                    XmlToJson.Builder reader = new XmlToJson.Builder(AppUtils.toUtf8(response)).forceList("/realtimeStationArrival/row");
                    PojoRealtimeStationArrival result = new Gson().fromJson(reader.build().toString(), PojoRealtimeStationArrival.class);
                    // Any exception while converting or reading the response, such as a missing
                    // realtimeStationArrival element, is dropped and leaves the list empty.
                    Collections.addAll(mPositionItems, result.getRealtimeStationArrival().getRow());
                    AppUtils.logDebug(mActivity,   logTag + " loadDataRealtimeStationArrival mPositionItems count : " + mPositionItems.size());
                } catch (Exception e) {
                }
                // Runs even after a failed parse so the spinner and no-result button are hidden;
                // with no matching row, the text stays as it was.
                updateStationInfo(trainNo);
                if (isRetry) {
                    AppUtils.showLongToast(mActivity, R.string.search_result_error);
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                AppUtils.logDebug(mActivity,   logTag + " loadDataRealtimeStationArrival onErrorResponse : " + error.toString());
                if (isRetry) { // 이미 재시도 중
                    updateStationInfo(trainNo);
                    AppUtils.showLongToast(mActivity, R.string.search_result_error);
                } else { // 첫 시도나 일 경우 한번 더
                    loadStationArrival(trainNo, stationName, true);
                }
            }
        });
        // 10-second timeout per attempt with Volley's default retry count and backoff; this is
        // separate from the single manual retry in the error listener.
        request.setRetryPolicy(new DefaultRetryPolicy(10000, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        VolleyManager.getInstance(mActivity).addToRequestQueue(request);
    }

    /**
     * The three values travel as fragment arguments under the keys that onCreate reads back, so
     * they survive the system recreating the fragment.
     */
    public static StationFindFragment newInstance(PojoRealtimePosition.Row station, PojoRealtimeStationArrival.Row stationInfo, boolean findFromNotification) {
        StationFindFragment fragment = new StationFindFragment();
        Bundle args = new Bundle();
        args.putParcelable("BUNDLE_EXTRA_POJOREALTIMEPOSITION", station);
        args.putParcelable("BUNDLE_EXTRA_POJOREALTIMESTATIONARRIVAL", stationInfo);
        args.putBoolean("BUNDLE_EXTRA_FIND_FROM_NOTIFICATION", findFromNotification);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * The alarm stops first. If there is a station and changeStationAlarmPreferences returns true
     * for its statnId, the host finishes with result 0; in every other case the activity simply
     * finishes.
     */
    private void onFindChecked() {
        stopAlarm();
        if (mStation != null && StationAlarmUtils.changeStationAlarmPreferences(mActivity, mStation.getStatnId(), true)) {
            ((StationFindActivity)mActivity).finishWithResult(0);
        } else {
            getActivity().finish();
        }
    }

    /**
     * Scans every row and writes the text for each row whose btrainNo equals trainNo, so the last
     * match wins. For example, with trainNo "1234" and rows "5678" and "1234", only the second row
     * sets the text. trainNo must be non-null.
     */
    private void updateStationInfo(String trainNo) {
        AppUtils.logDebug(mActivity,  logTag + " setStationInfo ");
        mNoResultButton.setVisibility(View.GONE);
        mProgressBar.setVisibility(View.GONE);
        for (PojoRealtimeStationArrival.Row info : mPositionItems) {
            AppUtils.logDebug(mActivity,   logTag + " setStationInfo train, btrain: " + trainNo + " :: " + info.getBtrainNo());
            if (trainNo.equals(info.getBtrainNo())) {
                String stationInfoText  = String.format(Locale.getDefault(), mResources.getString(R.string.station_find_station_info), info.getSubwayHeading(), info.getTrainLineNm());
                mStationInfoText.setText(stationInfoText);
            }
        }
    }

    /**
     * Formats the given row exactly as a match in updateStationInfo would, with no network call;
     * info must be non-null.
     */
    private void showStationInfoFromNotification(PojoRealtimeStationArrival.Row info) {
        AppUtils.logDebug(mActivity,  logTag + " setStationInfoFromNotification ");
        mNoResultButton.setVisibility(View.GONE);
        mProgressBar.setVisibility(View.GONE);
        AppUtils.logDebug(mActivity,   logTag + " setStationInfo train, btrain: " + info + " :: " + info.getBtrainNo());
        String stationInfoText  = String.format(Locale.getDefault(), mResources.getString(R.string.station_find_station_info), info.getSubwayHeading(), info.getTrainLineNm());
        mStationInfoText.setText(stationInfoText);
    }

    /**
     * Runs on every resume, so returning to the screen refetches arrival data and starts the
     * vibration and sound again.
     */
    @Override
    public void onResume() {
        AppUtils.logDebug(mActivity,   logTag + " onResume mFindFromNotification : " + mFindFromNotification);
        super.onResume();

        if (mStation != null) {
            String trainInfoText = String.format(Locale.getDefault(), mResources.getString(R.string.notification_station_alarm_position),
                    mStation.getStatnNm(), StationAlarmUtils.getTrainStatusText(mActivity, mStation));
            mStationNowText.setText(trainInfoText);
            // Requires a non-null train status; any status other than "0" or "1" shows the
            // left-station text and skips the arrival lookup.
            if (mStation.getTrainSttus().equals("0") || mStation.getTrainSttus().equals("1")) {
                if (mStationInfo == null) {
                    loadStationArrival(mStation.getTrainNo(), mStation.getStatnNm(), false);
                } else {
                    showStationInfoFromNotification(mStationInfo);
                }
            } else {
                String stationInfoText  = String.format(Locale.getDefault(), mResources.getString(R.string.station_find_leaved_station), mStation.getStatnNm());
                mStationInfoText.setText(stationInfoText);
            }
        }

        // Vibration and sound run only when the screen was not opened from the notification.
        if (!mFindFromNotification) {
            if (mVibrateEnabled) {
                Random rand = new Random();
                // nextInt gives an index from 0 to length-1; the repeat index -1 plays the chosen
                // pattern once without looping.
                int randomIndex = rand.nextInt(AppConstants.VIBRATE_PATTERNS.length);
                mVibrator.vibrate(AppConstants.VIBRATE_PATTERNS[randomIndex], -1);
            }

            // Sound plays only when the sound setting read in onCreateView is non-empty and the
            // audio service was obtained in onCreate.
            if (!mAlarmSoundUri.isEmpty()) {
                if (mAudioManager != null) {
                    final int streamMaxVolume = mAudioManager.getStreamMaxVolume(AudioManager.STREAM_RING);
                    // Raises the ring stream to its maximum with no flags, so no volume UI is
                    // shown; onDestroy puts back mOriginalVolume.
                    mAudioManager.setStreamVolume(AudioManager.STREAM_RING, streamMaxVolume, 0);
                    Uri uri = Uri.parse(mAlarmSoundUri);
                    // A sound still playing from an earlier resume stops, so stopAlarm can stop
                    // the one that plays now. A sound that can't be opened plays nothing.
                    if (mRingtone != null) {
                        mRingtone.stop();
                    }
                    mRingtone = RingtoneManager.getRingtone(mActivity, uri);
                    if (mRingtone != null) {
                        mRingtone.play();
                    }
                }
            }
        }
    }

    @Override
    public void onNegativeClick(DialogFragment dialog) {
        AppUtils.logDebug(mActivity,   logTag + " onDialogNegativeClick : ");
    }

    @Override
    public void onPositiveClick(DialogFragment dialog) {
        AppUtils.logDebug(mActivity,   logTag + " onDialogNegativeClick : ");
        // An option missing from the dialog's arguments defaults to the stop value, so the alarm
        // still ends; the dialog must have arguments.
        String action = dialog.getArguments().getString("BUNDLE_ARGS_YESNO_OPTION", "BUNDLE_ARGS_VALUE_YESNO_OPTION_STOP");
        if (action.equals("BUNDLE_ARGS_VALUE_YESNO_OPTION_STOP")) {
            // Ends the alarm before finishing the host with result 2.
            StationAlarmUtils.endStationAlarm(mActivity);
            ((StationFindActivity)mActivity).finishWithResult(2);
        }
    }

    /**
     * Has no methods; onAttach only requires that the host implements it.
     */
    public interface OnFragmentInteractionListener {
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Attaching to a context that does not implement the listener throws, so this fragment can
        // only be hosted by such an activity.
        if (context instanceof OnFragmentInteractionListener) {
            mListener = (OnFragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    /**
     * Runs before onResume raises the volume, so mOriginalVolume holds the user's ring volume.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mActivity = getActivity();
        mResources = mActivity.getResources();

        mVibrator = (Vibrator) mActivity.getSystemService(Context.VIBRATOR_SERVICE);
        mAudioManager = (AudioManager) mActivity.getSystemService(Context.AUDIO_SERVICE);
        mOriginalVolume = -1;
        if (mAudioManager != null) {
            mOriginalVolume = mAudioManager.getStreamVolume(AudioManager.STREAM_RING);
        }
        // Without arguments, mStation and mStationInfo stay null and mFindFromNotification stays
        // false, so onResume shows no station details but still starts the alarm.
        if (getArguments() != null) {
            mStation = getArguments().getParcelable("BUNDLE_EXTRA_POJOREALTIMEPOSITION");
            mStationInfo = getArguments().getParcelable("BUNDLE_EXTRA_POJOREALTIMESTATIONARRIVAL");
            mFindFromNotification = getArguments().getBoolean("BUNDLE_EXTRA_FIND_FROM_NOTIFICATION");
            AppUtils.logDebug(mActivity,  logTag + " onCreate mStation, mFindFromNotification : " + mStation + " :: " + mFindFromNotification);
        }
        AppUtils.logDebug(mActivity,  logTag + " onCreate mStation, mFindFromNotification : " + mStation + " :: " + mFindFromNotification);
        AppUtils.logDebug(mActivity,  logTag + " onCreate mStationInfo, mFindFromNotification : " + mStationInfo + " :: " + mFindFromNotification);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_station_find, container, false);

        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(mActivity);
        // Settings are read here, before onResume uses them; vibration defaults to on and the
        // sound setting defaults to empty.
        mVibrateEnabled = preferences.getBoolean("setting_alarm_vibrator_use", true);
        mAlarmSoundUri = preferences.getString("setting_alarm_sound_use", "");

        mStationInfoText = rootView.findViewById(R.id.station_find_station_info);
        mStationNowText = rootView.findViewById(R.id.station_find_station_now);

        // Placeholder texts remain until onResume or a network response replaces them.
        mStationInfoText.setText(R.string.station_find_station_info_no);
        mStationInfoText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppUtils.showShortToast(mActivity, R.string.station_find_launch_main);
            }
        });
        mStationInfoText.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // Returning false reports the long press as not consumed.
                AppUtils.startMainActivity(mActivity);
                return false;
            }
        });
        mStationNowText.setText(R.string.station_find_train_info_no);
        mStationNowText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppUtils.showShortToast(mActivity, R.string.station_find_launch_main);

            }
        });
        mStationNowText.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                AppUtils.startMainActivity(mActivity);
                return false;
            }
        });

        mNoResultButton = rootView.findViewById(R.id.station_find_no_result);
        mProgressBar = rootView.findViewById(R.id.station_find_progressbar);

        mFindCheckSlider = rootView.findViewById(R.id.find_check);
        mFindCheckSlider.setMaxProgress(100);
        mFindCheckSlider.setOnUnlockListener(new SlideToUnlock.OnUnlockListener() {
            @Override
            public void onUnlock() {
                AppUtils.runVibrator(mActivity, AppConstants.VIBRATE_UNLOCK);
                onFindChecked();
                // The slider is reset after handling so it returns to its start position.
                mFindCheckSlider.reset();
            }
        });

        mFindEndSlider = rootView.findViewById(R.id.find_end);
        mFindEndSlider.setMaxProgress(100);
        mFindEndSlider.setOnUnlockListener(new SlideToUnlock.OnUnlockListener() {
            @Override
            public void onUnlock() {
                AppUtils.runVibrator(mActivity, AppConstants.VIBRATE_UNLOCK);
                YesNoDialogFragment dialog = new YesNoDialogFragment();
                Bundle args = new Bundle();
                args.putString("BUNDLE_ARGS_YESNO_TITLE", mResources.getString(R.string.dialog_title_find_end));
                args.putString("BUNDLE_ARGS_YESNO_MESSAGE", mResources.getString(R.string.dialog_message_find_end));
                // The stop option makes onPositiveClick end the alarm when this dialog is
                // confirmed.
                args.putString("BUNDLE_ARGS_YESNO_OPTION", "BUNDLE_ARGS_VALUE_YESNO_OPTION_STOP");
                dialog.setArguments(args);
                // The target fragment is how YesNoDialogFragment finds this fragment as its
                // listener; request code 0 is not read anywhere else.
                dialog.setTargetFragment(StationFindFragment.this, 0);
                dialog.show(getFragmentManager(), YesNoDialogFragment.class.getSimpleName());
                mFindEndSlider.reset();
            }
        });

        return rootView;
    }

    @Override
    public void onDestroy() {
        // Stops vibration and sound, then restores the ring volume only if it was captured; any
        // exception while restoring is ignored so super.onDestroy still runs.
        stopAlarm();
        try {
            if (mAudioManager != null && mOriginalVolume != -1) {
                mAudioManager.setStreamVolume(AudioManager.STREAM_RING, mOriginalVolume, 0);
            }
        } catch (Exception e) {
        }
        super.onDestroy();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

}
