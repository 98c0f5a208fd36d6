/*
 * Stand-in for the Flurry Analytics SDK (com.flurry.android.FlurryAgent), which is not served here.
 * Holds only what the app calls; events are written to the log and sent nowhere.
 */
package com.flurry.android;

import android.util.Log;

public final class FlurryAgent {

    private FlurryAgent() {
    }

    public static void logEvent(String eventId) {
        Log.d("FlurryAgent", "event " + eventId);
    }
}
