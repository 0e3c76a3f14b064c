/*
 * Date picker dialog that sets the given title text once the base dialog is built.
 */
package ie.velvinor.delphinus.view;

import android.app.DatePickerDialog;
import android.content.Context;

public class TitledDatePickerDialog extends DatePickerDialog {

    public TitledDatePickerDialog(Context context, OnDateSetListener callBack, int year, int monthOfYear, int dayOfMonth, String theTitle) {
        super(context, callBack, year, monthOfYear, dayOfMonth);
        setTitle(theTitle);
    }
}
