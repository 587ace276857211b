/*
 * Sends the start request. RequestStartWithListener queues a task on the Communicator's worker
 * that posts the JSON body to the configured server URL. The raw answer reaches the listener only
 * when it parses as a JSON object. A transport error, a non-200 status or an unparsable body
 * produces no callback at all, so listeners never see failures.
 */
package com.obvovel.adsystem;

import android.support.annotation.NonNull;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Posts JSON requests to the ad server named by Parameters.EKey.SERVER_URL, on the
 * Communicator's worker.
 */
public class Connection {

    @NonNull
    private static final String TAG = "AdSystem: Connection";

    @NonNull
    private final Communicator communicator;

    Connection(@NonNull Communicator communicator) {
        this.communicator = communicator;
    }

    public void RequestStartWithListener(@NonNull final Request.Data data, @NonNull final Request.Listener listener) {
        communicator.PushTask(new Runnable() {
            @Override
            public void run() {
                // Blocks the worker thread for the whole HTTP exchange, so later worker tasks wait
                // behind it.
                String response = Post(data.json.toString());
                // A good answer is a JSON object.
                if (response != null && Utils.JSONParse(response) != null)
                    listener.OnResponseValidated(response);
            }
        }, 0);
    }

    private String Post(@NonNull String body) {
        // Read on each call, so a changed map entry applies to the next request; a null URL makes
        // new URL throw, and the catch turns that into null.
        String server = (String) communicator.GetAdSystem().GetParameters().get(Parameters.EKey.SERVER_URL);
        try {
            HttpURLConnection conn = (HttpURLConnection) new URL(server).openConnection();
            conn.setDoOutput(true);
            conn.setRequestMethod("POST");
            conn.setRequestProperty("Content-Type", "application/json");
            OutputStream out = conn.getOutputStream();
            out.write(body.getBytes("UTF-8"));
            out.close();
            // Any status other than 200 counts as no answer, and the body is not read.
            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) return null;
            InputStream in = conn.getInputStream();
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            // Reads 1024-byte chunks until end of stream, then decodes the whole buffer as UTF-8
            // at once, so multi-byte characters split across chunks stay intact.
            byte[] chunk = new byte[1024];
            int count;
            while ((count = in.read(chunk)) != -1) buffer.write(chunk, 0, count);
            in.close();
            return buffer.toString("UTF-8");
        } catch (Exception e) {
            // Logged only when the configured level is ERRORS or higher.
            if (communicator.LogLevelEnabled(Parameters.ELogLevels.ERRORS))
                Log.e(TAG, "Request to " + server + " failed: " + e);
            return null;
        }
    }
}
