/*
 * Static checks on process and service state through ActivityManager. Two methods scan the
 * running-service list for one fixed fully qualified class name each, and one scans the running
 * app processes for this package at foreground importance. No method keeps state between calls.
 */
package ie.velvinor.delphinus.util;

import android.app.ActivityManager;
import android.content.Context;

import java.util.List;

public class ServiceHelper {

	public static boolean isTrackingServiceRunning(Context ctx) {

		ActivityManager manager = (ActivityManager) ctx.getSystemService(Context.ACTIVITY_SERVICE);
		// Passing Integer.MAX_VALUE as the limit asks for every running service, so no match is
		// lost to a cap; the loop returns at the first class name that matches.
		for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
			if ("ie.velvinor.delphinus.services.TrackTripService".equals(service.service.getClassName())) {
				return true;
			}
		}
		return false;
	}

	public static boolean isPerformanceTrackingServiceRunning(Context ctx) {

		ActivityManager manager = (ActivityManager) ctx.getSystemService(Context.ACTIVITY_SERVICE);
		for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
			if ("ie.velvinor.delphinus.services.TrackPerformanceTripService".equals(service.service.getClassName())) {
				return true;
			}
		}
		return false;
	}

	public static boolean isAppInTheForeground(Context ctx) {

		boolean foreground = false;
		ActivityManager activityManager = (ActivityManager) ctx.getSystemService(Context.ACTIVITY_SERVICE);
		List<ActivityManager.RunningAppProcessInfo> runningProcesses = activityManager.getRunningAppProcesses();
		// getRunningAppProcesses may return null, in which case the result stays false.
		if (runningProcesses != null) {
			String packageName = ctx.getPackageName();
			for (ActivityManager.RunningAppProcessInfo processInfo : runningProcesses) {
				if (processInfo.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
					// Only a process whose name equals the package name counts, so another process
					// of the same app with a different name is not seen as foreground.
					if (processInfo.processName.equals(packageName)) {
						foreground = true;
						break;
					}
				}
			}
		}
		return foreground;
	}
}
