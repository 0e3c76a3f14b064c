package ie.velvinor.delphinus.weather.uk;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.text.ParseException;
import java.text.SimpleDateFormat;

import jalmeria.R;

/**
 * View presenter for a UK Met Office weather report view displaying shipping forecasts.
 */
public class UkMetOfficeWeatherLayout extends RelativeLayout {

    /**
     * Compared against each block's getSw() value; any other value, including null, keeps the
     * normal look, since equals is called on the constant.
     */
    public static final String STRONG_WINDS_WARNING_IN_EFFECT_INDICATOR = "1";

    private LayoutInflater layoutInflater;

    private LinearLayout blockContainer;

    /**
     * Parses timestamps such as yyyy-MM-ddTHH:mm:ss; both formats use the device default locale
     * and time zone.
     */
    private SimpleDateFormat inDateFormat;

    /**
     * Prints the weekday and month names in full, then "at", a four-digit time and the literal
     * "UTC".
     */
    private SimpleDateFormat outDateFormat;

    public UkMetOfficeWeatherLayout(Context context) {
        super(context);
        // Every constructor repeats the same setup so the view works whether built in code or
        // inflated from XML.
        this.inDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
        this.outDateFormat = new SimpleDateFormat("EEEE d MMMM yyyy 'at' HHmm 'UTC'");
        init();
    }

    public UkMetOfficeWeatherLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.inDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
        this.outDateFormat = new SimpleDateFormat("EEEE d MMMM yyyy 'at' HHmm 'UTC'");
        init();
    }

    public UkMetOfficeWeatherLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.inDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
        this.outDateFormat = new SimpleDateFormat("EEEE d MMMM yyyy 'at' HHmm 'UTC'");
        init();
    }

    private void init() {
        this.layoutInflater  = (LayoutInflater)
                getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.layoutInflater.inflate(R.layout.uk_met_weather, this, true);
        this.blockContainer = (LinearLayout) this.findViewById(R.id.blockContainer);

    }

    /**
     * Render the report.
     * @param ukMetOfficeReport The shipping forecast report to be displayed.
     */
    public void render(UkMetOfficeReport ukMetOfficeReport) {

        // Clearing first keeps a repeated render from appending a second copy of the report.
        this.blockContainer.removeAllViews();

        // attachToRoot false gives the heading layout params from this view but leaves adding it
        // to blockContainer below.
        LinearLayout titleLayout =
                (LinearLayout) this.layoutInflater.inflate(R.layout.uk_met_weather_heading, this, false);

        ((TextView) titleLayout.findViewById(R.id.heading)).setText(ukMetOfficeReport.getTitle());

        TextView validity = ((TextView) titleLayout.findViewById(R.id.validity));
        // The validity text from the freshly inflated layout serves as the format string, and its
        // two placeholders receive the start and end dates. A new heading is inflated on each
        // render, so the template is never one already filled in.
        validity.setText(
                String.format(
                        validity.getText().toString(),
                        this.printDisplayDate(ukMetOfficeReport.getValidFrom()),
                        this.printDisplayDate(ukMetOfficeReport.getValidTo())
                )
        );

        ((TextView) titleLayout.findViewById(R.id.generalSituation)).setText(ukMetOfficeReport.getGeneralSituation());

        this.blockContainer.addView(titleLayout);

        // An empty block list still produces the heading and the B60 block.
        for (int i = 0; i < ukMetOfficeReport.getBlocks().size(); i++) {

            UkMetOfficeReportBlock ukMetOfficeReportBlock = ukMetOfficeReport.getBlocks().get(i);

            LinearLayout blockLayout =
                    (LinearLayout) this.layoutInflater.inflate(R.layout.uk_met_weather_block, this, false);

            // 54 Isle of Man
            TextView title = (TextView) blockLayout.findViewById(R.id.title);
            title.setText(ukMetOfficeReportBlock.getH());
            // Matching the "1" indicator shows the warning view and restyles the title.
            if (STRONG_WINDS_WARNING_IN_EFFECT_INDICATOR.equals(ukMetOfficeReportBlock.getSw())) {
                setStrongWindWarning(blockLayout, title);
            }

            // Today
            ((TextView) blockLayout.findViewById(R.id.forecastTitle)).setText(ukMetOfficeReportBlock.getForecast().getTitle());
            // NW veering E 5 or 6, occasionally 7
            ((TextView) blockLayout.findViewById(R.id.forecastWind)).setText(ukMetOfficeReportBlock.getForecast().getW());
            // Slight or Moderate, occasionally Rough in north and northeast
            ((TextView) blockLayout.findViewById(R.id.forecastSeastate)).setText(ukMetOfficeReportBlock.getForecast().getSs());
            // Fair then Showers
            ((TextView) blockLayout.findViewById(R.id.forecastWeather)).setText(ukMetOfficeReportBlock.getForecast().getWt());
            // Good, occasionally moderate
            ((TextView) blockLayout.findViewById(R.id.forecastVisibility)).setText(ukMetOfficeReportBlock.getForecast().getV());

            // Tomorrow
            ((TextView) blockLayout.findViewById(R.id.outlookTitle)).setText(ukMetOfficeReportBlock.getOutlook().getTitle());
            // WSW or W 5 or 6
            ((TextView) blockLayout.findViewById(R.id.outlookWind)).setText(ukMetOfficeReportBlock.getOutlook().getW());
            ((TextView) blockLayout.findViewById(R.id.outlookSeastate)).setText(ukMetOfficeReportBlock.getOutlook().getSs());
            ((TextView) blockLayout.findViewById(R.id.outlookWeather)).setText(ukMetOfficeReportBlock.getOutlook().getWt());
            ((TextView) blockLayout.findViewById(R.id.outlookVisibility)).setText(ukMetOfficeReportBlock.getOutlook().getV());

            this.blockContainer.addView(blockLayout);
        }

        // Supplementary B60 block, shown after the regular blocks with its own heading.
        LinearLayout b60BlockLayout =
                (LinearLayout) layoutInflater.inflate(R.layout.uk_met_weather_block, this, false);

        // The report must contain a B60 block, since its fields are read without a null check.
        UkMetOfficeB60ReportBlock ukMetOfficeB60ReportBlock = ukMetOfficeReport.getB60ReportBlock();

        TextView vu = (TextView) b60BlockLayout.findViewById(R.id.title);
        // The B60 title view also receives the warning style below.
        vu.setText(ukMetOfficeB60ReportBlock.getVu());

        ((TextView) b60BlockLayout.findViewById(R.id.validity)).setText(ukMetOfficeB60ReportBlock.getValidity());

        ((TextView) b60BlockLayout.findViewById(R.id.generalSituation)).setText(ukMetOfficeB60ReportBlock.getGn());

        if (STRONG_WINDS_WARNING_IN_EFFECT_INDICATOR.equals(ukMetOfficeB60ReportBlock.getSw())) {
            setStrongWindWarning(b60BlockLayout, vu);
        }

        // Today
        ((TextView) b60BlockLayout.findViewById(R.id.forecastTitle)).setText(R.string.defaultForecastLabel);
        // NW veering E 5 or 6, occasionally 7
        ((TextView) b60BlockLayout.findViewById(R.id.forecastWind)).setText(ukMetOfficeB60ReportBlock.getForecast().getW());
        // Slight or Moderate, occasionally Rough in north and northeast
        ((TextView) b60BlockLayout.findViewById(R.id.forecastSeastate)).setText(ukMetOfficeB60ReportBlock.getForecast().getSs());
        // Fair then Showers
        ((TextView) b60BlockLayout.findViewById(R.id.forecastWeather)).setText(ukMetOfficeB60ReportBlock.getForecast().getWt());
        // Good, occasionally moderate
        ((TextView) b60BlockLayout.findViewById(R.id.forecastVisibility)).setText(ukMetOfficeB60ReportBlock.getForecast().getV());

        // Tomorrow
        ((TextView) b60BlockLayout.findViewById(R.id.outlookTitle)).setText(ukMetOfficeB60ReportBlock.getOutlook().getTitle());
        // WSW or W 5 or 6
        ((TextView) b60BlockLayout.findViewById(R.id.outlookWind)).setText(ukMetOfficeB60ReportBlock.getOutlook().getW());
        ((TextView) b60BlockLayout.findViewById(R.id.outlookSeastate)).setText(ukMetOfficeB60ReportBlock.getOutlook().getSs());
        ((TextView) b60BlockLayout.findViewById(R.id.outlookWeather)).setText(ukMetOfficeB60ReportBlock.getOutlook().getWt());
        ((TextView) b60BlockLayout.findViewById(R.id.outlookVisibility)).setText(ukMetOfficeB60ReportBlock.getOutlook().getV());

        // Only the B60 block makes this heading visible; regular blocks keep it as the layout
        // defines it.
        b60BlockLayout.findViewById(R.id.b60BlockHeading).setVisibility(VISIBLE);

        this.blockContainer.addView(b60BlockLayout);

        ((TextView) this.findViewById(R.id.copyright)).setText(ukMetOfficeReport.getCopyright());

        // Becomes VISIBLE only after all content is set.
        this.show();
    }

    /**
     * Padding is read before the background changes so it can be restored afterwards.
     */
    private void setStrongWindWarning(View blockLayout, TextView title) {

        int paddingBottom = title.getPaddingBottom();
        int paddingTop = title.getPaddingTop();
        int paddingRight = title.getPaddingRight();
        int paddingLeft = title.getPaddingLeft();

        blockLayout.findViewById(R.id.strongWindsWarning).setVisibility(VISIBLE);
        // 0xffffffff is fully opaque white in ARGB.
        title.setTextColor(0xffffffff);
        // Setting a background resets the padding, so it is restored afterwards.
        title.setBackgroundResource(R.drawable.uk_met_warning_rounded_bg);
        title.setPadding(paddingLeft, paddingTop, paddingRight, paddingBottom);
    }

    /**
     * Returns the reformatted date, or the input unchanged when it cannot be parsed; the
     * ParseException is only printed.
     */
    private String printDisplayDate(String date) {
        String displayDate = date;
        try {
            displayDate = this.outDateFormat.format(this.inDateFormat.parse(date));
        } catch (ParseException e) {
            e.printStackTrace();
        }

        return displayDate;
    }

    public void show() {
        this.setVisibility(View.VISIBLE);
    }

    /**
     * GONE frees the view's space in the parent.
     */
    public void hide() {
        this.setVisibility(View.GONE);
    }
}
