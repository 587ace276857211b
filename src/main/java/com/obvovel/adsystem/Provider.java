/*
 * Base class for an ad network. AdSystem loads each subclass's Factory by reflection and keeps the
 * providers it builds. Providers reach the shared AdSystem through the static Instance(), so their
 * helpers work only after an AdSystem has been constructed. The helpers read the app's version
 * name and the store it was installed from.
 */
package com.obvovel.adsystem;

import android.content.pm.PackageManager;
import android.support.annotation.NonNull;

import java.util.Map;

import org.json.JSONObject;

/**
 * An ad network. AdSystem builds each one through its Factory.
 */
public abstract class Provider {

    public interface Factory {
        /** Returns null when the parameters don't configure this provider. */
        Provider Build(@NonNull Map<Integer, Object> parameters, int which);
    }

    @NonNull
    private final String name;

    protected Provider(@NonNull String name) {
        this.name = name;
    }

    @NonNull
    public String GetName() {
        return name;
    }

    @NonNull
    protected AdSystem GetAdSystem() {
        // Reads the static instance rather than a stored reference, so it returns the most
        // recently constructed AdSystem.
        return AdSystem.Instance();
    }

    @NonNull
    protected String GetAplicationVersion() {
        try {
            return GetAdSystem().GetActivity().getPackageManager()
                .getPackageInfo(GetAdSystem().GetActivity().getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            // Returns an empty string when the package is not found.
            return "";
        }
    }

    /** The market the app was installed from, by its installer package. */
    @NonNull
    protected AdSystem.EMarket GetDeviceMarket() {
        String installer = GetAdSystem().GetActivity().getPackageManager()
            .getInstallerPackageName(GetAdSystem().GetActivity().getPackageName());
        // Any installer name starting with com.amazon means AMAZON; anything else, a null
        // installer included, means GOOGLE.
        return installer != null && installer.startsWith("com.amazon") ? AdSystem.EMarket.AMAZON : AdSystem.EMarket.GOOGLE;
    }

    @NonNull
    public abstract JSONObject GetParameters(@NonNull JSONObject result);

    protected abstract void OnDeviceIdGenerated(@NonNull String deviceId);

    public abstract void OnAdvertisingIdReceived();

    public abstract boolean RespondsTo(@NonNull String provider);
}
