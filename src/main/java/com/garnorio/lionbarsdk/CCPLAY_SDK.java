/*
 * Wraps an ad SDK and an analytics agent for a host activity. init sets up the ad SDK, preloads
 * spot ads and reads three online parameters into static fields; until it runs, the defaults
 * apply: a threshold of 1, ads shown on create, and showing enabled. The lifecycle hooks route
 * through Crshow or Reshow to show, which displays a spot ad and reports show, close and click
 * events to analytics.
 */
package com.garnorio.lionbarsdk;

import aagcc.ffd.ggi.AdManager;
import aagcc.ffd.ggi.st.SpotDialogListener;
import aagcc.ffd.ggi.st.SpotManager;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import com.ccumeng.onlineconfig.OnlineConfigAgent;
import com.chongchong.TCAgent;

import java.util.Random;

public class CCPLAY_SDK {
	private final static String TAG = "CCPLAY_SDK";

	public static void ccplay_onCreate(Activity act) {
		Crshow(act);
	}

	public static void ccplay_onPause(Activity act) {

	}

	public static void ccplay_onDestroy() {

	}

	public static void ccplay_onResume(Activity act) {
		Reshow(act);
	}

	public void tes1() {
		if (ClickAd()) {
			tes2();
			return;
		}
		return;
	}

	public void tes2() {
		return;
	}

	private static final Random random = new Random();

	/**
	 * Draws 0 to 9 and returns true when the draw is below the threshold. With the default 1, only
	 * 0 passes (about 10%). A threshold of 5 gives 50%, 10 or more always passes, and 0 or less
	 * never does.
	 */
	public static boolean ClickAd() {
		int Max = 10;// 随机最大上限
		int Min = 1;// 未配置在线参数时的默认阈值
		int i = random.nextInt(Max);// 获得一个随机数

		return (i < getyoumiNum(Min));
	}

	/**
	 * A value of -1 means the online parameter was not loaded, so callers get their own default.
	 */
	private static int youmiNum = -1;
	/**
	 * Picks when the ad appears: false shows it from onCreate through Crshow, true shows it from
	 * onResume through Reshow.
	 */
	private static boolean youmiShowLoc = false;
	private static boolean youmiShow = true;

	private static int getyoumiNum(int _youmiNum) {
		if (youmiNum != -1)
			return youmiNum;
		else
			return _youmiNum;
	}

	public static void init(final Context mContext) {
		String appId = "YOUR_APP_ID";
		String appSecret = "YOUR_APP_SECRET";

		AdManager.getInstance(mContext).init(appId, appSecret, false);

		SpotManager.getInstance(mContext).loadSpotAds();

		// 获取在线参数
		String configParams = OnlineConfigAgent.getInstance()
				.getConfigParams(mContext, "youmiNum");
		// An empty value means the parameter is absent. A non-numeric value is logged and leaves
		// the threshold at -1.
		if (!configParams.equals("")) {
			try {
				youmiNum = new Integer(configParams);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		configParams = OnlineConfigAgent.getInstance().getConfigParams(
				mContext, "youmiShowLoc");
		// Any non-empty value other than "yes" turns this off.
		if (!configParams.equals("")) {
			youmiShowLoc = configParams.equals("yes");
		}

		configParams = OnlineConfigAgent.getInstance().getConfigParams(
				mContext, "youmiShow");
		if (!configParams.equals("")) {
			youmiShow = configParams.equals("yes");
		}

		int hits = 0;
		int misses = 0;
		// Samples ClickAd 10000 times and logs the hit/miss split; threshold 1 should give about
		// 1000 hits.
		for (int i = 0; i < 10000; i++) {
			if (ClickAd())
				hits++;
			else
				misses++;

		}
		Log.d(TAG, "d =" + hits + ",x=" + misses);

	}

	/**
	 * Exactly one of Reshow and Crshow acts for a given youmiShowLoc, so the ad shows once per
	 * cycle, not twice.
	 */
	public static void Reshow(final Context mContext) {
		if (youmiShowLoc)
			show(mContext);
	}

	public static void Crshow(final Context mContext) {
		if (!youmiShowLoc)
			show(mContext);
	}

	public static void show(Context mContext) {
		if (youmiShow)
			SpotManager.getInstance(mContext).showSpotAds(
					mContext,
					new SpotDialogListener() {

						@Override
						public void onShowSuccess() {
							// The cast needs mContext to be an Activity. The lifecycle entry
							// points always pass one.
							TCAgent.onEvent((Activity) mContext, "AdViewShow");
						}

						@Override
						public void onShowFailed() {
						}

						@Override
						public void onSpotClosed() {
							TCAgent.onEvent((Activity) mContext,
									"AdViewClosed");

						}

						@Override
						public void onSpotClick(boolean isWebPath) {
							TCAgent.onEvent((Activity) mContext, "AdViewClick");
						}
					});
	}
}
