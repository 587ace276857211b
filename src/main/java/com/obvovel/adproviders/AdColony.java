/*
 * Adapts the AdColony SDK to the ad system's Provider interface. Factory builds it only when an
 * AdColony app ID is configured. The constructor configures the SDK on the UI thread with a
 * version and store string. GetParameters reports the IDs and zone status as JSON, only resume and
 * pause are passed on to the SDK, and the other hooks do nothing.
 */
package com.obvovel.adproviders;

import android.content.Intent;
import android.support.annotation.Keep;
import android.support.annotation.NonNull;

import com.obvovel.adsystem.AdSystem;
import com.obvovel.adsystem.Parameters;
import com.obvovel.adsystem.Provider;
import com.obvovel.adsystem.Utils;

import java.util.Map;

import org.json.JSONObject;

@Keep
class AdColony extends Provider implements AdSystem.IAdSystemNotification {

	@NonNull private final Map<Integer, Object> parameters;
	private boolean initialized = false;

	@Keep
	public static class Factory implements Provider.Factory {
		@Override
		@Keep
		public Provider Build(@NonNull Map<Integer, Object> parameters, int which) {
			// Returning null tells the caller to skip this provider. The which argument is not
			// used.
			if (parameters.get(Parameters.EKey.ADCOLONY_APP_ID) != null) return new AdColony(parameters);
			return null;
		}//Build
	}//Factory

	private AdColony(@NonNull final Map<Integer, Object> parameters) {
		super("AdColony");
		this.parameters = parameters;
		// This gives a string such as "version:1.2,store:google". Any market other than GOOGLE is
		// labelled amazon.
		final String settings = new StringBuilder()
			.append("version:").append(GetAplicationVersion())
			.append(",store:").append(GetDeviceMarket() == AdSystem.EMarket.GOOGLE? "google" : "amazon")
			.toString();
		Utils.RunOnUiThreadSync(GetAdSystem().GetActivity(), new Runnable() {
			@Override
			public void run() {
				com.jirbo.adcolony.AdColony.configure(
					GetAdSystem().GetActivity(),
					settings,
					(String)parameters.get(Parameters.EKey.ADCOLONY_APP_ID),
					(String)parameters.get(Parameters.EKey.ADCOLONY_VIDEO_ZONE_ID));
				// This is set only after configure returns without throwing, so a failed configure
				// leaves the status at not-initialized.
				initialized = true;
			}
		});
	}//AdColony::AdColony

	@Override
	@NonNull
	public JSONObject GetParameters(@NonNull JSONObject result) {
		JSONObject parameters = Utils.JSONEmptyIfNull(result);
		Utils.JSONPut(parameters, "App ID", this.parameters.get(Parameters.EKey.ADCOLONY_APP_ID));
		String zoneID = (String)this.parameters.get(Parameters.EKey.ADCOLONY_VIDEO_ZONE_ID);
		if (zoneID != null)
			Utils.JSONPut(parameters, "Video Zone ID", zoneID);
		// With no zone, the status is advertiser-only once configured, or not-initialized before
		// that. With a zone, the SDK reports the status.
		Utils.JSONPut(parameters, "Status", zoneID == null?
			(initialized? "advertiser-only" : "not-initialized") : com.jirbo.adcolony.AdColony.statusForZone(zoneID));
		return parameters;
	}//AdColony::GetParameters

	@Override protected void OnDeviceIdGenerated(@NonNull String deviceId) {}
	@Override public void OnAdvertisingIdReceived() {}
	@Override public void OnCreate() {}
	@Override public void OnStart() {}
	@Override public void OnResume() {
		com.jirbo.adcolony.AdColony.resume(GetAdSystem().GetActivity());
	}//AdColony::OnResume
	@Override public void OnPause() {
		com.jirbo.adcolony.AdColony.pause();
	}//AdColony::OnPause
	@Override public void OnStop() {}
	@Override public void OnDestroy() {}
	@Override public void OnActivityResult(int requestCode, int resultCode, Intent data) {}
	@Override public boolean RespondsTo(@NonNull String provider) {
		// The name is trimmed and compared without case, so " adcolony " matches.
		return provider.trim().compareToIgnoreCase(GetName()) == 0;
	}//AdColony::RespondsTo

}
