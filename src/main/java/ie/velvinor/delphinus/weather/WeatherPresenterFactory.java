package ie.velvinor.delphinus.weather;

import ie.velvinor.delphinus.DelphinusApplication;
import ie.velvinor.delphinus.weather.dgzrs.DWDWeatherPresenter;
import ie.velvinor.delphinus.weather.flbi.FMIWeatherPresenter;
import ie.velvinor.delphinus.weather.ie.IEMetWeatherPresenter;
import ie.velvinor.delphinus.weather.rs.YrNoWeatherPresenter;
import ie.velvinor.delphinus.weather.uk.UkMetOfficeWeatherPresenter;

import jalmeria.R;

/**
 * Picks the weather provider of this build. The provider is named by the weatherProvider string
 * of the build's resources, and it must match the class of the build's weatherContainer view.
 * It is called from the activity constructor, before the activity has a context, so the
 * application context is used.
 */
public class WeatherPresenterFactory {

    private static final String YR_NO = "yrno";
    private static final String FMI = "fmi";
    private static final String DWD = "dwd";
    private static final String UK_MET_OFFICE = "ukmetoffice";
    private static final String MET_EIREANN = "meteireann";
    private static final String ZEE_WEER = "zeeweer";

    private WeatherPresenterFactory() {
    }

    /**
     * @return the presenter of the build's provider, or a DefaultWeatherPresenter, which shows
     *         nothing, when the build names none
     */
    public static IWeatherPresenter newWeatherPresenter(IWeatherView weatherView) {
        String provider = DelphinusApplication.getContext().getString(R.string.weatherProvider);

        if (YR_NO.equals(provider)) {
            return new YrNoWeatherPresenter(weatherView);
        } else if (FMI.equals(provider)) {
            return new FMIWeatherPresenter(weatherView);
        } else if (DWD.equals(provider)) {
            return new DWDWeatherPresenter(weatherView);
        } else if (UK_MET_OFFICE.equals(provider)) {
            return new UkMetOfficeWeatherPresenter(weatherView);
        } else if (MET_EIREANN.equals(provider)) {
            return new IEMetWeatherPresenter(weatherView);
        } else if (ZEE_WEER.equals(provider)) {
            return new ZeeWeerWeatherPresenter(weatherView);
        }

        return new DefaultWeatherPresenter();
    }
}
