/*
 * Pulls paged "latest records" for two models, OutPassType and LocOffice, from the location server
 * by Volley POST and writes each record into the local database through MyDbHelper. A get method
 * builds the JSON body (syncDate, model, page, locationId) and passes it to a request method. That
 * method's success listener hands the reply to the matching handler. A handler that receives
 * exactly `limit` records increments `page` and calls its get method again, so paging carries on
 * through network callbacks until a short page arrives, after which `page` goes back to 0. Both
 * chains read and write the same `page` and `object` fields, so a page increment in one is seen by
 * the other.
 */
package com.dorvetec.mobile.android.truMePod.JavaClasses;

import android.content.Context;
import android.util.Log;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.dorvetec.mobile.android.truMePod.HttpRequest.MySingleton;
import com.dorvetec.mobile.android.truMePod.Utility.MyUtility;
import com.dorvetec.mobile.android.truMePod.Utility.PreferenceUtility;
import com.dorvetec.mobile.android.truMePod.sqliteDb.MyDbHelper;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SyncClass {

    /**
     * OutPassType requests always send this fixed date, so every out-pass-type sync asks for the
     * whole list; handleOutPassTypeResponse clears the table on page 0 to match.
     */
    public static final String FIRST_SYNC_DATE = "2017-05-01T12:00:00.000Z";
    public Context context;
    /**
     * Zero-based page index placed in each request body; handlers increment it after a full page
     * and reset it to 0 after a short one.
     */
    public int page = 0 ;
    /**
     * Request body, replaced by a new object on every get call before the request is queued.
     */
    JSONObject object = null;
    MyDbHelper dbHelper = null;
    public SyncClass(Context context){
        this.context = context;
    dbHelper = MyDbHelper.getInstance(context);
    }

    /**
     * Starts or continues the OutPassType chain for the page currently held in `page`; a
     * JSONException while building the body is only printed, and no request is sent.
     */
    public void getOutPassType(){
        object = new JSONObject();
        try{
            object.put("syncDate", FIRST_SYNC_DATE);
            object.put("model" ,"OutPassType");
            object.put("page" , page);
            // The location id and, in the request methods, the access token and base URL all come
            // from the "TruMe_Access_Point" preference store.
            object.put("locationId", PreferenceUtility.getValues(context, "TruMe_Access_Point", "LOCATION_ID"));


            makeOutpassTypeSyncCall(context, "", object, "/api/AppConfigs/getLatestRecords");
        }catch(JSONException e){
            e.printStackTrace();
        }
    }

    /**
     * Starts or continues the LocOffice chain; unlike getOutPassType, syncDate comes from
     * MyUtility.getSyncDate instead of the fixed first date, and it is read again for every page.
     */
    public void getLocOffice(){
        object = new JSONObject();
        try{
            object.put("syncDate", MyUtility.getSyncDate(context, ""));
            object.put("model" ,"LocOffice");
            object.put("page" , page);
            object.put("locationId", PreferenceUtility.getValues(context, "TruMe_Access_Point", "LOCATION_ID"));


            makeSyncCall(context, "", object, "/api/AppConfigs/getLatestRecords");
        }catch(JSONException e){
            e.printStackTrace();
        }
    }

    /**
     * The token is read once while the request is built, but the locationId header is read again
     * when Volley asks for headers. A failed request is only logged: the chain stops and `page`
     * keeps whatever value it had.
     */
    private synchronized void makeSyncCall(final Context context, String api_name, JSONObject object, String endPoint){

        final String accessToken = PreferenceUtility.getValues(context, "TruMe_Access_Point", "ACCESS_TOKEN");
        String url = PreferenceUtility.getValues(context, "TruMe_Access_Point", "locationURL")+endPoint;

        final JsonObjectRequest jsonObjReq = new JsonObjectRequest(Request.Method.POST, url, object, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                Log.d("VolleyUserResponse",response.toString());
                handleLocOfficeResponse(response.toString());
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.d("VolleyUserError",error.toString());
            }
        }){
            // Adds the stored token as the raw Authorization value and repeats the location id as
            // a header, alongside the one in the body.
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> params = new HashMap<String, String>();
                params.put("Authorization", accessToken);
                params.put("locationId", PreferenceUtility.getValues(context, "TruMe_Access_Point", "LOCATION_ID"));
                return params;
            }
        };

        // 30 s socket timeout per attempt, with Volley's default retry count and backoff
        // multiplier.
        jsonObjReq.setRetryPolicy(new DefaultRetryPolicy(
                30000,
                DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        // Queues the request on the queue held by MySingleton; the reply arrives later through the
        // listeners above.
        MySingleton.getInstance(context).
                addToRequestQueue(jsonObjReq);
    }


    /**
     * Only replies with status 1 are processed. A missing required field throws JSONException,
     * which stops the loop: records already stored stay stored, and no further page is requested.
     */
    private void handleLocOfficeResponse(String response) {

        try {
            JSONObject responseObject = new JSONObject(response);
            int statusValue = responseObject.getInt("status");
            String latestSyncDate = "";
            if (statusValue == 1) {
                JSONObject mainResponse = responseObject.getJSONObject("response");
                JSONArray latestRecordsArray = mainResponse.getJSONArray("LocOffice");
                if(latestRecordsArray == null){
                    return;
                }
                // An empty page returns before the paging step, so the chain ends without
                // resetting `page` or passing a new sync date on.
                if(latestRecordsArray.length() == 0){
                    return;
                }
                for(int i = 0 ; i < latestRecordsArray.length() ; i++){
                    JSONObject individualDataObject = latestRecordsArray.getJSONObject(i);
                    String locOfficeId = individualDataObject.getString("id");
                    // The record-level `deleted` value is stored as the model status, and the
                    // data-level `status` string as `config`.
                    int modelStatus = individualDataObject.getInt("deleted");

                    JSONObject modelData = individualDataObject.getJSONObject("data");
                    String locOfficeName = modelData.getString("name");
                    String config = modelData.getString("status");
                    String address = modelData.getString("address");

                    int isPrivate = 0;
                    int isConference = 0;
                    int passConfig = 0;
                    String linkingID="";
                    // Each config flag falls back to 0 on its own when missing
                    try {
                        // If the whole config object is missing, all three flags stay 0; each
                        // inner try keeps one bad flag from discarding the other two.
                        JSONObject configObject=modelData.getJSONObject("config");
                        try {
                            isPrivate = configObject.getInt("isPrivate");
                        }catch (Exception e){
                            e.printStackTrace();
                            isPrivate = 0;
                        }
                        try {
                            isConference = configObject.getInt("isConference");
                        }catch (Exception e){
                            e.printStackTrace();
                            isConference = 0;
                        }
                        try {
                            passConfig = configObject.getInt("passConfig");
                        }catch (Exception e){
                            e.printStackTrace();
                            passConfig = 0;
                        }
                    }catch (Exception e){
                        e.printStackTrace();
                    }

                    try {

                        // truMeLocationId is optional; when absent, the record is stored with an
                        // empty linking id.
                        linkingID = modelData.getString("truMeLocationId");
                       }catch (Exception e){
                        e.printStackTrace();
                        linkingID="";
                    }
                    // One database call per record; ids and statuses are passed through as
                    // received, with no deduplication here.
                    dbHelper.addingSubLocValue(locOfficeName,locOfficeId,address,linkingID,isPrivate,passConfig,modelStatus,config,isConference);
                }
                // `limit` is the server's page size. With limit 50, a page of 50 records sets page
                // to 1 and requests page 1. A page of 12 records resets page to 0 and takes the
                // sync date from record index 11.
                int limitValue = mainResponse.getInt("limit");
                if( latestRecordsArray.length() == limitValue){
                    page++;
                    getLocOffice();
                }else{
                    page = 0;
                    int latestRecordsArraySize = latestRecordsArray.length() - 1;
                    JSONObject lastRecord = latestRecordsArray.getJSONObject(latestRecordsArraySize);
                    latestSyncDate = lastRecord.getString("modified");
                    // Passes the last record's `modified` value to MyUtility.getSyncDate, the same
                    // method getLocOffice reads its syncDate from.
                    MyUtility.getSyncDate(context, latestSyncDate);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }


    /**
     * Same request setup as makeSyncCall, but the success reply goes to handleOutPassTypeResponse.
     */
    private synchronized void makeOutpassTypeSyncCall(final Context context, String api_name, JSONObject object, String endPoint){

        final String accessToken = PreferenceUtility.getValues(context, "TruMe_Access_Point", "ACCESS_TOKEN");
        String url = PreferenceUtility.getValues(context, "TruMe_Access_Point", "locationURL")+endPoint;

        final JsonObjectRequest jsonObjReq = new JsonObjectRequest(Request.Method.POST, url, object, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                Log.d("VolleyUserResponse",response.toString());
                handleOutPassTypeResponse(response.toString());
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.d("VolleyUserError",error.toString());
            }
        }){
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> params = new HashMap<String, String>();
                params.put("Authorization", accessToken);
                params.put("locationId", PreferenceUtility.getValues(context, "TruMe_Access_Point", "LOCATION_ID"));
                return params;
            }
        };

        jsonObjReq.setRetryPolicy(new DefaultRetryPolicy(
                30000,
                DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        MySingleton.getInstance(context).
                addToRequestQueue(jsonObjReq);
    }


    /**
     * Parses an OutPassType reply with the same status, array and limit rules as the LocOffice
     * handler.
     */
    private void handleOutPassTypeResponse(String response) {

        try {
            JSONObject responseObject = new JSONObject(response);
            int statusValue = responseObject.getInt("status");
            String latestSyncDate = "";
            if (statusValue == 1) {
                JSONObject mainResponse = responseObject.getJSONObject("response");
                JSONArray latestRecordsArray = mainResponse.getJSONArray("OutPassType");
                if(latestRecordsArray == null){
                    return;
                }
                if(latestRecordsArray.equals("[]")){
                    return;
                }

                    // Clearing only on page 0 lets the later pages of the same run add to the
                    // fresh table instead of wiping each other.
                    if (page == 0) dbHelper.deleteOutPassTypeValues();

                for(int i = 0 ; i < latestRecordsArray.length() ; i++) {
                    JSONObject individualDataObject = latestRecordsArray.getJSONObject(i);
                    String outPassTypeId = individualDataObject.getString("id");
                    JSONObject modelData = individualDataObject.getJSONObject("data");
                    String outPassTypeName = modelData.getString("name");
                    int outPassTypeStatus = modelData.getInt("status");
                    String gender = modelData.getString("gender");
                    // `flexible` defaults to 0 and `validity` to 5 when the field is missing or
                    // not an int; the other fields are required.
                    int flexible = 0;
                    try {
                        flexible = modelData.getInt("flexible");
                    }catch (Exception e){e.printStackTrace();}

                    int validity=5;
                    try {
                        validity = modelData.getInt("validity");
                    }catch (Exception e){e.printStackTrace();}

                        dbHelper.addingOutPassValue(outPassTypeId,outPassTypeName,gender,validity,outPassTypeStatus,flexible);

                }
                // Paging works as in the LocOffice handler: a full page (length == limit) requests
                // page+1, and anything shorter ends the run with page reset to 0.
                int limitValue = mainResponse.getInt("limit");
                if( latestRecordsArray.length() == limitValue){
                    page++;
                    getOutPassType();
                }else{
                    page = 0;
                    int latestRecordsArraySize = latestRecordsArray.length() - 1;
                    JSONObject lastRecord = latestRecordsArray.getJSONObject(latestRecordsArraySize);
                    latestSyncDate = lastRecord.getString("modified");
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

}
