/*
 * Holds a parsed response as plain getter and setter objects: the outer object wraps one
 * SubwayLine, which carries a RESULT status block and an array of Row entries. Every field is a
 * String, including counts such as total, selectedCount and totalCount, so callers must parse any
 * value they use as a number. SubwayLine and RESULT are inner (non-static) classes and need an
 * enclosing PojoStationByLine instance to be created. Row is static and Serializable, so a single
 * Row can be built, stored or passed on without the outer object.
 */
package net.lanvefen.android.subwayforseoul.pojo;

import java.io.Serializable;

/**
 * The outer class is not Serializable; only the nested Row type is, so the whole tree cannot be
 * serialized as one object.
 */
public class PojoStationByLine {
    private SubwayLine subwayLine;

    public SubwayLine getSubwayLine() {
        return subwayLine;
    }

    public void setSubwayLine(SubwayLine subwayLine) {
        this.subwayLine = subwayLine;
    }

    @Override
    public String toString() {
        return "ClassPojo [subwayLine = " + subwayLine + "]";
    }


    /**
     * Inner class: creating one outside PojoStationByLine needs an existing outer instance, as in
     * outer.new SubwayLine().
     */
    public class SubwayLine {
        /**
         * The field has the same name as its type RESULT; Java tells them apart by context, so
         * getRESULT returns this field.
         */
        private RESULT RESULT;

        /**
         * Stays null until setRow is called, so code that iterates it must check for null first.
         */
        private Row[] row;

        public RESULT getRESULT() {
            return RESULT;
        }

        public void setRESULT(RESULT RESULT) {
            this.RESULT = RESULT;
        }

        public Row[] getRow() {
            return row;
        }

        public void setRow(Row[] row) {
            this.row = row;
        }

        @Override
        public String toString() {
            return "ClassPojo [RESULT = " + RESULT + ", row = " + row + "]";
        }
    }




    /**
     * Status block of the response; every field here is a String, total included.
     */
    public class RESULT {
        private String code;

        private String developerMessage;

        private String link;

        private String message;

        private String status;

        private String total;

        public String getCode() {
            return code;
        }

        public void setCode(String code) {
            this.code = code;
        }

        public String getDeveloperMessage() {
            return developerMessage;
        }

        public void setDeveloperMessage(String developerMessage) {
            this.developerMessage = developerMessage;
        }

        public String getLink() {
            return link;
        }

        public void setLink(String link) {
            this.link = link;
        }

        public String getMessage() {
            return message;
        }

        public void setMessage(String message) {
            this.message = message;
        }

        public String getStatus() {
            return status;
        }

        public void setStatus(String status) {
            this.status = status;
        }

        public String getTotal() {
            return total;
        }

        public void setTotal(String total) {
            this.total = total;
        }

        @Override
        public String toString() {
            return "ClassPojo [message = " + message + ", total = " + total + ", status = " + status + ", developerMessage = " + developerMessage + ", link = " + link + ", code = " + code + "]";
        }
    }

    /**
     * Being static, it holds no hidden reference to an outer instance, which is what lets it be
     * Serializable on its own.
     */
    public static class Row implements Serializable{
        /**
         * Each row field defaults to null and changes only through the setters below.
         */
        private String selectedCount;

        private String subwayId;

        private String totalCount;

        private String statnNm;

        private String statnSn;

        private String rowNum;

        private String statnId;

        private String subwayNm;

        public String getRowNum() {
            return rowNum;
        }

        public String getSelectedCount() {
            return selectedCount;
        }

        public String getStatnId() {
            return statnId;
        }

        public String getStatnNm() {
            return statnNm;
        }

        public String getStatnSn() {
            return statnSn;
        }

        public String getSubwayId() {
            return subwayId;
        }

        public String getSubwayNm() {
            return subwayNm;
        }

        public String getTotalCount() {
            return totalCount;
        }

        public void setRowNum(String rowNum) {
            this.rowNum = rowNum;
        }

        public void setSelectedCount(String selectedCount) {
            this.selectedCount = selectedCount;
        }

        public void setStatnId(String statnId) {
            this.statnId = statnId;
        }

        public void setStatnNm(String statnNm) {
            this.statnNm = statnNm;
        }

        public void setStatnSn(String statnSn) {
            this.statnSn = statnSn;
        }

        public void setSubwayId(String subwayId) {
            this.subwayId = subwayId;
        }

        public void setSubwayNm(String subwayNm) {
            this.subwayNm = subwayNm;
        }

        public void setTotalCount(String totalCount) {
            this.totalCount = totalCount;
        }

        @Override
        public String toString() {
            return "ClassPojo [selectedCount = " + selectedCount + ", subwayId = " + subwayId + ", totalCount = " + totalCount + ", statnNm = " + statnNm + ", statnSn = " + statnSn + ", rowNum = " + rowNum + ", statnId = " + statnId + ", subwayNm = " + subwayNm + "]";
        }
    }
}
