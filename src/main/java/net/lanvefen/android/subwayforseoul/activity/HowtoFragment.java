/*
 * Shows a how-to screen made of stacked panels (main, content and content-sub); showState makes
 * one of them visible and records it in mState. toggleContent moves back one level, from sub to
 * content to main, and reports whether it moved. Creating the fragment stores a "view_howto" entry
 * in the default shared preferences. The host must implement OnFragmentInteractionListener and,
 * for taps on the main panel to work, must be a MainActivity.
 */
package net.lanvefen.android.subwayforseoul.activity;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.fragment.app.Fragment;

import net.lanvefen.android.subwayforseoul.R;

/**
 * A simple {@link androidx.fragment.app.Fragment} subclass.
 * Activities that contain this fragment must implement the
 * {@link HowtoFragment.OnFragmentInteractionListener} interface.
 * Use the {@link HowtoFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class HowtoFragment extends Fragment {

    /**
     * Argument keys that newInstance writes and onCreate reads back.
     */
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";
    /**
     * Values of mState; toggleContent and showState handle only these three.
     */
    private static final int APP_HOWTO_MAIN_MODE = 40000;
    private static final int APP_HOWTO_CONTENT_MODE = 40010;
    private static final int APP_HOWTO_CONTENT_SUB_MODE = 40020;
    /**
     * Taken in onCreate and used both for the preferences and for the main panel's click handler.
     */
    private Activity mActivity;
    private SharedPreferences mPrefs;
    private SharedPreferences.Editor mPrefsEditor;

    private OnFragmentInteractionListener mListener;
    private String mParam1;
    private String mParam2;
    private View mainLayout;
    private FrameLayout contentLayout;
    private FrameLayout contentSubLayout;
    private FrameLayout contentDetailLayout;
    private int mState = APP_HOWTO_MAIN_MODE;


    public HowtoFragment() {
        // Required empty public constructor
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @param param1 Parameter 1.
     * @param param2 Parameter 2.
     * @return A new instance of fragment HowtoFragment.
     */
    public static HowtoFragment newInstance(String param1, String param2) {
        HowtoFragment fragment = new HowtoFragment();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, param1);
        args.putString(ARG_PARAM2, param2);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Example: from content-sub, one call goes to content and returns true, a second goes to main
     * and returns true, and a third returns false without changing anything.
     */
    protected boolean toggleContent() {
        switch (mState) {
            case APP_HOWTO_MAIN_MODE:
                return false;
            case APP_HOWTO_CONTENT_MODE:
                mState = APP_HOWTO_MAIN_MODE;
                showState(APP_HOWTO_MAIN_MODE);
                return true;
            case APP_HOWTO_CONTENT_SUB_MODE:
                mState = APP_HOWTO_CONTENT_MODE;
                showState(APP_HOWTO_CONTENT_MODE);
                return true;
            default:
        }
        return false;
    }

    /**
     * Needs onCreateView to have run, because it touches the panels found there. Any unknown state
     * is treated as main. The main and content cases hide the sub panel after the switch, while
     * the sub case returns early and leaves it visible.
     */
    protected void showState(int state) {
        switch (state) {
            case APP_HOWTO_MAIN_MODE:
            default:
                mState = APP_HOWTO_MAIN_MODE;
                mainLayout.setVisibility(View.VISIBLE);
                contentLayout.setVisibility(View.GONE);
                break;
            case APP_HOWTO_CONTENT_MODE:
                mState = APP_HOWTO_CONTENT_MODE;
                mainLayout.setVisibility(View.GONE);
                contentLayout.setVisibility(View.VISIBLE);
                break;
            case APP_HOWTO_CONTENT_SUB_MODE:
                mState = APP_HOWTO_CONTENT_SUB_MODE;
                mainLayout.setVisibility(View.GONE);
                contentLayout.setVisibility(View.GONE);
                contentSubLayout.setVisibility(View.VISIBLE);
                return;
        }
        contentSubLayout.setVisibility(View.GONE);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Fails at attach time with a RuntimeException if the host does not implement the listener
        // interface.
        if (context instanceof OnFragmentInteractionListener) {
            mListener = (OnFragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mActivity = this.getActivity();
        mPrefs = PreferenceManager.getDefaultSharedPreferences(mActivity);
        mPrefsEditor = mPrefs.edit();
        // Runs each time the fragment is created, storing the value "view_howto" under the key
        // "view_howto"; apply writes in the background and commit writes synchronously.
        mPrefsEditor.putString("view_howto", "view_howto");
        mPrefsEditor.apply();
        mPrefsEditor.commit();
        // If getArguments() returns null, mParam1 and mParam2 stay null.
        if (getArguments() != null) {
            mParam1 = getArguments().getString(ARG_PARAM1);
            mParam2 = getArguments().getString(ARG_PARAM2);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_app_howto, container, false);
        this.mainLayout = view.findViewById(R.id.app_howto_flMain);
        this.contentLayout = view.findViewById(R.id.app_howto_flContent);
        this.contentSubLayout = view.findViewById(R.id.app_howto_flContentSub);
        this.contentDetailLayout = view.findViewById(R.id.app_howto_flContentDetail);

        // Tapping the main panel casts the stored activity to MainActivity and asks it to select
        // page 1, so any other host type would throw a ClassCastException.
        this.mainLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((MainActivity) mActivity).selectPage(1);
            }
        });
        return view;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so the fragment keeps no reference to a detached host.
        mListener = null;
    }

    /**
     * Must be implemented by the activity that hosts this fragment.
     */
    public interface OnFragmentInteractionListener {
    }
}
