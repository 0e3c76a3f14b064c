/*
 * Scroll view that lets its children receive a touch until the finger has moved beyond the system
 * touch slop from where it went down. From then on it takes the rest of the gesture for itself.
 * The down point, the latest move point and a scrolling flag are kept between events, and the flag
 * is reset when a gesture starts or ends.
 */
package ie.velvinor.jalmeria.widget;

import android.content.Context;
import android.graphics.Point;
import android.support.v4.view.MotionEventCompat;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.widget.ScrollView;

public class InterceptableScrollView extends ScrollView {

    private float mLastY;
    private float mStartY;
    private float mTouchSlop;
    private boolean mIsScrolling;
    private Point downPoint, lastPoint;
    private boolean mIsBeingDragged;

    public InterceptableScrollView(Context context) {
        super(context);
        init(context);
    }

    public InterceptableScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public InterceptableScrollView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    private void init(Context context) {
        // Touch slop in pixels, scaled for the display density.
        mTouchSlop = (float) ViewConfiguration.get(context).getScaledTouchSlop();
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        final int action = MotionEventCompat.getActionMasked(ev);
        boolean shouldIntercept = false;
        
        switch (action) {
          case MotionEvent.ACTION_DOWN: {
              // Recorded for every gesture; MOVE handling measures from this point, so it relies
              // on DOWN arriving first.
              downPoint = new Point((int) ev.getX(), (int) ev.getY());
              mIsScrolling = false;
              break;
          }
          
          case MotionEvent.ACTION_CANCEL:
          case MotionEvent.ACTION_UP: {
              // Clears the flag so the next gesture starts undecided.
              shouldIntercept = mIsScrolling = false;
              break;
          }

          case MotionEvent.ACTION_MOVE: {
              lastPoint = new Point((int) ev.getX(), (int) ev.getY());
              // Once scrolling has started, every later move is intercepted without measuring
              // again.
              if(mIsScrolling) {
                  shouldIntercept = true;
              }
              else {
                  // Start intercepting once the finger has moved further than the touch slop
                  double xDiff = calculateDistanceX();
                  if(xDiff > mTouchSlop) {
                      mIsScrolling = true;
                      shouldIntercept = true;
                  }
              }
              break;
          }
        }
        return shouldIntercept;
    }

    private double calculateDistanceX() {
        // Straight-line distance across both axes, so vertical movement counts too; for example,
        // down at (0,0) and last at (3,4) gives 5.
        return Math.sqrt(Math.pow((downPoint.x - lastPoint.x), 2) + Math.pow((downPoint.y - lastPoint.y), 2));
    }
}
