package ie.velvinor.delphinus.view;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.EditText;

import ie.velvinor.delphinus.DelphinusApplication;

/**
 * The app's an edit text, drawn in its Roboto Light font. A bold or italic textStyle from the layout is
 * kept.
 */
public class TypefacedEditTextView extends EditText {

    private static final String FONT_FILE = "fonts/Roboto-Light.ttf";

    private static Typeface typeface;

    public TypefacedEditTextView(Context context) {
        super(context);
        applyTypeface();
    }

    public TypefacedEditTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        applyTypeface();
    }

    public TypefacedEditTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        applyTypeface();
    }

    private void applyTypeface() {
        if (isInEditMode()) {
            return;
        }
        if (typeface == null) {
            typeface = DelphinusApplication.getTypeface(FONT_FILE);
        }
        Typeface current = getTypeface();
        setTypeface(typeface, current != null ? current.getStyle() : Typeface.NORMAL);
    }
}
