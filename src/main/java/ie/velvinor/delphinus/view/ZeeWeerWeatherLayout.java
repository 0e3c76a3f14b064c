package ie.velvinor.delphinus.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;

import jalmeria.R;

/**
 * The weatherContainer view of the ZeeWeer provider. It inflates the ZeeWeer panel into itself;
 * ZeeWeerWeatherPresenter finds the panel's views through the activity and fills them.
 */
public class ZeeWeerWeatherLayout extends RelativeLayout {

    public ZeeWeerWeatherLayout(Context context) {
        super(context);
        init();
    }

    public ZeeWeerWeatherLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public ZeeWeerWeatherLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        LayoutInflater layoutInflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        layoutInflater.inflate(R.layout.zeeweer_weather, this, true);
    }

    public void show() {
        setVisibility(View.VISIBLE);
    }
}
