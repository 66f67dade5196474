/*
 * Holds one realtime-position response: the root object, then RealtimePosition, then a Row array
 * with one Row per train. The outer classes only expose getters. Row is Parcelable, so a train can
 * move between screens and the alarm code inside intents. RealtimePosition is a non-static inner
 * class, so each instance belongs to an enclosing PojoRealtimePosition.
 */
package net.lanvefen.android.subwayforseoul.pojo;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Root of a realtime-position response: one RealtimePosition holding the train rows of a line.
 * Every value is kept as a String.
 */
public class PojoRealtimePosition {
    /**
     * No setter exists in this class, so the value stays null unless whatever fills the response
     * sets it.
     */
    private RealtimePosition realtimePosition;

    public RealtimePosition getRealtimePosition() {
        return realtimePosition;
    }

    @Override
    public String toString() {
        return "ClassPojo [realtimePosition = " + realtimePosition + "]";
    }

    public class RealtimePosition {
        /**
         * Nothing here checks for null, so callers must handle a response without rows.
         */
        private Row[] row;

        public Row[] getRow() {
            return row;
        }
    }

    /**
     * One train. Parcelable, since rows travel in Bundles and intents. updnLine "0" is up (상행),
     * trainSttus "0" entering, "1" arrived, anything else departed.
     */
    public static class Row implements Parcelable {
        private String subwayNm;

        private String statnId;

        private String statnNm;

        private String statnTnm;

        private String trainNo;

        private String recptnDt;

        private String updnLine;

        private String trainSttus;

        private String directAt;

        private String lstcarAt;

        /**
         * Reads the ten strings in the exact order writeToParcel writes them. A new field has to
         * go at the same place in both methods, or every later field is read into the wrong slot.
         */
        protected Row(Parcel in) {
            subwayNm = in.readString();
            statnId = in.readString();
            statnNm = in.readString();
            statnTnm = in.readString();
            trainNo = in.readString();
            recptnDt = in.readString();
            updnLine = in.readString();
            trainSttus = in.readString();
            directAt = in.readString();
            lstcarAt = in.readString();
        }

        /**
         * Android finds this through the field name CREATOR when it rebuilds a Row from a Parcel.
         */
        public static final Creator<Row> CREATOR = new Creator<Row>() {
            @Override
            public Row createFromParcel(Parcel in) {
                return new Row(in);
            }

            @Override
            public Row[] newArray(int size) {
                return new Row[size];
            }
        };

        @Override
        public int describeContents() {
            // 0 because the row holds only strings and no file descriptors.
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(subwayNm);
            dest.writeString(statnId);
            dest.writeString(statnNm);
            dest.writeString(statnTnm);
            dest.writeString(trainNo);
            dest.writeString(recptnDt);
            dest.writeString(updnLine);
            dest.writeString(trainSttus);
            dest.writeString(directAt);
            dest.writeString(lstcarAt);
        }

        public String getSubwayNm() {
            return subwayNm;
        }

        /**
         * AppSearchAdapter compares this with the station row's id to place the train under its
         * station.
         */
        public String getStatnId() {
            return statnId;
        }

        public String getStatnNm() {
            return statnNm;
        }

        public String getStatnTnm() {
            return statnTnm;
        }

        /**
         * Used as the key of MainActivity.selectedTrains.
         */
        public String getTrainNo() {
            return trainNo;
        }

        public String getRecptnDt() {
            return recptnDt;
        }

        public String getUpdnLine() {
            return updnLine;
        }

        public String getTrainSttus() {
            return trainSttus;
        }

        public String getDirectAt() {
            return directAt;
        }

        public String getLstcarAt() {
            return lstcarAt;
        }

        @Override
        public String toString() {
            // Lists all ten fields for debugging output.
            return "ClassPojo [subwayNm = " + subwayNm + ", statnId = " + statnId + ", statnNm = " + statnNm + ", statnTnm = " + statnTnm + ", trainNo = " + trainNo + ", recptnDt = " + recptnDt + ", updnLine = " + updnLine + ", trainSttus = " + trainSttus + ", directAt = " + directAt + ", lstcarAt = " + lstcarAt + "]";
        }
    }
}
