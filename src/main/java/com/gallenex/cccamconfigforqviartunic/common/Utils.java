/*
 * Keeps one shared helper, created on the first getInstance call, that checks form input for
 * non-blank text and asks the connectivity service whether a network is active and connected.
 */
package com.gallenex.cccamconfigforqviartunic.common;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class Utils {

    private static Utils instance;

    private Utils() {
    }

    /**
     * Synchronized so two threads making the first call cannot each build an instance.
     */
    public static synchronized Utils getInstance() {
        if (instance == null) {
            instance = new Utils();
        }
        return instance;
    }

    /**
     * A parameter is valid when it holds more than blanks.
     */
    public boolean validateInputParameter(String parameter) {
        // Null, "" and "   " all give false, while " a " passes because trim only strips the ends.
        return parameter != null && !parameter.trim().isEmpty();
    }

    public boolean validateInputParameters(String serverIp, String serverPort) {
        // The port is not checked once the IP has already failed.
        return validateInputParameter(serverIp) && validateInputParameter(serverPort);
    }

    public boolean isConnected(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        // getActiveNetworkInfo gives null when no network is active, so that test must come before
        // isConnected.
        return networkInfo != null && networkInfo.isConnected();
    }
}
