/*
 * Owns the ad system's single worker thread and the server's start answer. The constructor queues
 * a start request through its Connection. When a valid answer arrives on the worker, it is stored
 * and passed to each module registered so far. Modules that register later get the stored answer
 * through a task on the same worker. One lock on the module list guards both the list and the
 * stored answer, so each module receives the answer exactly once.
 */
package com.obvovel.adsystem;

import android.support.annotation.NonNull;

import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

/**
 * Runs the ad system's tasks on one worker thread, asks the server once at start and hands its
 * answer to every registered module.
 */
public class Communicator {

    @NonNull
    private final AdSystem adSystem;
    @NonNull
    private final Connection connection = new Connection(this);
    /**
     * A single thread, so the HTTP post and module refreshes run one at a time, never
     * concurrently.
     */
    @NonNull
    private final ScheduledExecutorService worker = Executors.newSingleThreadScheduledExecutor();
    @NonNull
    private final List<Module> modules = new LinkedList<>();
    /**
     * Null until the start answer is validated; written and read only under the modules lock.
     */
    private JSONObject response = null;

    Communicator(@NonNull AdSystem adSystem) {
        this.adSystem = adSystem;
        JSONObject data = new JSONObject();
        // The request body is {"cm":"start"}.
        Utils.JSONPut(data, "cm", "start");
        connection.RequestStartWithListener(new Request.Data(data), new Request.Listener() {
            @Override
            protected void OnResponseValidated(@NonNull String answer) {
                JSONObject jo = Utils.JSONParse(answer);
                List<Module> registered;
                // Storing the answer and copying the list in one locked step pairs with Register:
                // a module added before this block is in the copy, and one added after it sees the
                // stored answer.
                synchronized (modules) {
                    response = jo;
                    registered = new LinkedList<>(modules);
                }
                // Refresh runs on the worker, outside the lock, with error 0.
                for (Module module : registered) module.Refresh(0, jo);
            }
        });
    }

    @NonNull
    public AdSystem GetAdSystem() {
        return adSystem;
    }

    @NonNull
    Connection GetConnection() {
        return connection;
    }

    public boolean LogLevelEnabled(@NonNull Parameters.ELogLevels level) {
        Object configured = adSystem.GetParameters().get(Parameters.EKey.LOG_LEVEL);
        // A level is enabled when it is at or below the configured one in enum order. For example,
        // a configured ERRORS enables NONE and ERRORS but not DETAILED. A missing or non-enum
        // entry disables every level.
        return configured instanceof Parameters.ELogLevels && level.compareTo((Parameters.ELogLevels) configured) <= 0;
    }

    /** Runs the task on the worker after delay milliseconds. */
    public void PushTask(@NonNull Runnable task, int delay) {
        worker.schedule(task, delay, TimeUnit.MILLISECONDS);
    }

    /** A module registered after the server's answer gets it at once. */
    void Register(@NonNull final Module module) {
        final JSONObject answer;
        synchronized (modules) {
            modules.add(module);
            answer = response;
        }
        if (answer != null) PushTask(new Runnable() {
            @Override
            public void run() {
                module.Refresh(0, answer);
            }
        }, 0);
    }
}
