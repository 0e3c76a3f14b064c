/*
 * Stacks an image view over a white, centred text view in a vertical layout and hands both
 * children out through getters, so the caller sets the picture and the words.
 */
package ie.velvinor.delphinus.ui.assistant;

import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import ie.velvinor.delphinus.view.TypefacedTextView;

/**
 * A help bubble: an image (usually a pointer towards the explained control) above a text.
 */
public class StringAndImageView extends LinearLayout {

	private final ImageView imageView;
	private final TextView textView;

	public StringAndImageView(Context context) {
		super(context);
		setOrientation(VERTICAL);
		// Centres each child across the bubble's width, so a narrow pointer image sits over the
		// middle of a wider text.
		setGravity(Gravity.CENTER_HORIZONTAL);

		imageView = new ImageView(context);
		addView(imageView, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

		// TypefacedTextView gives the text the app's font, and the 18sp size scales with the
		// user's font size setting.
		textView = new TypefacedTextView(context);
		textView.setTextColor(Color.WHITE);
		textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
		textView.setGravity(Gravity.CENTER);
		addView(textView, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
	}

	public TextView getTextView() {
		return textView;
	}

	public ImageView getImageView() {
		return imageView;
	}
}
