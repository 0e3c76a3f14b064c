/*
 * Renders a ping's elapsed time, heading and speed into an inflated layout, then turns that layout
 * into a bitmap with an IconGenerator that has a fixed background. setBase should be called before
 * toBitmap, because elapsed time is measured from base, which stays 0 until it is set.
 */
package ie.velvinor.delphinus.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.maps.android.ui.IconGenerator;

import ie.velvinor.delphinus.DelphinusApplication;
import ie.velvinor.delphinus.domain.SinglePing;
import ie.velvinor.delphinus.util.DateTimeFormatter;
import ie.velvinor.delphinus.util.MapHelper;

import jalmeria.R;

public class BlueDotInfoMarker extends RelativeLayout {

	private IconGenerator iconGenerator;
	private long base;

	private TextView timeTV;
	private TextView headingTV;
	private TextView speedTV;

	public BlueDotInfoMarker(Context context) {
		super(context);
		init(context);
	}

	public BlueDotInfoMarker(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public BlueDotInfoMarker(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	private void init(final Context ctx) {
		LayoutInflater.from(ctx).inflate(R.layout.blue_info_marker, this, true);

		timeTV = (TextView) findViewById(R.id.dataFieldValue3);
		headingTV = (TextView) findViewById(R.id.heading);
		speedTV = (TextView) findViewById(R.id.dataFieldValue4);

		// The generator and its background drawable come from the application context, not from
		// the context passed to the constructor.
		this.iconGenerator = new IconGenerator(DelphinusApplication.getContext());
		this.iconGenerator.setBackground(DelphinusApplication.getContext().getResources().getDrawable(R.drawable.blue_dot_info_mask));
	}

	public Bitmap toBitmap(final SinglePing ping) {

		// Elapsed time is the ping's date-time minus base, in milliseconds. If that is negative,
		// the ping time is used instead: a base of 10,000 with a date-time of 4,000 gives -6,000,
		// so the ping time is tried. The fallback result is not checked again.
		long elapsedTime = DateTimeFormatter.parse(ping.getDateTime()).getTime() - base;
		if (0 > elapsedTime) {
			elapsedTime = DateTimeFormatter.parse(ping.getPingTime()).getTime() - base;
		}
		timeTV.setText(MapHelper.elapsedTimeMsToHHMMSS(elapsedTime));
		headingTV.setText(MapHelper.printHeading(ping.getHeading()));
		speedTV.setText(MapHelper.printSpeed(ping.getSpeed()));

		// The generator takes this view itself as its content, so the text set just above is what
		// gets drawn. Each call reuses the same view and generator.
		this.iconGenerator.setContentView(this);
		return this.iconGenerator.makeIcon();
	}

	public void setBase(final long theBase) {
		this.base = theBase;
	}
}
