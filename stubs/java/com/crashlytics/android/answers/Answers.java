package com.crashlytics.android.answers;

/**
 * Stand-in for the analytics SDK: it accepts events and drops them.
 */
public class Answers {
    private static final Answers instance = new Answers();

    public static Answers getInstance() {
        return instance;
    }

    public void logCustom(CustomEvent event) {
    }
}
