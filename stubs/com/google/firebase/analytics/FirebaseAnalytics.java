/* Stand-in for Firebase Analytics (not served): keeps the last logged events in memory, sends nothing. */
package com.google.firebase.analytics;

import android.content.Context;
import android.os.Bundle;
import android.util.Pair;

import java.util.ArrayList;
import java.util.List;

public final class FirebaseAnalytics {

    private static final int MAX_EVENTS = 100;
    private static FirebaseAnalytics instance;

    /** Logged events, oldest first, at most MAX_EVENTS. */
    public final List<Pair<String, Bundle>> events = new ArrayList<>();
    private boolean enabled = true;

    public static synchronized FirebaseAnalytics getInstance(Context context) {
        if (instance == null) {
            instance = new FirebaseAnalytics();
        }
        return instance;
    }

    public void setAnalyticsCollectionEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public synchronized void logEvent(String name, Bundle params) {
        if (!enabled) return;
        // Unlike Firebase, which uploads events, this stub only keeps the newest 100 in memory and
        // drops the oldest first.
        if (events.size() == MAX_EVENTS) {
            events.remove(0);
        }
        events.add(new Pair<>(name, params == null ? new Bundle() : new Bundle(params)));
    }

    public static class Param {
        public static final String ITEM_ID = "item_id";
        public static final String ITEM_NAME = "item_name";
        public static final String CONTENT_TYPE = "content_type";
        public static final String VALUE = "value";
    }

    public static class Event {
        public static final String SELECT_CONTENT = "select_content";
    }
}
