/*
 * Forwards downloadable-content callbacks from the ad library's DLC.IDLC interface to native code.
 * Each instance wraps a native handle given to the constructor. Every interface method checks that
 * the handle is non-zero and then passes it, with the callback's arguments, to a matching native
 * method. After Release sets the handle to zero, later callbacks are silently dropped.
 */
package com.obvovel.adsystemnative;

import android.support.annotation.Keep;
import android.support.annotation.NonNull;

/**
 * Keep stops code shrinking from removing or renaming the class, constructor and Release, none of
 * which is called from the Java code here.
 */
@Keep
public class DLC implements com.obvovel.adsystem.DLC.IDLC {
    @Keep
    DLC(long handle) {
        nativeHandle = handle;
    }

    /**
     * Zero means released. The field initializer runs before the constructor body, so it does not
     * overwrite the handle passed in.
     */
    private long nativeHandle = 0;

    @Override
    public void OnDlcFileUpdateStart(int fileId, long sizeInBytes) {
        if (nativeHandle != 0) nativeOnDlcFileUpdateStart(nativeHandle, fileId, sizeInBytes);
    }

    native private void nativeOnDlcFileUpdateStart(long handle, int fileId, long sizeInBytes);


    @Override
    public void OnDlcFileUpdateProgress(int fileId, long currentValue, long fileSize) {
        if (nativeHandle != 0) nativeOnDlcFileUpdateProgress(nativeHandle, fileId, currentValue, fileSize);
    }

    native private void nativeOnDlcFileUpdateProgress(long handle, int fileId, long currentValue, long fileSize);


    @Override
    public void OnDlcFileUpdateCanceled(int fileId) {
        if (nativeHandle != 0) nativeOnDlcFileUpdateCanceled(nativeHandle, fileId);
    }

    native private void nativeOnDlcFileUpdateCanceled(long handle, int fileId);


    @Override
    public void OnDlcFileUpdateComplete(int fileId, @NonNull String filePath) {
        if (nativeHandle != 0) nativeOnDlcFileUpdateComplete(nativeHandle, fileId, filePath);
    }

    native private void nativeOnDlcFileUpdateComplete(long handle, int fileId, String filePath);


    @Override
    public void OnDlcFileUpdateFailed(int fileId, @NonNull com.obvovel.adsystem.DLC.EDlcError error) {
        // The error enum crosses to native code as the int returned by asInt().
        if (nativeHandle != 0) nativeOnDlcFileUpdateFailed(nativeHandle, fileId, error.asInt());
    }

    native private void nativeOnDlcFileUpdateFailed(long handle, int fileId, int error);


    @Override
    public void OnDlcFileUpdateUpToDate(int fileId) {
        if (nativeHandle != 0) nativeOnDlcFileUpdateUpToDate(nativeHandle, fileId);
    }

    native private void nativeOnDlcFileUpdateUpToDate(long handle, int fileId);


    @Override
    public void OnDlcListUpdated() {
        if (nativeHandle != 0) nativeOnDlcListUpdated(nativeHandle);
    }

    native private void nativeOnDlcListUpdated(long handle);


    @Override
    public void OnDlcListLoadedFromCache() {
        if (nativeHandle != 0) nativeOnDlcListLoadedFromCache(nativeHandle);
    }

    native private void nativeOnDlcListLoadedFromCache(long handle);


    @Override
    public void OnDlcIsFileUpToDate(int fileId, boolean isUpToDate) {
        if (nativeHandle != 0) nativeOnDlcIsFileUpToDate(nativeHandle, fileId, isUpToDate);
    }

    native private void nativeOnDlcIsFileUpToDate(long handle, int fileId, boolean isUpToDate);


    /**
     * Only clears the handle; nothing is freed here, and callbacks already past the zero check
     * still reach native code.
     */
    @Keep
    void Release() {
        nativeHandle = 0;
    }
}
