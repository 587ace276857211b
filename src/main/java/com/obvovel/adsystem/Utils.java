/*
 * Static helpers for the ad system: lenient JSON reading and writing that turn exceptions into
 * fallbacks, hex formatting of bytes, and a blocking run on the UI thread.
 */
package com.obvovel.adsystem;

import android.app.Activity;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.util.concurrent.CountDownLatch;

import org.json.JSONException;
import org.json.JSONObject;

public class Utils {

    public static int OptIntFormJson(@NonNull JSONObject jo, @NonNull String key, int fallback) {
        try {
            // The value is read as a string and trimmed, so both 5 and " 5 " give 5. A missing key
            // gives "", which fails to parse and returns fallback, as does 5.0.
            return Integer.parseInt(jo.optString(key, "").trim());
        } catch (NumberFormatException e) {
            return fallback;
        }
    }

    @NonNull
    public static String AsHex(@NonNull byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        // Java formats a negative byte as its unsigned two-digit form, so (byte)-1 gives ff and
        // every byte gives exactly two characters.
        for (byte b : bytes) sb.append(String.format("%02x", b));
        return sb.toString();
    }

    public static void JSONPut(@NonNull JSONObject jo, @NonNull String key, @Nullable Object value) {
        try {
            // A JSONException from put is swallowed, leaving the object without that key.
            jo.put(key, value);
        } catch (JSONException e) {
        }
    }

    @Nullable
    public static JSONObject JSONParse(@Nullable String text) {
        try {
            return new JSONObject(text);
        } catch (JSONException | NullPointerException e) {
            return null;
        }
    }

    @NonNull
    public static JSONObject JSONEmptyIfNull(@Nullable JSONObject jo) {
        return jo == null ? new JSONObject() : jo;
    }

    /** Runs the task on the UI thread and waits until it has run. */
    public static void RunOnUiThreadSync(@NonNull Activity activity, @NonNull final Runnable task) {
        // Blocks the caller until the task has run; called from the UI thread, runOnUiThread runs
        // the task at once, so it does not deadlock.
        final CountDownLatch done = new CountDownLatch(1);
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    task.run();
                } finally {
                    // Counted down in finally so the waiting thread is released even when the task
                    // throws.
                    done.countDown();
                }
            }
        });
        try {
            // An interrupt ends the wait early and is swallowed, so the task may still be pending
            // on return.
            done.await();
        } catch (InterruptedException e) {
        }
    }
}
