/*
 * Places a help overlay next to an anchor view inside a parent ViewGroup and fades it in; the
 * overlay is either a bitmap image or a text-plus-drawable view. The parent must accept
 * RelativeLayout.LayoutParams, and the Context must be an Activity, because show casts it to get
 * display metrics and the keyboard service. show works out the overlay's margins and
 * RelativeLayout rules from the on-screen positions of the anchor and the parent. It can first
 * scroll a ScrollView so the anchor sits inside a visible band. hide fades out whichever overlay
 * show created and removes it from the parent; if show has not run, hide does nothing.
 */
package ie.velvinor.delphinus.ui.assistant;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;

import jalmeria.R;

public class Section {
	
	private static final String LOG_TAG = "Section";
	
	/**
	 * Anchor codes passed in as the constructors' anchorPoint argument and matched in the switch
	 * of each show path; they are this class's own codes, not RelativeLayout rule verbs. A value
	 * not listed here gets no rule, keeps the default left margin and gets a top margin of 0. The
	 * NON_SCROLLING codes leave the scroll gap out of the top margin.
	 */
	public static final int NON_SCROLLING_ANCHOR_BOTTOM_RIGHT = 4;
	public static final int ANCHOR_LEFT_TOP = 0;
	public static final int ANCHOR_LEFT_MIDDLE = 1;
	public static final int ANCHOR_LEFT_BOTTOM = 2;
	public static final int ANCHOR_BOTTOM_RIGHT = 3;
	public static final int NON_SCROLLING_ANCHOR_BOTTOM_LEFT = 7;
	public static final int ANCHOR_TOP_RIGHT = 5;
	public static final int ANCHOR_BOTTOM_MIDDLE = 6;
	public static final int ANCHOR_BOTTOM_LEFT = 12;
	public static final int ANCHOR_RIGHT_TOP = 13;
	public static final int ANCHOR_RIGHT_MIDDLE = 11;
	public static final int ANCHOR_RIGHT_ADJUSTED = 8;
	public static final int ANCHOR_TOP_MIDDLE = 9;
	public static final int ANCHOR_LEFT_ADJUSTED = 10;


	
	/**
	 * Parent that receives the overlay and sets the vertical origin: every top margin starts from
	 * the anchor's screen Y minus this view's screen Y.
	 */
	private ViewGroup layout;
	private Context context;
	private StringAndImageView helpTextView;
	private String helpText = "";
	private View anchor;
	/**
	 * When non-null, show takes the image path; otherwise it builds the text view from helpText
	 * and stringDrawable.
	 */
	private BitmapDrawable bitmap;
	private Drawable stringDrawable;
	/**
	 * One of the ANCHOR codes; read only when anchor is non-null.
	 */
	private int anchorPoint;
	private ImageView helpImage;
	/**
	 * Passed straight to RelativeLayout.LayoutParams.addRule when the anchor is null, so it must
	 * be a RelativeLayout rule verb, not one of this class's ANCHOR codes.
	 */
	private int defaultNullAnchorPosition = 13;
	
	
	/**
	 * Image form: helpText stays empty and stringDrawable stays null, and neither is read because
	 * bitmap is set.
	 */
	public Section(View theAnchor, Context theContext, ViewGroup theLayout, int theAnchorPoint, BitmapDrawable theBitmap){
		anchor = theAnchor;
		bitmap = theBitmap;
		context = theContext;
		layout = theLayout;
		anchorPoint = theAnchorPoint;
	}
	
	/**
	 * Text-only form: stringDrawable stays null, so the text view's image view gets no drawable.
	 */
	public Section(View theAnchor, Context theContext, ViewGroup theLayout, int theAnchorPoint, String text){
		anchor = theAnchor;
		helpText = text;
		context = theContext;
		layout = theLayout;
		anchorPoint = theAnchorPoint;
	}
	
	public Section(View theAnchor, Context theContext, ViewGroup theLayout, int theAnchorPoint, String text, Drawable drawable){
		anchor = theAnchor;
		helpText = text;
		stringDrawable = drawable;
		context = theContext;
		layout = theLayout;
		anchorPoint = theAnchorPoint;
	}
	
