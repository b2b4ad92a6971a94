/*
 * Keeps a socket.io connection open while the screen is in the foreground and shows each image the
 * server pushes for five seconds. onResume starts a background thread that builds the socket from
 * LOCATION_IP and SUB_DIRECTORY saved by the login screen, waits one second, and once connected
 * sends an encrypted registration with the stored AGC_ID and ACCESS_TOKEN and listens for
 * openAccessPoint events. If that first attempt has not connected, createSocket takes over,
 * polling every second, and on a disconnect of its socket builds a new one. The volatile mSocket
 * field is the shared signal: onPause sets it to null, and each retry loop or reconnect goes on
 * only while mSocket still refers to its own socket.
 */
package com.dorvetec.mobile.android.truMePod.Activity;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.github.nkzawa.emitter.Emitter;
import com.github.nkzawa.socketio.client.IO;
import com.github.nkzawa.socketio.client.Socket;
import com.google.gson.Gson;
import com.dorvetec.mobile.android.truMePod.JavaClasses.TruMeAccessPoint;
import com.dorvetec.mobile.android.truMePod.R;
import com.dorvetec.mobile.android.truMePod.Utility.AESUtility;
import com.dorvetec.mobile.android.truMePod.Utility.MyUtility;
import com.dorvetec.mobile.android.truMePod.Utility.PreferenceUtility;
import com.dorvetec.mobile.android.truMePod.model.SocketConnectionModel;

