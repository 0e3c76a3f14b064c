/*
 * Draws a selector strip of two or three sections: a background bitmap, a sliding selector bitmap,
 * a grey text panel below showing the current section's label, and a highlight icon over the
 * chosen section. Touches inside the background drag the selector, and its centre x picks section
 * 0, 1 or 2, which updates the label and, when editable, sends a local broadcast. On release or
 * cancel the selector snaps to that section's left edge and the highlight reappears. All section
 * positions come from resizeBackground, which uses centreX set in onSizeChanged. onDraw relies on
 * onSizeChanged having created rectangleRect and textPoint.
 */
package ie.velvinor.delphinus.view;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.support.v4.content.LocalBroadcastManager;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;

import ie.velvinor.delphinus.domain.SelectedPoint;

import java.util.ArrayList;
import java.util.List;

import jalmeria.R;

public class PointsSelector extends View {

    /**
     * Labels indexed by section number in onTouchEvent; setWaypoints replaces this list with the
     * caller's own list object.
     */
    List<String> waypointLabels = new ArrayList<String>();
    /**
     * Kept only so getLastEvent can return the most recent touch.
     */
    private MotionEvent lastEvent;

    /**
     * Label for the current section; each "\n" starts a new drawn line in onDraw.
     */
    String textToShow = new String();
    /**
     * Read from the first attribute of the PointsSelector styleable and defaults to false; when
     * true, every touch event sends a section broadcast.
     */
    boolean isEditable;

    Resources resources;
    Bitmap selector;
    Bitmap background;
    Bitmap selection;
    Bitmap firstSection;
    Bitmap secondSection;
    Bitmap thirdSection;

    /**
     * Width of one section: background width divided by the section count (3, or 2 for fewer than
     * three waypoints). For example, a 300 px background gives 100 px sections and a 50 px icon
     * spacer.
     */
    int backgroundWidthSeperator;
    int backgroundIconSpacer;
    /**
     * Pixel offsets for the text panel, applied as raw pixels with no density scaling.
     */
    private static int TEXT_MARGIN_TOP_BOTTOM = 30;
    private static int TEXT_MARGIN_LEFT = 20;

    int currentX;
    /**
     * Top-left corner where the highlight bitmap is drawn, centred on the chosen section's icon
     * position.
     */
    int selectedXPosition;
    int selectedYPosition;
    int centreX;
    int centreY;
    /**
     * Left edge of the sliding selector bitmap in view coordinates.
     */
    int selectorXPosition;

    /**
     * Horizontal centre of each section, where its highlight icon is centred.
     */
    int firstSectionIconPosition;
    int secondSectionIconPosition;
    int thirdSectionIconPosition;

    /**
     * Section boundaries in view coordinates: x below endOfFirstSection is section 0, below
     * endOfEndSecondSection is section 1, anything else is section 2.
     */
    int endOfFirstSection;
    int endOfEndSecondSection;

    Point textPoint;
    Point backgroundPoint;

    Rect rectangleRect;

    Paint rectanglePaint;

    Paint textPaint;

    /**
     * Cleared while a touch drags inside the strip so the highlight is hidden, and set again on
     * release.
     */
    boolean showSection;

    public PointsSelector(Context context, AttributeSet attrs) {
        super(context, attrs);

        final TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.PointsSelector, 0, 0);
        isEditable = ta.getBoolean(0, false);
        ta.recycle();

        // Defaults shown until setWaypoints is called; the embedded newline splits each label over
        // two lines.
        waypointLabels.add("start\npoint");
        waypointLabels.add("end\npoint");
        waypointLabels.add("way\npoint");

        resources = context.getResources();
        selector = BitmapFactory.decodeResource(resources, R.drawable.review_selector_bg);
        background = BitmapFactory.decodeResource(resources, R.drawable.review_all_points_bg);

        firstSection = BitmapFactory.decodeResource(resources, R.drawable.review_start_on);
        secondSection = BitmapFactory.decodeResource(resources, R.drawable.review_way_on);
        thirdSection = BitmapFactory.decodeResource(resources, R.drawable.review_end_on);

        // Starts with the three-section background, matching the three default labels.
        backgroundWidthSeperator = background.getWidth() / 3;
        backgroundIconSpacer = backgroundWidthSeperator / 2;

        rectanglePaint = new Paint();
        rectanglePaint.setARGB(255, 192, 192, 192);

