// Stand-in for Google Play services (Analytics): the hit builders; only the event builder f.a.
package com.google.android.gms.analytics;

import java.util.LinkedHashMap;
import java.util.Map;

public class f {

    /**
     * Event builder: a(category), b(action), then a() makes the map the tracker sends.
     */
    public static class a {
        private final Map<String, String> event = new LinkedHashMap<>();

        public a a(String category) {
            event.put("category", category);
            return this;
        }

        public a b(String action) {
            event.put("action", action);
            return this;
        }

        public Map<String, String> a() {
            return new LinkedHashMap<>(event);
        }
    }
}
