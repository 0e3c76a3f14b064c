/*
 * Reports an emergency or assistance call made outside a trip. It combines the given location fix
 * with live battery, network and signal readings and the signed-in user's id, then posts the
 * result through the inherited serviceClient.
 */
package ie.velvinor.jalmeria.tasks;

import android.content.Context;
import android.location.Location;

import ie.velvinor.delphinus.DelphinusApplication;
import ie.velvinor.delphinus.domain.decorators.PingStateDecorator;
import ie.velvinor.delphinus.task.DelphinusRoboAsyncTask;
import ie.velvinor.delphinus.util.BatteryLevelUtil;
import ie.velvinor.jalmeria.model.Loc;
import ie.velvinor.jalmeria.model.OutOfTripEmergencyCall;
import ie.velvinor.jalmeria.utils.SMSClient;

public class OutOfTripEmergencyCallTask  extends DelphinusRoboAsyncTask<Void> {

    private static final String TAG = OutOfTripEmergencyCallTask.class.getSimpleName();

    protected SMSClient smsClient;

    private final Location location;
    private final int type;
    private final String typeString;
    private final String number;
    private final String appVersion;
    private final String locationDateTime;

    public OutOfTripEmergencyCallTask(Context context, Location theLocation, String appVersion, String locationDateTime, int theType, String theNumber) {
        // Uses the context-only constructor, so no command or progress dialog follows the call.
        super(context);
        this.location = theLocation;
        this.type = theType;
		// A bit test: the type is an emergency call only if every bit of EMERGENCY_CALL is set in
		// theType. Any other value, including 0, maps to "ASSISTIVE_SERVICE".
		this.typeString = ((PingStateDecorator.EMERGENCY_CALL & theType) == PingStateDecorator.EMERGENCY_CALL) ? "EMERGENCY_SERVICE" : "ASSISTIVE_SERVICE";
        this.number = theNumber;
        this.appVersion = appVersion;
        this.locationDateTime = locationDateTime;
        this.smsClient = SMSClient.getInstance();
    }

    @Override
    public Void doCall() {

        OutOfTripEmergencyCall oop = new OutOfTripEmergencyCall();
        // Battery, network and signal are read when doCall runs, which may be later than the time
        // in locationDateTime.
        oop.setBattery(BatteryLevelUtil.getRealTimeBatteryLevel(context));
        // Heading is set only when the fix carries a bearing. Otherwise it keeps the object's
        // default.
        if (location.hasBearing()) {
            oop.setHeading(location.getBearing());
        }
        oop.setHorizontalAccuracy(location.getAccuracy());
        oop.setLocation(new Loc(location.getLatitude(), location.getLongitude()));
        oop.setNetwork(this.getNetworkName());
        oop.setNumberDialled(number);
        oop.setSignalStrength(this.getSignalStrength());
        oop.setType(this.typeString);
        oop.setAppVersion(this.appVersion);
        oop.setLocationDateTime(locationDateTime);
        // Requires a signed-in user, because the returned user is dereferenced directly.
        oop.setUserId(DelphinusApplication.getSignedInUser().getUserId());

        serviceClient.createOutOfTripEmergencyCall(oop);

        return null;
    }

}
