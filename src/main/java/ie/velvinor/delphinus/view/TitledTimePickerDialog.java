package ie.velvinor.delphinus.view;

import android.app.TimePickerDialog;
import android.content.Context;

/**
 * Time picker dialog that shows the given text as its title.
 */
public class TitledTimePickerDialog extends TimePickerDialog {

    public TitledTimePickerDialog(Context context, OnTimeSetListener callBack, int hourOfDay, int minute, boolean is24HourView, String theTitle) {
        super(context, callBack, hourOfDay, minute, is24HourView);
        setTitle(theTitle);
    }
}
