/*
 * Holds one app-wide Volley RequestQueue behind a lazily created singleton. Every request added
 * through addToRequestQueue gets the shared TAG, so cancelPendingRequests cancels all of them at
 * once. The queue is built from the application context of the first caller's context.
 */
package net.lanvefen.android.subwayforseoul.common;

import android.content.Context;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;

public class VolleyManager {
    public static final String TAG = VolleyManager.class.getSimpleName();

    private RequestQueue requestQueue;
    private static VolleyManager instance;
    private static Context appContext;

    private VolleyManager(Context context) {
        appContext = context;
        requestQueue = getRequestQueue();
    }

    /**
     * Synchronized so concurrent first calls create a single instance; contexts passed on later
     * calls are ignored.
     */
    public static synchronized VolleyManager getInstance(Context context) {
        if (instance == null) {
            instance = new VolleyManager(context);
        }
        return instance;
    }

    public RequestQueue getRequestQueue() {
        if (requestQueue == null) {
            requestQueue = Volley.newRequestQueue(appContext.getApplicationContext());
        }
        return requestQueue;
    }

    public <T> void addToRequestQueue(Request<T> request) {
        request.setTag(TAG);
        getRequestQueue().add(request);
    }

    public void cancelPendingRequests() {
        if (requestQueue != null) {
            requestQueue.cancelAll(TAG);
        }
    }
}
