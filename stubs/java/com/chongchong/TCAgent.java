/*
 * Stand-in for the analytics service, not rebuilt: each event is written to the log under the
 * tag "TCAgent".
 */
package com.chongchong;

import android.content.Context;
import android.util.Log;

public class TCAgent {
	public static void onEvent(Context context, String eventId) {
		Log.i("TCAgent", eventId);
	}
}
