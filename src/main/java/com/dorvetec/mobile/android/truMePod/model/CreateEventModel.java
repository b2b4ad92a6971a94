/*
 * Builds the JSON body of a visitor pass event. The caller fills a Header and a Data, with its
 * Participant list and EventSubLoc, sets them on the root along with id, locationId, modified and
 * deleted, and Gson writes the whole tree. Every class here has setters only, so the model is
 * write-only from Java. Primitive int fields are always written, as 0 when never set; with Gson's
 * default settings an unset String or object field is left out.
 */
package com.dorvetec.mobile.android.truMePod.model;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * Visitor pass event, sent as Gson to /api/EventOuts/createV2.
 */
public class CreateEventModel {

    /**
     * These top-level keys sit beside header and data in one flat object: id, locationId,
     * modified, deleted, header and data.
     */
    @SerializedName("id")
    private String id;
    @SerializedName("locationId")
    private String locationId;
    /**
     * The root modified is a separate field from Header.modified; setting one leaves the other as
     * it was.
     */
    @SerializedName("modified")
    private String modified;
    /**
     * deleted is an int, so it goes out as 0 unless set.
     */
    @SerializedName("deleted")
    private int deleted;
    @SerializedName("header")
    private Header header;
    @SerializedName("data")
    private Data data;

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

    public void setHeader(Header header) {
        this.header = header;
    }

    public void setData(Data data) {
        this.data = data;
    }

    /**
     * Holds the event's audit block. Every value here, versionNo and the coordinates included, is
     * a String, so Gson writes each one quoted; GetUserModel.Header holds versionNo as an int
     * instead.
     */
    public static class Header {

        @SerializedName("versionNo")
        private String versionNo;
        @SerializedName("modificationNo")
        private String modificationNo;
        @SerializedName("created")
        private String created;
        @SerializedName("createdBy")
        private String createdBy;
        @SerializedName("modified")
        private String modified;
        @SerializedName("modifiedBy")
        private String modifiedBy;
        /**
         * Holds latitude and longitude as text; nothing here parses or checks their format.
         */
        @SerializedName("createLat")
        private String createLat;
        @SerializedName("createLong")
        private String createLong;
        @SerializedName("createSource")
        private String createSource;
        @SerializedName("modifiedSource")
        private String modifiedSource;
        @SerializedName("modifiedLat")
        private String modifiedLat;
        @SerializedName("modifiedLong")
        private String modifiedLong;
        @SerializedName("appVersion")
        private String appVersion;
        @SerializedName("os")
        private String os;
        @SerializedName("osVersion")
        private String osVersion;

        /**
         * The Header setters store values as given; nothing ties created to modified or fills
         * appVersion, os or osVersion on its own.
         */
        public void setVersionNo(String versionNo) {
            this.versionNo = versionNo;
        }

        public void setModificationNo(String modificationNo) {
            this.modificationNo = modificationNo;
        }

        public void setCreated(String created) {
            this.created = created;
        }

        public void setCreatedBy(String createdBy) {
            this.createdBy = createdBy;
        }

        public void setModified(String modified) {
            this.modified = modified;
        }

        public void setModifiedBy(String modifiedBy) {
            this.modifiedBy = modifiedBy;
        }

        public void setCreateLat(String createLat) {
            this.createLat = createLat;
        }

        public void setCreateLong(String createLong) {
            this.createLong = createLong;
        }

        public void setCreateSource(String createSource) {
            this.createSource = createSource;
        }

        public void setModifiedSource(String modifiedSource) {
            this.modifiedSource = modifiedSource;
        }

        public void setModifiedLat(String modifiedLat) {
            this.modifiedLat = modifiedLat;
        }

        public void setModifiedLong(String modifiedLong) {
            this.modifiedLong = modifiedLong;
        }

        public void setAppVersion(String appVersion) {
            this.appVersion = appVersion;
        }

        public void setOs(String os) {
            this.os = os;
        }

