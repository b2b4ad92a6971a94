/*
 * Carries one meeting through several screens and then to the server. Each screen sets its part
 * through setters, the whole object moves between activities by Java serialization, and Gson
 * writes it as the request body. Every nested type is Serializable as well, because serializing
 * the meeting walks every field it holds.
 */
package com.dorvetec.mobile.android.truMePod.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.List;

/**
 * A conference meeting being built across ConferenceSelectDate, ConferenceSearchHost and
 * ConferenceAddGuest. Passed as the Serializable extra "MeetingModel" and sent as Gson to
 * /api/AppEvents/createCalendar. eventDate and eventEndDate are UTC ISO; eventDuration is minutes.
 */
public class CreateMeetingModel implements Serializable {

    /**
     * The setters derive nothing, and eventDate, eventEndDate and eventDuration are set
     * separately, so the caller must keep them consistent.
     */
    @SerializedName("eventDate")
    private String eventDate;
    @SerializedName("eventEndDate")
    private String eventEndDate;
    /**
     * A primitive, so it is 0 until set and always sent, unlike the String eventDuration of
     * CreateEventModel.
     */
    @SerializedName("eventDuration")
    private int eventDuration;
    @SerializedName("eventPurpose")
    private String eventPurpose;
    /**
     * EventSubLocation is shared with CreateEventModel through its EventSubLoc subclass, so any
     * field added here appears in both payloads.
     */
    @SerializedName("eventSubLocation")
    private EventSubLocation eventSubLocation;
    @SerializedName("host")
    private HostInfo host;
    @SerializedName("participants")
    private List<Participant> participants;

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

    public void setEventSubLocation(EventSubLocation eventSubLocation) {
        this.eventSubLocation = eventSubLocation;
    }

    /**
     * Replaces the host; nothing copies the host into participants, so it appears in the JSON only
     * under host unless the caller adds it to the list as well.
     */
    public void setHost(HostInfo host) {
        this.host = host;
    }

    /**
     * Stores the list as given, not a copy; for the Serializable extra the list's own class must
     * be serializable, as ArrayList is, or writing the extra fails.
     */
    public void setParticipants(List<Participant> participants) {
        this.participants = participants;
    }

    public static class EventSubLocation implements Serializable {

        @SerializedName("name")
        private String name;
        @SerializedName("address")
        private String address;
        @SerializedName("subLocId")
        private String subLocId;

        public void setName(String name) {
            this.name = name;
        }

        public void setAddress(String address) {
            this.address = address;
        }

        public void setSubLocId(String subLocId) {
            this.subLocId = subLocId;
        }
    }

    /**
     * Describes the host as sent with the meeting; only the host carries eventType, and the class
     * has setters only.
     */
    public static class HostInfo implements Serializable {

        @SerializedName("name")
        private String name;
        @SerializedName("userId")
        private String userId;
        @SerializedName("mobileNo")
        private String mobileNo;
        @SerializedName("countryCode")
        private String countryCode;
        @SerializedName("role")
        private String role;
        @SerializedName("status")
        private String status;
        @SerializedName("eventType")
        private String eventType;

        public void setName(String name) {
            this.name = name;
        }

        public void setUserId(String userId) {
            this.userId = userId;
        }

        public void setMobileNo(String mobileNo) {
            this.mobileNo = mobileNo;
        }

        public void setCountryCode(String countryCode) {
            this.countryCode = countryCode;
        }

        public void setRole(String role) {
            this.role = role;
        }

        public void setStatus(String status) {
            this.status = status;
        }

        public void setEventType(String eventType) {
            this.eventType = eventType;
        }
    }

    /**
     * Describes a meeting participant, which has orgUserId but no emailId or image; smsStatus is
     * an int, sent as 0 when not set.
     */
    public static class Participant implements Serializable {

        @SerializedName("name")
        private String name;
        @SerializedName("userId")
        private String userId;
        @SerializedName("orgUserId")
        private String orgUserId;
        @SerializedName("mobileNo")
        private String mobileNo;
        @SerializedName("countryCode")
        private String countryCode;
        @SerializedName("role")
        private String role;
        @SerializedName("status")
        private String status;
        @SerializedName("smsStatus")
        private int smsStatus;

        public void setName(String name) {
            this.name = name;
        }

        public void setUserId(String userId) {
            this.userId = userId;
        }

        public void setOrgUserId(String orgUserId) {
            this.orgUserId = orgUserId;
        }

        public void setMobileNo(String mobileNo) {
            this.mobileNo = mobileNo;
        }

        public void setCountryCode(String countryCode) {
            this.countryCode = countryCode;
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
}
