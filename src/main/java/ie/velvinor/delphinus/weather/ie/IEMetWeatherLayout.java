/*
 * Custom view that turns an IEMetReport into a vertical stack of inflated blocks inside
 * blockContainer. init inflates the ie_met_weather layout into this view and finds the container.
 * render clears the container and appends, in order: a header, one block per weather warning, the
 * sea-area heading, one block per coast, an optional coastal block with its entries and optional
 * inland-lake blocks. It then makes the view visible. Timestamps pass through format, which
 * reparses them into a shorter display form.
 */
package ie.velvinor.delphinus.weather.ie;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.List;

import jalmeria.R;

public class IEMetWeatherLayout extends RelativeLayout {

    private LayoutInflater layoutInflater;
    /**
     * Parses ISO-style timestamps that end in a numeric zone offset. outDateFormat then prints
     * month name, day, year and 24-hour time, using the device's default locale and time zone.
     */
    private SimpleDateFormat inDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZZZZZ");
    private SimpleDateFormat outDateFormat = new SimpleDateFormat("MMM d, yyyy, HH:mm");

    private LinearLayout blockContainer;

    public IEMetWeatherLayout(Context context) {
        super(context);
        init();
    }

    public IEMetWeatherLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public IEMetWeatherLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    /**
     * Every constructor calls this, so blockContainer exists before render runs. Inflating with
     * attachToRoot true makes the ie_met_weather views children of this layout.
     */
    private void init() {
        layoutInflater = (LayoutInflater) getContext().getSystemService(
                Context.LAYOUT_INFLATER_SERVICE);

        layoutInflater.inflate(R.layout.ie_met_weather, this, true);
        blockContainer = (LinearLayout) findViewById(R.id.blockContainer);
    }

