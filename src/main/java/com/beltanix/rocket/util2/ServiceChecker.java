/*
 * Checks whether a service is running by asking ActivityManager for the running services and
 * comparing each one's class name with the given fully qualified name.
 */
package com.beltanix.rocket.util2;

import android.app.ActivityManager;
import android.content.Context;

import java.util.Iterator;
import java.util.List;

public class ServiceChecker {

	/**
	 * 检测服务是否存活
	 */
	public static boolean isServiceRunning(String serviceClassName, Context context) {
		boolean isRunning = false;

		ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		// Only the first 100 running services are examined, so a match beyond that reports false.
		List<ActivityManager.RunningServiceInfo> serviceList = activityManager.getRunningServices(100);
		for (Iterator<ActivityManager.RunningServiceInfo> i = serviceList.iterator(); i.hasNext();) {
			ActivityManager.RunningServiceInfo runningserviceInfo = i.next();
			if (runningserviceInfo.service.getClassName().equals(serviceClassName)) {
				isRunning = true;
				break;
			}
		}

		return isRunning;
	}
}