	/**
	 * Shows without scrolling; with a null ScrollView, scrollGap stays 0 in every formula.
	 */
	public void show(){
		show(null, null);
	}
	
	/**
	 * theLimitView, if given, marks the screen Y that the anchor's bottom must not pass; without
	 * it, the ScrollView's height plus the parent's screen Y is used. Both are ignored when
	 * theScrollView is null.
	 */
	public void show(View theLimitView, ScrollView theScrollView){
		if (bitmap == null){
			showStringBasedHelp(theLimitView, theScrollView);
		}else{
			//this is to show bitmap based helps
			helpImage = new ImageView(context);
			helpImage.setImageDrawable(bitmap);
			helpImage.setPadding(0, 0, 0, 0);
			// The bitmap's pixel size becomes the overlay's fixed layout size and feeds the
			// vertical offsets below.
			int bitmapHeight = bitmap.getBitmap().getHeight();
			int bitmapWidth = bitmap.getBitmap().getWidth();
			RelativeLayout.LayoutParams params = new  RelativeLayout.LayoutParams(bitmapWidth,bitmapHeight);
			//find the anchor point as x,y for both anchor and parent wrt screen
			if (anchor == null){
				// With no anchor there are no margins, only this one rule, so the image sits
				// wherever that rule puts it in the parent.
				params.addRule(defaultNullAnchorPosition);
			} else{
				int[] anchorLoc = new int[2];
				anchor.getLocationOnScreen(anchorLoc);
				int[] parentLoc = new int[2];
				layout.getLocationOnScreen(parentLoc);
				int anchorWidth = anchor.getWidth();
				int anchorHeight = anchor.getHeight();
				DisplayMetrics dm = new DisplayMetrics();
				((Activity) context).getWindowManager().getDefaultDisplay().getMetrics(dm);
				// Distance the ScrollView is asked to scroll; a positive value scrolls down. The
				// positions above were read before the scroll, so the formulas subtract this gap
				// to land where the anchor ends up. Example: anchor Y 900, height 100, limit 800
				// gives anchorBottomY 1000 and scrollGap 200, so the overlay is placed 200 px
				// higher.
				int scrollGap = 0;
				
				if (theScrollView != null){
					int anchorBottomY = anchorLoc[1] + anchorHeight; 
					int limitY;
					if (theLimitView != null){
						int[] locLimit = new int[2];
						theLimitView.getLocationOnScreen(locLimit);
						limitY = locLimit[1];
					} else {
						limitY= theScrollView.getHeight() + parentLoc[1];
					}
						
					if (anchorBottomY > limitY){
						scrollGap = anchorBottomY - limitY;
						theScrollView.smoothScrollBy(0, scrollGap);
					}else{
						// Upward case: fires when the anchor's top, less one anchor height, is
						// above the parent's top. Example: anchor Y 150, height 100, parent Y 200
						// gives -150, so the view scrolls up 150, and subtracting the negative gap
						// moves the overlay down 150.
						if ((anchorLoc[1] - anchorHeight - parentLoc[1]) < 0){
							scrollGap = anchorLoc[1] - anchorHeight - parentLoc[1];
							theScrollView.smoothScrollBy(0, scrollGap);
						}
						
					}
				}
				
				//adjust location
				params.leftMargin = anchorLoc[0] + anchorWidth; 
				// The left margin set just above is the anchor's right edge in screen X. The LEFT
				// cases keep it; most other cases set it to 0 and place the overlay horizontally
				// with a parent rule instead.
				switch (anchorPoint){
					case NON_SCROLLING_ANCHOR_BOTTOM_RIGHT:
						params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
						params.leftMargin = 0;
						params.topMargin = anchorLoc[1] - parentLoc[1] - bitmapHeight;
						break;
					case ANCHOR_LEFT_TOP:
						// The top margin sits half an anchor height above the anchor's top; the
						// bitmap height plays no part in this case.
						params.topMargin = anchorLoc[1] - parentLoc[1] - scrollGap - (anchorHeight/2);
						break;
					case ANCHOR_LEFT_MIDDLE:
						// Centres the image vertically on the anchor. Example: anchor Y 500,
						// parent Y 100, no gap, bitmap 80, anchor 40 gives 400 - 40 + 20 = 380.
						// The image spans 380 to 460 and the anchor 400 to 440, both centred on
						// 420.
						params.topMargin = anchorLoc[1] - parentLoc[1] - scrollGap - (bitmapHeight/2) + anchorHeight/2;
						break;
					case ANCHOR_LEFT_BOTTOM:
						params.topMargin = anchorLoc[1] - parentLoc[1] - scrollGap - (bitmapHeight) + anchorHeight;
						break;
					case ANCHOR_BOTTOM_RIGHT:
						params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
						params.leftMargin = 0;
						params.topMargin = anchorLoc[1] - parentLoc[1] - bitmapHeight - scrollGap;
						break;
					case NON_SCROLLING_ANCHOR_BOTTOM_LEFT:
						params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
						params.leftMargin = 0;
						params.topMargin = anchorLoc[1] - parentLoc[1] - bitmapHeight;
						break;
					case ANCHOR_TOP_RIGHT:
						params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
						params.leftMargin = 0;
						// Puts the image's top at the anchor's bottom edge; this case leaves
						// scrollGap out of the margin.
						params.topMargin = anchorLoc[1] - parentLoc[1] + anchorHeight;
						break;
					case ANCHOR_BOTTOM_MIDDLE:
						params.addRule(RelativeLayout.CENTER_HORIZONTAL);
						params.leftMargin = 0;
						params.topMargin = anchorLoc[1] - parentLoc[1] - bitmapHeight - scrollGap;
						break;
					case ANCHOR_BOTTOM_LEFT:
						params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
						params.leftMargin = 0;
						params.topMargin = anchorLoc[1] - parentLoc[1] - bitmapHeight - scrollGap;
						break;
					case ANCHOR_RIGHT_MIDDLE:
						params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
						params.leftMargin = 0;
						params.topMargin = anchorLoc[1] - parentLoc[1] - scrollGap - (bitmapHeight/2) + anchorHeight/2;						
						break;
					case ANCHOR_RIGHT_ADJUSTED:
						params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
						params.topMargin = anchorLoc[1] - parentLoc[1] - scrollGap - (bitmapHeight/2) + anchorHeight/2;
						params.leftMargin = 0;
						break;
					case ANCHOR_LEFT_ADJUSTED:
						// Only a rule is added: topMargin stays 0 and the anchor-based left margin
						// is kept, so the vertical position does not follow the anchor.
						params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
						params.rightMargin = 0;
						break;
					case ANCHOR_RIGHT_TOP:
						params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
						params.leftMargin = 0;
						// A quarter of the image's height sits above the anchor's top.
						params.topMargin = anchorLoc[1] - parentLoc[1] - scrollGap - (bitmapHeight/4);
						// Screen width minus the anchor's X, e.g. 1080 - 700 = 380. When the
						// parent's right edge meets the screen's right edge, the image ends at the
						// anchor's left edge.
						params.rightMargin = dm.widthPixels - anchorLoc[0];
						break;
					case ANCHOR_TOP_MIDDLE:
						params.addRule(RelativeLayout.CENTER_HORIZONTAL);
						params.leftMargin = 0;
						params.topMargin = anchorLoc[1] - parentLoc[1] + anchorHeight - scrollGap;
						break;
				}

			}
			
			// Layout params are set before addView so the parent lays out the image with these
			// margins and rules.
			helpImage.setLayoutParams(params);
			layout.addView(helpImage);
			final Animation fadeInAnim = AnimationUtils.loadAnimation(context, R.anim.fade_in);
			helpImage.startAnimation(fadeInAnim);
		}
  
		// Runs on both paths and dismisses any soft keyboard open on the Activity's window.
		final InputMethodManager imm = (InputMethodManager) ((Activity)context).getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(((Activity)context).getWindow().getDecorView().getWindowToken(), 0);
		
	}
	
