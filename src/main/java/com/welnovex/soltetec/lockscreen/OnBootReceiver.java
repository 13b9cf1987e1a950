/*
 * Starts LockscreenService when the broadcast it is registered for arrives, then shows a long
 * toast with the reboot text.
 */
package com.welnovex.soltetec.lockscreen;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

import com.welnovex.soltetec.R;

public class OnBootReceiver extends BroadcastReceiver {
	
	private static final int PERIOD = 300000; // 5 mins (1 min = 60000)
	
	
	@Override
	public void onReceive(Context context, Intent intent) {
		// Uses startService.
		context.startService(new Intent(context, LockscreenService.class));
		
		Toast.makeText(context, context.getResources().getString(R.string.reboot), Toast.LENGTH_LONG).show();
	}

}
