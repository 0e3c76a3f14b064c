/*
 * Drives a multi-step help overlay. A background view fades in and ordered sections are shown one
 * at a time. Each tap on the background hides the current section and shows the next; after the
 * last one the background fades out and an optional command runs. Sections are added through
 * chained calls before show. Showing can be deferred until the host layout's layout pass and then
 * until a non-primary scroll view's layout pass. AppPreferences records the name as viewed, which
 * showIfNotViewed checks.
 */
package ie.velvinor.delphinus.ui.assistant;

import android.app.Activity;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.RelativeLayout;
import android.widget.ScrollView;

import ie.velvinor.delphinus.DelphinusApplication;
import ie.velvinor.delphinus.repository.AppPreferences;

import java.util.ArrayList;
import java.util.List;

import jalmeria.R;

public class Screen {

    private String name;
    private Activity activity;
    private ViewGroup layout;
    private List<Section> sectionList;
    private View background;
    private int sectionIndex;
    /**
     * ready is false only while waiting for the host layout's layout pass; waiting records that
     * show was requested during that time.
     */
    private boolean ready = false;
    private boolean waiting = false;
    /**
     * True from the start of the fade-in animation until the end of the fade-out, not from the
     * show or hide call.
     */
    private boolean showing;
    private ScrollView scrollView;
    private IAfterLastHelpDialogDisplayedCommand afterLastHelpDialogDisplayedListener;

    /**
     * Set by setNonPrimaryScrollView and cleared on the scroll view's first layout pass after a
     * non-forced show.
     */
    private boolean waitForScrollViewGlobalLayout;
    private View limit;

