/*
 * Kills the background processes of every running app except this one each time the screen turns
 * off, for as long as the service runs.
 */
package com.beltanix.rocket.service;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.IBinder;

import com.beltanix.rocket.util.TaskUtils;

public class AutoKillService extends Service {

	private ScreenOffReceiver screenOffReceiver;
	
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		screenOffReceiver = new ScreenOffReceiver();
		IntentFilter screenOffFilter = new IntentFilter(Intent.ACTION_SCREEN_OFF);
		// Screen-off broadcasts reach only receivers registered in code, so registration happens
		// here and is undone in onDestroy.
		registerReceiver(screenOffReceiver,screenOffFilter);
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		unregisterReceiver(screenOffReceiver);
		screenOffReceiver = null;
	}

	class ScreenOffReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			TaskUtils.killBackgroundApps(context);
		}
	}
}
