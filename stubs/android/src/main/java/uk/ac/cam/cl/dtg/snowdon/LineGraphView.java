// Stand-in for the snowdon graph library's LineGraphView (uk.ac.cam.cl.dtg.snowdon): keeps the data
// and labels it is given and draws each data set as a plain line, with the X labels along the bottom and
// the Y labels up the left side.
package uk.ac.cam.cl.dtg.snowdon;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

public class LineGraphView extends View {

    private final Paint linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint labelPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    private String[] xLabels = new String[0];
    private float[] xLabelPositions = new float[0];
    private String[] yLabels = new String[0];
    private float[] yLabelPositions = new float[0];
    /**
     * data[set][0] are the X values, data[set][1] the Y values.
     */
    private float[][][] data = new float[0][][];
    private float minX;
    private float maxX = 1f;
    private float minY;
    private float maxY = 1f;
    private int[] dataSetColours = new int[0];

    public LineGraphView(Context context) {
        this(context, null);
    }

    public LineGraphView(Context context, AttributeSet attrs) {
        super(context, attrs);
        float density = context.getResources().getDisplayMetrics().density;
        linePaint.setStyle(Paint.Style.STROKE);
        linePaint.setStrokeWidth(2 * density);
        labelPaint.setColor(Color.WHITE);
        labelPaint.setTextSize(10 * density);
    }

    /**
     * Positions are fractions of the width, 0 at the left.
     */
    public void setXLabels(String[] labels) {
        xLabels = labels;
        invalidate();
    }

    public void setXLabelPositions(float[] positions) {
        xLabelPositions = positions;
        invalidate();
    }

    /**
     * Positions are fractions of the height, 0 at the bottom.
     */
    public void setYLabels(String[] labels) {
        yLabels = labels;
        invalidate();
    }

    public void setYLabelPositions(float[] positions) {
        yLabelPositions = positions;
        invalidate();
    }

    public void setData(float[][][] data, float minX, float maxX, float minY, float maxY) {
        this.data = data;
        this.minX = minX;
        this.maxX = maxX;
        this.minY = minY;
        this.maxY = maxY;
        invalidate();
    }

    public void setDataSetColours(int[] colours) {
        dataSetColours = colours;
        invalidate();
    }

    public float[][][] getData() {
        return data;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float textHeight = labelPaint.getTextSize();
        float left = 0;
        for (String label : yLabels) {
            left = Math.max(left, labelPaint.measureText(label));
        }
        left += textHeight / 2;
        float bottom = getHeight() - textHeight * 1.5f;
        float width = getWidth() - left;
        float height = bottom;

        for (int i = 0; i < yLabels.length && i < yLabelPositions.length; i++) {
            canvas.drawText(yLabels[i], 0, bottom - yLabelPositions[i] * height + textHeight / 3, labelPaint);
        }
        for (int i = 0; i < xLabels.length && i < xLabelPositions.length; i++) {
            canvas.drawText(xLabels[i], left + xLabelPositions[i] * width, getHeight() - textHeight / 3, labelPaint);
        }
        if (maxX == minX || maxY == minY) {
            return;
        }
        for (int set = 0; set < data.length; set++) {
            float[] xs = data[set][0];
            float[] ys = data[set][1];
            Path path = new Path();
            for (int i = 0; i < xs.length && i < ys.length; i++) {
                float x = left + (xs[i] - minX) / (maxX - minX) * width;
                float y = bottom - (ys[i] - minY) / (maxY - minY) * height;
                if (i == 0) {
                    path.moveTo(x, y);
                } else {
                    path.lineTo(x, y);
                }
            }
            linePaint.setColor(set < dataSetColours.length ? dataSetColours[set] : Color.WHITE);
            canvas.drawPath(path, linePaint);
        }
    }
}
