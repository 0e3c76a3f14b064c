/*
 * Each of the three constructors lets Button finish its own setup first and then calls
 * TypefacedTextView.applyTypeface, which swaps in the shared font.
 */
package ie.velvinor.delphinus.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;

/**
 * The app's button, drawn in its Roboto Light font like TypefacedTextView.
 */
public class TypefacedButton extends Button {

    public TypefacedButton(Context context) {
        super(context);
        TypefacedTextView.applyTypeface(this);
    }

    public TypefacedButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        // applyTypeface runs after super, so the textStyle read from attrs is already on the view
        // and is kept.
        TypefacedTextView.applyTypeface(this);
    }

    public TypefacedButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        TypefacedTextView.applyTypeface(this);
    }
}
