/*
 * Stand-in for the interstitial ad SDK (an ad service, not rebuilt): once ads are loaded for an
 * initialised AdManager it shows a plain placeholder ad in a dialog. A tap on it reports
 * onSpotClick, closing it onSpotClosed; without loaded ads it reports onShowFailed.
 */
package aagcc.ffd.ggi.st;

import aagcc.ffd.ggi.AdManager;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

public class SpotManager {
	private static SpotManager instance = null;
	private final Context context;
	private boolean loaded = false;

	private SpotManager(Context context) {
		this.context = context;
	}

	public static synchronized SpotManager getInstance(Context context) {
		if (instance == null) instance = new SpotManager(context.getApplicationContext());
		return instance;
	}

	public void loadSpotAds() {
		loaded = AdManager.getInstance(context).isInitialized();
	}

	public void showSpotAds(Context context, final SpotDialogListener listener) {
		if (!loaded) {
			listener.onShowFailed();
			return;
		}
		Dialog dialog = new Dialog(context);
		TextView ad = new TextView(context);
		ad.setText("Ad");
		ad.setTextSize(32f);
		ad.setTextColor(Color.WHITE);
		ad.setBackgroundColor(0xFF1565C0);
		ad.setGravity(Gravity.CENTER);
		ad.setMinimumWidth(600);
		ad.setMinimumHeight(400);
		ad.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				listener.onSpotClick(false);
			}
		});
		dialog.setContentView(ad);
		dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface d) {
				listener.onSpotClosed();
			}
		});
		dialog.show();
		listener.onShowSuccess();
	}
}
