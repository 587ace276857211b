/*
 * Shows an explanatory dialog before a runtime permission is requested, serving the ad library's
 * permission-dialog hook. A static map ties each supported permission string to a message
 * resource. OnRequestPermissionDialog looks the permission up. It either reports failure at once,
 * or builds and shows an AlertDialog on the UI thread whose Continue button runs the success
 * callback.
 */
package com.obvovel.chinawall2;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.os.Build;
import android.view.Gravity;
import android.widget.TextView;

import com.obvovel.adsystem.AdSystem;

import java.util.HashMap;

public class CustomPermissionListener implements AdSystem.PermissionDialogListener {

    /**
     * Filled once when the class loads and only read afterwards; any permission not listed here
     * takes the failure path.
     */
    private static HashMap<String, Integer> permissionExplanations = new HashMap<>();
    static {
        permissionExplanations.put("android.permission.ACCESS_COARSE_LOCATION", R.string.access_coarse_location);
        permissionExplanations.put("android.permission.WRITE_EXTERNAL_STORAGE", R.string.write_external_storage);
    }

    private Activity activity;

    public CustomPermissionListener(Activity activity) {
        this.activity = activity;
    }

    @Override
    @TargetApi(Build.VERSION_CODES.M)
    public void OnRequestPermissionDialog(String permission, final Runnable onSuccess, final Runnable onFailure) {
        final Integer messageID = permissionExplanations.get(permission);

        // For an unlisted permission, onFailure runs synchronously on the calling thread and no
        // dialog appears; either callback may be null.
        if (messageID == null) {
            if (onFailure != null) {
                onFailure.run();
            }
        } else {
            // The Thread is only used as the Runnable for runOnUiThread and is never started; the
            // dialog must be built on the UI thread.
            activity.runOnUiThread(new Thread() {
                public void run() {
                    AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                    builder.setMessage(activity.getString(messageID));
                    builder.setPositiveButton(activity.getString(R.string.button_continue), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int i) {
                            if (onSuccess != null) {
                                onSuccess.run();
                            }
                        }
                    });
                    builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            if (onSuccess != null) {
                                onSuccess.run();
                            }
                        }
                    });

                    // Padding is given in dp, scaled by density and truncated by the int cast; at
                    // density 2.0 the left, top, right and bottom paddings become 46, 42, 44 and
                    // 10 px.
                    float density = activity.getApplicationContext().getResources().getDisplayMetrics().density;

                    TextView title = new TextView(builder.getContext());
                    title.setTextSize(18f);
                    title.setTextColor(0xFFFFFFFF);
                    title.setTypeface(null, Typeface.BOLD);
                    title.setGravity(Gravity.START);
                    title.setPadding((int) (23f * density), (int) (21f * density), (int) (22f * density), (int) (5f * density));
                    title.setText(activity.getString(R.string.permission_request_title));
                    title.setSingleLine(false);

                    // A custom TextView replaces the default title so it can be bold, white,
                    // multi-line and padded.
                    builder.setCustomTitle(title);

                    AlertDialog alertDialog = builder.create();
                    alertDialog.show();
                }
            });
        }
    }
}
