/*
 * Sends HTTP requests through Volley and hands each result back to the Context that issued it,
 * which must implement ServerCallListener. makeLocationUrlCall does a plain GET on a given URL.
 * makeServerCall POSTs JSON to the stored location URL plus a path, adding an auth token and
 * device headers. Both pass callerName back unchanged so one listener can tell which request
 * answered, and both enqueue through MySingleton.
 */
package com.dorvetec.mobile.android.truMePod.HttpRequest;

import android.content.Context;
import android.util.Log;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.dorvetec.mobile.android.truMePod.Utility.MyUtility;
import com.dorvetec.mobile.android.truMePod.Utility.PreferenceUtility;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class ServerCall {
    /**
     * Set from the context inside each callback rather than up front; a context not implementing
     * ServerCallListener fails with ClassCastException only when the reply arrives.
     */
    private ServerCallListener listener;

    public void makeLocationUrlCall(final Context context, String url, final String callerName){
        StringRequest stringRequest=new StringRequest(Request.Method.GET, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                Log.d("volleyLocationResponse",response);
                listener=(ServerCallListener)context;
                listener.serverCallResponse(response,callerName);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                listener=(ServerCallListener)context;
                listener.serverCallError(error,callerName);
            }
        })
        {

        };
        // 30-second first timeout and one retry; with a 1.0 backoff multiplier Volley adds the
        // current timeout to itself, so the retry waits up to 60 seconds.
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(30000,1,1.0f));
        // Like makeServerCall, this uses the shared MySingleton queue.
        MySingleton.getInstance(context).addToRequestQueue(stringRequest);
    }

    public synchronized void makeServerCall(final Context context,final String callerName,
                                            JSONObject jsonObject,final String urlAppend){

        // Read once when the call is made and captured for getHeaders, whereas locationId is read
        // from preferences each time the headers are built.
        final String AccessToken=PreferenceUtility.getValues(context,
                "TruMe_Access_Point","ACCESS_TOKEN");
       String locationUrl=PreferenceUtility.getValues(context, "TruMe_Access_Point",
               "locationURL");
       // The full endpoint is the stored locationURL followed by urlAppend, so callers pass only
       // the path.
       String url=locationUrl+urlAppend;

        JsonObjectRequest objectRequest=new JsonObjectRequest(Request.Method.POST, url, jsonObject,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        Log.d("VolleyUserResponse",response.toString());
                        listener=(ServerCallListener)context;
                        // The parsed JSON reply is turned back into a string so both call types
                        // share the string-based listener.
                        listener.serverCallResponse(response.toString(),callerName);
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.d("VolleyUserError",error.toString());
                listener=(ServerCallListener)context;
                listener.serverCallError(error,callerName);
            }
        }) {

            @Override
            public Map<String, String> getHeaders(){
                Map<String, String> headers=new HashMap<>();
                headers.put("Authorization",AccessToken);
                headers.put("apiVersion", "2");
                headers.put("deviceName", MyUtility.getDeviceName());
                headers.put("deviceModel", MyUtility.getDeviceModel());
                headers.put("osVersion", MyUtility.getPlatformVersion());
                headers.put("appVersion2", "3.0.4");
                headers.put("locationId",PreferenceUtility.getValues(context,"TruMe_Access_Point",
                        "LOCATION_ID"));

                return headers;
            }
        };
        objectRequest.setRetryPolicy(new DefaultRetryPolicy(30000,1,1.0f));
        MySingleton.getInstance(context).addToRequestQueue(objectRequest);
    }

    public interface ServerCallListener{
        void serverCallResponse(String response,String callerName);
        void serverCallError(VolleyError error,String callerName);
    }

}
