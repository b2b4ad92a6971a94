/*
 * Write-only Gson bean: values go in through the setters and leave only as JSON under the
 * SerializedName keys, since nothing here reads them back. RqHeaderModel.setParticipantValues
 * fills every field except smsStatus. With Gson's default settings, a string field left null is
 * omitted from the JSON.
 */
package com.dorvetec.mobile.android.truMePod.model;

import com.google.gson.annotations.SerializedName;

/**
 * One participant of an out-pass event (RqHeaderModel.AppEventBean.DataBean.participants).
 */
public class ParticipantsBeanModel {

    @SerializedName("userId")
    private String userId;
    @SerializedName("orgUserId")
    private String orgUserId;
    @SerializedName("name")
    private String name;
    @SerializedName("emailId")
    private String emailId;
    @SerializedName("mobileNo")
    private String mobileNo;
    @SerializedName("countryCode")
    private String countryCode;
    @SerializedName("image")
    private String image;
    @SerializedName("role")
    private String role;
    @SerializedName("status")
    private String status;
    /**
     * Primitive int, so it is always written to the JSON, as 0 when no caller set it, unlike the
     * string fields, which can drop out.
     */
    @SerializedName("smsStatus")
    private int smsStatus;

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public void setOrgUserId(String orgUserId) {
        this.orgUserId = orgUserId;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setEmailId(String emailId) {
        this.emailId = emailId;
    }

    public void setMobileNo(String mobileNo) {
        this.mobileNo = mobileNo;
    }

    public void setCountryCode(String countryCode) {
        this.countryCode = countryCode;
    }

    public void setImage(String image) {
        this.image = image;
    }

    public void setRole(String role) {
        this.role = role;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public void setSmsStatus(int smsStatus) {
        this.smsStatus = smsStatus;
    }
}