	/**
	 * Text version of the image path: the same scroll handling and anchor switch, but the overlay
	 * uses wrap-content size and the text view's measured height in place of the bitmap height.
	 */
	private void showStringBasedHelp(View theLimitView, ScrollView theScrollView){
		helpTextView = new StringAndImageView(context);
		helpTextView.getTextView().setText(helpText);
		helpTextView.getImageView().setImageDrawable(stringDrawable);
		RelativeLayout.LayoutParams params = new  RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		// The view has not been laid out yet, so it is measured here and the offsets below use
		// its measured height.
		helpTextView.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
		// Here bitmapHeight holds the text view's measured height, so offsets such as
		// bitmapHeight/2 centre the text view rather than an image.
		int bitmapHeight = helpTextView.getMeasuredHeight();

		//find the anchor point as x,y for both anchor and parent wrt to screen
		if (anchor == null){
			// Without an anchor, the text view gets the one rule plus 100 px side margins, which
			// keep it away from both parent edges.
			params.addRule(defaultNullAnchorPosition);
			params.leftMargin = 100;
			params.rightMargin = 100;
		} else{
			int[] anchorLoc = new int[2];
			anchor.getLocationOnScreen(anchorLoc);
			int[] parentLoc = new int[2];
			layout.getLocationOnScreen(parentLoc);
			int anchorWidth = anchor.getWidth();
			int anchorHeight = anchor.getHeight();
			DisplayMetrics dm = new DisplayMetrics();
			((Activity) context).getWindowManager().getDefaultDisplay().getMetrics(dm);
			int scrollGap = 0;
			// Same scroll rule as the image path: scroll down by the overshoot past the limit, or
			// scroll up when the anchor's top minus its height lies above the parent.
			if (theScrollView != null){
				int anchorBottomY = anchorLoc[1] + anchorHeight; 
				int limitY;

				if (theLimitView != null){
					int[] locLimit = new int[2];
					theLimitView.getLocationOnScreen(locLimit);
					limitY = locLimit[1];
				} else {
					limitY= theScrollView.getHeight() + parentLoc[1];
				}
				if (anchorBottomY > limitY){
					scrollGap = anchorBottomY - limitY;
					theScrollView.smoothScrollBy(0, scrollGap);
				}else if ((anchorLoc[1] - anchorHeight - parentLoc[1]) < 0){
					scrollGap = anchorLoc[1] - anchorHeight - parentLoc[1];
					theScrollView.smoothScrollBy(0, scrollGap);
				}
			}
			
			//adjust location
			params.leftMargin = anchorLoc[0] + anchorWidth; 
			// The cases and formulas match the image path's switch one for one.
			switch (anchorPoint){
			case NON_SCROLLING_ANCHOR_BOTTOM_RIGHT:
				params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
				params.leftMargin = 0;
				params.topMargin = anchorLoc[1] - parentLoc[1] - bitmapHeight;
				break;
			case ANCHOR_LEFT_TOP:
				params.topMargin = anchorLoc[1] - parentLoc[1] - scrollGap - (anchorHeight/2);
				break;
			case ANCHOR_LEFT_MIDDLE:
				params.topMargin = anchorLoc[1] - parentLoc[1] - scrollGap - (bitmapHeight/2) + anchorHeight/2;
				break;
			case ANCHOR_LEFT_BOTTOM:
				params.topMargin = anchorLoc[1] - parentLoc[1] - scrollGap - (bitmapHeight) + anchorHeight;
				break;
			case ANCHOR_BOTTOM_RIGHT:
				params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
				params.leftMargin = 0;
				params.topMargin = anchorLoc[1] - parentLoc[1] - bitmapHeight - scrollGap;
				break;
			case NON_SCROLLING_ANCHOR_BOTTOM_LEFT:
				params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
				params.leftMargin = 0;
				params.topMargin = anchorLoc[1] - parentLoc[1] - bitmapHeight;
				break;
			case ANCHOR_TOP_RIGHT:
				params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
				params.leftMargin = 0;
				params.topMargin = anchorLoc[1] - parentLoc[1] + anchorHeight;
				break;
			case ANCHOR_BOTTOM_MIDDLE:
				params.addRule(RelativeLayout.CENTER_HORIZONTAL);
				params.leftMargin = 0;
				params.topMargin = anchorLoc[1] - parentLoc[1] - bitmapHeight - scrollGap;
				break;
			case ANCHOR_BOTTOM_LEFT:
				params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
				params.leftMargin = 0;
				params.topMargin = anchorLoc[1] - parentLoc[1] - bitmapHeight - scrollGap;
				break;
			case ANCHOR_RIGHT_MIDDLE:
				params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
				params.leftMargin = 0;
				params.topMargin = anchorLoc[1] - parentLoc[1] - scrollGap - (bitmapHeight/2) + anchorHeight/2;						
				break;
			case ANCHOR_RIGHT_ADJUSTED:
				params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
				params.topMargin = anchorLoc[1] - parentLoc[1] - scrollGap - (bitmapHeight/2) + anchorHeight/2;
				params.leftMargin = 0;
				break;
			case ANCHOR_LEFT_ADJUSTED:
				params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
				params.rightMargin = 0;
				break;
			case ANCHOR_RIGHT_TOP:
				params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
				params.leftMargin = 0;
				params.topMargin = anchorLoc[1] - parentLoc[1] - scrollGap - (bitmapHeight/4);
				params.rightMargin = dm.widthPixels - anchorLoc[0];
				break;
			case ANCHOR_TOP_MIDDLE:
				params.addRule(RelativeLayout.CENTER_HORIZONTAL);
				params.leftMargin = 0;
				params.topMargin = anchorLoc[1] - parentLoc[1] + anchorHeight - scrollGap;
				break;
			}
		}
		
		helpTextView.setLayoutParams(params);
		layout.addView(helpTextView);
		final Animation fadeInAnim = AnimationUtils.loadAnimation(context, R.anim.fade_in);
		helpTextView.startAnimation(fadeInAnim);
	}
	
