/*
 * Each public builder puts its fields into a message object and passes it with a process id to
 * getRequestJSON, which adds a fresh header and wraps the message in the envelope.
 */
package com.dorvetec.mobile.android.truMePod.Utility;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.UUID;

/**
 * Request bodies for the main server's api/Trans/get, in the envelope of model/LocationCodeModel:
 * {header, requestProcesses:{processId, processType, processFunction, data:{message:{...}}}}.
 */
public class JsonUtility {

    /**
     * Looks up a location by its code (processId GET_LOC_FROM_CODE).
     */
    public static JSONObject getLocationCodeJSON(Context context, String locationCode) {
        JSONObject message = new JSONObject();
        try {
            message.put("locationCode", locationCode);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return getRequestJSON(context, AppConstants.GET_LOC_FROM_CODE, message);
    }

    /**
     * Asks for an access point's AGC configuration with the admin login (processId
     * GET_ACCESS_INFO).
     */
    public static JSONObject getConfigureAgcJSON(Context context, String accessPoint, String username, String password, String serialNo) {
        JSONObject message = new JSONObject();
        try {
            message.put("accessPoint", accessPoint);
            message.put("username", username);
            message.put("password", password);
            message.put("serialNo", serialNo);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return getRequestJSON(context, AppConstants.PROCESS_ID_GET_ACCESS, message);
    }

    private static JSONObject getRequestJSON(Context context, String processId, JSONObject message) {
        JSONObject request = new JSONObject();
        try {
            JSONObject header = new JSONObject();
            // Each call makes a new random requestId, so two requests do not share one.
            header.put("requestId", UUID.randomUUID().toString());
            header.put("timeStamp", MyUtility.getStamp());
            header.put("devId", MyUtility.getDevId(context));
            header.put("appVersion", AppConstants.VERSION_CODE);

            JSONObject data = new JSONObject();
            data.put("message", message);

            JSONObject requestProcesses = new JSONObject();
            requestProcesses.put("processId", processId);
            requestProcesses.put("processType", "GET");
            // processFunction repeats processId, and processType is "GET" for every request built
            // here.
            requestProcesses.put("processFunction", processId);
            requestProcesses.put("data", data);

            // header and requestProcesses are attached only at the end, so if any earlier put
            // throws, the catch returns an empty object.
            request.put("header", header);
            request.put("requestProcesses", requestProcesses);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return request;
    }
}
