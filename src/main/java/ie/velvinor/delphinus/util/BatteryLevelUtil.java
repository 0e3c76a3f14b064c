package ie.velvinor.delphinus.util;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;

public class BatteryLevelUtil {

    /**
     * Gets the battery level as a percentage from a battery changed intent.
     * @param intent the sticky battery changed intent
     * @return the battery level in percent
     */
    public static float getBatteryLevel(Intent intent) {

        float batteryLevelPct;
        int batteryLevel;
        int batteryScale;

        // Missing extras default to 1, so an intent without level and scale reports 100. Example:
        // level 45, scale 100 gives 0.45, returned as 45.
        batteryLevel = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, 1);
        batteryScale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, 1);
        batteryLevelPct = ((float) batteryLevel / (float) batteryScale);
        return batteryLevelPct*100;

    }

    /**
     * Gets the battery level in real time.
     * @param context the UI context
     * @return the battery level in percent
     */
    public static float getRealTimeBatteryLevel(Context context){

        // Registering a null receiver only returns the last sticky battery intent; nothing is
        // subscribed.
        Intent batteryStatus = context.registerReceiver(null,
                new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        return BatteryLevelUtil.getBatteryLevel(batteryStatus);
    }

    /**
     * Check if the device is charging.
     * @param context the UI context
     * @return true if the device is charging, false if it isn't.
     */
    public static boolean isCharging(Context context){

        Intent batteryStatus = context.registerReceiver(null,
                new IntentFilter(Intent.ACTION_BATTERY_CHANGED));

        int status = batteryStatus.getIntExtra(BatteryManager.EXTRA_STATUS,
                -1);

        // A full battery counts as charging, so isCritical is false while full on power.
        return status == BatteryManager.BATTERY_STATUS_CHARGING
                || status == BatteryManager.BATTERY_STATUS_FULL;
    }

    /**
     * Check if the device is not charging and is at or below 10% battery level.
     * @param context the UI context
     * @return true if the battery level is critical
     */
    public static boolean isCritical(Context context){

        // The bound is inclusive: exactly 10% while not charging is critical.
        return getRealTimeBatteryLevel(context) <= 10f && !isCharging(context);

    }

}
