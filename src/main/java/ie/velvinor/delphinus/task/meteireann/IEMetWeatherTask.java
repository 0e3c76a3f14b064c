/*
 * Downloads and parses the Met Éireann reports over FTP. The constructor reads the server host
 * from resources and builds one parser per report. doCall, invoked by the DelphinusRoboAsyncTask
 * base, opens one FTP session, hands the same client to each parser in turn and gathers the four
 * results into an IEMetReport. An I/O failure surfaces as a WeatherServiceException, and the
 * session is logged out and disconnected in every case.
 */
package ie.velvinor.delphinus.task.meteireann;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.res.Resources;

import ie.velvinor.delphinus.command.PostActionCommand;
import ie.velvinor.delphinus.task.DelphinusRoboAsyncTask;
import ie.velvinor.delphinus.task.WeatherServiceException;
import ie.velvinor.delphinus.weather.ie.IEMetCoastReportsXmlParser;
import ie.velvinor.delphinus.weather.ie.IEMetInlandLakeXmlParser;
import ie.velvinor.delphinus.weather.ie.IEMetReport;
import ie.velvinor.delphinus.weather.ie.IEMetSeaAreaXmlParser;
import ie.velvinor.delphinus.weather.ie.IEMetWeatherWarningXmlParser;

import java.io.IOException;

import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPReply;

import jalmeria.R;

/**
 * Task to read Irish Met weather reports
 */
public class IEMetWeatherTask extends DelphinusRoboAsyncTask<IEMetReport> {

    /**
     * Each names one XML report and is passed, with the connected client, to the matching parser.
     */
    private final String SEA_AREA_RESOURCE = "xml/Met-Sea-area.xml";
    private final String WEATHER_WARNING_RESOURCE = "xml/xWarningPage.xml";
    private final String INLAND_LAKE_RESOURCE = "xml/xInland_Lake_Forecast.xml";
    private final String COASTAL_RESOURCE = "xml/xcoastal.xml";

    private String serviceUrl;

    private final IEMetSeaAreaXmlParser ieMetSeaAreaXmlParser;
    private final IEMetWeatherWarningXmlParser ieMetWeatherWarningXmlParser;
    private final IEMetInlandLakeXmlParser ieMetInlandLakeXmlParser;
    private final IEMetCoastReportsXmlParser ieMetCoastReportsXmlParser;

    public IEMetWeatherTask(Context context, PostActionCommand theCommand, ProgressDialog theProgressDialog) {
        super(context, theCommand, theProgressDialog);
        initializeResources(context);
        ieMetSeaAreaXmlParser = new IEMetSeaAreaXmlParser();
        ieMetWeatherWarningXmlParser = new IEMetWeatherWarningXmlParser();
        ieMetInlandLakeXmlParser = new IEMetInlandLakeXmlParser();
        ieMetCoastReportsXmlParser = new IEMetCoastReportsXmlParser();
    }

    private void initializeResources(Context context) {
        Resources resources = context.getResources();
        // Used as the host for FTPClient.connect.
        serviceUrl = resources.getString(R.string.weatherServiceUrl);
    }

    /**
     * Reads each report from the Met Eireann FTP file store
     * @return the parsed report for each region in a container domain object
     */
    @Override
    public IEMetReport doCall() {
        FTPClient ftpClient = new FTPClient();
        IEMetReport ieMetReport = new IEMetReport();

        try {
            ftpClient.connect(serviceUrl);
            ftpClient.login("YOUR_FTP_USER", "YOUR_FTP_PASSWORD");
            // The reply code belongs to the last command, the login, so a rejected login stops
            // here with the server's reply text before any file is read.
            if (!FTPReply.isPositiveCompletion(ftpClient.getReplyCode())) {
                throw new WeatherServiceException(ftpClient.getReplyString());
            }
            // Set before the transfers so the client opens the data connections itself.
            ftpClient.enterLocalPassiveMode();

            // The four reads run in order on one connection; if any throws, nothing is returned
            // and the parts already parsed are dropped.
            ieMetReport.setSeaAreaReport(ieMetSeaAreaXmlParser.read(SEA_AREA_RESOURCE, ftpClient));
            ieMetReport.setWeatherWarningsReport(ieMetWeatherWarningXmlParser.read(WEATHER_WARNING_RESOURCE, ftpClient));
            ieMetReport.setInlandLakeReport(ieMetInlandLakeXmlParser.read(INLAND_LAKE_RESOURCE, ftpClient));
            ieMetReport.setCoastalReport(ieMetCoastReportsXmlParser.read(COASTAL_RESOURCE, ftpClient));
        } catch (IOException e) {
            e.printStackTrace();
            // Turned into an unchecked error, since doCall declares none; the stack trace is
            // printed first.
            throw new WeatherServiceException(e.getMessage());
        } finally {
            if (ftpClient != null) {
                try {
                    // Logout and disconnect each have their own try, so a failed logout still lets
                    // the socket close.
                    ftpClient.logout();
                } catch (IOException e) {
                    e.printStackTrace();
                }

                try {
                    ftpClient.disconnect();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        return ieMetReport;
    }
}
