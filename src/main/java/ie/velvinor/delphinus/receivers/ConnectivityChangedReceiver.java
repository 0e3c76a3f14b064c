/*
 * Reacts to connectivity changes. When a network is connected it logs a connected event and starts
 * the service that commits pending trip data. Otherwise it logs a disconnected event only when a
 * network is known and is neither connected nor connecting.
 */
package ie.velvinor.delphinus.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import ie.velvinor.delphinus.logger.JalmeRiaEventLogger;
import ie.velvinor.delphinus.services.CommitPendingTripDataService;

public class ConnectivityChangedReceiver  extends BroadcastReceiver {
	public static boolean isEnabled = false;
	
	
	@Override
	public void onReceive(Context context, Intent intent) {
		ConnectivityManager cm = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
	    // Returns null when there is no active network, which counts as not connected.
	    NetworkInfo netInfo = cm.getActiveNetworkInfo();
	    
	    boolean isConnected = false;
	    if (netInfo != null && netInfo.isConnected()) {
	    	isConnected = true;
	    }
	    
	    if (isConnected) {
	    	JalmeRiaEventLogger.logEvent(JalmeRiaEventLogger.LoggableEventEnum.ON_DATA_CONNECTED);
	    	Intent svcIntent = new Intent(context, CommitPendingTripDataService.class);
			context.startService(svcIntent);	
	    } else {
	    	// A null netInfo logs nothing. A network that is still connecting is also not logged
	    	// as disconnected.
	    	if (netInfo != null && !netInfo.isConnectedOrConnecting() && !netInfo.isConnected()) {
	    		JalmeRiaEventLogger.logEvent(JalmeRiaEventLogger.LoggableEventEnum.ON_DATA_DISCONNECTED);
	    	}
	    }
	}
}