import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class MonitorPodActivity extends AppCompatActivity
{
    private TruMeAccessPoint accessPoint;

    private ImageView verified;
    private ImageView profileImage;

    /**
     * Static and refreshed from preferences on every getSocket call, so they hold the values of
     * the latest connection attempt.
     */
    private static String subDirectory ;
    private TextView socketConnection;
    private static String urlPROD;
    private static String URL = "http://192.168.1.200:3001";
    /**
     * Written by the background connection threads and by onPause on the main thread, and compared
     * by the retry code to tell whether its socket is still the current one.
     */
    private volatile Socket mSocket;
    /**
     * Passed as IO.Options.transports for every socket this activity builds.
     */
    private String[] transport = {"websocket", "polling"};
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_monitor_pod);
        initView();
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Connecting runs on its own thread because initSocketConnection sleeps and createSocket
        // can loop with sleeps, which would block the UI thread. A new thread starts on each
        // resume; onPause drops the previous socket.
        new Thread() {
            public void run() {
                initSocketConnection();
            }
        }.start();
    }
    private void initView() {
        verified = findViewById(R.id.iv_verified);
        profileImage = findViewById(R.id.iv_socket_only_profile);
        socketConnection = findViewById(R.id.tv_socket_connected1);

    }
    /**
     * Builds a new socket from the stored preferences and assigns it to mSocket. Example:
     * LOCATION_IP "srv/abc" with SUB_DIRECTORY "abc" reversed is "cba/vrs", split at its first '/'
     * into "cba" and "vrs"; reversing back gives dir "abc", which matches, so the URL becomes
     * "srv" and the socket path becomes "/socket_abc".
     */
    private Socket getSocket() {
        try {
            subDirectory = PreferenceUtility.getValues(getApplicationContext(), "My_Shared_Preference" ,"SUB_DIRECTORY");
            urlPROD = PreferenceUtility.getValues(getApplicationContext(), "My_Shared_Preference", "LOCATION_IP");

            // With no stored location, null is returned and initSocketConnection does nothing.
            if (urlPROD.equals("")) {
                return null;
            }
            // Strip a trailing "/<subDirectory>" from the location URL
            try {
                // Splitting the reversed string at its first '/' splits off the last path segment.
                // A URL with no '/' leaves arr with a single element, so arr.get(1) throws and the
                // catch keeps the URL unchanged.
                String[] separated = new StringBuilder(urlPROD).reverse().toString().split("/",2);
                List<String> arr = new ArrayList<String>(Arrays.asList(separated));
                String sub = new StringBuilder(arr.get(1)).reverse().toString();
                String dir = new StringBuilder(arr.get(0)).reverse().toString();
                if(dir.equalsIgnoreCase(subDirectory))
                {
                    urlPROD = sub;
                }
            }
            catch (Exception e) {
                e.printStackTrace();
            }

            IO.Options options = new IO.Options();
            String cdir = "/socket_"+subDirectory;
            options.transports = transport;

            // With an empty subDirectory the default socket.io path is kept rather than
            // "/socket_".
            if(!subDirectory.equals("")) {
                options.path = cdir;
            }
            // The new socket is stored in mSocket before connecting, and that is what the mSocket
            // == socket checks in the retry code compare against.
            mSocket = IO.socket(urlPROD, options);

        } catch (URISyntaxException e) {
            e.printStackTrace();
        }

        return mSocket;
    }

    /**
     * First connection attempt, run on the resume thread: connects, waits a fixed second, then
     * either registers and listens or, if still not connected and mSocket still refers to this
     * socket, passes over to createSocket.
     */
    private void initSocketConnection() {
        final Socket socket = getSocket();
        if (socket != null) {
            socket.connect();
            try {
                // A single one-second wait; a connection slower than this counts as failed here
                // and is retried by createSocket.
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            if (socket != null && socket.connected()) {

                MonitorPodActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {

                    }
                });
                MonitorPodActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {

                        socketConnection.setText("Connected to server");
                        verified.setImageDrawable(getResources().getDrawable(R.drawable.verified));
                    }
                });

                // The payload is the stored AGC_ID and ACCESS_TOKEN with access point "ALL",
                // turned into JSON by Gson and passed through AESUtility.encrypt before it is
                // emitted.
                SocketConnectionModel scModel = new SocketConnectionModel();
                scModel.setAgcId(PreferenceUtility.getValues(MonitorPodActivity.this,"My_Shared_Preference","AGC_ID"));
                scModel.setAccessPoint("ALL");
                scModel.setAccessToken(PreferenceUtility.getValues(MonitorPodActivity.this,"My_Shared_Preference","ACCESS_TOKEN"));
                Gson gson = new Gson();
                String dataString = gson.toJson(scModel);
                String encrypteddataString = AESUtility.encrypt(MonitorPodActivity.this,dataString,false);
                socket.emit("register-access-point-client", encrypteddataString);
                socket.on("openAccessPoint", onNewMessage);

                // On the socket from this first attempt a disconnect only changes the status text
                // and icon; it does not start createSocket.
                socket.on("disconnect", new Emitter.Listener() {
                    @Override
                    public void call(Object... args) {
                        MonitorPodActivity.this.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {

                                socketConnection.setText("Connecting to server..");
                                verified.setImageDrawable(getResources().getDrawable(R.drawable.alert));
                            }
                        });

                    }
                });
            }

            else {

               // Skips the retry when onPause has already cleared mSocket, so a paused screen does
               // not start connecting again.
               if (mSocket == socket) {
                   createSocket();
               }
            }
        }
    }
    /**
     * Retry path: builds a fresh socket, which replaces mSocket, and blocks its thread, checking
     * once a second, until the socket connects or mSocket stops referring to it, as after onPause.
     * Once connected it registers the same way as initSocketConnection.
     */
    private void createSocket(){
        final Socket socket = getSocket();
        if (socket != null) {
            socket.connect();
            // Besides connecting, the only way out is mSocket changing; after onPause sets it to
            // null the loop ends within about a second.
            while (!socket.connected() && mSocket == socket) {
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    int i=2;
                    Log.d("SocketReconnect",String.valueOf(i));
                }
            }


            if (socket != null && socket.connected()) {
                MonitorPodActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        socketConnection.setText("Connected to server");
                        verified.setImageDrawable(getResources().getDrawable(R.drawable.verified));
                    }
                });
                SocketConnectionModel scModel = new SocketConnectionModel();
                scModel.setAgcId(PreferenceUtility.getValues(MonitorPodActivity.this,"My_Shared_Preference","AGC_ID"));
                scModel.setAccessPoint("ALL");
                scModel.setAccessToken(PreferenceUtility.getValues(MonitorPodActivity.this,"My_Shared_Preference","ACCESS_TOKEN"));
                Gson gson = new Gson();
                String dataString = gson.toJson(scModel);
                String encrypteddataString = AESUtility.encrypt(MonitorPodActivity.this,dataString,false);
                socket.emit("register-access-point-client", encrypteddataString);
                socket.on("openAccessPoint", onNewMessage);

                socket.on("disconnect", new Emitter.Listener() {
                    @Override
                    public void call(Object... args) {
                        MonitorPodActivity.this.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {

                                socketConnection.setText("Connecting to server..");
                                verified.setImageDrawable(getResources().getDrawable(R.drawable.alert));
                            }
                        });
                        // Listeners are removed and this socket closed before a replacement is
                        // built. The replacement starts only while mSocket is still this socket,
                        // and on a new thread because createSocket blocks while it waits.
                        socket.off();
                        socket.close();
                        if (mSocket == socket) {
                            new Thread() {
                                public void run() {
                                    createSocket();
                                }
                            }.start();
                        }

                    }
                });
            }
        }
    }

    /**
     * Handles openAccessPoint events by moving to the UI thread and passing the first argument to
     * handleSocketResponse; that argument is cast directly, so it must be a String.
     */
    private Emitter.Listener onNewMessage = new Emitter.Listener() {
        @Override
        public void call(final Object... args) {
            MonitorPodActivity.this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    final String socketResult = (String) args[0];
                    Log.d("SocketImage", socketResult);
                    MonitorPodActivity.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            handleSocketResponse(socketResult);
                        }
                    });
                }
            });
        }
    };
    /**
     * Expects JSON with a responseBase64 field; a non-empty value is decoded by
     * MyUtility.stringToBitmap, shown, and cleared 5000 ms later. Each message posts its own
     * clear, so an image that arrives 3 seconds after the previous one is cleared by the earlier
     * timer 2 seconds after it appears. Parse and decode errors are printed and change nothing on
     * screen.
     */
    private void handleSocketResponse(String socketResult) {
        try
        {
            JSONObject jsonSocketResult = new JSONObject(socketResult);
            String base64 = jsonSocketResult.getString("responseBase64");
            if (base64 != null && !base64.equals("")) {
                Bitmap bimage1 = MyUtility.stringToBitmap(base64);
                profileImage.setImageBitmap(bimage1);
                new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                    public void run() {
                        profileImage.setImageDrawable(null);
                    }
                }, 5000);
            }
        }
        catch (JSONException e) {
            e.printStackTrace();
        }
        catch (Exception e) {
            e.printStackTrace();

        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        try {
            // mSocket is set to null before disconnecting so the retry loops and the reconnect
            // check see a mismatch and stop. off() runs before disconnect(), which removes this
            // socket's own disconnect listener before the disconnect happens.
            Socket socket = mSocket;
            if (socket != null)
            {
                mSocket = null;
                socket.off();
                socket.disconnect();
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }


}
