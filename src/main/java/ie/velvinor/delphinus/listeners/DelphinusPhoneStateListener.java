package ie.velvinor.delphinus.listeners;

import android.telephony.PhoneStateListener;
import android.telephony.SignalStrength;

/**
 * Keeps the latest mobile signal strength in a static field, for the pings to report. The value is
 * the GSM signal strength in ASU (0-31); 99 means not known yet or not detectable.
 */
public class DelphinusPhoneStateListener extends PhoneStateListener {

    private static int signalStrength = 99;

    public DelphinusPhoneStateListener() {

    }

    @Override
    public void onSignalStrengthsChanged(SignalStrength theSignalStrength) {
        super.onSignalStrengthsChanged(theSignalStrength);
        signalStrength = theSignalStrength.getGsmSignalStrength();
    }

    public static int getSignalStrength() {
        return signalStrength;
    }
}