    public void render(IEMetReport ieMetReport) {
        LinearLayout blockLayout;

        // Clearing first means each call replaces the previous report instead of adding to it.
        blockContainer.removeAllViews();

        // Inflating against this with attachToRoot false lets the inflater resolve the block
        // root's layout attributes without attaching it. Each block is then added to
        // blockContainer explicitly, so blocks appear in the order they are added.
        blockLayout = (LinearLayout) layoutInflater.inflate(R.layout.ie_met_weather_header, this, false);
        blockContainer.addView(blockLayout);

        IEMetWeatherWarningReport ieMetWeatherWarningReport = ieMetReport.getWeatherWarningsReport();
        // The warnings list stays null until a warning is added, so both the null and the empty
        // case are checked; either one produces no warning blocks.
        if (ieMetWeatherWarningReport != null && ieMetWeatherWarningReport.getWeatherWarnings() != null &&
                !ieMetWeatherWarningReport.getWeatherWarnings().isEmpty()) {
            List<IEMetWeatherWarning> warnings = ieMetWeatherWarningReport.getWeatherWarnings();
            for (int i = 0; i < warnings.size(); ++i) {
                IEMetWeatherWarning ieMetWeatherWarning = warnings.get(i);

                blockLayout = (LinearLayout) layoutInflater.inflate(R.layout.ie_met_warning, this, false);
                ((TextView) blockLayout.findViewById(R.id.warningTitle)).setText(ieMetWeatherWarning.getName());
                ((TextView)blockLayout.findViewById(R.id.warningAwarenessLevel)).setText(ieMetWeatherWarning.getLevel());
                ((TextView)blockLayout.findViewById(R.id.warningIssuedAt)).setText(format(ieMetWeatherWarning.getIssuedAt()));

                // The header view is made visible only when the header has text. For a null or
                // empty header it keeps whatever visibility the inflated layout gives it.
                if (ieMetWeatherWarning.getHeader() != null && ieMetWeatherWarning.getHeader().length() > 0) {
                    TextView warningHeader = (TextView)blockLayout.findViewById(R.id.warningHeader);
                    warningHeader.setVisibility(View.VISIBLE);
                    warningHeader.setText(ieMetWeatherWarning.getHeader());
                }

                ((TextView)blockLayout.findViewById(R.id.warningText)).setText(ieMetWeatherWarning.getText());

                blockContainer.addView(blockLayout);
            }
        }

        // Unlike the sections around it, the sea-area report, its situation, its outlook and its
        // coast list are used without null checks, so render requires all of them to be present.
        IEMetSeaAreaReport ieMetSeaAreaReport = ieMetReport.getSeaAreaReport();

        blockLayout = (LinearLayout) layoutInflater.inflate(R.layout.ie_met_sea_area_heading, this, false);
        ((TextView)blockLayout.findViewById(R.id.seaAreaTitle)).setText(ieMetSeaAreaReport.getTitle());
        ((TextView)blockLayout.findViewById(R.id.seaAreaIssuedAt)).setText(format(ieMetSeaAreaReport.getIssued()));
        ((TextView)blockLayout.findViewById(R.id.seaAreaValidUntil)).setText(format(ieMetSeaAreaReport.getUntil()));
        ((TextView)blockLayout.findViewById(R.id.galeWarning)).setText(ieMetSeaAreaReport.getGale());
        ((TextView)blockLayout.findViewById(R.id.smallCraftWarning)).setText(ieMetSeaAreaReport.getSmallCraft());
        ((TextView)blockLayout.findViewById(R.id.swellWarning)).setText(ieMetSeaAreaReport.getSwell());

        IEMetSituation ieMetSituation = ieMetSeaAreaReport.getSituation();

        ((TextView)blockLayout.findViewById(R.id.metSituationLabel)).setText(ieMetSituation.getHead());
        ((TextView)blockLayout.findViewById(R.id.metSituation)).setText(ieMetSituation.getText());

        IEMetOutlook ieMetOutlook = ieMetSeaAreaReport.getOutlook();
        ((TextView)blockLayout.findViewById(R.id.outlookLabel)).setText(ieMetOutlook.getHead() + " " + format(ieMetSeaAreaReport.getOutlook().getTime()));
        ((TextView)blockLayout.findViewById(R.id.outlook)).setText(ieMetOutlook.getText());

        blockContainer.addView(blockLayout);

        // Coast blocks follow the heading in the order the parser appended the coasts.
        for (int i = 0; i < ieMetSeaAreaReport.getCoasts().size(); ++i) {
            IEMetCoast ieMetCoast = ieMetSeaAreaReport.getCoasts().get(i);

            blockLayout = (LinearLayout) layoutInflater.inflate(R.layout.ie_met_coast_block, this, false);
            ((TextView)blockLayout.findViewById(R.id.title)).setText(ieMetCoast.getArea());
            ((TextView)blockLayout.findViewById(R.id.forecastWind)).setText(ieMetCoast.getWind());
            ((TextView)blockLayout.findViewById(R.id.forecastWeather)).setText(ieMetCoast.getWeather());
            ((TextView)blockLayout.findViewById(R.id.forecastVisibility)).setText(ieMetCoast.getVisibility());
            blockContainer.addView(blockLayout);
        }

        IEMetCoastalReport coastalReport = ieMetReport.getCoastalReport();
        // The coastal and inland-lake sections are shown only when their report exists and has
        // entries. getReports and getInlandLakes must not return null.
        if (coastalReport != null && !coastalReport.getReports().isEmpty()) {
            blockLayout = (LinearLayout) layoutInflater.inflate(R.layout.ie_met_coastal, this, false);
            ((TextView) blockLayout.findViewById(R.id.coastalTitle)).setText(coastalReport.getTitle());
            ((TextView) blockLayout.findViewById(R.id.coastalValidUntil)).setText(format(coastalReport.getValidTime()));

            // Coastal entries go into the block's own reportEntryContainer rather than
            // blockContainer, so they stay grouped under the coastal title.
            LinearLayout coastReportEntryContainer = (LinearLayout) blockLayout.findViewById(R.id.reportEntryContainer);

            for (int i = 0; i < coastalReport.getReports().size(); ++i) {
                IEMetCoastalReport.Report report = coastalReport.getReports().get(i);

                LinearLayout reportEntryLayout = (LinearLayout) layoutInflater.inflate(R.layout.ie_met_coast_report_entry, this, false);
                ((TextView) reportEntryLayout.findViewById(R.id.label)).setText(report.getLabel());
                ((TextView) reportEntryLayout.findViewById(R.id.text)).setText(report.getText());
                coastReportEntryContainer.addView(reportEntryLayout);
            }

            blockContainer.addView(blockLayout);
        }

        IEMetInlandLakeReport ieMetInlandLakeReport = ieMetReport.getInlandLakeReport();
        if (ieMetInlandLakeReport != null && !ieMetInlandLakeReport.getInlandLakes().isEmpty()) {
            blockLayout = (LinearLayout) layoutInflater.inflate(R.layout.ie_met_inland_lake_heading, this, false);
            ((TextView)blockLayout.findViewById(R.id.inlandLakeTitle)).setText(ieMetInlandLakeReport.getTitle());
            ((TextView)blockLayout.findViewById(R.id.inlandLakeIssuedAt)).setText(format(ieMetInlandLakeReport.getIssuedTime()));
            ((TextView)blockLayout.findViewById(R.id.metSituationLabel)).setText(ieMetInlandLakeReport.getHead());
            ((TextView)blockLayout.findViewById(R.id.metSituation)).setText(ieMetInlandLakeReport.getText());

            blockContainer.addView(blockLayout);

            for (int i = 0; i < ieMetInlandLakeReport.getInlandLakes().size(); ++i) {
                IEMetInlandLake ieMetInlandLake = ieMetInlandLakeReport.getInlandLakes().get(i);

                // Newlines in the lake's area name are removed before it is used as the block
                // title, so getArea must return a non-null value.
                blockLayout = (LinearLayout) layoutInflater.inflate(R.layout.ie_met_inland_lake_block, this, false);
                ((TextView)blockLayout.findViewById(R.id.title)).setText(ieMetInlandLake.getArea().replace("\n", ""));
                ((TextView)blockLayout.findViewById(R.id.lakeWind)).setText(ieMetInlandLake.getWind());
                ((TextView)blockLayout.findViewById(R.id.lakeWeather)).setText(ieMetInlandLake.getWeather());
                ((TextView)blockLayout.findViewById(R.id.lakeVisibility)).setText(ieMetInlandLake.getVisibility());
                ((TextView)blockLayout.findViewById(R.id.lakeWindsOvernight)).setText(ieMetInlandLake.getWindsOvernight());
                ((TextView)blockLayout.findViewById(R.id.lakeOutlook)).setText(ieMetInlandLake.getOutlook());
                blockContainer.addView(blockLayout);
            }
        }

        // The view becomes visible only after every block has been added.
        show();
    }

    public void show() {
        setVisibility(VISIBLE);
    }

    public void hide() {
        setVisibility(GONE);
    }

    /**
     * Returns the timestamp reformatted, or the input unchanged when it does not match
     * inDateFormat. This works because formattedDate starts as theDate and is replaced only after
     * a successful parse.
     */
    private String format(String theDate) {
        String formattedDate = theDate;
        try {
            formattedDate = outDateFormat.format(inDateFormat.parse(theDate));
        } catch (ParseException e) {
            e.printStackTrace();
        }

        return formattedDate;
    }
}
