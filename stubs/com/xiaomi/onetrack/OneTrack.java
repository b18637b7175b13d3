// Stand-in for the OneTrack analytics SDK. Nothing is uploaded: an instance keeps its
// configuration and the events tracked, each with the common properties merged in. With the
// custom privacy policy in use, events are dropped until it is accepted.
package com.xiaomi.onetrack;

import android.content.Context;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class OneTrack {
    public enum Mode { APP, PLUGIN }

    public static class Event {
        public final String name;
        public final Map<String, Object> properties;

        Event(String name, Map<String, Object> properties) {
            this.name = name;
            this.properties = properties;
        }
    }

    private static boolean testMode;
    private final Configuration configuration;
    private final Map<String, Object> commonProperties = new HashMap<>();
    private final List<Event> events = new ArrayList<>();
    private boolean privacyPolicyAccepted;
    private String instanceId;

    private OneTrack(Configuration configuration) {
        this.configuration = configuration;
    }

    public static OneTrack createInstance(Context context, Configuration configuration) {
        return new OneTrack(configuration);
    }

    public static void setTestMode(boolean isTestMode) {
        testMode = isTestMode;
    }

    public void setCustomPrivacyPolicyAccepted(boolean accepted) {
        privacyPolicyAccepted = accepted;
    }

    public synchronized void track(String eventName, Map<String, Object> properties) {
        if (configuration.useCustomPrivacyPolicy && !privacyPolicyAccepted) return;
        Map<String, Object> merged = new HashMap<>(commonProperties);
        if (properties != null) merged.putAll(properties);
        events.add(new Event(eventName, merged));
    }

    public synchronized List<Event> getEvents() {
        return new ArrayList<>(events);
    }

    public synchronized void setCommonProperty(Map<String, Object> properties) {
        commonProperties.putAll(properties);
    }

    public synchronized void clearCommonProperty() {
        commonProperties.clear();
    }

    public synchronized void removeCommonProperty(String key) {
        commonProperties.remove(key);
    }

    public void setInstanceId(String instanceId) {
        this.instanceId = instanceId;
    }
}
