/*
 * Keeps the track-only frequency preference and its battery-usage text in step with a seek bar. A
 * value counts only when the bar sits exactly at 0, 50 or 100. Releasing the thumb snaps it to the
 * nearest of these. That snap re-enters onProgressChanged, which saves the new value and, during
 * an active track-only trip, asks the tracking orchestrator to apply the new interval.
 */
package ie.velvinor.jalmeria.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import ie.velvinor.delphinus.DelphinusApplication;
import ie.velvinor.delphinus.activity.DelphinusActivity;
import ie.velvinor.delphinus.repository.AppPreferences;
import ie.velvinor.delphinus.services.PerformanceTrackingServiceOrchestrator;
import ie.velvinor.jalmeria.flurry.FlurryAgentUtils;

import org.roboguice.shaded.goole.common.collect.ImmutableMap;

import jalmeria.R;

/**
 * Seek bar limited to three tracking frequencies, 0, 50 and 100. It shows the matching
 * battery-usage text and stores the choice in "jalmeria.PREFS_TRACK_ONLY_FREQUENCY". The host
 * context must be a DelphinusActivity, since it is cast to one when a drag starts.
 */
public class FixedIntervalLayout extends LinearLayout {

    public static final int DEFAULT_FREQUENCY = 50; // Medium frequency by default
    private TextView batteryUsage;
    private String batteryUsageLow;
    private String batteryUsageMedium;
    private String batteryUsageHigh;
    private FixedIntervalSeekbar fixedIntervalSeekbar;
    private AppPreferences appPreferences;
    private String batteryUsageLabel;

    public FixedIntervalLayout(Context context) {
        super(context);
        init(context);
    }

    public FixedIntervalLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public FixedIntervalLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    private void init(final Context context) {
        LayoutInflater.from(context).inflate(R.layout.fixed_interval_layout, this, true);

        appPreferences = AppPreferences.getInstance();

        // batteryUsageLabel is a format string; each level name is put into it once here, so all
        // three texts are ready before any change.
        batteryUsageLabel = context.getResources().getString(R.string.batteryUsageLabel);
        batteryUsageHigh = String.format(batteryUsageLabel, context.getResources().getString(R.string.batteryUsageHigh));
        batteryUsageMedium = String.format(batteryUsageLabel, context.getResources().getString(R.string.batteryUsageMedium));
        batteryUsageLow = String.format(batteryUsageLabel, context.getResources().getString(R.string.batteryUsageLow));

        fixedIntervalSeekbar = (FixedIntervalSeekbar) findViewById(R.id.fixedIntervalSeekbar);
        batteryUsage = (TextView) findViewById(R.id.batteryUsage);
        
        // The listener is attached before the initial setProgress calls at the end of init, so
        // those calls also run onProgressChanged whenever they move the bar.
        fixedIntervalSeekbar.setOnSeekBarChangeListener(
            new SeekBar.OnSeekBarChangeListener() {

                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    // In-between positions during a drag, such as 37, are ignored, but passing
                    // exactly 50 in the middle of a drag does count.
                    if (validInterval(progress)) {
                        int currentFrequency = appPreferences.getInt("jalmeria.PREFS_TRACK_ONLY_FREQUENCY");
                        // Skipping an unchanged value avoids rewriting the preference and
                        // re-applying the tracking interval when the bar settles on the value
                        // already stored.
                        if(currentFrequency != progress) {
                            setBatteryUsageBasedOnFrequency(progress);
                            appPreferences.put("jalmeria.PREFS_TRACK_ONLY_FREQUENCY", progress);
                            
                            // The orchestrator is told only while a track-only trip is running;
                            // otherwise only the preference changes.
                            if(DelphinusApplication.hasActiveTrackOnlyTrip()) {
                                PerformanceTrackingServiceOrchestrator.updateInterval();
                            }
                        }
                    }
                }

                private boolean validInterval(int progress) {
                    return (progress == 0 || progress == 50 || progress == 100);
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                    // The current screen name for the event comes from the host activity.
                    FlurryAgentUtils.logEvent("TrackingIntervalButton",
                            ImmutableMap.builder().put("Action", "Pressed")
                                    .put("CurrentScreen", ((DelphinusActivity) context).getFlurryEvent()).build());
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                    // Snapping to a valid value is what makes onProgressChanged save the choice.
                    seekBar.setProgress(nearestFixedInterval(seekBar.getProgress()));
                }
                
                private int nearestFixedInterval(int progress) {
                    // The boundaries are 0 to 24 snapping to 0, 25 to 74 snapping to 50, and 75
                    // and above snapping to 100; for example, 74 gives 50 and 75 gives 100.
                    return progress < 25 ? 0 : (progress >= 25 && progress < 75 ? 50 : 100);
                }
            }
        );
        
        // With a trip running, the bar shows the stored frequency; otherwise it is set to the
        // default, and through the listener that may overwrite a different stored value with 50.
        if(DelphinusApplication.hasActiveTrackOnlyTrip()) {
            int frequency = appPreferences.getInt("jalmeria.PREFS_TRACK_ONLY_FREQUENCY");
            fixedIntervalSeekbar.setProgress(frequency);
            // The text is also set directly, because setProgress gives no callback when the bar
            // already sits at that value.
            setBatteryUsageBasedOnFrequency(frequency);
        }
        else {
            fixedIntervalSeekbar.setProgress(DEFAULT_FREQUENCY); // medium by default
            setBatteryUsageBasedOnFrequency(DEFAULT_FREQUENCY);
        }
    }
    
    /**
     * Any other value, for example 30, leaves the current text unchanged.
     */
    private void setBatteryUsageBasedOnFrequency(int frequency) {
        if(frequency == 0) {
            batteryUsage.setText(batteryUsageLow);
        }
        else if(frequency == 50) {
            batteryUsage.setText(batteryUsageMedium);
        }
        else if(frequency == 100) {
            batteryUsage.setText(batteryUsageHigh);
        }
    }
}
