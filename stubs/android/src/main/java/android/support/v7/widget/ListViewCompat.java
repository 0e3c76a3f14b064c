// Stand-in for the support library's ListViewCompat widget, which appcompat-v7 28 no longer has:
// a plain ListView under the old name, so the layouts and casts that name it work.
package android.support.v7.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

public class ListViewCompat extends ListView {

	public ListViewCompat(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
