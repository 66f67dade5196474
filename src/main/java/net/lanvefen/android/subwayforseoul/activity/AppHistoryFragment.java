/*
 * Lists the stations saved in the local history database and then fetches real-time arrivals for
 * them over the network, one station at a time. Both lists go to an AppHistoryAdapter in a
 * RecyclerView. loadHistory clears both lists and rebuilds stationRows from the cursor's
 * serialized blobs. It then starts an arrival chain at position 0, in which each answer filters
 * the arrivals, refreshes the list and requests the next position. The host context must implement
 * StationClickListener, which onAttach enforces. A swipe refresh or a confirmed delete dialog
 * reloads everything.
 */
package net.lanvefen.android.subwayforseoul.activity;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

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
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import net.lanvefen.android.subwayforseoul.R;
import net.lanvefen.android.subwayforseoul.common.AppUtils;
import net.lanvefen.android.subwayforseoul.common.VolleyManager;
import net.lanvefen.android.subwayforseoul.pojo.PojoRealtimeStationArrival;
import net.lanvefen.android.subwayforseoul.pojo.PojoStationByLine;

/**
 * A fragment representing a list of Items.
 * <p/>
 * Activities containing this fragment MUST implement the {@link StationClickListener}
 * interface.
 */
public class AppHistoryFragment extends Fragment implements DeleteDialogFragment.DeleteDialogListener, AppHistoryAdapter.OnItemMenuListener {

	protected SwipeRefreshLayout swipeRefreshLayout;
	protected SwipeRefreshLayout.OnRefreshListener refreshListener;

	private String logTag = this.getClass().getSimpleName();
	private Activity activity;
	private Resources resources;
	private int timeoutMs = 40000;
	/**
	 * Row whose item menu was last opened; set by onMenuRequested and read when the delete item is
	 * chosen.
	 */
	private PojoStationByLine.Row selectedRow;
	/**
	 * The adapter is given this same list instance, so it is only ever cleared and refilled in
	 * place, never reassigned. Arrival callbacks compare rows by identity at a position to tell a
	 * current load from a stale one.
	 */
	private List<PojoStationByLine.Row> stationRows = new ArrayList<>();
	/**
	 * Collects the matching arrivals of every station in the chain; it is emptied only by
	 * loadHistory.
	 */
	private List<PojoRealtimeStationArrival.Row> arrivalRows = new ArrayList<>();
	private AppHistoryAdapter adapter;
	private RecyclerView recyclerView;

	/**
	 * A value of 1 or less gives a single-column list, and anything larger gives a grid with that
	 * many columns.
	 */
	private int columnCount = 1;

	private Button noResultButton;

	private View mainLayout;
	private FrameLayout contentFrame;
	private FrameLayout contentSubFrame;
	private ProgressBar progressBar;

	private StationClickListener listener;
	private AppHistoryAdapter.OnItemMenuListener itemListener;

	/**
	 * Mandatory empty constructor for the fragment manager to instantiate the
	 * fragment (e.g. upon screen orientation changes).
	 */
	public AppHistoryFragment() {}

	@SuppressWarnings("unused")
	public static AppHistoryFragment newInstance(int columnCount) {
		AppHistoryFragment fragment = new AppHistoryFragment();
		Bundle args = new Bundle();
		args.putInt("column-count", columnCount);
		fragment.setArguments(args);

		return fragment;
	}

	@Override
	public void onDialogNegativeClick(DialogFragment dialog) {

	}

	@Override
	public void onDialogPositiveClick(DialogFragment dialog) {
		// After confirmation the list is reread from the database so it matches the stored
		// history.
		loadHistory();
	}

