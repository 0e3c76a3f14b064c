/*
 * Each constructor lets EditText read its attributes first, then calls
 * TypefacedTextView.applyTypeface, which swaps in the shared font while keeping the style already
 * on the view.
 */
package ie.velvinor.delphinus.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.EditText;

/**
 * The app's edit text, drawn in its Roboto Light font like TypefacedTextView.
 */
public class TypefacedEditTextView extends EditText {

    public TypefacedEditTextView(Context context) {
        super(context);
        // In the layout editor applyTypeface returns early, so the view keeps the default font
        // there.
        TypefacedTextView.applyTypeface(this);
    }

    public TypefacedEditTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypefacedTextView.applyTypeface(this);
    }

    public TypefacedEditTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        TypefacedTextView.applyTypeface(this);
    }
}
