// Stand-in for Kochava's com.kochava.tracker.events.Event (the SDK is not on the classpath).
// Events are accepted and dropped: nothing is sent anywhere.
package com.kochava.tracker.events;

import android.util.Log;

public final class Event {

    private final String eventName;

    private Event(String eventName) {
        this.eventName = eventName;
    }

    public static Event buildWithEventName(String eventName) {
        return new Event(eventName);
    }

    public void send() {
        Log.d("Kochava", "stand-in: event dropped: " + eventName);
    }
}
