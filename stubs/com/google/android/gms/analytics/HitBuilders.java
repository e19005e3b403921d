/* Stand-in for Google Analytics' HitBuilders (not served): builds an event hit as a map of fields. */
package com.google.android.gms.analytics;

import java.util.HashMap;
import java.util.Map;

public class HitBuilders
{
    public static class EventBuilder
    {
        private final Map<String, String> fields = new HashMap<>();

        public EventBuilder setCategory(String category)
        {
            fields.put("category", category);
            return this;
        }

        public EventBuilder setAction(String action)
        {
            fields.put("action", action);
            return this;
        }

        public EventBuilder setLabel(String label)
        {
            fields.put("label", label);
            return this;
        }

        public Map<String, String> build()
        {
            return new HashMap<>(fields);
        }
    }
}