        textPaint = new Paint();
        textPaint.setARGB(255, 0, 0, 0);
        // Converts 16 sp to pixels for the current display.
        textPaint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 16, context.getResources().getDisplayMetrics()));
        textPaint.setAntiAlias(true);
        textPaint.setTypeface(Typeface.createFromAsset(context.getAssets(), "fonts/Roboto-Light.ttf"));
    }

    @Override
    protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
        // Set a space below for the text.
        int height = selector.getHeight();

        // Height is the selector bitmap plus a text panel of five times the text descent and two
        // margins, the same height onSizeChanged gives rectangleRect; the width is whatever the
        // parent offers.
        height += (textPaint.descent() * 5);
        height += (TEXT_MARGIN_TOP_BOTTOM * 2);
        setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), height);

    }

    public void setWaypoints(List<String> waypoints) {
        // The caller's list is kept by reference; an empty list makes get(0) throw
        // IndexOutOfBoundsException.
        waypointLabels = waypoints;
        textToShow = waypoints.get(0);
        selection = firstSection;
        showSection = true;

        // Fewer than three labels switch to the two-section background, so section widths become
        // half its width.
        if (waypoints.size() < 3) {
            background = BitmapFactory.decodeResource(resources, R.drawable.review_points_bg);
            backgroundWidthSeperator = background.getWidth() / 2;
        }
        else {
            background = BitmapFactory.decodeResource(resources, R.drawable.review_all_points_bg);
            backgroundWidthSeperator = background.getWidth() / 3;
        }

        backgroundIconSpacer = backgroundWidthSeperator / 2;

        // Recomputes positions with the current centreX; selectorXPosition is left where it was.
        resizeBackground();

        invalidate();
    }

    @Override
    protected void onSizeChanged(final int w, final int h, final int oldW, final int oldH) {
        centreX = w / 2;

        resizeBackground();

        // The selector starts at the background's left edge, over the first section.
        selectorXPosition = backgroundPoint.x;

        // The text panel spans the full view width directly beneath the selector bitmap.
        rectangleRect = new Rect(0, backgroundPoint.y + selector.getHeight(), w, backgroundPoint.y + selector.getHeight() + (int) (textPaint.descent() * 5) + (TEXT_MARGIN_TOP_BOTTOM * 2));
        textPoint = new Point();

        super.onSizeChanged(w, h, oldW, oldH);
    }

    private void resizeBackground() {
        // Centres the background horizontally at the top. With a 400 px view and a 300 px
        // three-section background, x is 50, the boundaries are 150 and 250, and the icon centres
        // are 100, 200 and 300.
        backgroundPoint = new Point(centreX - background.getWidth() / 2, 0);

        endOfFirstSection = backgroundPoint.x + backgroundWidthSeperator;
        endOfEndSecondSection = backgroundPoint.x + (backgroundWidthSeperator * 2);

        firstSectionIconPosition = backgroundPoint.x + backgroundIconSpacer;
        secondSectionIconPosition = endOfFirstSection + backgroundIconSpacer;
        thirdSectionIconPosition = endOfEndSecondSection + backgroundIconSpacer;

        // Initial highlight sits over the first section, centred vertically on the background.
        selectedYPosition = backgroundPoint.y + background.getHeight() / 2 - firstSection.getHeight() / 2;
        selectedXPosition = firstSectionIconPosition - firstSection.getWidth() / 2;
    }

    @Override
    protected void onDraw(final Canvas canvas) {
        super.onDraw(canvas);

        // Drawn in order background, selector, text panel, text, then highlight, so the highlight
        // lies over the selector.
        canvas.drawBitmap(background, backgroundPoint.x, backgroundPoint.y, null);

        canvas.drawBitmap(selector, selectorXPosition, backgroundPoint.y, null);

        canvas.drawRect(rectangleRect, rectanglePaint);

        textPoint.x = rectangleRect.left + TEXT_MARGIN_LEFT;
        textPoint.y = rectangleRect.top + TEXT_MARGIN_TOP_BOTTOM;

        // Each label line is drawn from the panel's top-left margin, stepping down by the text
        // descent truncated to int and then multiplied by five, so a 4.2 px descent gives a 20 px
        // step.
        for (String textSegment : textToShow.split("\n")) {
            canvas.drawText(textSegment, textPoint.x, textPoint.y, textPaint);
            textPoint.y += (int) textPaint.descent() * 5;
        }

        if (showSection) {
            canvas.drawBitmap(selection, selectedXPosition, selectedYPosition, null);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        lastEvent = event;

        float x = event.getX();

        // A touch outside the background keeps the selector still, and its left edge picks the
        // section. A touch inside clamps the selector so it stays within the background. With the
        // background at x 50, 300 px wide, and a 60 px selector, a touch at 70 puts the selector
        // at 50.
        if (event.getY() < backgroundPoint.y || event.getY() > backgroundPoint.y + background.getHeight() || x < backgroundPoint.x || x > backgroundPoint.x + background.getWidth()) {
            x = selectorXPosition;
        } else {
            showSection = false;

            if (x - selector.getWidth() / 2 <= backgroundPoint.x) {
                x = backgroundPoint.x;
            } else if (x + selector.getWidth() / 2 >= backgroundPoint.x + background.getWidth()) {
                x = backgroundPoint.x + background.getWidth();
                x = x - selector.getWidth();
            } else {
                x -= selector.getWidth() / 2;
            }

            selectorXPosition = (int) x;
            // From here x is the selector's centre, used for the section lookup below; in the
            // example above it is 80, which gives section 0.
            x += selector.getWidth() / 2;
        }

        int selectedPoint = 0;
        if (x < endOfFirstSection) {
            textToShow = waypointLabels.get(0);
            selectedPoint = 0;
        } else if (x >= endOfFirstSection && x < endOfEndSecondSection) {
            textToShow = waypointLabels.get(1);
            selectedPoint = 1;
        } else if (x >= endOfEndSecondSection) {
            textToShow = waypointLabels.get(2);
            selectedPoint = 2;
        }

        // Sent for every touch event, including each move, with the label count and the chosen
        // index.
        if (isEditable) {
            sendEditableSectionBroadcast(new SelectedPoint(waypointLabels.size(), selectedPoint));
        }

        // On release or cancel the selector snaps to the chosen section's left edge and the
        // matching highlight is shown.
        if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
            if (x < endOfFirstSection) {
                selectorXPosition = backgroundPoint.x;
                showSection = true;
                selectedXPosition = firstSectionIconPosition - firstSection.getWidth() / 2;
                selection = firstSection;
            } else if (x >= endOfFirstSection && x < endOfEndSecondSection) {
                selectorXPosition = endOfFirstSection;
                showSection = true;
                selectedXPosition = secondSectionIconPosition - secondSection.getWidth() / 2;

                // With only two labels the middle section uses the bitmap loaded from the
                // end-point resource.
                if (waypointLabels.size() > 2) {
                    selection = secondSection;
                } else {
                    selection = thirdSection;
                }
            } else if (x >= endOfEndSecondSection) {
                selectorXPosition = endOfEndSecondSection;
                showSection = true;
                selectedXPosition = thirdSectionIconPosition - thirdSection.getWidth() / 2;
                selection = thirdSection;
            }
        }

        invalidate();

        // Consuming every event keeps the move and up events coming to this view.
        return true;
    }

    /**
     * Sends action "tripPointEditable" with the SelectedPoint under "pointSelection" through
     * LocalBroadcastManager, so only receivers in this process get it.
     */
    private void sendEditableSectionBroadcast(SelectedPoint selectedPoint) {
        Intent statusIntent = new Intent("tripPointEditable");
        statusIntent.putExtra("pointSelection", selectedPoint);
        LocalBroadcastManager.getInstance(getContext()).sendBroadcast(statusIntent);
    }

    /**
     * Same layout switch as setWaypoints, but the labels and shown text are left unchanged.
     */
    public void setSelectorSize(int size) {
        selection = firstSection;
        showSection = true;

        if (size < 3) {
            background = BitmapFactory.decodeResource(resources, R.drawable.review_points_bg);
            backgroundWidthSeperator = background.getWidth() / 2;
        }
        else {
            background = BitmapFactory.decodeResource(resources, R.drawable.review_all_points_bg);
            backgroundWidthSeperator = background.getWidth() / 3;
        }

        backgroundIconSpacer = backgroundWidthSeperator / 2;

        resizeBackground();

        invalidate();
    }

    public MotionEvent getLastEvent() {
        return lastEvent;
    }
}
