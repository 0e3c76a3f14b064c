/*
 * Shows a label and a coloured dot describing location accuracy. When the battery is below 10% and
 * not charging, it shows the suspended state instead. A null location counts as searching.
 */
package ie.velvinor.delphinus.view;

import android.content.Context;
import android.location.Location;
import android.support.v4.content.res.ResourcesCompat;
import android.util.AttributeSet;

import ie.velvinor.delphinus.util.BatteryLevelUtil;

import jalmeria.R;

public class SignalStrengthTypedTextView extends TypefacedTextView {

    public SignalStrengthTypedTextView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
    }

    public void update(Location location) {
        // -1 marks "no location" and selects the searching state below.
        float acc = -1;

        if (location != null) {
            acc = location.getAccuracy();
        }

        // The low-battery check comes first, so it overrides any accuracy reading.
        if (!BatteryLevelUtil.isCharging(getContext()) && BatteryLevelUtil.getRealTimeBatteryLevel(getContext()) < 10.0f) {
            suspend(null);
        } else if (acc > -1 && acc <= 50) {
            setText(R.string.veryGood);
            setStrengthIndicator(R.drawable.signal_verygood_dot);
        } else if (acc > 50 && acc <= 250) {
            setText(R.string.OK);
            setStrengthIndicator(R.drawable.signal_ok_dot);
        } else if (acc > 250) {
            setText(R.string.poor);
            setStrengthIndicator(R.drawable.signal_poor_dot);
        } else if (acc == -1) {
            setText(R.string.searching);
            setStrengthIndicator(-1);
        } else {
            setText(R.string.off);
            setStrengthIndicator(R.drawable.signal_off_dot);
        }
    }

    /**
     * A resource id of -1 clears the left drawable instead of loading one.
     */
    private void setStrengthIndicator(final int res) {
        setCompoundDrawablesWithIntrinsicBounds(res != -1 ? ResourcesCompat.getDrawable(getResources(), res, null) : null, null, null, null);
    }

    public void suspend(final String msg) {
        setText(R.string.suspended);
        setStrengthIndicator(R.drawable.signal_off_dot);
    }
}
