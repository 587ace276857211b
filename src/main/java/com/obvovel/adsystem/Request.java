package com.obvovel.adsystem;

import android.support.annotation.NonNull;

import org.json.JSONObject;

/**
 * A request to the ad server: its JSON data and who gets the answer.
 */
public class Request {

    public static class Data {
        @NonNull
        final JSONObject json;

        public Data(@NonNull JSONObject json) {
            this.json = json;
        }
    }

    public static abstract class Listener {
        protected abstract void OnResponseValidated(@NonNull String response);
    }
}
