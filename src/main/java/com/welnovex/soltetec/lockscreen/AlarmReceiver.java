/*
 * On each broadcast received, starts LockscreenService unless a running service with its class
 * name is already listed.
 */
package com.welnovex.soltetec.lockscreen;

import android.app.ActivityManager;
import android.app.ActivityManager.RunningServiceInfo;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class AlarmReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {

		// Any exception from the check or the start is only printed, so onReceive always returns
		// normally.
		try {
			if (!isMyServiceRunning(context)) {
				context.startService(new Intent(context, LockscreenService.class));
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private boolean isMyServiceRunning(Context context) {
		ActivityManager manager = (ActivityManager)context.getSystemService(Context.ACTIVITY_SERVICE);
		String serviceName = LockscreenService.class.getName();
		// Integer.MAX_VALUE requests every running service the platform reports; the first
		// class-name match returns true, and an empty list gives false.
		for (RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
		    if (serviceName.equals(service.service.getClassName())) {
		        return true;
		    }
		}
		return false;
	}

}
