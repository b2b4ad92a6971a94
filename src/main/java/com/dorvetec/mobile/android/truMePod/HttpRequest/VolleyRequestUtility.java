/*
 * Wraps Volley JSON requests whose replies come back as parsed JSONObject values along with the
 * caller's tag. volleyRequest takes any method and full URL, reports to the issuing Context (which
 * must implement VolleyRequestListener) and sends location and device headers. volleyLoginRequest
 * reports to an explicitly passed listener instead, so the caller need not be that Context, and
 * sends only the locationId header. Both use a 30-second timeout with one retry and enqueue
 * through MySingleton.
 */
package com.dorvetec.mobile.android.truMePod.HttpRequest;

import android.content.Context;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.dorvetec.mobile.android.truMePod.Utility.MyUtility;
import com.dorvetec.mobile.android.truMePod.Utility.PreferenceUtility;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class VolleyRequestUtility {
    /**
     * Only volleyRequest sets and uses this field; the listener parameter of volleyLoginRequest
     * shadows it.
     */
    private VolleyRequestListener listener;
    public interface VolleyRequestListener{
        void volleyRequestResponse(JSONObject response,String callerName);
        void volleyRequestError(VolleyError error,String callerName);
    }
    public synchronized void volleyRequest(final Context context, int method, String url,
                                              JSONObject jsonObject, final String callerName){

        JsonObjectRequest objectRequest=new JsonObjectRequest(method, url, jsonObject,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        // The cast happens when the reply arrives, so a context not implementing
                        // VolleyRequestListener throws ClassCastException at that point rather
                        // than when the request is made.
                        listener=(VolleyRequestListener) context;
                        listener.volleyRequestResponse(response,callerName);
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {

                listener=(VolleyRequestListener) context;
                listener.volleyRequestError(error,callerName);
            }
        }) {

            // Unlike ServerCall.makeServerCall, no Authorization or apiVersion header is sent
            // here, only the location and device details.
            @Override
            public Map<String, String> getHeaders(){
                Map<String, String> headers=new HashMap<>();
                // locationId is read from preferences whenever Volley builds the headers, so each
                // send uses the value stored at that moment.
                headers.put("locationId",PreferenceUtility.getValues(context,"TruMe_Access_Point",
                        "LOCATION_ID"));
                headers.put("deviceName", MyUtility.getDeviceName());
                headers.put("deviceModel", MyUtility.getDeviceModel());
                headers.put("osVersion", MyUtility.getPlatformVersion());
                headers.put("appVersion2", "3.0.4");
                return headers;
            }
        };
        objectRequest.setRetryPolicy(new DefaultRetryPolicy(30000,1,1.0f));
        MySingleton.getInstance(context).addToRequestQueue(objectRequest);
    }

    public synchronized void volleyLoginRequest(final Context context, int method, String url,
                                                JSONObject jsonObject, final String callerName,
                                                final VolleyRequestListener listener){

        JsonObjectRequest objectRequest=new JsonObjectRequest(method, url, jsonObject,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        // Calls the listener argument captured from the method call and leaves the
                        // shared field untouched.
                        listener.volleyRequestResponse(response,callerName);
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {

                listener.volleyRequestError(error,callerName);
            }
        }) {

            @Override
            public Map<String, String> getHeaders(){
                Map<String, String> headers=new HashMap<>();
                headers.put("locationId",PreferenceUtility.getValues(context,"TruMe_Access_Point",
                        "LOCATION_ID"));
                return headers;
            }
        };
        objectRequest.setRetryPolicy(new DefaultRetryPolicy(30000,1,1.0f));
        MySingleton.getInstance(context).addToRequestQueue(objectRequest);
    }



}
