// Stand-in for Flurry Analytics' old static session API (com.flurry.android.FlurryAgent), which is not served
// in a form with these methods. Analytics is a host service: every call is accepted and nothing is sent.
package com.flurry.android;

import java.util.Map;

import android.content.Context;

public final class FlurryAgent {
    private FlurryAgent() {
    }

    public static void setReportLocation(boolean report) {
    }

    public static void setContinueSessionMillis(long millis) {
    }

    public static void setCaptureUncaughtExceptions(boolean capture) {
    }

    public static void onStartSession(Context context, String apiKey) {
    }

    public static void onEndSession(Context context) {
    }

    public static void logEvent(String event) {
    }

    public static void logEvent(String event, Map<String, String> params) {
    }
}
