/*
 * Answers from the system's connectivity service whether a connection is up, using the application
 * context so callers need none.
 */
package com.sytetor.takatiku;

import android.app.ActivityThread;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class NetworkUtils
{
    /**
     * Whether the device has a network connection up, as the system's connectivity service tells.
     */
    public static boolean isOnline() {
        final ConnectivityManager manager = (ConnectivityManager) ActivityThread.currentApplication().getSystemService( Context.CONNECTIVITY_SERVICE );
        final NetworkInfo info = manager.getActiveNetworkInfo();
        // No active network gives null, which counts as offline.
        return info != null && info.isConnected();
    }
}
