package ie.velvinor.delphinus.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.List;

import jalmeria.R;

/**
 * A row of dots, one per page, where the dot at currentIndex uses the selected drawable. The page
 * count is fixed when the view is constructed.
 */
public class PageIndicator extends LinearLayout {

	private static final int DEFAULT_PAGE_COUNT = 2;
	private static final int DEFAULT_UNSELECTED_IMAGE = R.drawable.pageind_empty;
	private static final int DEFAULT_SELECTED_IMAGE = R.drawable.pageind_full;
	private static final int DEFAULT_PAGE_INDEX = 0;
	private static final int DEFAULT_PADDING = 4;

	private Drawable selectedImage;
	private Drawable unselectedImage;
	private List<ImageView> imageViewList;
	private int pageCount = DEFAULT_PAGE_COUNT;
	private int currentIndex = DEFAULT_PAGE_INDEX;
	private int padding = -1;

	/**
	 * Instantiates a new page indicator.
	 * 
	 * @param theCtx
	 *          the the ctx
	 * @param theAttrs
	 *          the attrs
	 */
	public PageIndicator(Context theCtx, AttributeSet theAttrs) {
		super(theCtx, theAttrs);
		this.initAttributes(theCtx, theAttrs);
		this.initLayout(theCtx);
	}

	/**
	 * Inits the attributes.
	 * 
	 * @param theCtx
	 *          the the ctx
	 * @param theAttrs
	 *          the attrs
	 */
	private void initAttributes(Context theCtx, AttributeSet theAttrs) {

		// read the styled attributes, falling back to defaults
		TypedArray ta = theCtx.obtainStyledAttributes(theAttrs, R.styleable.PageIndicator);
		for (int i = 0; i < ta.getIndexCount(); i++) {
			int attr = ta.getIndex(i);
			// These raw indices follow the order of the attributes in the generated
			// R.styleable.PageIndicator array. Changing that declaration can remap them.
			if (attr == 2) {
				this.pageCount = ta.getInt(attr, DEFAULT_PAGE_COUNT);
			}
			else if (attr == 0) {
				this.currentIndex = ta.getInt(attr, DEFAULT_PAGE_INDEX);
			}
			else if (attr == 3) {
				this.selectedImage = ta.getDrawable(attr);
			}
			else if (attr == 4) {
				this.unselectedImage = ta.getDrawable(attr);
			}
			else if (attr == 1) {
				this.padding = ta.getDimensionPixelSize(attr, DEFAULT_PADDING);
			}
		}
		// Drawables absent from XML fall back to the built-in full and empty dot images.
		if (this.selectedImage == null) {
			this.selectedImage = theCtx.getResources().getDrawable(DEFAULT_SELECTED_IMAGE);
		}
		if (this.unselectedImage == null) {
			this.unselectedImage = theCtx.getResources().getDrawable(DEFAULT_UNSELECTED_IMAGE);
		}
		// Covers the -1 sentinel when no padding attribute is given, as well as any negative
		// value.
		if (this.padding < 0) {
			this.padding = (int) ((DEFAULT_PADDING * theCtx.getResources().getDisplayMetrics().density) + 0.5);
		}
		// The TypedArray must be recycled once every value has been read.
		ta.recycle();
	}

	/**
	 * Init the paging indicator
	 * 
	 * @param theCtx
	 *          the current Activities context
	 */
	private void initLayout(Context theCtx) {

		if (imageViewList == null) {
			this.imageViewList = new ArrayList<ImageView>(pageCount);
		}

		// The padding is already in pixels (the default is scaled by screen density when read).
		// Half of it goes on each side, so neighbouring dots are the full padding apart.
		final int paddingPx = this.padding;
    int paddingPx2 = paddingPx / 2;

		for (int i = 0; i < pageCount; i++) {
			ImageView image = new ImageView(theCtx);

			// If currentIndex is outside 0..pageCount-1, no dot starts out selected.
			if (i == currentIndex) {
				image.setBackgroundDrawable(this.selectedImage);
			}
			else {
				image.setBackgroundDrawable(this.unselectedImage);
			}

			image.setAdjustViewBounds(true);
			LinearLayout.LayoutParams paramsPadding = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			paramsPadding.setMargins(paddingPx2, paddingPx2, paddingPx2, paddingPx2);
			image.setLayoutParams(paramsPadding);
			this.addView(image);
			imageViewList.add(image);
		}
	}

	public void next() {
		if (hasNext()) {
			setIndex(currentIndex + 1);
		}
	}

	public void previous() {
		if (hasPrevious()) {
			setIndex(currentIndex - 1);
		}
	}

	public boolean hasNext() {
		return currentIndex + 1 < pageCount;
	}

	public boolean hasPrevious() {
		return currentIndex > 0;
	}

	/**
	 * Sets the index.
	 * 
	 * @param theNewIndex
	 *          the new index
	 */
	private void setIndex(int theNewIndex) {
		// Out-of-range indices are ignored, so next() and previous() stop at the ends.
		if (theNewIndex >= 0 && theNewIndex < pageCount) {
			// Must run before currentIndex changes, because it uses the old index to unselect that
			// dot.
			this.setSelectedPageIndex(theNewIndex);
			this.currentIndex = theNewIndex;
		}
	}

	/**
	 * Sets the selected page index.
	 * 
	 * @param theNewSelectedPageIndex
	 *          the new selected page index
	 */
	private void setSelectedPageIndex(int theNewSelectedPageIndex) {
		// Selecting the current page again changes nothing.
		if (theNewSelectedPageIndex != this.currentIndex) {
			this.imageViewList.get(this.currentIndex).setBackgroundDrawable(this.unselectedImage);
			this.imageViewList.get(theNewSelectedPageIndex).setBackgroundDrawable(this.selectedImage);
		}
	}

}
