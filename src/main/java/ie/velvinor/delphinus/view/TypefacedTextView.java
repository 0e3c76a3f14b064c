package ie.velvinor.delphinus.view;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

import ie.velvinor.delphinus.DelphinusApplication;

/**
 * The app's text view, drawn in its Roboto Light font. A bold or italic textStyle from the layout is
 * kept. TypefacedButton and TypefacedEditTextView apply the same font through applyTypeface(TextView).
 */
public class TypefacedTextView extends TextView {

    private static final String FONT_FILE = "fonts/Roboto-Light.ttf";

    private static Typeface typeface;

    public TypefacedTextView(Context context) {
        super(context);
        applyTypeface(this);
    }

    public TypefacedTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        applyTypeface(this);
    }

    public TypefacedTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        applyTypeface(this);
    }

    static void applyTypeface(TextView view) {
        if (view.isInEditMode()) {
            return;
        }
        if (typeface == null) {
            typeface = DelphinusApplication.getTypeface(FONT_FILE);
        }
        Typeface current = view.getTypeface();
        view.setTypeface(typeface, current != null ? current.getStyle() : Typeface.NORMAL);
    }
}
