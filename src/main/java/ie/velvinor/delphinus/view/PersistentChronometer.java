package ie.velvinor.delphinus.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * A chronometer on the wall clock: its base is a System.currentTimeMillis() value, so a base saved
 * with a trip still gives the right elapsed time after the app restarts. While running it calls
 * the tick listener once a second; the listener sets the text.
 */
public class PersistentChronometer extends TextView {

    private static final long TICK_INTERVAL = 1000;

    public interface OnChronometerTickListener {
        void onChronometerTick(PersistentChronometer chronometer);
    }

    private long base;
    private boolean running;
    private OnChronometerTickListener onChronometerTickListener;

    private final Runnable tickRunnable = new Runnable() {
        @Override
        public void run() {
            if (running) {
                dispatchChronometerTick();
                postDelayed(this, TICK_INTERVAL);
            }
        }
    };

    public PersistentChronometer(Context context) {
        super(context);
        base = System.currentTimeMillis();
    }

    public PersistentChronometer(Context context, AttributeSet attrs) {
        super(context, attrs);
        base = System.currentTimeMillis();
    }

    public PersistentChronometer(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        base = System.currentTimeMillis();
    }

    public void setBase(long base) {
        this.base = base;
        dispatchChronometerTick();
    }

    public long getBase() {
        return base;
    }

    public void setOnChronometerTickListener(OnChronometerTickListener listener) {
        this.onChronometerTickListener = listener;
    }

    public void start() {
        if (!running) {
            running = true;
            post(tickRunnable);
        }
    }

    public void stop() {
        running = false;
        removeCallbacks(tickRunnable);
    }

    /**
     * Stops ticking but first shows the elapsed time once, so the display stays at the time the
     * trip had reached.
     */
    public void suspend() {
        stop();
        dispatchChronometerTick();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        removeCallbacks(tickRunnable);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (running) {
            removeCallbacks(tickRunnable);
            post(tickRunnable);
        }
    }

    private void dispatchChronometerTick() {
        if (onChronometerTickListener != null) {
            onChronometerTickListener.onChronometerTick(this);
        }
    }
}
