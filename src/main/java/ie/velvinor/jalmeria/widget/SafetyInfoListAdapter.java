/*
 * A broadcast list adapter for safety info that fixes the broadcast action and extra names used by
 * its base adapter.
 */
package ie.velvinor.jalmeria.widget;

import android.content.Context;
import android.support.v4.content.LocalBroadcastManager;

import java.util.List;

/**
 * Custom adapter for the SafetyInfoList listView
 *
 */
public class SafetyInfoListAdapter extends BasicJalmeriaBroadcastListAdapter {

    public SafetyInfoListAdapter(Context context, int resource, List<String> objects, LocalBroadcastManager localBroadcastManager) {
        super(context, resource, objects, localBroadcastManager);
        // The base adapter uses these two names for its broadcasts, so receivers must match these
        // exact strings.
        broadcastAction = "jalmeria.ACTION_SAFETY_INFO_POSITION";
        broadcastExtra = "jalmeria.EXTRA_SAFETY_INFO_POSITION";
    }

}
