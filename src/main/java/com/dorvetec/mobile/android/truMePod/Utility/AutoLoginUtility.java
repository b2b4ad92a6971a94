/*
 * Runs a repeating timer that re-sends the saved kiosk login about once a minute while the stored
 * session expiry has not lapsed by more than five seconds. The Handler and the current Runnable
 * are both static, so every caller shares one timer queue. checkAutoLoginRequired starts the timer
 * and removeHandlerCallbacks clears everything queued on it.
 */
package com.dorvetec.mobile.android.truMePod.Utility;

import android.content.Context;
import android.os.Handler;

import com.android.volley.Request;
import com.android.volley.VolleyError;
import com.dorvetec.mobile.android.truMePod.HttpRequest.VolleyRequestUtility;

import org.json.JSONException;
import org.json.JSONObject;

public class AutoLoginUtility {

    /**
     * The no-argument Handler binds to the Looper of the thread that first loads this class, so
     * that thread must have one.
     */
    private static Handler handler = new Handler();
    private static Runnable runnable;

    public static void checkAutoLoginRequired(Context context) {
        handler.postDelayed(runnable = new Runnable() {
            public void run() {
                String sessionExpTTL = PreferenceUtility.getValues(context, AppConstants.PREFERENCE_NAME, ConstantValues.SESSION_EXPIRED_TTL);
                long tMiliSec = System.currentTimeMillis();
                // For example, an expiry of 100000 at a time of 104000 gives 100000 > 99000, so
                // the login runs, but at 106000 it is skipped. A non-numeric stored value makes
                // parseLong throw before the timer reschedules.
                if (Long.parseLong(sessionExpTTL) > tMiliSec - 5000L) {
                    if (MyUtility.checkConnection(context)) {
                        makeServerCallForLogin(context);
                    } else {
                        MyUtility.alertDialogForAgcId(context, "Internet Error", "No internet connection");
                    }
                }
                // This is reached on every pass, so ticks that are offline or past expiry still
                // keep the timer running.
                handler.postDelayed(runnable, (60 * 1000)); //60 sec
            }
        }, 1);
    }

    public static void removeHandlerCallbacks() {
        handler.removeCallbacksAndMessages(null);
    }

    private static void makeServerCallForLogin(Context context) {
        String locationUrl = PreferenceUtility.getValues(context, AppConstants.PREFERENCE_NAME, "locationURL");
        locationUrl = locationUrl + AppConstants.LOGIN_SELF_REGISTRATION;
        String username = PreferenceUtility.getValues(context, AppConstants.PREFERENCE_NAME, "LoginUsername");
        String password = PreferenceUtility.getValues(context, AppConstants.PREFERENCE_NAME, "LoginPassword");
        JSONObject data = new JSONObject();
        try {
            data.put("username", username);
            data.put("password", password);
            data.put("src", "kiosk");
            // 2592000 is 30 × 86400.
            data.put("ttl", 2592000);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Both callbacks are empty, so this method keeps nothing from the reply.
        new VolleyRequestUtility().volleyLoginRequest(context, Request.Method.POST, locationUrl, data, "Login", new VolleyRequestUtility.VolleyRequestListener() {
            @Override
            public void volleyRequestResponse(JSONObject result, String nodeName) {
            }

            @Override
            public void volleyRequestError(VolleyError error, String nodeName) {
            }
        });
    }

}
