/*
 * Gson shape for a message nested four levels deep: a header plus one requestProcesses object,
 * whose data holds a message carrying the location code. Reading the code means walking
 * getRequestProcesses().getData().getMessage().getLocationCode(), and any level may be null if its
 * key was absent.
 */
package com.dorvetec.mobile.android.truMePod.model;

import com.google.gson.annotations.SerializedName;

public class LocationCodeModel {

    /**
     * Package-private fields are still filled by Gson, which sets fields by reflection regardless
     * of access.
     */
    @SerializedName("header")
    RqHeaderModel header;
    /**
     * A single object, not a list, despite the plural key name.
     */
    @SerializedName("requestProcesses")
    LocationCodeProcessModel requestProcesses;

    public RqHeaderModel getHeader() {
        return header;
    }

    public void setHeader(RqHeaderModel header) {
        this.header = header;
    }

    public LocationCodeProcessModel getRequestProcesses() {
        return requestProcesses;
    }

    public void setRequestProcesses(LocationCodeProcessModel requestProcesses) {
        this.requestProcesses = requestProcesses;
    }

    /**
     * Identifies the process by three free-form strings; nothing here checks their values.
     */
    public static class LocationCodeProcessModel {

        @SerializedName("processId")
        private String processId;
        @SerializedName("processType")
        private String processType;
        @SerializedName("processFunction")
        private String processFunction;
        @SerializedName("data")
        private GetLocation_DataBean data;

        public String getProcessId() {
            return processId;
        }

        public void setProcessId(String processId) {
            this.processId = processId;
        }

        public String getProcessType() {
            return processType;
        }

        public void setProcessType(String processType) {
            this.processType = processType;
        }

        public String getProcessFunction() {
            return processFunction;
        }

        public void setProcessFunction(String processFunction) {
            this.processFunction = processFunction;
        }

        public GetLocation_DataBean getData() {
            return data;
        }

        public void setData(GetLocation_DataBean data) {
            this.data = data;
        }

    }

    /**
     * Wraps the message so the JSON reads data.message.locationCode.
     */
    public static class GetLocation_DataBean {

        @SerializedName("message")
        Message message;

        public Message getMessage() {
            return message;
        }

        public void setMessage(Message message) {
            this.message = message;
        }
    }

    /**
     * Innermost level; an absent locationCode key leaves the field null.
     */
    public static class Message {

        @SerializedName("locationCode")
        String locationCode;

        public String getLocationCode() {
            return locationCode;
        }

        public void setLocationCode(String locationCode) {
            this.locationCode = locationCode;
        }
    }

}