	@Override
	public void onMenuRequested(PojoStationByLine.Row row) {
		selectedRow = row;
	}

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);

		// Because this throws otherwise, listener is non-null from attach until onDetach clears
		// it.
		if (context instanceof StationClickListener) {
			listener = (StationClickListener) context;
		} else {
			throw new RuntimeException(context.toString() + " must implement OnListFragmentInteractionListener");
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// Only item id 30020 opens the delete dialog; any other id goes to the superclass.
		if (item.getItemId() == 30020) {
			DeleteDialogFragment deleteDialog = new DeleteDialogFragment();

			Bundle deleteBundle = new Bundle();
			deleteBundle.putInt("BUNDLE_ARGS_KEY_DELETE_TYPE", 10020);
			String dialogTitle = resources.getString(R.string.delete_dialog_title_history);
			// selectedRow is stored by onMenuRequested, which must run before this menu item
			// arrives; until then it is null.
			String dialogMessage = String.format(resources.getString(R.string.app_history_station), selectedRow.getStatnNm(), selectedRow.getSubwayNm());

			// For history rows, totalCount holds the database _id set in loadHistory, so this
			// passes the record's id to the dialog.
			deleteBundle.putString("BUNDLE_ARGS_KEY_COLUMN_ID", selectedRow.getTotalCount());
			deleteBundle.putString("BUNDLE_ARGS_KEY_COMMON_TITLE", dialogTitle);
			deleteBundle.putString("BUNDLE_ARGS_KEY_COMMON_MESSAGE", dialogMessage);
			deleteDialog.setArguments(deleteBundle);

			// Makes this fragment the dialog's target so the dialog can reach its
			// DeleteDialogListener callbacks.
			deleteDialog.setTargetFragment(this, 0);
			deleteDialog.show(getParentFragmentManager(), DeleteDialogFragment.class.getSimpleName());
			return true;
		}
		return super.onContextItemSelected(item);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// activity and resources are cached here for later callbacks, including network answers.
		activity = getActivity();
		resources = activity.getResources();
		itemListener = this;

		if (getArguments() != null) {
			columnCount = getArguments().getInt("column-count");
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
					Bundle savedInstanceState) {
		// Inflate the layout for this fragment
		View view = inflater.inflate(R.layout.fragment_apphistory_list, container, false);

		swipeRefreshLayout = view.findViewById(R.id.app_history_swiperefresh);
		refreshListener = new SwipeRefreshLayout.OnRefreshListener() {
			@Override
			public void onRefresh() {
				// The database part of loadHistory runs synchronously. The indicator is then
				// cleared through a zero-delay post on the next pass of the message loop, and
				// updateList also clears it.
				swipeRefreshLayout.setRefreshing(true);

				loadHistory();

				new Handler().postDelayed (new Runnable() {
					@Override
					public void run() {
						swipeRefreshLayout.setRefreshing(false);
					}
				}, 0);
			}
		};
		swipeRefreshLayout.setOnRefreshListener(refreshListener);
		swipeRefreshLayout.setEnabled(true);

		mainLayout = view.findViewById(R.id.app_history_flMain);
		contentFrame = view.findViewById(R.id.app_history_flContent);
		contentSubFrame = view.findViewById(R.id.app_history_flContentSub);
		noResultButton = view.findViewById(R.id.app_history_no_result);
		progressBar = view.findViewById(R.id.app_history_progressbar);

		noResultButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if (listener != null) {
					listener.onEmptyAction();
				}
			}
		});

		// Set the adapter
		View recyclerView = view.findViewById(R.id.app_history_list);
		if (recyclerView instanceof RecyclerView) {
			Context context = recyclerView.getContext();
			this.recyclerView = (RecyclerView) recyclerView;
			if (columnCount <= 1) {
				this.recyclerView.setLayoutManager(new LinearLayoutManager(context));
			} else {
				this.recyclerView.setLayoutManager(new GridLayoutManager(context, columnCount));
			}
			// The adapter receives the very list that loadHistory refills, plus this fragment as
			// its item-menu listener.
			adapter = new AppHistoryAdapter(stationRows, listener, itemListener);
			this.recyclerView.setAdapter(adapter);
		}

		// Read data from Database
		loadHistory();

		return view;
	}

	@Override
	public void onDetach() {
		super.onDetach();
		listener = null;
	}

	/**
	 * Called after the initial load and again after each arrival answer. It shows the empty button
	 * when there are no stations, hands both lists to the adapter, and hides the refresh and
	 * progress indicators.
	 */
	private void updateList() {
		AppUtils.logDebug(activity, logTag + " updateList mItems : " + stationRows.size());
		AppUtils.logDebug(activity, logTag + " updateList mItemsArrive : " + arrivalRows.size());

		if (stationRows.size() == 0) {
			noResultButton.setVisibility(View.VISIBLE);
		}

		adapter.updateItems(stationRows, arrivalRows);
		swipeRefreshLayout.setRefreshing(false);
		progressBar.setVisibility(View.GONE);
	}

	private void loadRealtimeArrivals(final int position, final boolean isError) {
		// The bar is shown for each request and hidden after 10000 ms whatever the outcome; a
		// successful answer hides it sooner through updateList.
		progressBar.setVisibility(View.VISIBLE);
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				progressBar.setVisibility(View.GONE);
			}
		}, 10000);

		// A reload refills stationRows with new rows, so an answer whose row is no longer at this
		// position belongs to an earlier load; it is dropped and that load's chain ends.
		final PojoStationByLine.Row station = stationRows.get(position);
		String statn = "";

		try {
			// The station name is percent-encoded because it is placed in the URL path.
			statn = URLEncoder.encode(stationRows.get(position).getStatnNm(), "UTF-8");
		} catch (UnsupportedEncodingException e) {
			statn = stationRows.get(position).getStatnNm();
		}
		String dataUrl = String.format(Locale.getDefault(), "http://swopenapi.seoul.go.kr/api/subway/YOUR_API_KEY/xml/realtimeStationArrival/1/1000/%s", statn); // station

		AppUtils.logDebug(activity, logTag + " loadDataRealtimeStationArrival station : " + statn);

		// XML Object Request for Stations
		Request<String> resultRequest = new StringRequest(Request.Method.GET, dataUrl, new Response.Listener<String>() {
			@Override
			public void onResponse(String response) {
				// The check uses identity (!=) rather than equals, so a reload that deserializes
				// an identical row still makes the older answer stale.
				if (position >= stationRows.size() || stationRows.get(position) != station) {
					return;
				}
				List<PojoRealtimeStationArrival.Row> arrivalRowList = new ArrayList<>();
				try {
					String xml = AppUtils.toUtf8(response);
					// forceList keeps row a JSON array even when only one arrival comes back, so
					// Gson can map it to the row array.
					XmlToJson xmlTojsonObject = new XmlToJson.Builder(xml).forceList("/realtimeStationArrival/row").build();

					Gson gson = new Gson();
					PojoRealtimeStationArrival pojo = gson.fromJson(xmlTojsonObject.toString(), PojoRealtimeStationArrival.class);

					Collections.addAll(arrivalRowList, pojo.getRealtimeStationArrival().getRow());
				} catch (Exception e) {
				}

				for (PojoRealtimeStationArrival.Row row : arrivalRowList) {
					// Map circular line directions onto up/down
					String updnLine = row.getUpdnLine();
					if (updnLine.equals("외선")) updnLine = "상행";
					if (updnLine.equals("내선")) updnLine = "하행";

					// Keep only arrivals for this station and direction
					if (row.getStatnId().equals(stationRows.get(position).getStatnId()) &&
							updnLine.equals(stationRows.get(position).getSelectedCount()))
					{
						arrivalRows.add(row);
					}
				}

				// Update the list
				updateList();

				// Load arrivals for the next station
				int newPos = position + 1;
				if (newPos < stationRows.size()) {
					loadRealtimeArrivals(newPos, false);
				}
			}
		}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				if (position >= stationRows.size() || stationRows.get(position) != station) {
					return;
				}
				// Retry once, then give up on this station and go on with the next
				if (isError) {
					// On errors updateList is not called, so the list is refreshed only by the
					// next successful answer.
					AppUtils.logDebug(activity, logTag + "loadDataRealtimeStationArrival : Error 2");
					if (position + 1 < stationRows.size()) {
						loadRealtimeArrivals(position + 1, false);
					}
				} else {
					loadRealtimeArrivals(position, true);
				}
			}
		});

		// Retry
		resultRequest.setRetryPolicy(new DefaultRetryPolicy(10000, 1, 1f));

		// Adding request to request queue
		VolleyManager.getInstance(activity).addToRequestQueue(resultRequest);
	}

	/**
	 * Entry point for the first display, a swipe refresh and a confirmed delete.
	 */
	public void loadHistory() {
		int dataCount = 0;
		noResultButton.setVisibility(View.GONE);
		progressBar.setVisibility(View.VISIBLE);

		// Clearing in place keeps the adapter's reference valid; the new Row objects make earlier
		// callbacks stale.
		stationRows.clear();
		arrivalRows.clear();

		// A null cursor leaves the lists empty, and updateList then shows the empty button.
		Cursor cursor = AppUtils.queryAppHistory(activity);
		if (cursor != null) {
			dataCount = cursor.getCount();

			if (dataCount == 0) {
				// If there is no data, return.
				if (listener != null) {
					// The empty button appears here only while a listener is attached.
					noResultButton.setVisibility(View.VISIBLE);
				}
				// The rows shown before must go, and the bar shown above with them.
				adapter.updateItems(stationRows, arrivalRows);
				progressBar.setVisibility(View.GONE);
				cursor.close();
				return;
			}

			cursor.moveToFirst();

			while(!cursor.isAfterLast()) {
				// Each record holds a serialized Row in blob1, its key in _id and the chosen
				// direction in text7.
				byte[] blob = cursor.getBlob(cursor.getColumnIndex("blob1"));
				String id = cursor.getString(cursor.getColumnIndex("_id"));
				String selectedCount = cursor.getString(cursor.getColumnIndex("text7"));

				// Records missing the blob or direction, or whose blob does not deserialize, are
				// skipped without notice.
				if (blob != null && selectedCount != null) {
					PojoStationByLine.Row row = (PojoStationByLine.Row)AppUtils.deserialize(blob);
					if (row != null) {
						row.setSelectedCount(selectedCount);
						row.setTotalCount(id);
						stationRows.add(row);
					}
				}

				cursor.moveToNext();
			}
			cursor.close();
		}

		// Load Real-Time arrival data (ASYNC) from network
		if (!stationRows.isEmpty()) {
			// Arrivals load asynchronously, so the updateList below first shows the stations
			// without arrival data.
			loadRealtimeArrivals(0, false);
		}

		// Update the list
		updateList();
	}


	/**
	 * This interface must be implemented by activities that contain this
	 * fragment to allow an interaction in this fragment to be communicated
	 * to the activity.
	 */
	public interface StationClickListener {

		/**
		 * Reaches the adapter through listener; onEmptyAction is triggered by the empty-result
		 * button.
		 */
		void onListItemSelected(PojoStationByLine.Row mItem);

		void onEmptyAction();
	}
}
