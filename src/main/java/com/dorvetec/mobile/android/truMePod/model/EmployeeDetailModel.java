/*
 * Holds one employee and their reporting manager: the parsed server reply fills it and the app
 * reads it through getters. No field carries @SerializedName, so each JSON key must match the Java
 * field name exactly, odd casing such as rmemailId and rmorguserId included, and renaming a field
 * breaks its mapping.
 */
package com.dorvetec.mobile.android.truMePod.model;

/**
 * One employee from /api/OrgUsers/fetch with the reporting manager's details (the rm fields).
 */
public class EmployeeDetailModel {

    /**
     * All fields are Strings and start as null, so any key missing from the reply leaves its
     * getter returning null.
     */
    private String id;
    private String orgUserId;
    private String firstName;
    private String lastName;
    private String mobileNo;
    private String countryCode;
    private String emailId;
    private String image;
    private String gender;
    /**
     * rmanagerId, rmanagerName and the rm fields after them describe the reporting manager, not
     * this employee; the employee's own contact fields are the ones above.
     */
    private String rmanagerId;
    private String rmanagerName;
    private String rmMobileNo;
    private String rmCountryCode;
    private String rmemailId;
    private String rmorguserId;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    /**
     * orgUserId is a separate value from id; both are kept exactly as the reply gives them.
     */
    public String getOrgUserId() {
        return orgUserId;
    }

    public void setOrgUserId(String orgUserId) {
        this.orgUserId = orgUserId;
    }

    public String getFirstName() {
        return firstName;
    }

    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public void setLastName(String lastName) {
        this.lastName = lastName;
    }

    public String getMobileNo() {
        return mobileNo;
    }

    public void setMobileNo(String mobileNo) {
        this.mobileNo = mobileNo;
    }

    public String getCountryCode() {
        return countryCode;
    }

    public void setCountryCode(String countryCode) {
        this.countryCode = countryCode;
    }

    /**
     * emailId has a getter but no setter, so only a parser that writes fields directly, as Gson
     * does, can fill it.
     */
    public String getEmailId() {
        return emailId;
    }

    public String getImage() {
        return image;
    }

    public void setImage(String image) {
        this.image = image;
    }

    public String getGender() {
        return gender;
    }

    public void setGender(String gender) {
        this.gender = gender;
    }

    public String getRmanagerId() {
        return rmanagerId;
    }

    public void setRmanagerId(String rmanagerId) {
        this.rmanagerId = rmanagerId;
    }

    public String getRmanagerName() {
        return rmanagerName;
    }

    public void setRmanagerName(String rmanagerName) {
        this.rmanagerName = rmanagerName;
    }

    public String getRmMobileNo() {
        return rmMobileNo;
    }

    public void setRmMobileNo(String rmMobileNo) {
        this.rmMobileNo = rmMobileNo;
    }

    public String getRmCountryCode() {
        return rmCountryCode;
    }

    public void setRmCountryCode(String rmCountryCode) {
        this.rmCountryCode = rmCountryCode;
    }

    public String getRmemailId() {
        return rmemailId;
    }

    public void setRmemailId(String rmemailId) {
        this.rmemailId = rmemailId;
    }

    public String getRmorguserId() {
        return rmorguserId;
    }

    public void setRmorguserId(String rmorguserId) {
        this.rmorguserId = rmorguserId;
    }
}
