/*
 * Stand-in for the AdColony ad SDK (an ad service, not rebuilt): it records the configuration
 * and the paused state and answers the zone status from them. It shows no ads.
 */
package com.jirbo.adcolony;

import android.app.Activity;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

public class AdColony {
	private static final Set<String> zones = new HashSet<>();
	private static boolean paused = false;

	public static void configure(Activity activity, String clientOptions, String appId, String... zoneIds) {
		zones.clear();
		zones.addAll(Arrays.asList(zoneIds));
		paused = false;
	}

	/** "invalid" for a zone that was not configured, "off" while paused, else "active". */
	public static String statusForZone(String zoneId) {
		if (!zones.contains(zoneId)) return "invalid";
		return paused ? "off" : "active";
	}

	public static void resume(Activity activity) {
		paused = false;
	}

	public static void pause() {
		paused = true;
	}
}
