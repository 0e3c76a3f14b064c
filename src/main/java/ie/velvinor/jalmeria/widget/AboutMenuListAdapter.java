/*
 * Sets the broadcast action and extra name that the list adapter uses to send the position of a
 * touched about-menu row locally.
 */
package ie.velvinor.jalmeria.widget;

import android.content.Context;
import android.support.v4.content.LocalBroadcastManager;

import java.util.List;

public class AboutMenuListAdapter extends BasicJalmeriaBroadcastListAdapter {
    
    public AboutMenuListAdapter(Context context, int resource, List<String> objects, LocalBroadcastManager localBroadcastManager) {
        super(context, resource, objects, localBroadcastManager);
        broadcastAction = "jalmeria.ACTION_ABOUT_MENU_POSITION"; 
        broadcastExtra = "jalmeria.EXTRA_ABOUT_MENU_POSITION";
    }
}
