/*
 * Holds one lazily created Volley request queue for the whole app, built on the Application so it
 * outlives any activity.
 */
package de.selrerel.arduboymate.network;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;

import de.selrerel.arduboymate.ApplicationInfo;

/**
 * The app's one Volley request queue; its cache answers when the network does not.
 */
public class NetworkSingleton {

    private static NetworkSingleton sInstance;

    private RequestQueue mRequestQueue;

    private NetworkSingleton() {
        mRequestQueue = Volley.newRequestQueue(ApplicationInfo.instance().getApplication());
    }

    public static synchronized NetworkSingleton getInstance() {
        // synchronized keeps two threads from creating two queues. The first call needs
        // ApplicationInfo initialised.
        if (sInstance == null)
            sInstance = new NetworkSingleton();
        return sInstance;
    }

    public RequestQueue getRequestQueue() {
        return mRequestQueue;
    }
}