    public Screen(String theName, Activity theActivity, View theBackground, ViewGroup theLayout, boolean showWhenLayoutLoaded) {

        name = theName;
        activity = theActivity;
        layout = theLayout;

        // The listener is never removed, so it runs on every layout pass, but it only shows help
        // while waiting is set, and showHelpDialog clears that flag. A deferred request is
        // replayed through showIfNotViewed, so its forceShow value is not kept and a screen
        // already marked viewed stays hidden.
        if (showWhenLayoutLoaded) {
            ViewTreeObserver treeObserver = layout.getViewTreeObserver();

            treeObserver.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    ready = true;

                    if (waiting) {
                        showIfNotViewed();
                    }
                }
            });
        }
        else {
            ready = true;
        }

        background = theBackground;
        sectionList = new ArrayList<Section>();
        sectionIndex = 0;
        showing = false;
    }

    public Screen(String theName, Activity theActivity, View theBackground, RelativeLayout theLayout) {
        this(theName, theActivity, theBackground, theLayout, false);
    }

    /**
     * With three sections, taps move the index from 0 to 1, 1 to 2, then 2 to 3, which is past the
     * end, so the overlay fades out and the command runs. With no sections the first tap hides the
     * overlay directly.
     */
    private void showNextSection() {

        if (sectionIndex < sectionList.size()) {
            sectionList.get(sectionIndex).hide();
        }

        sectionIndex++;

        if (sectionIndex >= sectionList.size()) {

            hide();
            if (afterLastHelpDialogDisplayedListener != null) {
                afterLastHelpDialogDisplayedListener.doCommand();
            }
        }
        else {
            showSection(sectionIndex);
        }
    }

    public void showIfNotViewed() {
        AppPreferences prefs = AppPreferences.getInstance();
        boolean hasHelpScreenBeenViewed = prefs.isHelpScreenViewed(name);
        if (!hasHelpScreenBeenViewed) {
            show();
        }
    }

    public void show() {
        show(false);
    }

    /**
     * A forced show skips the scroll-view wait but leaves waitForScrollViewGlobalLayout set, so a
     * later non-forced show still waits.
     */
    public void show(boolean forceShow) {

        if (ready) {
            if (waitForScrollViewGlobalLayout && !forceShow) {
                ViewTreeObserver treeObserver = scrollView.getViewTreeObserver();

                treeObserver.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        // The flag check stops later layout passes from showing help again, since
                        // this listener also stays registered.
                        if (waitForScrollViewGlobalLayout) {
                            waitForScrollViewGlobalLayout = false;
                            showHelpDialog();
                        }
                    }
                });
            }
            else {
                showHelpDialog();
            }
        }
        else {
            waiting = true;
        }
    }

    private void showHelpDialog() {
        // The click listener that advances sections is attached only when the fade-in starts, so
        // taps before that do nothing.
        final Animation fadeInAnim = AnimationUtils.loadAnimation(activity, R.anim.help_bg_fade_in);
        fadeInAnim.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                background.setVisibility(View.VISIBLE);
                setShowing(true);
                background.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        showNextSection();
                    }
                });
            }

            @Override
            public void onAnimationEnd(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });

        background.startAnimation(fadeInAnim);

        // The first section appears right away, without waiting for the fade-in to finish, and the
        // reset index makes a repeated show start from the beginning.
        sectionIndex = 0;
        showSection(sectionIndex);

        // Marked viewed as soon as help starts, so leaving partway still counts as viewed.
        AppPreferences prefs = AppPreferences.getInstance();
        prefs.setHelpScreenViewed(name, true);

        waiting = false;
    }

    private void showSection(int theIndex) {
        if (theIndex < sectionList.size()) {
            // limit, which may be null, is passed along only when a scroll view has been set.
            if (scrollView != null) {
                sectionList.get(theIndex).show(limit, scrollView);
            }else {
                sectionList.get(theIndex).show();
            }
        }
    }

    public void hide() {
        hide(null);
    }

    public void hide(final IOnScreenHideCompleteListener onScreenHideCompleteListener) {

        // Clearing the click listener first stops taps during the fade-out from advancing
        // sections; visibility, showing and the callback wait for the animation end.
        background.setOnClickListener(null);
        final Animation fadeOutAnim = AnimationUtils.loadAnimation(activity, R.anim.help_bg_fade_out);
        fadeOutAnim.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                background.setVisibility(View.GONE);
                background.setOnClickListener(null);
                setShowing(false);
                if (onScreenHideCompleteListener != null) {
                    onScreenHideCompleteListener.onHideComplete();
                }
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });

        background.startAnimation(fadeOutAnim);
    }

    /**
     * The background fades out while every section is hidden at once, unlike hide, which leaves
     * sections alone.
     */
    public void hideAll(IOnScreenHideCompleteListener screenHideCompleteListener) {
        hide(screenHideCompleteListener);
        if (sectionList != null) {
            for (int i = 0; i < sectionList.size(); i++){
                Section section = sectionList.get(i);
                section.hide();
            }
        }
    }

    /**
     * The drawable resource must be a bitmap, because the cast to BitmapDrawable fails for other
     * drawable types; the anchor point defaults to 0.
     */
    public Screen addSection(View theAnchor, int theDrawableId) {
        return addSection(theAnchor, (BitmapDrawable)activity.getResources().getDrawable(theDrawableId));
    }

    /**
     * Each add method appends to the end, so insertion order is display order, and returns this
     * for chaining.
     */
    public Screen addSectionString(View theAnchor, int stringId) {
        return addSectionStringFirst(theAnchor, activity.getResources().getString(stringId), null);
    }

    public Screen addSectionString(View theAnchor, int stringId, int theAnchorPoint) {
        return addSectionStringFirst(theAnchor, activity.getResources().getString(stringId), null, theAnchorPoint);
    }

    public Screen addSectionWithStringAndImage(View theAnchor, int stringId, int drawableId) {
        // The image comes from DelphinusApplication.JalmeRiaResources, while the text comes from
        // the activity's resources.
        Drawable drawable = DelphinusApplication.JalmeRiaResources.getResources().getDrawable(drawableId);
        return addSectionStringFirst(theAnchor, activity.getResources().getString(stringId), drawable);
    }

    public Screen addSectionWithStringAndImage(View theAnchor, int stringId, int drawableId, int theAnchorPoint) {
        Drawable drawable = DelphinusApplication.JalmeRiaResources.getResources().getDrawable(drawableId);
        return addSectionStringFirst(theAnchor, activity.getResources().getString(stringId), drawable, theAnchorPoint);
    }

    private Screen addSectionStringFirst(View theAnchor, String text, Drawable drawable) {
        sectionList.add(new Section(theAnchor, activity, layout, 0, text, drawable));
        return this;
    }

    private Screen addSectionStringFirst(View theAnchor, String text, Drawable drawable, int theAnchorPoint) {
        sectionList.add(new Section(theAnchor, activity, layout, theAnchorPoint, text, drawable));
        return this;
    }

    public Screen addSection(View theAnchor, int theDrawableId, int theAnchorPoint) {
        return addSection(theAnchor, (BitmapDrawable)activity.getResources().getDrawable(theDrawableId), theAnchorPoint);
    }

    private Screen addSection(View theAnchor, BitmapDrawable theBitmap) {
        sectionList.add(new Section(theAnchor, activity, layout, 0, theBitmap));
        return this;
    }

    private Screen addSection(View theAnchor, BitmapDrawable theBitmap, int theAnchorPoint) {
        sectionList.add(new Section(theAnchor, activity, layout, theAnchorPoint, theBitmap));
        return this;
    }

    /**
     * Equality and hashCode use only the name, matching how AppAssistant keys its map; the name
     * must be non-null here.
     */
    @Override
    public boolean equals(Object o) {

        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        Screen screen = (Screen) o;

        if (!name.equals(screen.name)) return false;

        return true;
    }

    @Override
    public int hashCode() {
        return name.hashCode();
    }

    public Screen setScrollView(ScrollView scrollView) {
        this.scrollView = scrollView;
        return this;
    }

    /**
     * Shares the scrollView field with setScrollView, so the last call sets the view, but only
     * this one arms the layout wait and setScrollView does not disarm it.
     */
    public Screen setNonPrimaryScrollView(ScrollView scrollView) {
        this.scrollView = scrollView;
        waitForScrollViewGlobalLayout = true;
        return this;
    }

    public Screen setLimit(View limit) {
        this.limit = limit;
        return this;
    }

    public boolean isShowing() {
        return showing;
    }

    private void setShowing(boolean showing) {
        this.showing = showing;
    }

    /**
     * The command runs right after the last section's fade-out is started, not after it finishes.
     */
    public void setAfterLastHelpDialogDisplayedListener(IAfterLastHelpDialogDisplayedCommand afterLastHelpDialogDisplayedListener) {
        this.afterLastHelpDialogDisplayedListener = afterLastHelpDialogDisplayedListener;
    }

    public IAfterLastHelpDialogDisplayedCommand getAfterLastHelpDialogDisplayedListener() {
        return afterLastHelpDialogDisplayedListener;
    }

    @Override
    public String toString() {
        return "Screen{" +
                "name='" + name + '\'' +
                '}';
    }

    /**
     * Called at the end of the fade-out animation, after the background is gone and showing is
     * false.
     */
    public interface IOnScreenHideCompleteListener {
        public void onHideComplete();
    }
}
