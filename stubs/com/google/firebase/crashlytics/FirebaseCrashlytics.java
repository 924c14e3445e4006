/*
 * Stand-in for the crash-report service's client, which no package registry here serves: it keeps
 * each report on the device, written to the log with the keys set before it, instead of sending it.
 */
package com.google.firebase.crashlytics;

import android.util.Log;

import java.util.Map;
import java.util.TreeMap;

public class FirebaseCrashlytics {
    private static final String TAG = "CrashReport";
    private static final FirebaseCrashlytics instance = new FirebaseCrashlytics();

    private final Map<String, String> customKeys = new TreeMap<>();
    private boolean collectionEnabled;

    public static FirebaseCrashlytics getInstance() {
        return instance;
    }

    /** Reports are never held back, so there is nothing left to send. */
    public void sendUnsentReports() {
    }

    public void setCrashlyticsCollectionEnabled(boolean enabled) {
        collectionEnabled = enabled;
    }

    public void setCustomKey(String key, String value) {
        customKeys.put(key, value);
    }

    public void setCustomKey(String key, int value) {
        customKeys.put(key, Integer.toString(value));
    }

    public void recordException(Throwable throwable) {
        // Drops reports while collection is off; Firebase keeps them for sendUnsentReports.
        if (collectionEnabled)
            Log.e(TAG, "Crash report " + customKeys, throwable);
    }
}
