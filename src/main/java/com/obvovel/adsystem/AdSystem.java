/*
 * Central object of the ad layer. The constructor records itself as the static instance, builds a
 * Communicator that queues the server start request, loads each provider class named in
 * PROVIDER_FACTORIES by reflection and walks the missing permissions through the listener.
 * Providers reach it through Instance() and modules through their Communicator. Lifecycle methods
 * fan out, in list order, to the providers that also implement IAdSystemNotification. Instance()
 * is null until an AdSystem is constructed, and each new AdSystem replaces the previous one.
 */
package com.obvovel.adsystem;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * Holds the activity, the parameters and the Communicator that modules (DLC) are built with,
 * builds the providers, forwards the activity lifecycle to them and asks for the runtime
 * permissions the manifest declares.
 */
public class AdSystem {

    /**
     * Fully qualified class names, with nested classes written using $ as Class.forName expects;
     * each needs a public no-argument constructor and must yield a Provider.Factory.
     */
    private static final String[] PROVIDER_FACTORIES = {"com.obvovel.adproviders.AdColony$Factory"};
    /**
     * Identifies this request in the activity's permission result callback.
     */
    private static final int PERMISSION_REQUEST_CODE = 66400;
    /**
     * Set by the constructor to the most recently built AdSystem; Provider.GetAdSystem reads it.
     */
    private static AdSystem instance = null;

    public enum EMarket {
        GOOGLE,
        AMAZON
    }

    public interface PermissionDialogListener {
        void OnRequestPermissionDialog(String permission, Runnable onSuccess, Runnable onFailure);
    }

    public interface IAdSystemNotification {
        void OnCreate();
        void OnStart();
        void OnResume();
        void OnPause();
        void OnStop();
        void OnDestroy();
        void OnActivityResult(int requestCode, int resultCode, Intent data);
    }

    @NonNull
    private final Activity activity;
    @NonNull
    private final Map<Integer, Object> parameters;
    @Nullable
    private final PermissionDialogListener permissionDialogListener;
    @NonNull
    private final Communicator communicator;
    @NonNull
    private final List<Provider> providers = new LinkedList<>();
    @NonNull
    private final Handler uiHandler = new Handler(Looper.getMainLooper());

    public AdSystem(@NonNull Activity activity, @NonNull Map<Integer, Object> parameters,
                    @Nullable PermissionDialogListener permissionDialogListener) {
        // Set first so providers built in the loop below can already reach this object through
        // Instance(); the fields they would read are assigned before the loop.
        instance = this;
        this.activity = activity;
        this.parameters = parameters;
        this.permissionDialogListener = permissionDialogListener;
        // Built before the providers, so its start request is queued on the worker before any
        // provider exists.
        communicator = new Communicator(this);
        for (int i = 0; i < PROVIDER_FACTORIES.length; i++) {
            try {
                // The loop index i is passed to Build as which. A class that is missing, has no
                // such constructor or fails to instantiate is skipped by the catch, and a factory
                // returning null adds no provider.
                Provider.Factory factory = (Provider.Factory) Class.forName(PROVIDER_FACTORIES[i]).getConstructor().newInstance();
                Provider provider = factory.Build(parameters, i);
                if (provider != null) providers.add(provider);
            } catch (ReflectiveOperationException e) {
            }
        }
        // Starts the permission chain at index 0 with an empty accepted list.
        RequestPermissions(MissingPermissions(), 0, new ArrayList<String>());
    }

    public static AdSystem Instance() {
        return instance;
    }

    @NonNull
    public Activity GetActivity() {
        return activity;
    }

    @NonNull
    public Map<Integer, Object> GetParameters() {
        return parameters;
    }

    @NonNull
    public Communicator GetCommunicator() {
        return communicator;
    }

    /** The provider that responds to the name, or null. */
    @Nullable
    public Provider GetProvider(@NonNull String name) {
        // The first match in list order wins, so if two providers answer the same name, the one
        // from the earlier factory is returned.
        for (Provider provider : providers)
            if (provider.RespondsTo(name)) return provider;
        return null;
    }

    /** Runs the callback on the UI thread. */
    public void AddCallback(@NonNull Runnable callback) {
        uiHandler.post(callback);
    }

    @NonNull
    private List<String> MissingPermissions() {
        List<String> missing = new ArrayList<>();
        try {
            String[] declared = activity.getPackageManager()
                .getPackageInfo(activity.getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions;
            // Keeps each declared permission that is not yet granted; a null array (none declared)
            // or an unknown package name gives an empty list.
            if (declared != null) for (String permission : declared)
                if (activity.checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) missing.add(permission);
        } catch (PackageManager.NameNotFoundException e) {
        }
        return missing;
    }

    /** Asks the listener about each permission in turn, then requests those it let through. */
    private void RequestPermissions(@NonNull final List<String> missing, final int index, @NonNull final List<String> accepted) {
        // Once every index is handled, the accepted permissions go out in one system request, and
        // none accepted means no request. For example, with missing [A, B] where the listener
        // accepts A and declines B, index 0 adds A, index 1 skips B, and index 2 requests [A].
        if (index == missing.size()) {
            if (!accepted.isEmpty())
                activity.requestPermissions(accepted.toArray(new String[accepted.size()]), PERMISSION_REQUEST_CODE);
            return;
        }
        final String permission = missing.get(index);
        // One runnable serves both a declined permission and the no-listener case: it moves to the
        // next index without adding.
        Runnable onFailure = new Runnable() {
            @Override
            public void run() {
                RequestPermissions(missing, index + 1, accepted);
            }
        };
        // Without a listener nothing is accepted, so no permission is ever requested.
        if (permissionDialogListener == null) {
            onFailure.run();
            return;
        }
        // The chain advances only when the listener runs one of the two runnables; until it does,
        // later permissions are not asked and no request is made.
        permissionDialogListener.OnRequestPermissionDialog(permission, new Runnable() {
            @Override
            public void run() {
                accepted.add(permission);
                RequestPermissions(missing, index + 1, accepted);
            }
        }, onFailure);
    }

    /**
     * Only providers that implement IAdSystemNotification receive lifecycle calls; the others are
     * skipped.
     */
    private void Notify(@NonNull NotificationCall call) {
        for (Provider provider : providers)
            if (provider instanceof IAdSystemNotification) call.On((IAdSystemNotification) provider);
    }

    private interface NotificationCall {
        void On(IAdSystemNotification notification);
    }

    public void OnCreate() {
        Notify(n -> n.OnCreate());
    }

    public void OnStart() {
        Notify(n -> n.OnStart());
    }

    public void OnResume() {
        Notify(n -> n.OnResume());
    }

    public void OnPause() {
        Notify(n -> n.OnPause());
    }

    public void OnStop() {
        Notify(n -> n.OnStop());
    }

    public void OnDestroy() {
        Notify(n -> n.OnDestroy());
    }

    public void OnActivityResult(final int requestCode, final int resultCode, final Intent data) {
        Notify(n -> n.OnActivityResult(requestCode, resultCode, data));
    }
}
