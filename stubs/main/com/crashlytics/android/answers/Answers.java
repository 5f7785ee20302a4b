// Stand-in for the Answers analytics service: logs each custom event's name and attributes.
package com.crashlytics.android.answers;

import android.util.Log;

public class Answers {
    private static Answers instance;

    public static Answers getInstance() {
        if (instance == null) {
            instance = new Answers();
        }
        return instance;
    }

    public void logCustom(CustomEvent event) {
        Log.d("Answers", event.eventName + " " + event.attributes);
    }
}
