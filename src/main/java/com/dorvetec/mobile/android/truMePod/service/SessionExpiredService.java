/*
 * Handles a prompt answer by asking the server to drop the kiosk's current session, then logs in
 * again and stores the new access token, expiry time and feature flags. It sends the username and
 * password kept in the "TruMe_Access_Point" preferences. A negative "RemoveSession" answer goes to
 * alertReceiveListener, which sends a REMOVE_SESSION call through ServerCall. An "Ok" reply in
 * serverCallResponse leads to makeLoginServerCall, whose Volley callbacks feed handleLoginResponse
 * or handleServerResponseError. A 409 login error wipes the local database and most preferences,
 * stops this service and opens the login screen; a 429 opens the suspended-location screen.
 */
package com.dorvetec.mobile.android.truMePod.service;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;

import com.android.volley.Request;
import com.android.volley.VolleyError;
import com.dorvetec.mobile.android.truMePod.Activity.LoginSelfRegistration;
import com.dorvetec.mobile.android.truMePod.HttpRequest.ServerCall;
import com.dorvetec.mobile.android.truMePod.HttpRequest.VolleyRequestUtility;
import com.dorvetec.mobile.android.truMePod.LocationSuspendedActivity;
import com.dorvetec.mobile.android.truMePod.Utility.ClearAppCacheUtility;
import com.dorvetec.mobile.android.truMePod.Utility.ConstantValues;
import com.dorvetec.mobile.android.truMePod.Utility.MyUtility;
import com.dorvetec.mobile.android.truMePod.Utility.PreferenceUtility;
import com.dorvetec.mobile.android.truMePod.Utility.ProgressDialogUtility;
import com.dorvetec.mobile.android.truMePod.sqliteDb.MyDbHelper;

import org.json.JSONException;
import org.json.JSONObject;

public class SessionExpiredService extends Service implements ServerCall.ServerCallListener, MyUtility.AlertDialogListener, MyUtility.MultiSessionAlertDialogListener{

