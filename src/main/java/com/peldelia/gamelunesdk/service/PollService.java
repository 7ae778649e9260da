/*
 * A service that gives no binder: onBind always returns null. actionExtraKey and defaultMode are
 * public static values.
 */
package com.peldelia.gamelunesdk.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class PollService extends Service {
	public static String actionExtraKey = "action";
	public static int defaultMode = 1;
	
	@Override
	public IBinder onBind(Intent intent) {		
		intent.getIntExtra(actionExtraKey, 0);
		int mode = defaultMode;
		return null;
	}
}
