/*
 * Gson holder for five string fields sent or received as devId, devType, agcId, accessPoint and
 * accessToken. With Gson's default settings, null fields are omitted when serializing, so unset
 * values do not appear in the output.
 */
package com.dorvetec.mobile.android.truMePod.model;

import com.google.gson.annotations.SerializedName;

public class SocketConnectionModel {

    /**
     * Fields are package-private, so code in the same package can bypass the setters.
     */
    @SerializedName("devId")
    String devId;
    @SerializedName("devType")
    String devType;
    @SerializedName("agcId")
    String agcId;
    @SerializedName("accessPoint")
    String accessPoint;
    @SerializedName("accessToken")
    String accessToken;

    public String getDevId() {
        return devId;
    }

    public void setDevId(String devId) {
        this.devId = devId;
    }

    public String getDevType() {
        return devType;
    }

    public void setDevType(String devType) {
        this.devType = devType;
    }

    public String getAgcId() {
        return agcId;
    }

    public void setAgcId(String agcId) {
        this.agcId = agcId;
    }

    public String getAccessPoint() {
        return accessPoint;
    }

    public void setAccessPoint(String accessPoint) {
        this.accessPoint = accessPoint;
    }

    public String getAccessToken() {
        return accessToken;
    }

    public void setAccessToken(String accessToken) {
        this.accessToken = accessToken;
    }


}
