/*
 * Application subclass that builds a Socket.IO client from stored preferences when the process
 * starts and hands it out through getSocket. It reads SUB_DIRECTORY and LOCATION_IP from
 * "My_Shared_Preference", strips a trailing sub directory from the stored URL, and sets the socket
 * path to "/socket_" plus that sub directory. onCreate only creates the socket; it does not
 * connect it.
 */
package com.dorvetec.mobile.android.truMePod.JavaClasses;

import android.app.Application;

import com.github.nkzawa.socketio.client.IO;
import com.github.nkzawa.socketio.client.Socket;
import com.dorvetec.mobile.android.truMePod.Utility.PreferenceUtility;

import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class TruMeAccessPoint extends Application{

    private static String URL="http://192.168.1.200:3001";
    private Socket mSocket;
    /**
     * Transport order given to the client: websocket first, then polling.
     */
    private String[] transport = {"websocket", "polling"};
    private static String urlPROD="";
    private static String subDirectory="";

    @Override
    public void onCreate() {
        super.onCreate();

        try {
            subDirectory=PreferenceUtility.getValues(getApplicationContext(),"My_Shared_Preference","SUB_DIRECTORY");

            urlPROD = PreferenceUtility.getValues(getApplicationContext(), "My_Shared_Preference", "LOCATION_IP");
            // With no stored location, onCreate stops here and getSocket returns null.
            if(urlPROD.equals("")){
                return;
            }


            /* Reverse URL and remove sub directory, if exist */
            try {
                    // Reversing lets split("/", 2) cut at the last "/". For a value of the form
                    // base + "/sub", the parts become "sub" and base. base is kept only if "sub"
                    // equals SUB_DIRECTORY, ignoring case. With no "/" there is only one part,
                    // list.get(1) throws, the catch below runs, and the URL stays unchanged.
                    String reverseUrl = new StringBuilder(urlPROD).reverse().toString();
                    String[] result = reverseUrl.split("/", 2);
                    List<String> list = new ArrayList<>(Arrays.asList(result));
                    String newUrl = new StringBuilder(list.get(1)).reverse().toString();
                    String finalSubDir = new StringBuilder(list.get(0)).reverse().toString();
                    if (finalSubDir.equalsIgnoreCase(subDirectory)) {
                        urlPROD = newUrl;
                    }
            }
            catch (Exception e){e.printStackTrace();}

            IO.Options opts = new IO.Options();
            String socketURL = "/socket_" + subDirectory;

            opts.transports = transport;
            // An empty sub directory leaves the client library's default path in place.
            if (!subDirectory.equals("")) {
                opts.path = socketURL;
            }

            // A malformed URL throws URISyntaxException, which is caught below, so mSocket stays
            // null.
            mSocket = IO.socket(urlPROD, opts);

        } catch (URISyntaxException e) {
            e.printStackTrace();
        }

    }

    @Override
    public void onTerminate() {
        super.onTerminate();
    }


    /**
     * Returns null when onCreate returned early or socket creation failed.
     */
    public Socket getSocket() {
        return mSocket;
    }
}
