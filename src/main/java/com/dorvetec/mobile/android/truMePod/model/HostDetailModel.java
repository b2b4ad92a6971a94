/*
 * Parses a list of people from the server, each with a name, phone number, user id, one image
 * string and a consent level. status is an int, 0 when missing, and response is null when its key
 * is missing.
 */
package com.dorvetec.mobile.android.truMePod.model;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * Gson envelope of the /api/OrgUsers/getFacilitators reply: {status, response:[HostData]}.
 */
public class HostDetailModel {

    @SerializedName("status")
    private int status;
    @SerializedName("response")
    private List<HostData> response;

    public int getStatus() {
        return status;
    }

    /**
     * Returns the stored list itself, not a copy.
     */
    public List<HostData> getResponse() {
        return response;
    }

    /**
     * One host or guest. images holds a single base64 image, not a list.
     */
    public static class HostData {

        @SerializedName("name")
        private String name;
        @SerializedName("mobileNo")
        private String mobileNo;
        @SerializedName("userId")
        private String userId;
        @SerializedName("countryCode")
        private String countryCode;
        /**
         * Declared as a String, so Gson throws JsonSyntaxException if this key arrives as a JSON
         * array.
         */
        @SerializedName("images")
        private String images;
        /**
         * consentLevel has a setter but no getter; it is an int, 0 when missing.
         */
        @SerializedName("consentLevel")
        private int consentLevel;

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public String getMobileNo() {
            return mobileNo;
        }

        public void setMobileNo(String mobileNo) {
            this.mobileNo = mobileNo;
        }

        public String getUserId() {
            return userId;
        }

        public void setUserId(String userId) {
            this.userId = userId;
        }

        public String getCountryCode() {
            return countryCode;
        }

        public void setCountryCode(String countryCode) {
            this.countryCode = countryCode;
        }

        public String getImages() {
            return images;
        }

        public void setImages(String images) {
            this.images = images;
        }

        public void setConsentLevel(int consentLevel) {
            this.consentLevel = consentLevel;
        }
    }
}
