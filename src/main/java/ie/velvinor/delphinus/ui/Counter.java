/*
 * Turns a TextView into an integer counter driven by separate plus and minus views. Each click
 * logs an analytics event tagged with the screen name and then rewrites the display text. The
 * TextView is the only place the value is stored: each click parses its current text, and getValue
 * parses it again. The minimum limits the minus button and is the fallback whenever the text is
 * empty or not all digits.
 */
package ie.velvinor.delphinus.ui;

import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import ie.velvinor.jalmeria.flurry.FlurryAgentUtils;

import org.roboguice.shaded.goole.common.collect.ImmutableMap;

public class Counter {

    private TextView display;
    private int minimum;
    private String flurryScreen;
    private String flurryIncrementButton;
    private String flurryDecrementButton;

    /**
     * The display field must be assigned before initDisplay runs, because that method reads the
     * field, not its argument, to decide whether to overwrite the text.
     */
    public Counter(int theMinimum, TextView theDisplay, View thePlusView, View theMinusView, int theInitialValue, String flurryScreen, String flurryIncrementButton, String flurryDecrementButton) {
        this.flurryScreen = flurryScreen;
        this.flurryIncrementButton = flurryIncrementButton;
        this.flurryDecrementButton = flurryDecrementButton;
        minimum = theMinimum;
        display = theDisplay;
        initDisplay(theInitialValue, theDisplay);
        initIncrementListener(thePlusView, theDisplay);
        initDecrementListener(theMinusView, theDisplay);
    }

    /**
     * Existing digit-only text is kept; only empty or non-numeric text is replaced, and it gets
     * the initial value passed from the constructor, not the minimum.
     */
    private void initDisplay(int theMinimum, final TextView theDisplay) {
        if (TextUtils.isEmpty(display.getText()) || !TextUtils.isDigitsOnly(display.getText())) {
            theDisplay.setText(String.valueOf(theMinimum));
        }
    }

    private void initIncrementListener(View theView, final TextView theDisplay) {
        theView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                FlurryAgentUtils.logEvent(flurryIncrementButton, ImmutableMap.<String,String>builder()
                        .put("Action","Pressed")
                        .put("CurrentScreen",flurryScreen)
                        .build());

                int newValue;
                CharSequence displayValue = theDisplay.getText();

                if (!TextUtils.isEmpty(displayValue) && TextUtils.isDigitsOnly(displayValue)) {
                    newValue = Integer.valueOf(displayValue.toString());
                    newValue ++;
                }
                else {
                    // Non-numeric text counts as the minimum and is then incremented, so with a
                    // minimum of 1 an empty display becomes 2.
                    newValue = minimum + 1;
                }
                theDisplay.setText(String.valueOf(newValue));
            }
        });
    }

    private void initDecrementListener(View theView, final TextView theDisplay) {
        theView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                FlurryAgentUtils.logEvent(flurryDecrementButton, ImmutableMap.<String,String>builder()
                        .put("Action","Pressed")
                        .put("CurrentScreen",flurryScreen)
                        .build());

                int newValue;
                CharSequence displayValue = theDisplay.getText();

                if (!TextUtils.isEmpty(displayValue) && TextUtils.isDigitsOnly(displayValue)) {
                    newValue = Integer.valueOf(displayValue.toString());
                    // Stops at the minimum: with a minimum of 1, "5" becomes 4 but "1" stays 1,
                    // and a value already below the minimum is left unchanged.
                    if (newValue > minimum) {
                        newValue --;
                    }
                }
                else {
                    newValue = minimum;
                }
                theDisplay.setText(String.valueOf(newValue));
            }
        });
    }

    /**
     * Parses the current text each time; text that is empty, not digits, or beyond int range makes
     * Integer.valueOf throw NumberFormatException.
     */
    public int getValue() {
        return Integer.valueOf(display.getText().toString());
    }
}