        public void setOsVersion(String osVersion) {
            this.osVersion = osVersion;
        }
    }

    /**
     * Holds the event itself. eventDuration is a String here, unlike the int in
     * CreateMeetingModel, so the same duration goes out quoted in this payload and bare in a
     * meeting.
     */
    public static class Data {

        @SerializedName("eventType")
        private String eventType;
        @SerializedName("eventSubType")
        private String eventSubType;
        @SerializedName("eventDate")
        private String eventDate;
        @SerializedName("eventEndDate")
        private String eventEndDate;
        @SerializedName("eventDuration")
        private String eventDuration;
        @SerializedName("eventPurpose")
        private String eventPurpose;
        @SerializedName("eventStatus")
        private String eventStatus;
        @SerializedName("eventTimezone")
        private String eventTimezone;
        /**
         * logAccess is a primitive, so it is sent as 0 when the caller never sets it.
         */
        @SerializedName("logAccess")
        private int logAccess;
        /**
         * Holds CreateEventModel.Participant, not the same-named CreateMeetingModel.Participant;
         * the two have different fields and cannot be swapped in this list.
         */
        @SerializedName("participants")
        private List<Participant> participants;
        /**
         * Declared with element type Object, so Gson writes each element by its runtime class.
         */
        @SerializedName("accessScanDetails")
        private List<Object> accessScanDetails;
        /**
         * EventSubLoc adds no fields, so its JSON is the parent's name, address and subLocId,
         * which Gson reads from the superclass.
         */
        @SerializedName("eventSubLocation")
        private EventSubLoc eventSubLocation;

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

        public void setEventDuration(String eventDuration) {
            this.eventDuration = eventDuration;
        }

        public void setEventPurpose(String eventPurpose) {
            this.eventPurpose = eventPurpose;
        }

        public void setEventStatus(String eventStatus) {
            this.eventStatus = eventStatus;
        }

        public void setEventTimezone(String eventTimezone) {
            this.eventTimezone = eventTimezone;
        }

        public void setLogAccess(int logAccess) {
            this.logAccess = logAccess;
        }

        /**
         * Stores the caller's list itself, not a copy; items added to that list before Gson runs
         * are sent too.
         */
        public void setParticipants(List<Participant> participants) {
            this.participants = participants;
        }

        public void setAccessScanDetails(List<Object> accessScanDetails) {
            this.accessScanDetails = accessScanDetails;
        }

        public void setEventSubLocation(EventSubLoc eventSubLocation) {
            this.eventSubLocation = eventSubLocation;
        }
    }

    /**
     * Holds one person on the event. Unlike a meeting participant it carries emailId and image,
     * and shortId and smsStatus are ints that are sent as 0 when not set.
     */
    public static class Participant {

        @SerializedName("userId")
        private String userId;
        @SerializedName("name")
        private String name;
        @SerializedName("mobileNo")
        private String mobileNo;
        @SerializedName("countryCode")
        private String countryCode;
        @SerializedName("emailId")
        private String emailId;
        @SerializedName("image")
        private String image;
        @SerializedName("role")
        private String role;
        @SerializedName("status")
        private String status;
        @SerializedName("shortId")
        private int shortId;
        @SerializedName("smsStatus")
        private int smsStatus;

        public void setUserId(String userId) {
            this.userId = userId;
        }

        public void setName(String name) {
            this.name = name;
        }

        public void setMobileNo(String mobileNo) {
            this.mobileNo = mobileNo;
        }

        public void setCountryCode(String countryCode) {
            this.countryCode = countryCode;
        }

        public void setEmailId(String emailId) {
            this.emailId = emailId;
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

        public void setShortId(int shortId) {
            this.shortId = shortId;
        }

        public void setSmsStatus(int smsStatus) {
            this.smsStatus = smsStatus;
        }
    }

    /**
     * The same sub-location as a meeting's (CreateMeetingModel.EventSubLocation).
     */
    public static class EventSubLoc extends CreateMeetingModel.EventSubLocation {
    }
}
