// Stand-in for Google Analytics' HitBuilders: each builder collects a hit's fields into a map.
package com.google.android.gms.analytics;

import java.util.HashMap;
import java.util.Map;

/**
 * Each builder stores its fields under plain keys such as "type" and "category". The real builders
 * instead key their maps by Measurement Protocol parameter names.
 */
public class HitBuilders {
    static class HitBuilder {
        final Map<String, String> mFields = new HashMap<String, String>();

        public Map<String, String> build() {
            return new HashMap<String, String>(mFields);
        }
    }

    public static class EventBuilder extends HitBuilder {
        public EventBuilder() {
            mFields.put("type", "event");
        }

        public EventBuilder setCategory(String category) {
            mFields.put("category", category);
            return this;
        }

        public EventBuilder setAction(String action) {
            mFields.put("action", action);
            return this;
        }

        public EventBuilder setLabel(String label) {
            mFields.put("label", label);
            return this;
        }
    }

    public static class AppViewBuilder extends HitBuilder {
        public AppViewBuilder() {
            mFields.put("type", "screenview");
        }
    }

    public static class ExceptionBuilder extends HitBuilder {
        public ExceptionBuilder() {
            mFields.put("type", "exception");
        }

        public ExceptionBuilder setDescription(String description) {
            mFields.put("description", description);
            return this;
        }

        public ExceptionBuilder setFatal(boolean fatal) {
            mFields.put("fatal", String.valueOf(fatal));
            return this;
        }
    }
}
