/*
 * Moves a map marker pair, a dot and its info marker, from their current positions to a target
 * LatLng, using ObjectAnimators driven by a caller-supplied interpolator. It also records where
 * the move started so that a caller can resume it later. cancel, pause and removeListeners only
 * act on animators stored by an earlier animateMarkerTo call, and each new call replaces those
 * animators. pause saves the dot's current animated position into the shared holder, cancels both
 * animations and returns the holder.
 */
package ie.velvinor.delphinus.latlnginterpolation;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.animation.TypeEvaluator;
import android.annotation.TargetApi;
import android.os.Build;
import android.util.Property;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

public class MarkerAnimation {
    public static final int DELAY_MS = 0;

    /**
     * Static, so the whole process shares one dot animation and one info animation at a time.
     */
    private static ObjectAnimator dotAnimator;
    private static ObjectAnimator infoAnimator;
    private static MarkerAnimationValueHolder markerAnimationValueHolder = MarkerAnimationValueHolder.getInstance();

    /**
     * Carries the start index and position; its fields are static, so every reference to the
     * holder sees the same values.
     */
    public static class MarkerAnimationValueHolder {
        private static MarkerAnimationValueHolder instance;
        public static int currentIdx;
        public static LatLng currentLatLng;

        private MarkerAnimationValueHolder() {

        }

        public static MarkerAnimationValueHolder getInstance() {
            if (instance == null) {
                instance = new MarkerAnimationValueHolder();
            }
            return instance;
        }
    }

    @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
    public static void animateMarkerTo(LatLng startLatLng, int startIdx, Marker dot, Marker info, final LatLng finalPosition, final LatLngInterpolator latLngInterpolator, Animator.AnimatorListener animatorListener, int duration) {
        // These are static fields written through the instance. They are set here, and pause()
        // replaces the position with where the marker stopped.
        markerAnimationValueHolder.currentIdx = startIdx;
        markerAnimationValueHolder.currentLatLng = startLatLng;

        TypeEvaluator<LatLng> typeEvaluator = new TypeEvaluator<LatLng>() {
            @Override
            public LatLng evaluate(float fraction, LatLng startValue, LatLng endValue) {
                return latLngInterpolator.interpolate(fraction, startValue, endValue);
            }
        };

        // The property is looked up by the name "position", so the animator reads and sets the
        // marker's position on each frame, using values produced by the evaluator.
        Property<Marker, LatLng> property = Property.of(Marker.class, LatLng.class, "position");
        // With only an end value given, the start value is read from the dot's current position
        // when the animation starts.
        dotAnimator = ObjectAnimator.ofObject(dot, property, typeEvaluator,  finalPosition);
        dotAnimator.setDuration(duration);

        // The animator was just created, so it has no listeners yet and the caller's listener is
        // attached here. Only the dot animation reports events.
        if (dotAnimator.getListeners() == null || dotAnimator.getListeners().isEmpty()) {
            dotAnimator.addListener(animatorListener);
        }
        dotAnimator.start();

        // Uses the same property, evaluator and duration, so the info marker moves in step with
        // the dot from its own current position.
        infoAnimator = ObjectAnimator.ofObject(info, property, typeEvaluator,  finalPosition);
        infoAnimator.setDuration(duration);
        infoAnimator.start();
    }

    public static void cancel() {
        if (dotAnimator != null) {
            dotAnimator.cancel();
        }

        if (infoAnimator != null) {
            infoAnimator.cancel();
        }
    }

    public static MarkerAnimationValueHolder pause() {
        // The animated value is read only while running; otherwise currentLatLng keeps the start
        // position set by animateMarkerTo.
        if (dotAnimator != null && dotAnimator.isRunning()) {
            markerAnimationValueHolder.currentLatLng = (LatLng) dotAnimator.getAnimatedValue();
        }
        MarkerAnimation.cancel();
        return markerAnimationValueHolder;
    }

    public static void removeListeners() {
        if (dotAnimator != null) {
            dotAnimator.removeAllListeners();
        }

        if (infoAnimator != null) {
            infoAnimator.removeAllListeners();
        }
    }
}
