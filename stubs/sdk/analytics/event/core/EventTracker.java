package analytics.event.core;

import android.content.Context;
import android.util.Log;

/**
 * Stand-in for the analytics service (not rebuilt here): it logs each event.
 */
public final class EventTracker {
    private EventTracker() {
    }

    public static void onEvent(Context context, String eventId, String label) {
        Log.i("EventTracker", eventId + " " + label);
    }
}
