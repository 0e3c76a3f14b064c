package ie.velvinor.delphinus.receivers;

import android.content.Context;
import android.content.Intent;

/**
 * Target of the location updates requested for a track-only (performance) trip. The base class
 * stores each accurate fix and decides when to send; nothing else is done per broadcast.
 */
public class TrackOnlyModeLocationChangedReceiver extends AbstractTrackOnlyModeLocationChangedReciever {

    @Override
    public void doOnReceive(final Context context, final Intent intent) {
    }
}