	/**
	 * Fades out each overlay that show created; removal waits until the fade ends. The fields keep
	 * their references afterwards.
	 */
	public void hide(){
		if (helpTextView != null){
			final Animation fadeOutAnim = AnimationUtils.loadAnimation(context, R.anim.fade_out);
			fadeOutAnim.setAnimationListener(new Animation.AnimationListener(){
			    public void onAnimationStart (Animation animation){
			    	
			    }
		
			    public void onAnimationEnd (Animation animation){
			    	// The new Handler binds to the thread running this callback. Posting defers
			    	// removeView until after onAnimationEnd returns, instead of removing the view
			    	// inside the animation callback.
			    	Handler handler = new Handler();
			    	handler.post(new Runnable() {
			    		
			    		@Override
			    		public void run() {		    			
			    			layout.removeView(helpTextView);          
			    		}

			    	});
			    }
		
			    public void onAnimationRepeat (Animation animation){
			    
			    }
			    
			});
			helpTextView.startAnimation(fadeOutAnim);
		}
		// The image overlay gets the same fade-and-remove sequence; if both views exist, both
		// blocks run.
		if (helpImage != null){
			final Animation fadeOutAnim = AnimationUtils.loadAnimation(context, R.anim.fade_out);
			fadeOutAnim.setAnimationListener(new Animation.AnimationListener(){
			    public void onAnimationStart (Animation animation){

			    }
		
			    public void onAnimationEnd (Animation animation){
			    	Handler handler = new Handler();
			    	handler.post(new Runnable() {
			    		
			    		@Override
			    		public void run() {			    			
			    			layout.removeView(helpImage);          
			    		}

			    	});
			    }
		
			    public void onAnimationRepeat (Animation animation){
			    
			    }
			    
			});
			helpImage.startAnimation(fadeOutAnim);
		}
	}
	
	/**
	 * Takes effect on the next show call with a null anchor; the value goes to addRule unchanged.
	 */
	public void setDefaultNullAnchorPosition(int defaultNullAnchorPosition){
		this.defaultNullAnchorPosition = defaultNullAnchorPosition;
	}

}
