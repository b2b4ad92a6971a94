/*
 * Gson target for a response holding an integer status, a count and a list of access point
 * records. Each Response record mixes int, Integer, String and list fields under the JSON key
 * names shown. Gson fills the fields by reflection, so the setters are not needed for parsing.
 * Keys missing from the JSON leave primitives at 0 and object fields at null.
 */
package com.dorvetec.mobile.android.truMePod.model;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * Suppresses unused-member warnings across this class and its nested Response.
 */
@SuppressWarnings("unused")
public class AccessPointModel {

    @SerializedName("status")
    private Integer status;
    /**
     * Stays null when the key is absent or JSON null; callers must check before iterating.
     */
    @SerializedName("response")
    private List<Response> response = null;
    /**
     * Boxed, so a missing count is null rather than 0; unboxing it into an int would throw.
     */
    @SerializedName("count")
    private Integer count;

    public Integer getStatus() {
        return status;
    }

    public void setStatus(Integer status) {
        this.status = status;
    }

    public List<Response> getResponse() {
        return response;
    }

    public void setResponse(List<Response> response) {
        this.response = response;
    }

    public Integer getCount() {
        return count;
    }

    public void setCount(Integer count) {
        this.count = count;
    }

    /**
     * One access point entry. Nothing here validates the values, so each field carries whatever
     * the server sent.
     */
    public static class Response {

        /**
         * Primitive int: an absent key and an explicit 0 look the same after parsing.
         */
        @SerializedName("dynamicCoord")
        private int dynamicCoord;
        /**
         * Kept as a String, unlike the int flags around it, so comparisons must use string values.
         */
        @SerializedName("accessAllowed")
        private String accessAllowed;
        /**
         * Gson reads a JSON number or numeric string into this int; any other text makes parsing
         * fail.
         */
        @SerializedName("isCovid")
        private int isCovid;
        @SerializedName("type")
        private String type;
        @SerializedName("appQrOnly")
        private int appQrOnly;
        /**
         * Null when absent; when present, the list holds the strings in JSON order.
         */
        @SerializedName("access")
        private List<String> access ;
        @SerializedName("parkingType")
        private String parkingType;
        @SerializedName("vehicleType")
        private String vehicleType;
        /**
         * An int like dynamicCoord, isCovid and appQrOnly, so a missing key reads as 0.
         */
        @SerializedName("agcMode")
        private int agcMode;
        @SerializedName("agcId")
        private String agcId;
        /**
         * Beacon ids are Strings, so a JSON number arrives as its text form, for example 12
         * becomes "12".
         */
        @SerializedName("beaconMajorId")
        private String beaconMajorId;
        @SerializedName("beaconMinorId")
        private String beaconMinorId;
        /**
         * A String, whereas the conference flag in SubLocationModel's config is an int.
         */
        @SerializedName("isConference")
        private String isConference;
        @SerializedName("subLocId")
        private String subLocId;
        @SerializedName("serialNo")
        private String serialNo;
        /**
         * The only boxed field in the record, so it alone tells a missing key (null) apart from 0.
         */
        @SerializedName("accessNo")
        private Integer accessNo;
        @SerializedName("name")
        private String name;
        /**
         * A String here, while the outer status is an Integer; the two share a JSON key name at
         * different levels.
         */
        @SerializedName("status")
        private String status;
        @SerializedName("entryType")
        private String entryType;

        public int getDynamicCoord() {
            return dynamicCoord;
        }

        public void setDynamicCoord(int dynamicCoord) {
            this.dynamicCoord = dynamicCoord;
        }

        public int getIsCovid() {
            return isCovid;
        }

        public void setIsCovid(int isCovid) {
            this.isCovid = isCovid;
        }

        public String getAccessAllowed() {
            return accessAllowed;
        }

        public void setAccessAllowed(String accessAllowed) {
            this.accessAllowed = accessAllowed;
        }

        public String getType() {
            return type;
        }

        public void setType(String type) {
            this.type = type;
        }

        public int getAppQrOnly() {
            return appQrOnly;
        }

        public void setAppQrOnly(int appQrOnly) {
            this.appQrOnly = appQrOnly;
        }

        /**
         * Returns the parsed list itself, so changes made through it alter this record.
         */
        public List<String> getAccess() {
            return access;
        }

        public void setAccess(List<String> access) {
            this.access = access;
        }

        public String getParkingType() {
            return parkingType;
        }

        public void setParkingType(String parkingType) {
            this.parkingType = parkingType;
        }

        public int getAgcMode() {
            return agcMode;
        }

        public void setAgcMode(int agcMode) {
            this.agcMode = agcMode;
        }

        public String getVehicleType() {
            return vehicleType;
        }

        public void setVehicleType(String vehicleType) {
            this.vehicleType = vehicleType;
        }

        public String getAgcId() {
            return agcId;
        }

        public void setAgcId(String agcId) {
            this.agcId = agcId;
        }

        public String getBeaconMajorId() {
            return beaconMajorId;
        }

        public void setBeaconMajorId(String beaconMajorId) {
            this.beaconMajorId = beaconMajorId;
        }

        public String getBeaconMinorId() {
            return beaconMinorId;
        }

        public void setBeaconMinorId(String beaconMinorId) {
            this.beaconMinorId = beaconMinorId;
        }

        public String getIsConference() {
            return isConference;
        }

        public void setIsConference(String isConference) {
            this.isConference = isConference;
        }

        public String getSubLocId() {
            return subLocId;
        }

        public void setSubLocId(String subLocId) {
            this.subLocId = subLocId;
        }

        public String getSerialNo() {
            return serialNo;
        }

        public void setSerialNo(String serialNo) {
            this.serialNo = serialNo;
        }

        public Integer getAccessNo() {
            return accessNo;
        }

        public void setAccessNo(Integer accessNo) {
            this.accessNo = accessNo;
        }

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public String getStatus() {
            return status;
        }

        public void setStatus(String status) {
            this.status = status;
        }

        public String getEntryType() {
            return entryType;
        }

        public void setEntryType(String entryType) {
            this.entryType = entryType;
        }

    }
}
