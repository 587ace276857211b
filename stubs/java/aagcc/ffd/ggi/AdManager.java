/*
 * Stand-in for the interstitial ad SDK's manager (an ad service, not rebuilt): it only records
 * that the app initialised it.
 */
package aagcc.ffd.ggi;

import android.content.Context;

public class AdManager {
	private static AdManager instance = null;
	private boolean initialized = false;

	public static synchronized AdManager getInstance(Context context) {
		if (instance == null) instance = new AdManager();
		return instance;
	}

	public void init(String appId, String appSecret, boolean testMode) {
		initialized = true;
	}

	public boolean isInitialized() {
		return initialized;
	}
}
