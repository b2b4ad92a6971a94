/*
 * Parses the reply of a user lookup and lets the app edit the user and send it back. The envelope
 * keeps only response; Gson skips keys that have no field, so status is dropped when parsing.
 * Response gives read-only access to id and shortId and exposes header and data, whose setters let
 * a caller change names, contacts, images and health entries in place before the same Response is
 * serialised again. Getters return the stored objects and lists themselves, so edits made through
 * them change this model.
 */
package com.dorvetec.mobile.android.truMePod.model;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * Gson envelope of the /api/AppUsers/getUser reply: {status, response:{id, shortId, header, data}}.
 */
public class GetUserModel {

    /**
     * Null when the reply has no response key, so callers must check it before using its getters.
     */
    @SerializedName("response")
    private Response response;

    public Response getResponse() {
        return response;
    }

    /**
     * The user record. It is also parsed on its own from appusers[] and sent back whole to
     * /api/AppUsers/updateUser, so only the fields modelled here travel back.
     */
    public static class Response {

        /**
         * id and shortId have getters only, so a Response sent back carries whatever values were
         * parsed.
         */
        @SerializedName("id")
        private String id;
        /**
         * An int: 0 when missing from the reply, and always written when the Response is sent
         * back.
         */
        @SerializedName("shortId")
        private int shortId;
        @SerializedName("header")
        private Header header;
        @SerializedName("data")
        private Data data;

        public String getId() {
            return id;
        }

        public int getShortId() {
            return shortId;
        }

        public Header getHeader() {
            return header;
        }

        /**
         * Null when the record has no data key; check it before reading profile fields.
         */
        public Data getData() {
            return data;
        }
    }

    /**
     * versionNo is an int here but a String in CreateEventModel.Header, so the two write different
     * JSON types under the same key name.
     */
    public static class Header {

        @SerializedName("versionNo")
        private int versionNo;
        @SerializedName("modificationNo")
        private String modificationNo;

        public int getVersionNo() {
            return versionNo;
        }

        public void setVersionNo(int versionNo) {
            this.versionNo = versionNo;
        }

        public String getModificationNo() {
            return modificationNo;
        }

        public void setModificationNo(String modificationNo) {
            this.modificationNo = modificationNo;
        }
    }

    /**
     * Holds the user's profile. getImages, getMobileNos, getEmailIds and getCovid19Details return
     * the stored lists themselves, and any of them is null when its key is missing.
     */
    public static class Data {

        @SerializedName("firstName")
        private String firstName;
        @SerializedName("lastName")
        private String lastName;
        @SerializedName("companyName")
        private String companyName;
        /**
         * A list of strings, unlike the single images string in HostDetailModel.HostData.
         */
        @SerializedName("images")
        private List<String> images;
        @SerializedName("mobileNos")
        private List<MobileNo> mobileNos;
        @SerializedName("emailIds")
        private List<EmailId> emailIds;
        /**
         * status has a setter but no getter, so Java code can only write it.
         */
        @SerializedName("status")
        private String status;
        /**
         * Holds health entries. The nested classes have setters only, so Java builds them for Gson
         * to write, while entries parsed from the reply cannot be read from Java and are only
         * passed back.
         */
        @SerializedName("covid19Details")
        private List<Covid19Details> covid19Details;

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

        public String getCompanyName() {
            return companyName;
        }

        public void setCompanyName(String companyName) {
            this.companyName = companyName;
        }

        public List<String> getImages() {
            return images;
        }

        public void setImages(List<String> images) {
            this.images = images;
        }

        public List<MobileNo> getMobileNos() {
            return mobileNos;
        }

        public void setMobileNos(List<MobileNo> mobileNos) {
            this.mobileNos = mobileNos;
        }

        public List<EmailId> getEmailIds() {
            return emailIds;
        }

        public void setEmailIds(List<EmailId> emailIds) {
            this.emailIds = emailIds;
        }

        public void setStatus(String status) {
            this.status = status;
        }

        public List<Covid19Details> getCovid19Details() {
            return covid19Details;
        }

        public void setCovid19Details(List<Covid19Details> covid19Details) {
            this.covid19Details = covid19Details;
        }

        /**
         * Groups one health entry's test, symptom and quarantine details with a createdOn string.
         */
        public static class Covid19Details {

            @SerializedName("covidTestDetails")
            private CovidTestDetails covidTestDetails;
            @SerializedName("symptomsDetails")
            private SymptomsDetails symptomsDetails;
            @SerializedName("quarantineDetails")
            private QuarantineDetails quarantineDetails;
            @SerializedName("createdOn")
            private String createdOn;

