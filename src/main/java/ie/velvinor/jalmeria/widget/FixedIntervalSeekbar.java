package ie.velvinor.jalmeria.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.SeekBar;

/**
 * The seek bar of FixedIntervalLayout. The layout's listener snaps its progress to the fixed
 * tracking intervals 0, 50 and 100.
 */
public class FixedIntervalSeekbar extends SeekBar {

    public FixedIntervalSeekbar(Context context) {
        super(context);
    }

    public FixedIntervalSeekbar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public FixedIntervalSeekbar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
