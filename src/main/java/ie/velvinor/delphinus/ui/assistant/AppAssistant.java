/*
 * Keeps a name-keyed registry of help overlay Screens so callers can show, query or hide them by
 * name. A null or unregistered name does nothing, or reports not showing. Whether a screen's help
 * was already viewed is read from the shared AppPreferences singleton.
 */
package ie.velvinor.delphinus.ui.assistant;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

import ie.velvinor.delphinus.repository.AppPreferences;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;

public class AppAssistant {

    /**
     * Keyed by screen name, and Screen equality also uses only the name, so one name maps to at
     * most one screen.
     */
    HashMap<String, Screen> screenMap;

    public AppAssistant() {
        screenMap = new HashMap<String, Screen>();
    }

    /**
     * A null name creates nothing and returns null; reusing a name replaces the earlier screen in
     * the map.
     */
    public Screen newScreen(String theName, Activity theOwner, View theBackground, ViewGroup theLayout, boolean showWhenLayoutLoads) {

        Screen newScreen = null;

        if (theName != null) {
            newScreen = new Screen(theName, theOwner, theBackground, theLayout, showWhenLayoutLoads);
            screenMap.put(theName, newScreen);
        }
        return newScreen;
    }

    public void show(String theScreenName) {
        show(theScreenName, false);
    }

    public void show(String theScreenName, boolean forceShow) {
        if (theScreenName != null) {
            Screen screen = screenMap.get(theScreenName);
            if (screen != null) {
                screen.show(forceShow);
            }
        }
    }

    //todo: sort this duplication out
    public boolean needsToShowHelpFor(Activity theActivity, String theScreenName) {
        // Stays true until the preferences record this screen as viewed, which Screen does as soon
        // as its help starts showing.
        AppPreferences prefs = AppPreferences.getInstance();
        boolean hasHelpScreenBeenViewed = prefs.isHelpScreenViewed(theScreenName);
        return (!hasHelpScreenBeenViewed);
    }

    public boolean isScreenShowing(String theScreenName) {
        boolean showing = false;
        if (theScreenName != null) {
            Screen screen = screenMap.get(theScreenName);
            if (screen != null) {
                showing = screen.isShowing();
            }
        }
        return showing;
    }

    /**
     * Hides every registered screen that is showing and returns true if there was at least one. A
     * screen reports showing until its fade-out animation ends, so one that is already fading out
     * still counts and has its hide restarted.
     */
    public boolean hideScreenIfNecessary(Screen.IOnScreenHideCompleteListener screenHideCompleteListener) {

        boolean onBackHandled = false;

        Set<String> screens = screenMap.keySet();
        if (screens != null) {
            Iterator iterator = screens.iterator();
            while (iterator.hasNext()) {
                String nextScreen = (String)iterator.next();
                if (nextScreen != null) {
                    Screen screen = screenMap.get(nextScreen);

                    if (screen.isShowing()) {
                        screen.hideAll(screenHideCompleteListener);
                        onBackHandled = true;
                    }
                }
            }
        }
        return onBackHandled;
    }

    /**
     * Only drops the map entry; a screen that is showing is not hidden.
     */
    public void removeScreen(String screenName) {
        if (screenMap != null){
            screenMap.remove(screenName);
        }
    }
}