            public void setCovidTestDetails(CovidTestDetails covidTestDetails) {
                this.covidTestDetails = covidTestDetails;
            }

            public void setSymptomsDetails(SymptomsDetails symptomsDetails) {
                this.symptomsDetails = symptomsDetails;
            }

            public void setQuarantineDetails(QuarantineDetails quarantineDetails) {
                this.quarantineDetails = quarantineDetails;
            }

            public void setCreatedOn(String createdOn) {
                this.createdOn = createdOn;
            }

            public static class CovidTestDetails {

                @SerializedName("lastTestedDate")
                private String lastTestedDate;
                @SerializedName("testResult")
                private String testResult;
                /**
                 * A primitive boolean, so a missing key parses as false and the value is always
                 * written.
                 */
                @SerializedName("testStatus")
                private boolean testStatus;

                public void setLastTestedDate(String lastTestedDate) {
                    this.lastTestedDate = lastTestedDate;
                }

                public void setTestResult(String testResult) {
                    this.testResult = testResult;
                }

                public void setTestStatus(boolean testStatus) {
                    this.testStatus = testStatus;
                }
            }

            public static class SymptomsDetails {

                /**
                 * cough, cold and fever default to false; fromSymptomsDate is plain text that
                 * nothing here parses.
                 */
                @SerializedName("cough")
                private boolean cough;
                @SerializedName("cold")
                private boolean cold;
                @SerializedName("fever")
                private boolean fever;
                @SerializedName("fromSymptomsDate")
                private String fromSymptomsDate;

                public void setCough(boolean cough) {
                    this.cough = cough;
                }

                public void setCold(boolean cold) {
                    this.cold = cold;
                }

                public void setFever(boolean fever) {
                    this.fever = fever;
                }

                public void setFromSymptomsDate(String fromSymptomsDate) {
                    this.fromSymptomsDate = fromSymptomsDate;
                }
            }

            public static class QuarantineDetails {

                /**
                 * quarantine defaults to false; the from and till dates are plain Strings, and
                 * nothing checks that one comes before the other.
                 */
                @SerializedName("quarantine")
                private boolean quarantine;
                @SerializedName("quarantineType")
                private String quarantineType;
                @SerializedName("fromQuarantineDate")
                private String fromQuarantineDate;
                @SerializedName("tillQuarantineDate")
                private String tillQuarantineDate;

                public void setQuarantine(boolean quarantine) {
                    this.quarantine = quarantine;
                }

                public void setQuarantineType(String quarantineType) {
                    this.quarantineType = quarantineType;
                }

                public void setFromQuarantineDate(String fromQuarantineDate) {
                    this.fromQuarantineDate = fromQuarantineDate;
                }

                public void setTillQuarantineDate(String tillQuarantineDate) {
                    this.tillQuarantineDate = tillQuarantineDate;
                }
            }
        }
    }

    /**
     * A mobile number or e-mail address of the user with its verification state. The subclass's
     * own fields come first in Gson's JSON, then these.
     */
    public abstract static class Contact {

        /**
         * Contact is abstract and is never a list element type here, so Gson builds only the
         * subclasses, from List<MobileNo> and List<EmailId>.
         */
        @SerializedName("verificationStatus")
        private String verificationStatus;
        @SerializedName("dateAdded")
        private String dateAdded;
        @SerializedName("verificationDate")
        private String verificationDate;
        /**
         * An int flag, 0 when missing or never set.
         */
        @SerializedName("deleted")
        private int deleted;

        public String getVerificationStatus() {
            return verificationStatus;
        }

        public void setVerificationStatus(String verificationStatus) {
            this.verificationStatus = verificationStatus;
        }

        public void setDateAdded(String dateAdded) {
            this.dateAdded = dateAdded;
        }

        public void setVerificationDate(String verificationDate) {
            this.verificationDate = verificationDate;
        }

        public void setDeleted(int deleted) {
            this.deleted = deleted;
        }
    }

    /**
     * Holds a phone entry; mobileNo and countryCode are kept as separate strings and not checked
     * here.
     */
    public static class MobileNo extends Contact {

        @SerializedName("mobileNo")
        private String mobileNo;
        @SerializedName("countryCode")
        private String countryCode;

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
    }

    /**
     * Holds an e-mail entry with the same inherited verification fields as a phone entry.
     */
    public static class EmailId extends Contact {

        @SerializedName("emailId")
        private String emailId;

        public String getEmailId() {
            return emailId;
        }

        public void setEmailId(String emailId) {
            this.emailId = emailId;
        }
    }
}
