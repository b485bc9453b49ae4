/*
 * Keeps one broadcast receiver registered for the service's lifetime and hands screen and charger
 * broadcasts to ToggleUtils, which switches radios off and later restores them. The flag passed is
 * false for screen events and true for charger events, so each off call pairs with its matching
 * restore. The receiver is registered in onCreate and unregistered in onDestroy, so events arrive
 * only while the service runs, and binding returns null.
 */
package com.obvebex.sardow;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.IBinder;

public class ToggleService extends Service {

	// Screen events reach only receivers registered at run time
	private BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Runs on every event, before the action is checked, so the headset listener is set up
			// from the first broadcast of any kind.
			ToggleUtils.setBLEHeadsetListener(context);
			String action = intent.getAction();
			if (Intent.ACTION_SCREEN_OFF.equals(action)) {
				ToggleUtils.turnOffEverything(context, false);
			} else if (Intent.ACTION_SCREEN_ON.equals(action)) {
				ToggleUtils.turnOnWhatWasActive(context, false);
			} else if (Intent.ACTION_POWER_CONNECTED.equals(action)) {
				ToggleUtils.turnOffEverything(context, true);
			} else if (Intent.ACTION_POWER_DISCONNECTED.equals(action)) {
				ToggleUtils.turnOnWhatWasActive(context, true);
			}
		}
	};

	@Override
	public void onCreate() {
		super.onCreate();
		IntentFilter filter = new IntentFilter(Intent.ACTION_SCREEN_OFF);
		filter.addAction(Intent.ACTION_SCREEN_ON);
		filter.addAction(Intent.ACTION_POWER_CONNECTED);
		filter.addAction(Intent.ACTION_POWER_DISCONNECTED);
		registerReceiver(receiver, filter);
	}

	@Override
	public void onDestroy() {
		unregisterReceiver(receiver);
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
