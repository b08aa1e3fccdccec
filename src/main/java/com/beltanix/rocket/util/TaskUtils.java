/*
 * Reads running processes and memory figures. Process lists come from
 * AndroidProcesses.getRunningAppProcesses, and each process name is used as the package name.
 * Memory is the private dirty total from ActivityManager, converted from kilobytes to bytes.
 * getRunningApps adds a label, an icon and a user-or-system flag from PackageManager.
 * killBackgroundApps asks the system to kill every listed process except this app.
 */
package com.beltanix.rocket.util;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import com.jaredrummler.android.processes.AndroidProcesses;
import com.jaredrummler.android.processes.models.AndroidAppProcess;
import com.beltanix.rocket.R;
import com.beltanix.rocket.model.AppInfo;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class TaskUtils {

	public static ArrayList<AppInfo> getProcessList(Context context) {
		ActivityManager am = (ActivityManager) context
				.getSystemService(Context.ACTIVITY_SERVICE);
		List<AndroidAppProcess> runningInfos = AndroidProcesses.getRunningAppProcesses();
		ArrayList<AppInfo> appInfos = new ArrayList<AppInfo>();

		for (AndroidAppProcess info : runningInfos) {
			AppInfo appInfo = new AppInfo();
			appInfo.packageName = info.name;
			// One pid per call, so index 0 is its only result; for example 2048 KB becomes
			// 2,097,152 bytes.
			appInfo.memorySize = am
					.getProcessMemoryInfo(new int[] { info.pid })[0]
					.getTotalPrivateDirty() * 1024L;
			appInfos.add(appInfo);
		}
		return appInfos;
	}
	
	public static ArrayList<AppInfo> getRunningApps(Context context) {
		ActivityManager am = (ActivityManager) context
				.getSystemService(Context.ACTIVITY_SERVICE);
		List<AndroidAppProcess> runningInfos = AndroidProcesses.getRunningAppProcesses();
		PackageManager pm = context.getPackageManager();
		ArrayList<AppInfo> appInfos = new ArrayList<AppInfo>();

		for (AndroidAppProcess info : runningInfos) {
			AppInfo appInfo = new AppInfo();
			appInfo.packageName = info.name;
			appInfo.memorySize = am
					.getProcessMemoryInfo(new int[] { info.pid })[0]
					.getTotalPrivateDirty() * 1024L;
			try {
				ApplicationInfo applicationInfo = pm.getApplicationInfo(
						appInfo.packageName, 0);
				appInfo.appName = applicationInfo.loadLabel(pm).toString();
				appInfo.icon = applicationInfo.loadIcon(pm);
				// A user app is one without the FLAG_SYSTEM bit.
				appInfo.userApp = (applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) != ApplicationInfo.FLAG_SYSTEM;
			} catch (PackageManager.NameNotFoundException e) {
				appInfo.appName = appInfo.packageName;
				appInfo.icon = context.getResources().getDrawable(R.drawable.system_default);
				appInfo.userApp = false;
				e.printStackTrace();
			}
			appInfos.add(appInfo);
		}
		return appInfos;
	}

	public static int getRunningAppCount(Context context) {
		List<AndroidAppProcess> runningInfos = AndroidProcesses.getRunningAppProcesses();
		// Counts every listed process; the context is not used.
		return runningInfos.size();
	}
	
	public static long getAvailableMemory(Context context) {
		ActivityManager am = (ActivityManager) context
				.getSystemService(Context.ACTIVITY_SERVICE);
		ActivityManager.MemoryInfo outInfo = new ActivityManager.MemoryInfo();
		am.getMemoryInfo(outInfo);
		// Free memory in bytes as the system reports it.
		return outInfo.availMem;
	}

	public static long getTotalMemory(Context context) {
		long totalMemory = 0;
		// The reader is closed when the try ends, whether reading succeeds or throws.
		try (FileReader fr = new FileReader("/proc/meminfo")) {
			BufferedReader br = new BufferedReader(fr);
			// The first line of /proc/meminfo is MemTotal in kB; all its digits are joined and
			// scaled, so "MemTotal: 3867124 kB" becomes 3867124 × 1024. An IOException returns 0.
			String line = br.readLine();
			char[] digits = line.toCharArray();
			StringBuffer sb = new StringBuffer();
			for (char c : digits) {
				if (c >= '0' && c <= '9') {
					sb.append(c);
				}
			}
			totalMemory = Long.parseLong(sb.toString()) * 1024;
		} catch (IOException e) {
			e.printStackTrace();
		}
		return totalMemory;
	}
	
	public static void killBackgroundApps(Context context) {
		ActivityManager am = (ActivityManager) context
				.getSystemService(Context.ACTIVITY_SERVICE);
		List<AndroidAppProcess> runningInfos = AndroidProcesses.getRunningAppProcesses();
		for (AndroidAppProcess info : runningInfos) {
			// Skips only this app's own package; unlike cleanMemory, the lock list is not checked
			// here.
			if (!info.name.equals(context.getPackageName())) {
				am.killBackgroundProcesses(info.name);
			}
		}
	}
}
