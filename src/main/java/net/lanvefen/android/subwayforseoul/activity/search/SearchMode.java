package net.lanvefen.android.subwayforseoul.activity.search;

import net.lanvefen.android.subwayforseoul.pojo.PojoStationByLine;

/**
 * What the search page shows besides its station list.
 */
public class SearchMode {

    /**
     * The detail view of one station, asked for by a long press on its row.
     */
    public static class StationDetail {
        private final PojoStationByLine.Row station;

        public StationDetail(PojoStationByLine.Row station) {
            this.station = station;
        }

        public PojoStationByLine.Row getStation() {
            return station;
        }
    }
}
