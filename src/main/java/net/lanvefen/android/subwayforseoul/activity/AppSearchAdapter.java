/*
 * Binds each station of the list to a row with its name and, below it, one text line for each
 * train whose station id matches. Selection marks come from MainActivity's static maps, which are
 * read only at bind time, so a change there shows only after refresh or updateData rebinds the
 * rows. Taps go to the listener: a tap toggles a station or train, and a long press asks for the
 * station's detail view. updateData swaps the station and train lists together.
 */
package net.lanvefen.android.subwayforseoul.activity;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.lanvefen.android.subwayforseoul.R;
import net.lanvefen.android.subwayforseoul.activity.search.SearchMode;
import net.lanvefen.android.subwayforseoul.common.StationAlarmUtils;
import net.lanvefen.android.subwayforseoul.pojo.PojoRealtimePosition;
import net.lanvefen.android.subwayforseoul.pojo.PojoStationByLine;

/**
 * Stations of one line, each row with the trains now at that station. Stations and trains chosen
 * in MainActivity are marked as selected.
 */
public class AppSearchAdapter extends RecyclerView.Adapter<AppSearchAdapter.StationViewHolder> {

    /**
     * Station rows in list order. Each adapter position is one row, and getItemCount is its size.
     */
    private List<PojoStationByLine.Row> items;
    /**
     * All trains of the line. It starts empty, so rows bound before the first updateData show no
     * trains instead of failing.
     */
    private List<PojoRealtimePosition.Row> positions = new ArrayList<>();
    /**
     * May be null, so every click handler checks it before calling.
     */
    private final AppSearchFragment.ListInteractionListener listener;

    public AppSearchAdapter(List<PojoStationByLine.Row> items, AppSearchFragment.ListInteractionListener listener) {
        this.items = items;
        this.listener = listener;
    }

    /**
     * Both lists are replaced at once and every row is rebound, since any station's set of trains
     * may have changed.
     */
    public void updateData(List<PojoStationByLine.Row> items, List<PojoRealtimePosition.Row> positions) {
        this.items = items;
        this.positions = positions;
        notifyDataSetChanged();
    }

    /**
     * Redraws every row, so changed selections show.
     */
    public void refresh() {
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public StationViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.fragment_appsearch, parent, false);
        return new StationViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final StationViewHolder holder, final int position) {
        final PojoStationByLine.Row station = items.get(position);
        Context context = holder.stationName.getContext();

        holder.stationName.setText(station.getStatnNm());
        // Rows are recycled, so the highlight is set in both directions on every bind. A key in
        // MainActivity.selectedStations turns it on, and its absence clears it.
        markSelected(holder.stationName, MainActivity.selectedStations.containsKey(station.getStatnId()));
        holder.stationName.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onStationSelected(station);
                }
            }
        });
        // Returning true consumes the long press, so the plain click toggle does not also fire.
        holder.stationName.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                if (listener != null) {
                    listener.onStationDetail(new SearchMode.StationDetail(station));
                }
                return true;
            }
        });

        // A recycled holder still carries the train views of the station it showed before.
        // Clearing them stops trains from piling up across binds.
        holder.trains.removeAllViews();
        // Every train is checked for every bound row. With 50 stations and 40 trains, a full
        // rebind makes 2000 id comparisons.
        for (final PojoRealtimePosition.Row train : positions) {
            if (!station.getStatnId().equals(train.getStatnId())) {
                continue;
            }
            TextView trainView = new TextView(context);
            // The padding is in pixels: 32 on the left indents the train under its station, and 8
            // on the other sides.
            trainView.setPadding(32, 8, 8, 8);
            trainView.setText(trainText(context, train));
            // Trains are matched to the selection by train number, the key of
            // MainActivity.selectedTrains.
            markSelected(trainView, MainActivity.selectedTrains.containsKey(train.getTrainNo()));
            trainView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) {
                        // Passes the adapter position captured when this row was bound. true asks
                        // the host to show a toast for the train.
                        listener.onRealtimePosition(train, position, true);
                    }
                }
            });
            holder.trains.addView(trainView);
        }
    }

    /**
     * The train's number, terminal and status, as one line.
     */
    static String trainText(Context context, PojoRealtimePosition.Row train) {
        // The format resource receives three values in this order: train number, terminal station
        // name and status text. The default locale governs any number formatting in it.
        return String.format(Locale.getDefault(), context.getString(R.string.app_search_train),
                train.getTrainNo(), train.getStatnTnm(), StationAlarmUtils.getTrainStatusText(context, train));
    }

    /**
     * Background resource 0 removes the highlight, so an unselected row shows no leftover color
     * from its previous use.
     */
    private static void markSelected(View view, boolean selected) {
        view.setSelected(selected);
        view.setBackgroundResource(selected ? R.color.selected_background : 0);
    }

    /**
     * Caches the station name view and the train container from the fragment_appsearch layout, so
     * binding does no lookups.
     */
    public static class StationViewHolder extends RecyclerView.ViewHolder {
        public final TextView stationName;
        public final LinearLayout trains;

        public StationViewHolder(View view) {
            super(view);
            stationName = view.findViewById(R.id.app_search_station);
            trains = view.findViewById(R.id.app_search_trains);
        }
    }
}
