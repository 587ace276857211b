package com.obvovel.adsystem;

import android.support.annotation.NonNull;

import org.json.JSONObject;

/**
 * A part of the ad system that gets the server's start answer through Refresh.
 */
public abstract class Module {

    @NonNull
    private final Communicator communicator;
    protected Module(@NonNull Communicator communicator, @NonNull String name) {
        this.communicator = communicator;
    }

    @NonNull
    protected AdSystem GetAdSystem() {
        return communicator.GetAdSystem();
    }

    @NonNull
    protected Communicator Communicator() {
        return communicator;
    }

    @NonNull
    protected Connection Connection() {
        return communicator.GetConnection();
    }

    /** Registers the module once it is built. */
    protected void PostInit() {
        communicator.Register(this);
    }

    protected abstract void Refresh(int error, @NonNull JSONObject responce);
}
