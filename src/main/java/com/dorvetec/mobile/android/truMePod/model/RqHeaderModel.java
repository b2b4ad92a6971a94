/*
 * Builds the request body for an out-pass event. setParticipantValues turns loose values into
 * ParticipantsBeanModel objects. A caller puts those participants, together with the event
 * details, into a DataBean. It then attaches that DataBean and a HeaderBean to an AppEventBean,
 * which Gson serializes. Every bean here is write-only: fields are set and then read only by Gson.
 * The int fields are therefore always sent, as 0 unless set, while strings left null can be
 * omitted.
 */
package com.dorvetec.mobile.android.truMePod.model;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * The type of LocationCodeModel.header (no caller reads a field of it), and the holder of the
 * out-pass event beans.
 */
public class RqHeaderModel {

    /**
     * Builds a participant from its fields; smsStatus stays 0.
     */
    public static ParticipantsBeanModel setParticipantValues(String role, String userId, String name, String emailId,
                                                             String mobileNo, String status, String countryCode,
                                                             String orgUserId, String image) {
        // A fresh bean for each call, so participants built for one event never share state; every
        // argument is stored as given, null included.
        ParticipantsBeanModel participant = new ParticipantsBeanModel();
        participant.setRole(role);
        participant.setUserId(userId);
        participant.setName(name);
        participant.setEmailId(emailId);
        participant.setMobileNo(mobileNo);
        participant.setStatus(status);
        participant.setCountryCode(countryCode);
        participant.setOrgUserId(orgUserId);
        participant.setImage(image);
        return participant;
    }

    /**
     * Out-pass event, sent as Gson to /api/AppEvents/createOutPass.
     */
    public static class AppEventBean {

        /**
         * Only setters below: this bean's values matter solely as the JSON Gson produces from
         * them.
         */
        @SerializedName("id")
        private String id;
        @SerializedName("locationId")
        private String locationId;
        @SerializedName("modified")
        private String modified;
        /**
         * Primitive, so it is always serialized, as 0 unless setDeleted was called.
         */
        @SerializedName("deleted")
        private int deleted;
        @SerializedName("source")
        private String source;
        /**
         * Typed as HeaderBean, whose fields all come from CreateEventModel.Header, so the header
         * JSON has that class's keys.
         */
        @SerializedName("header")
        private HeaderBean header;
        @SerializedName("data")
        private DataBean data;

        public void setId(String id) {
            this.id = id;
        }

        public void setLocationId(String locationId) {
            this.locationId = locationId;
        }

        public void setModified(String modified) {
            this.modified = modified;
        }

        public void setDeleted(int deleted) {
            this.deleted = deleted;
        }

        public void setSource(String source) {
            this.source = source;
        }

        public void setHeader(HeaderBean header) {
            this.header = header;
        }

        public void setData(DataBean data) {
            this.data = data;
        }

        /**
         * The header of CreateEventModel. createOutPass sends it without osVersion: it is left
         * unset, and Gson leaves a null field out.
         */
        public static class HeaderBean extends CreateEventModel.Header {
        }

        /**
         * Event body. The strings left null can drop out of the JSON. eventDuration, isLeave and
         * isOutPass are primitives and are always sent, as 0 when unset.
         */
        public static class DataBean {

            @SerializedName("eventType")
            private String eventType;
            @SerializedName("eventSubType")
            private String eventSubType;
            @SerializedName("eventDate")
            private String eventDate;
            @SerializedName("eventEndDate")
            private String eventEndDate;
            /**
             * Stored as given, with no check against eventDate and eventEndDate, which are kept as
             * plain strings without parsing.
             */
            @SerializedName("eventDuration")
            private int eventDuration;
            @SerializedName("eventPurpose")
            private String eventPurpose;
            @SerializedName("eventStatus")
            private String eventStatus;
            @SerializedName("eventDesc")
            private String eventDesc;
            @SerializedName("eventTimezone")
            private String eventTimezone;
            /**
             * Int flags rather than booleans, so they serialize as numbers; 0 is both the default
             * and what an unset flag sends.
             */
            @SerializedName("isLeave")
            private int isLeave;
            @SerializedName("isOutPass")
            private int isOutPass;
            @SerializedName("outPassType")
            private String outPassType;
            /**
             * Set on its own, separately from outPassType, so nothing here keeps the id and the
             * name of the type in agreement.
             */
            @SerializedName("outPassTypeId")
            private String outPassTypeId;
            /**
             * The caller's list reference is kept, not copied, so changes made to that list before
             * serialization appear in the JSON.
             */
            @SerializedName("participants")
            private List<ParticipantsBeanModel> participants;
            /**
             * AccessScanDetailsBean declares no fields, so each element of this list serializes as
             * an empty JSON object.
             */
            @SerializedName("accessScanDetails")
            private List<AccessScanDetailsBean> accessScanDetails;

            public void setEventType(String eventType) {
                this.eventType = eventType;
            }

            public void setEventSubType(String eventSubType) {
                this.eventSubType = eventSubType;
            }

            public void setEventDate(String eventDate) {
                this.eventDate = eventDate;
            }

            public void setEventEndDate(String eventEndDate) {
                this.eventEndDate = eventEndDate;
            }

            public void setEventDuration(int eventDuration) {
                this.eventDuration = eventDuration;
            }

            public void setEventPurpose(String eventPurpose) {
                this.eventPurpose = eventPurpose;
            }

            public void setEventStatus(String eventStatus) {
                this.eventStatus = eventStatus;
            }

            public void setEventDesc(String eventDesc) {
                this.eventDesc = eventDesc;
            }

            public void setEventTimezone(String eventTimezone) {
                this.eventTimezone = eventTimezone;
            }

            public void setIsLeave(int isLeave) {
                this.isLeave = isLeave;
            }

            public void setIsOutPass(int isOutPass) {
                this.isOutPass = isOutPass;
            }

            public void setOutPassType(String outPassType) {
                this.outPassType = outPassType;
            }

            public void setOutPassTypeId(String outPassTypeId) {
                this.outPassTypeId = outPassTypeId;
            }

            public void setParticipants(List<ParticipantsBeanModel> participants) {
                this.participants = participants;
            }

            public void setAccessScanDetails(List<AccessScanDetailsBean> accessScanDetails) {
                this.accessScanDetails = accessScanDetails;
            }

            public static class AccessScanDetailsBean {
            }
        }
    }
}
