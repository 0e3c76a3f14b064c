/*
 * Extends the trip-mode view contract with a dialog call and register and unregister calls for a
 * ping-speed receiver.
 */
package ie.velvinor.delphinus.activity;

import android.content.DialogInterface;

public interface IPerformanceModeView extends ITripModeView {

	void showDialog(int exceededTitle, int presetText,
			DialogInterface.OnClickListener onClickListener);
	
	void unregisterPingSpeedReceiver();
	
	void registerPingSpeedReceiver();
}
