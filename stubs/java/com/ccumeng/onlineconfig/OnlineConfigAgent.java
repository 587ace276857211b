/*
 * Stand-in for the online (remote) configuration service, not rebuilt: the values come from a
 * local store, the shared preferences file "online_config" that a run or test fills; "" when
 * unset.
 */
package com.ccumeng.onlineconfig;

import android.content.Context;

public class OnlineConfigAgent {
	private static final OnlineConfigAgent instance = new OnlineConfigAgent();

	public static OnlineConfigAgent getInstance() {
		return instance;
	}

	public String getConfigParams(Context context, String key) {
		return context.getSharedPreferences("online_config", Context.MODE_PRIVATE).getString(key, "");
	}
}
