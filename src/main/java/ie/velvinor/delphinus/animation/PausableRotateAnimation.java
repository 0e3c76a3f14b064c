package ie.velvinor.delphinus.animation;

import android.view.animation.RotateAnimation;
import android.view.animation.Transformation;

/**
 * A rotation that can be frozen at its current angle and later carried on from there.
 */
public class PausableRotateAnimation extends RotateAnimation {

    private long elapsedAtPause = 0;
    private boolean paused = false;

    public PausableRotateAnimation(float fromDegrees, float toDegrees, int pivotXType, float pivotXValue,
                                   int pivotYType, float pivotYValue) {
        super(fromDegrees, toDegrees, pivotXType, pivotXValue, pivotYType, pivotYValue);
    }

    @Override
    public boolean getTransformation(long currentTime, Transformation outTransformation) {
        if (paused && elapsedAtPause == 0) {
            elapsedAtPause = currentTime - getStartTime();
        }
        if (paused) {
            // Moving the start time forward keeps the elapsed time, and so the angle, fixed.
            setStartTime(currentTime - elapsedAtPause);
        }
        return super.getTransformation(currentTime, outTransformation);
    }

    public void pause() {
        elapsedAtPause = 0;
        paused = true;
    }

    public void resume() {
        paused = false;
    }
}
