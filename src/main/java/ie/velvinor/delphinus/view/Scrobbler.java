/*
 * Slides the second child of this layout along the first child, one equal step per segment index,
 * using a property animation. move measures both children on its first call and caches the step
 * width. reset jumps back to x 0 at once, and pause cancels the running animation.
 */
package ie.velvinor.delphinus.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewPropertyAnimator;
import android.widget.RelativeLayout;

public class Scrobbler extends RelativeLayout {

    private View scrobble;
    private int segments;
    private float segmentWidth = -1f;
    private ViewPropertyAnimator animator;

    public Scrobbler(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    public void setSegments(final int segments) {
        // Stores the number of gaps between positions, so five segments give four steps.
        this.segments = segments - 1;
    }

    /**
     * The step width is computed once, from child widths at that moment. A 400 px line, a 40 px
     * marker and four steps give 90 px, so idx 2 moves the marker to x 180. With segments at zero
     * or below the step stays -1.
     */
    public void move(final int durationMs, int idx) {
        if (scrobble == null) {
            scrobble = getChildAt(1);
            float lineWidth = getChildAt(0).getWidth();
            if (segments > 0) {
                segmentWidth = (lineWidth - scrobble.getWidth()) / segments;
            }
        }

        animator = scrobble.animate()
        .x(segmentWidth * idx)
        .setDuration(durationMs);
        animator.start();
    }

    public void reset() {
        if (scrobble != null) {
            animator.setListener(null);
            scrobble.animate()
            .x(0.0F)
            .setDuration(0)
            .start();
        }
    }

    public void pause() {
        animator.setListener(null);
        animator.cancel();
    }
}
