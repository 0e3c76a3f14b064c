package ie.velvinor.delphinus.view;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.Button;

import ie.velvinor.delphinus.DelphinusApplication;

/**
 * The app's a button, drawn in its Roboto Light font. A bold or italic textStyle from the layout is
 * kept.
 */
public class TypefacedButton extends Button {

    private static final String FONT_FILE = "fonts/Roboto-Light.ttf";

    private static Typeface typeface;

    public TypefacedButton(Context context) {
        super(context);
        applyTypeface();
    }

    public TypefacedButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        applyTypeface();
    }

    public TypefacedButton(Context context, AttributeSet attrs, int defStyleAttr) {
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
