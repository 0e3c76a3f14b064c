/*
 * Hides the soft keyboard for a view's window through the input method service; a null activity or
 * view makes the call do nothing.
 */
package ie.velvinor.delphinus.util;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

public class UIHelper {

  public static void hideKeyboard(Activity theActivity, View theView) {

    if (theActivity != null && theView != null) {
      InputMethodManager imm = (InputMethodManager) theActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
      imm.hideSoftInputFromWindow(theView.getWindowToken(), 0);
    }
  }
}
