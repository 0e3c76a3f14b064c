/*
 * A RelativeLayout that inflates its own child layout when it is built. On render it rebuilds its
 * block container from a forecast, adding a header, a block with the issue time, validity and
 * general situation, and one block per area forecast, and then becomes visible. Every constructor
 * calls init, so the inflater, blockContainer and the label format are set before render can run.
 */
package ie.velvinor.delphinus.weather.dgzrs;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import ie.velvinor.delphinus.util.DateTimeFormatter;

import java.util.List;

import jalmeria.R;

public class DWDWeatherLayout extends RelativeLayout {

    LinearLayout blockContainer;
    private String issuedAtPlaceholder;

    private LayoutInflater layoutInflater;

    public DWDWeatherLayout(Context context) {
        super(context);
        init();
    }

    public DWDWeatherLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public DWDWeatherLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        layoutInflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        layoutInflater.inflate(R.layout.dwd_weather_layout, this, true);

        blockContainer = (LinearLayout)findViewById(R.id.blockContainer);
        // A format string that String.format fills in render with one argument, the issue time
        // formatted for display.
        issuedAtPlaceholder = getContext().getResources().getString(R.string.issuedAtLabel);
    }

    public void render(DWDForecast dwdForecast) {
        // Clearing first makes a repeated render replace the previous blocks instead of adding to
        // them.
        blockContainer.removeAllViews();

        // header
        LinearLayout w = (LinearLayout) layoutInflater.inflate(R.layout.dwd_weather_header_layout, this, false);
        blockContainer.addView(w);

        // general situation
        w = (LinearLayout) layoutInflater.inflate(R.layout.dwd_general_situation_layout, this, false);
        ((TextView)w.findViewById(R.id.issuedAt)).setText(String.format(issuedAtPlaceholder,
                DateTimeFormatter.dwdWeatherDateToDisplayDate(dwdForecast.getIssued())));
        // Only the first weather report and its first weather forecast are shown. The presenter
        // calls render only after isValid has passed, so these get(0) calls find elements.
        WeatherReport wr = dwdForecast.getWeatherReport().get(0);
        ((TextView)w.findViewById(R.id.validUntil)).setText(wr.getWeatherForecasts().get(0)
                .getUntil());
        ((TextView)w.findViewById(R.id.generalSituation)).setText(wr.getSituation());
        blockContainer.addView(w);

        // render the forecasts
        List<Forecast> forecasts = dwdForecast.getWeatherReport().get(0).getWeatherForecasts().get(0).getForecasts();
        for (int i = 0; i < forecasts.size(); i++) {
            Forecast forecast = forecasts.get(i);
            // Inflated with attachToRoot false so that the block goes into blockContainer rather
            // than onto this layout itself.
            w = (LinearLayout) layoutInflater.inflate(R.layout.dwd_forecast_layout, this, false);
            ((TextView)w.findViewById(R.id.area)).setText(forecast.getArea());
            ((TextView)w.findViewById(R.id.text)).setText(forecast.getText());
            blockContainer.addView(w);
        }

        show();
    }

    public void show()
    {
        setVisibility(View.VISIBLE);
    }

    public void hide()
    {
        setVisibility(View.GONE);
    }
}