    /**
     * onDestroy removes every pending callback and message on this handler.
     */
    private Handler handler = new Handler();
    private Runnable runnable;
    IBinder binder = new SessionExpiredService.LocalBinder();
    private int sessionCount = 0;
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return 1;
    }

    /**
     * Hands whoever holds it a direct reference to this running service instance.
     */
    public class LocalBinder extends Binder {
        public SessionExpiredService getServiceContext(){
            return SessionExpiredService.this;
        }
    }

    @Override
    public void alertReceiveListener(String from, boolean isPositive){

        // Only the "RemoveSession" prompt is handled, and only a negative answer starts the
        // request; for example ("RemoveSession", false) sends removeSession, while
        // ("RemoveSession", true) does nothing.
        switch (from){
            case "RemoveSession":
                if(!isPositive){
                    JSONObject object = new JSONObject();
                    String UserName = "";
                    String PassWord = "";
                    // If a put throws, the exception is only printed and the request still goes
                    // out with whatever fields were added.
                    try{
                        UserName = PreferenceUtility.getValues(this, "TruMe_Access_Point", "LoginUsername");
                        PassWord = PreferenceUtility.getValues(this, "TruMe_Access_Point", "LoginPassword");
                        object.put("username", UserName);
                        object.put("password", PassWord);
                        object.put("src", "kiosk");
                    } catch (JSONException e){
                        e.printStackTrace();
                    }
                    ServerCall serverCall = new ServerCall();
                    // "REMOVE_SESSION" is the tag that serverCallResponse switches on; a different
                    // tag would leave the reply unhandled.
                    serverCall.makeServerCall(this, "REMOVE_SESSION",object, "/api/MobicoOrgUsers/removeSession");
                }
                break;
        }
    }

    @Override
    public void alertReceiveListener(String from){
    }


    /**
     * Errors from the removeSession call are dropped, so no re-login follows a failed removal.
     */
    @Override
    public void serverCallError(VolleyError error, String methodName) {
    }

    @Override
    public void serverCallResponse(String response, String methodName) {
        // Replies count as success only in the shape {"status":1,"response":{"status":"Ok"}}, with
        // "Ok" compared ignoring case; that case alone goes on to the login call.
        switch (methodName){
            case "REMOVE_SESSION":
                try {
                    JSONObject jsonObject = new JSONObject(response);
                    int status = jsonObject.getInt("status");
                    if(status == 1){
                        JSONObject responseObject = jsonObject.getJSONObject("response");
                        String message = responseObject.getString("status");
                        if(message.equalsIgnoreCase("Ok")){
                            makeLoginServerCall();
                        }
                    } else {
                        // The error code and message are read but not used; a missing key throws
                        // JSONException, which the catch below prints.
                        JSONObject errorObject = jsonObject.getJSONObject("error");
                        int errorCode = errorObject.getInt("code");
                        String errorMessage = jsonObject.getString("message");
                    }
                }catch (JSONException e){
                    e.printStackTrace();
                }
                break;
        }
    }

    /** Logging in again after the session was removed **/
    private void makeLoginServerCall(){
        // The login URL is the stored locationURL with the login path appended, so a location must
        // have been saved before this runs.
        String LoginBaseUrl = PreferenceUtility.getValues(this, "TruMe_Access_Point", "locationURL") + "/api/MobicoOrgUsers/login";
        String UserName = PreferenceUtility.getValues(this, "TruMe_Access_Point", "LoginUsername");
        String PassWord = PreferenceUtility.getValues(this, "TruMe_Access_Point", "LoginPassword");
        JSONObject jsonObject = new JSONObject();
        try{
            jsonObject.put("username", UserName);
            jsonObject.put("password", PassWord);
            jsonObject.put("src", "kiosk");
            jsonObject.put("ttl", 7776000L);
            jsonObject.put("locationId", PreferenceUtility.getValues(this, "TruMe_Access_Point", "LOCATION_ID"));
        }catch (JSONException e){e.printStackTrace();}
        // With an empty stored username no request is sent, and the stored token and flags stay as
        // they were.
        if(UserName.equals("")){

        }else {
            VolleyRequestUtility volleyRequestUtility = new VolleyRequestUtility();
            // The "FromService" tag is passed to the request; the anonymous listener sends a JSON
            // reply to handleLoginResponse and a Volley error to handleServerResponseError.
            volleyRequestUtility.volleyLoginRequest(this, Request.Method.POST, LoginBaseUrl, jsonObject, "FromService", new VolleyRequestUtility.VolleyRequestListener() {
                @Override
                public void volleyRequestResponse(JSONObject response, String methodName) {
                    handleLoginResponse(response.toString());
                }

                @Override
                public void volleyRequestError(VolleyError error, String methodName) {
                    handleServerResponseError(error);
                }
            });
        }
    }

    /**
     * Accepts two reply shapes. If a top-level integer "status" can be read, status 1 saves
     * response.id as the token, status 0 reads "message" without using it, and any other status
     * does nothing. If no such status exists, the object itself is taken as the login body, and
     * its id, ttl, checkInOut, inOutPass and features are stored.
     */
    private void handleLoginResponse(String result){
        try {
            JSONObject jsonObject = new JSONObject(result);
            // isSuccess records only that "status" could be read as an int, not that the login
            // worked; it selects between the two reply shapes.
            int status = -1;
            boolean isSuccess = false;
            try {
                status = jsonObject.getInt("status");
                isSuccess = true;
            } catch (Exception e){
                e.printStackTrace();
            }
            if(isSuccess){
                switch (status){
                    case 1:
                        JSONObject successObject = jsonObject.getJSONObject("response");
                        String message = successObject.getString("id");
                        // An empty id leaves the previously stored token in place.
                        if(!message.equals("")) PreferenceUtility.setPrefValue(this, "ACCESS_TOKEN", message, "TruMe_Access_Point");
                        break;
                    case 0:
                        JSONObject errorObject = new JSONObject(result);
                        message = errorObject.getString("message");
                        break;
                }
            }else {
                // A missing "id" throws JSONException to the outer catch, which skips every flag
                // update below.
                String access_token = jsonObject.getString("id");
                long session_expired_ttl = 0;
                try{
                    int ttl = jsonObject.getInt("ttl");
                    long time = System.currentTimeMillis();
                    // The ttl is added unchanged to the current time in milliseconds; for example
                    // ttl 3600 at time T stores T+3600. If "ttl" is missing, 0 stays and 0 is
                    // stored.
                    session_expired_ttl = time+ttl;
                }catch (Exception e){
                    e.printStackTrace();
                }

                // The token and its expiry are written only together, and only when id is
                // non-empty.
                if(!access_token.equals(""))  {
                    PreferenceUtility.setPrefValue(this, "ACCESS_TOKEN", access_token, "TruMe_Access_Point");
                    PreferenceUtility.setPrefValue(this, ConstantValues.SESSION_EXPIRED_TTL, String.valueOf(session_expired_ttl), "TruMe_Access_Point");
                }
                //Checking if kiosk checkInOut is enabled or disabled
                boolean checkInOut = false;
                try {
                    int checkInOutVal = jsonObject.getInt("checkInOut");
                    // Any non-zero value enables check-in/out; a missing or non-integer value
                    // stores false, overwriting any earlier setting.
                    checkInOut = checkInOutVal != 0;
                } catch (Exception e){
                    e.printStackTrace();
                }
                if(checkInOut) PreferenceUtility.setBooleanValue(this, ConstantValues.CHECKINOUT, true, "TruMe_Access_Point");
                else PreferenceUtility.setBooleanValue(this, ConstantValues.CHECKINOUT, false, "TruMe_Access_Point");
                //Checking if out pass is enabled
                boolean inOutPass = false;
                try {
                    int checkInOutVal = jsonObject.getInt("inOutPass");
                    // As with checkInOut, any non-zero value enables it, and a missing value
                    // stores false.
                    inOutPass = checkInOutVal != 0;
                } catch (Exception e){
                    e.printStackTrace();
                }
                if(inOutPass)PreferenceUtility.setBooleanValue(this, ConstantValues.INOUTPASS, true, "TruMe_Access_Point");
                else PreferenceUtility.setBooleanValue(this, ConstantValues.INOUTPASS, false, "TruMe_Access_Point");
                //Checking if Visitor Registration is enabled
                try {
                    // Each pass of the loop reads the same "visitorRegistration" entry, so the
                    // stored flag matches a single read; only status 1 stores true.
                    JSONObject features = jsonObject.getJSONObject("features");
                    for (int i = 0; i<features.length(); i++){
                        JSONObject featuresObject = features.getJSONObject("visitorRegistration");
                        int visitoryRegStatus = featuresObject.getInt("status");
                        if(visitoryRegStatus == 1) PreferenceUtility.setBooleanValue(this, ConstantValues.VISITIOR_REGISTRATION_FEATURE, true, "TruMe_Access_Point");
                        else PreferenceUtility.setBooleanValue(this, ConstantValues.VISITIOR_REGISTRATION_FEATURE, false, "TruMe_Access_Point");
                    }
                } catch (Exception e){
                    // If "features" or "visitorRegistration" is missing or malformed, visitor
                    // registration is stored as enabled.
                    PreferenceUtility.setBooleanValue(this, ConstantValues.VISITIOR_REGISTRATION_FEATURE, true, "TruMe_Access_Point");
                    e.printStackTrace();
                }
            }
        }catch (JSONException e){e.printStackTrace();}
    }

    private void handleServerResponseError(VolleyError error){

        // Only errors that carry a network response with a body are acted on; timeouts and
        // connection failures fall through silently, and 401 is ignored too.
        if (error.networkResponse != null && error.networkResponse.data != null) {
            int statusCode = error.networkResponse.statusCode;
            switch (statusCode){
                case 401:
                    break;
                case 409:
                    // A 409 empties the sub-location, logo and access-level tables (out-pass types
                    // are kept) and the app cache.
                    MyDbHelper.getInstance(SessionExpiredService.this).deleteValues();
                    ClearAppCacheUtility.deleteCache(this);
                    // These six values are read before the clears below erase them, so that they
                    // can be written back afterwards.
                    String locationHelpLine = PreferenceUtility.getValues(SessionExpiredService.this, "TruMe_Access_Point", "locationURL");
                    String OrgName = PreferenceUtility.getValues(this, "TruMe_Access_Point", "ORG_NAME");
                    String LocName = PreferenceUtility.getValues(this, "TruMe_Access_Point", "LOC_NAME");
                    String USERNAME = PreferenceUtility.getValues(this, "TruMe_Access_Point", "LoginUsername");
                    boolean isTruMePodLocation = PreferenceUtility.getBooleanValues(this, "TruMe_Access_Point", ConstantValues.LOCATION_TYPE);
                    String LOC_ID = PreferenceUtility.getValues(this, "TruMe_Access_Point", "LOCATION_ID");
                    // All four preference files are wiped, including the access token and the
                    // stored password.
                    PreferenceUtility.clearPreferences(SessionExpiredService.this, "TruMe_Access_Point");
                    PreferenceUtility.clearPreferences(SessionExpiredService.this, "My_Shared_Preference");
                    PreferenceUtility.clearPreferences(SessionExpiredService.this, "CREATE_USER_INFO");
                    PreferenceUtility.clearPreferences(SessionExpiredService.this, "FACE_PREFERENCE");

                    // Only the location, location type, organisation and location names and
                    // username are restored; the login screen must therefore obtain a password
                    // again.
                    PreferenceUtility.setPrefValue(this, "LOCATION_ID", LOC_ID, "TruMe_Access_Point");
                    PreferenceUtility.setBooleanValue(this, ConstantValues.LOCATION_TYPE, isTruMePodLocation, "TruMe_Access_Point");
                    PreferenceUtility.setPrefValue(this, "locationURL", locationHelpLine, "TruMe_Access_Point");
                    PreferenceUtility.setPrefValue(this, "ORG_NAME", OrgName, "TruMe_Access_Point");
                    PreferenceUtility.setPrefValue(this, "LOC_NAME", LocName, "TruMe_Access_Point");
                    PreferenceUtility.setPrefValue(this, "LoginUsername", USERNAME, "TruMe_Access_Point");

                    try {
                        // The service stops itself; any exception is only printed, so the login
                        // screen still opens.
                        stopService(new Intent(SessionExpiredService.this, SessionExpiredService.class));
                    } catch (Exception e){
                        e.printStackTrace();
                    }
                    // The "SessionExpired" extra tells the login screen why it opened.
                    // FLAG_ACTIVITY_NEW_TASK is required because the activity is started from a
                    // Service context.
                    Intent intent = new Intent(SessionExpiredService.this, LoginSelfRegistration.class);
                    intent.putExtra("SessionExpired",true);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intent);

                    break;
                case 429:
                    // A 429 opens the suspended-location screen and leaves stored data untouched.
                    startActivity(new Intent(SessionExpiredService.this, LocationSuspendedActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                    break;
            }
        }
    }

    /**
     * Builds the same removeSession payload as the alert path, but shows a "Please wait.."
     * progress dialog before sending it under the same REMOVE_SESSION tag.
     */
    private void makeServerCallForRemoveSession(){
        JSONObject jsonObject  = new JSONObject();
        String UserName = "";
        String PassWord = "";
        try {
            UserName = PreferenceUtility.getValues(this, "TruMe_Access_Point", "LoginUsername");
            PassWord = PreferenceUtility.getValues(this, "TruMe_Access_Point", "LoginPassword");
            jsonObject.put("username", UserName);
            jsonObject.put("password", PassWord);
            jsonObject.put("src", "kiosk");
        } catch (JSONException e){
            e.printStackTrace();
        }
        ProgressDialogUtility.show(this, "Please wait..");
        ServerCall serverCall = new ServerCall();
        serverCall.makeServerCall(this, "REMOVE_SESSION",jsonObject, "/api/MobicoOrgUsers/removeSession");
    }

    @Override
    public void onDestroy() {
        // Passing null to removeCallbacksAndMessages clears every queued callback and message,
        // whatever its token.
        super.onDestroy();
        try {
            if(handler != null)
                handler.removeCallbacksAndMessages(null);
        }catch (Exception e) {
            e.printStackTrace();
        }
    }


}
