/*
 * Builds a ping's state flags: getInstance reads the ping's battery level, falling back to a live
 * reading from the application context when the stored text does not parse, and adds one battery
 * flag. getPendingInstance skips the battery check. Callers chain decorate with the public
 * constants and finish with build, which returns the same ping it was given.
 */
package ie.velvinor.delphinus.domain.decorators;

import ie.velvinor.delphinus.DelphinusApplication;
import ie.velvinor.delphinus.domain.SinglePing;
import ie.velvinor.delphinus.util.BatteryLevelUtil;

public class PingStateDecorator {

    /**
     * Each constant is a distinct power of two, so a state built from distinct flags can be tested
     * bit by bit.
     */
    public static int ALERT_MODE = 1;
    public static int PERF_MODE = 2;
    private static int BATTERY_LOW = 4;
    private static int BATTERY_EXCEED_THRESHOLD = 8;
    public static int EMERGENCY_CALL = 16;
    public static int ASSISTANCE_CALL = 32;
    public static int LAND_CALL = 64;
    public static int FLAG_ALPHA_ACTIVE = 128;
    public static int LOWER_FLAG_ALPHA = 256;
    public static int RAISE_FLAG_ALPHA = 512;

    private final SinglePing ping;

    private PingStateDecorator(SinglePing ping) {
        this.ping = ping;
    }

    public static PingStateDecorator getInstance(SinglePing ping) {
        float batteryLevel;
        try {
            // A null or non-numeric string throws here and is caught, so the live battery reading
            // is used instead.
            batteryLevel = Float.parseFloat(ping.getBatteryLevel());
        } catch (Exception e) {
            batteryLevel = BatteryLevelUtil.getRealTimeBatteryLevel(DelphinusApplication.getContext());
        }

        PingStateDecorator pingStateDecorator = new PingStateDecorator(ping);

        // For example, "25" adds BATTERY_LOW (4) and "5" adds BATTERY_EXCEED_THRESHOLD (8).
        if (batteryLevel <= 30 & (batteryLevel > 10)) {
            pingStateDecorator.decorate(BATTERY_LOW);
        } else if (batteryLevel < 10) {
            pingStateDecorator.decorate(BATTERY_EXCEED_THRESHOLD);
        }
        return pingStateDecorator;
    }

    public static PingStateDecorator getPendingInstance(SinglePing ping) {
        PingStateDecorator pingStateDecorator = new PingStateDecorator(ping);
        return pingStateDecorator;
    }

    public PingStateDecorator decorate(int state) {
        // Flags are combined by addition, so distinct flags applied once each equal their bitwise
        // OR; for example, 4 then 16 gives 20.
        ping.setPingState(ping.getPingState() + state);
        return this;
    }

    public SinglePing build() {
        return ping;
    }

}
