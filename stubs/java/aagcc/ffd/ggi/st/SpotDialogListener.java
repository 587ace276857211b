/*
 * Stand-in for the interstitial ad SDK's listener interface (an ad service, not rebuilt).
 */
package aagcc.ffd.ggi.st;

public interface SpotDialogListener {
	void onShowSuccess();

	void onShowFailed();

	void onSpotClosed();

	void onSpotClick(boolean isWebPath);
}
