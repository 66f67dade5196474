package net.lanvefen.android.subwayforseoul.pojo;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Root of a realtime-arrival response: one RealtimeStationArrival holding the arrival rows of a
 * station name, for every line that stops there. Every value is kept as a String.
 */
public class PojoRealtimeStationArrival {
    private RealtimeStationArrival realtimeStationArrival;

    public RealtimeStationArrival getRealtimeStationArrival() {
        return realtimeStationArrival;
    }

    @Override
    public String toString() {
        return "ClassPojo [realtimeStationArrival = " + realtimeStationArrival + "]";
    }

    public class RealtimeStationArrival {
        private Row[] row;

        public Row[] getRow() {
            return row;
        }
    }

    /**
     * One train coming to the station. Parcelable, since rows travel in Bundles and intents.
     * updnLine is 상행/하행, or 외선/내선 on a circle line; btrainNo is the train number.
     */
    public static class Row implements Parcelable {
        private String statnId;

        private String updnLine;

        private String subwayHeading;

        private String trainLineNm;

        private String btrainNo;

        private String arvlMsg2;

        protected Row(Parcel in) {
            statnId = in.readString();
            updnLine = in.readString();
            subwayHeading = in.readString();
            trainLineNm = in.readString();
            btrainNo = in.readString();
            arvlMsg2 = in.readString();
        }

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
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(statnId);
            dest.writeString(updnLine);
            dest.writeString(subwayHeading);
            dest.writeString(trainLineNm);
            dest.writeString(btrainNo);
            dest.writeString(arvlMsg2);
        }

        public String getStatnId() {
            return statnId;
        }

        public String getUpdnLine() {
            return updnLine;
        }

        public String getSubwayHeading() {
            return subwayHeading;
        }

        public String getTrainLineNm() {
            return trainLineNm;
        }

        public String getBtrainNo() {
            return btrainNo;
        }

        public String getArvlMsg2() {
            return arvlMsg2;
        }

        @Override
        public String toString() {
            return "ClassPojo [statnId = " + statnId + ", updnLine = " + updnLine + ", subwayHeading = " + subwayHeading + ", trainLineNm = " + trainLineNm + ", btrainNo = " + btrainNo + ", arvlMsg2 = " + arvlMsg2 + "]";
        }
    }
}
