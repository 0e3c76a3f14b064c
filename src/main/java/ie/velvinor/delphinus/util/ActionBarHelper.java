package ie.velvinor.delphinus.util;

import android.app.Activity;

public class ActionBarHelper {

	/**
	 * Rebuilds the activity's options menu, so items that depend on changed state are redrawn.
	 */
	public static void refreshActionBarMenu(Activity activity) {
		activity.invalidateOptionsMenu();
	}
}
