/*
 * Gesture-driven dot that appears where the user long-presses, growing while it fades in. onDown
 * stores the touch point; onLongPress places this view centred there, shifted up by yOffset, and
 * starts a grow and fade-in animation. Start, end and cancel are reported to an optional listener.
 * doOnActionUpEvent cancels a running animation and hides the view, and a finished animation also
 * hides it and resets the inner container's scale. doOnGlobalLayout caches half the laid-out size
 * for positioning.
 */
package ie.velvinor.delphinus.view;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import jalmeria.R;

public class PanPanDot extends RelativeLayout implements GestureDetector.OnGestureListener {

	private FrameLayout panPanDotContainer;
	private AnimatorSet animatorSet;
	private OnPanPanDotAnimationListener onPanPanAnimationEndListener;

	/**
	 * Half of the laid-out height and width, set by doOnGlobalLayout. A value of 0 means not yet
	 * recorded, and onLongPress then falls back to the current size.
	 */
	float panPanLayoutHeight = 0;
	float panPanLayoutWidth = 0;
	/**
	 * Touch position from the latest onDown, read by onLongPress to place the dot.
	 */
	float downX;
	float downY;
	/**
	 * Subtracted from the top margin, so the dot sits this many pixels above the touch point.
	 */
	float yOffset;

	public PanPanDot(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	public PanPanDot(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public PanPanDot(Context context) {
		super(context);
		init();
	}

	private void init() {
		LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		addView(inflater.inflate(R.layout.pan_pan_dot, null));
		this.panPanDotContainer = (FrameLayout) findViewById(R.id.panPanDotContainer);
	}

	/**
	 * Hides the dot and cancels any running animation.
	 */
	public void doOnActionUpEvent() {

		// animatorSet stays null until the first long press, so an up event before then does
		// nothing.
		if (this.animatorSet != null) {
			reset(true);
		}
	}

	private void reset(boolean theCancelAnimation) {

		// reset is called with false from onAnimationEnd, where the set has already finished and
		// needs no cancel.
		if (theCancelAnimation) {
			animatorSet.cancel();
		}
		setVisibility(View.GONE);
		// Only the inner container was scaled, so it is returned to 1 for the next long press.
		// Alpha is left alone because onLongPress sets it to 0 again.
		this.panPanDotContainer.setScaleX(1);
		this.panPanDotContainer.setScaleY(1);
	}

	/**
	 * Records half of the laid out size of this view and hides it.
	 */
	public void doOnGlobalLayout() {
		// getHeight and getWidth are ints, so the halves use integer division; a height of 101
		// gives 50.
		this.panPanLayoutHeight = this.getHeight() / 2;
		this.panPanLayoutWidth = this.getWidth() / 2;
		setVisibility(View.GONE);
	}

	@Override
	public boolean onDown(MotionEvent e) {
		this.downX = e.getX();
		this.downY = e.getY();
		// Returning true claims the gesture, so the detector keeps delivering the later events,
		// including the long press.
		return true;
	}

	@Override
	public void onShowPress(MotionEvent e) {
		// do nothing
	}

	@Override
	public boolean onSingleTapUp(MotionEvent e) {
		return false;
	}

	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
		return true;
	}

	@Override
	public void onLongPress(MotionEvent e) {

		// margins for the pan pan layout
		ViewGroup.MarginLayoutParams marginLayoutParams = (ViewGroup.MarginLayoutParams) this.getLayoutParams();
		// Margins put the view's centre on the touch point. With downX 300 and a half width of 40,
		// the left margin is 260; the top margin is downY minus the half height, minus yOffset.
		// The cast assumes the parent gives margin layout params.
		marginLayoutParams.leftMargin = (int) (this.downX - (this.panPanLayoutWidth == 0 ? this.getWidth() / 2
				: this.panPanLayoutWidth));
		marginLayoutParams.topMargin = (int) ((int) (this.downY - (this.panPanLayoutHeight == 0 ? this.getHeight() / 2
				: this.panPanLayoutHeight)) - this.yOffset);
		this.setLayoutParams(marginLayoutParams);
		this.setAlpha(0);
		setVisibility(View.VISIBLE);

		PropertyValuesHolder pvhx = PropertyValuesHolder.ofFloat("scaleX", 3.0f);
		PropertyValuesHolder pvhy = PropertyValuesHolder.ofFloat("scaleY", 3.0f);
		PropertyValuesHolder pvhAlpha = PropertyValuesHolder.ofFloat("alpha", 1.0f);
		// The inner container scales to 3 over 1500 ms with an accelerating curve, while this
		// whole view fades in over 500 ms; both start together.
		ObjectAnimator scaleAnimator = ObjectAnimator.ofPropertyValuesHolder(this.panPanDotContainer, pvhx, pvhy).setDuration(1500);
		scaleAnimator.setInterpolator(new AccelerateInterpolator(1.8f));

		ObjectAnimator alphaAnimator = ObjectAnimator.ofPropertyValuesHolder(this, pvhAlpha).setDuration(500);

		this.animatorSet = new AnimatorSet();
		this.animatorSet.addListener(new Animator.AnimatorListener() {

			// Per-set flag. On cancel the animator framework also calls onAnimationEnd, and this
			// flag stops that end from notifying the listener or calling reset.
			boolean cancelled = false;

			@Override
			public void onAnimationStart(Animator animator) {
				if (onPanPanAnimationEndListener != null) {
					onPanPanAnimationEndListener.onAnimationStart();
				}
			}

			@Override
			public void onAnimationRepeat(Animator animation) {
				// do nothing
			}

			@Override
			public void onAnimationEnd(Animator animator) {
				if (! this.cancelled) {
					cancelled = false;
					if (onPanPanAnimationEndListener != null) {
						onPanPanAnimationEndListener.onAnimationEnd();
					}
					reset(false);
				}
			}

			@Override
			public void onAnimationCancel(Animator animator) {
				this.cancelled = true;
				if (onPanPanAnimationEndListener != null) {
					onPanPanAnimationEndListener.onAnimationCancel();
				}
			}
		});
		this.animatorSet.playTogether(alphaAnimator, scaleAnimator);
		// Each long press builds a new set; an earlier set still running is not cancelled here.
		this.animatorSet.start();
	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
		return true;
	}

	/**
	 * Sets the on animation listener.
	 * 
	 * @param onAnimationEndListener
	 *            the new on animation listener
	 */
	public void setOnAnimationListener(OnPanPanDotAnimationListener onAnimationEndListener) {
		this.onPanPanAnimationEndListener = onAnimationEndListener;
	}

	/**
	 * @param yOffset
	 *            the yOffset to set
	 */
	public void setYOffset(float yOffset) {
		this.yOffset = yOffset;
	}

	/**
	 * Callback for animation events to let listeners know what state the animation is in
	 */
	public interface OnPanPanDotAnimationListener {
		public void onAnimationStart();

		public void onAnimationEnd();

		public void onAnimationCancel();
	}
}
