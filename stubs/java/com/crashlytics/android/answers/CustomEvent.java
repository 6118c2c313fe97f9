package com.crashlytics.android.answers;

/**
 * Stand-in for the analytics SDK's event: it keeps nothing.
 */
public class CustomEvent {

    public CustomEvent(String eventName) {
    }

    public CustomEvent putCustomAttribute(String key, String value) {
        return this;
    }
}
