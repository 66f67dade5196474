/*
 * Shows a list of saved station rows, each with its name, a line-and-direction line and up to two
 * live arrival messages picked from a separate arrival list. updateItems swaps both lists and
 * rebinds every row. Tapping a row passes its station to the click listener. The more button first
 * passes the station to the menu listener and then opens a context menu, built by the view holder,
 * that offers delete. context and resources are captured in onCreateViewHolder and later used by
 * binding and by the context menu.
 */
package net.lanvefen.android.subwayforseoul.activity;

import android.content.Context;
import android.content.res.Resources;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import net.lanvefen.android.subwayforseoul.R;
import net.lanvefen.android.subwayforseoul.common.AppUtils;
import net.lanvefen.android.subwayforseoul.pojo.PojoRealtimeStationArrival;
import net.lanvefen.android.subwayforseoul.pojo.PojoStationByLine;

public class AppHistoryAdapter extends RecyclerView.Adapter<AppHistoryAdapter.AppHistoryViewHolder> {

    /**
     * Replaced by the constructor argument; it must not be null because getItemCount calls size on
     * it.
     */
    private List<PojoStationByLine.Row> items = new ArrayList<>();
    /**
     * Empty until updateItems runs, so rows bound before then show blank arrival fields.
     */
    private List<PojoRealtimeStationArrival.Row> arrivals = new ArrayList<>();
    private final AppHistoryFragment.StationClickListener stationClickListener;
    private final OnItemMenuListener menuListener;
    private Context context;
    private Resources resources;

    public AppHistoryAdapter(List<PojoStationByLine.Row> items, AppHistoryFragment.StationClickListener clickListener, OnItemMenuListener menulistener) {
        this.items = items;
        this.stationClickListener = clickListener;
        this.menuListener = menulistener;
    }

    @Override
    public AppHistoryViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        this.context = parent.getContext();
        this.resources = context.getResources();
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.fragment_apphistory, parent, false);
        return new AppHistoryViewHolder(view);
    }

    /**
     * Keeps the given lists themselves rather than copies; arrivals must be non-null because
     * binding iterates over it.
     */
    protected void updateItems(List<PojoStationByLine.Row> items, List<PojoRealtimeStationArrival.Row> arrivals) {
        this.items = items;
        this.arrivals = arrivals;
        this.notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public void onBindViewHolder(final AppHistoryViewHolder holder, int position) {
        // Stored on the holder because the click listeners and the context menu read
        // holder.station when they fire, so a recycled holder acts on the row it currently shows.
        holder.station = items.get(position);
        if (holder.station != null) {

            String mStationInfoTitle = resources.getString(R.string.app_history_station_info);
            // The selected-count value is shown here and is compared below with each arrival's
            // direction text.
            String stationInfo = String.format(mStationInfoTitle, holder.station.getSubwayNm(), holder.station.getSelectedCount());
            holder.stationName.setText(holder.station.getStatnNm());
            holder.stationInfo.setText(stationInfo);
            holder.root.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (null != stationClickListener) {
                        // Notify the listener that a station has been selected.
                        stationClickListener.onListItemSelected(holder.station);
                    }
                }
            });

            holder.moreButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (null != menuListener) {
                        menuListener.onMenuRequested(holder.station);
                        // The menu listener is told first, so the station is known before
                        // onCreateContextMenu builds the menu for it.
                        holder.moreButton.showContextMenu();
                    }
                }
            });

            // Holders are reused, so both fields are cleared to avoid showing a previous row's
            // arrivals.
            holder.firstArrival.setText("");
            holder.secondArrival.setText("");
            // Arrivals for this station in the selected direction; circle line directions are mapped to up/down
            List<PojoRealtimeStationArrival.Row> newItemsSort = new ArrayList<>();
            for (PojoRealtimeStationArrival.Row item : arrivals) {
                String updnLine = item.getUpdnLine();
                if(updnLine.equals("외선"))updnLine="상행";
                if(updnLine.equals("내선"))updnLine="하행";
                // Example: a row whose selected count is "상행" keeps an arrival with the same
                // statnId whose direction is "외선", but drops one marked "하행".
                if(item.getStatnId().equals(holder.station.getStatnId()) && updnLine.equals(holder.station.getSelectedCount())){
                    newItemsSort.add(item);
                }
            }
            AppUtils.logDebug(context, "AppHistoryRecyclerViewAdapter onBindViewHolder newItemsSort count : " + newItemsSort.size());
            // Matches are used in arrival-list order. With three matches the first two messages
            // are shown, with one match the second field stays empty, and with none both fields
            // stay cleared.
            if(newItemsSort.size() > 0){
                if(newItemsSort.size() == 1) {
                    holder.firstArrival.setText(newItemsSort.get(0).getArvlMsg2());
                    holder.secondArrival.setText("");
                } else if(newItemsSort.size() >= 2) {
                    holder.firstArrival.setText(newItemsSort.get(0).getArvlMsg2());
                    holder.secondArrival.setText(newItemsSort.get(1).getArvlMsg2());
                }
            }
        }
    }

    /**
     * Registered in its constructor as the context menu creator for moreButton.
     */
    public class AppHistoryViewHolder extends RecyclerView.ViewHolder implements View.OnCreateContextMenuListener {

        public final View root;
        public final TextView stationName;
        public final TextView stationInfo;
        public final TextView firstArrival;
        public final TextView secondArrival;
        public final ImageView moreButton;
        public PojoStationByLine.Row station;

        public AppHistoryViewHolder(View view) {
            super(view);
            this.root = view;
            this.stationName = view.findViewById(R.id.app_history_station);
            this.stationInfo = view.findViewById(R.id.app_history_station_info);
            this.firstArrival = view.findViewById(R.id.app_history_arrive_first);
            this.secondArrival = view.findViewById(R.id.app_history_arrive_second);
            this.moreButton = view.findViewById(R.id.app_history_lmore);
            this.moreButton.setOnCreateContextMenuListener(this);
        }


        @Override
        public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
            // Reads the adapter's resources, so it relies on onCreateViewHolder having set them.
            String mStationTitle = resources.getString(R.string.app_history_station);
            String station = String.format(mStationTitle, this.station.getStatnNm(), this.station.getSubwayNm());
            menu.setHeaderTitle(station);
            // The single delete item has group 0, id 30020 and order 0.
            menu.add(0, 30020, 0, R.string.menu_delete);
        }

        @Override
        public String toString() {
            return super.toString() + " '" + this.stationName.getText() + "'";
        }
    }

    /**
     * Receives the station of the row whose more button was pressed, just before that row's
     * context menu opens.
     */
    public interface OnItemMenuListener {
        void onMenuRequested(PojoStationByLine.Row station);
    }
}
