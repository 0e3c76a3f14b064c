package ie.velvinor.delphinus.util;

import android.text.Spannable;
import android.text.TextPaint;
import android.text.style.URLSpan;

public class SpannableUtils {

	/**
	 * Replaces each link span in place with one that draws without an underline. The link target
	 * and the text stay the same.
	 */
	public static void removeUnderlines(Spannable spannable) {
		URLSpan[] spans = spannable.getSpans(0, spannable.length(), URLSpan.class);
		for (URLSpan span : spans) {
			int start = spannable.getSpanStart(span);
			int end = spannable.getSpanEnd(span);
			spannable.removeSpan(span);
			spannable.setSpan(new URLSpanNoUnderline(span.getURL()), start, end, 0);
		}
	}

	private static class URLSpanNoUnderline extends URLSpan {

		URLSpanNoUnderline(String url) {
			super(url);
		}

		@Override
		public void updateDrawState(TextPaint ds) {
			super.updateDrawState(ds);
			ds.setUnderlineText(false);
		}
	}
}
