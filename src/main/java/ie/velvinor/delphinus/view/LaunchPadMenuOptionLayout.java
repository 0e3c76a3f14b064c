/*
 * A RelativeLayout subclass that adds no behaviour of its own; its three constructors only pass
 * their arguments on to the matching RelativeLayout constructors.
 */
package ie.velvinor.delphinus.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

public class LaunchPadMenuOptionLayout extends RelativeLayout {

	public LaunchPadMenuOptionLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public LaunchPadMenuOptionLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public LaunchPadMenuOptionLayout(Context context) {
		super(context);
	}
}
