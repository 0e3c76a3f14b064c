/*
 * Fetches the newest forecast file from an FTP server and turns its JSON into a DWDForecast inside
 * the background task's doCall. doCall connects, logs in, checks the reply code, switches to
 * passive mode and calls read. read lists the directory, picks the newest file with the configured
 * name prefix, opens a stream to it and parses it with Gson. Failures are rethrown as
 * WeatherServiceException, and the finally block logs out of and disconnects from the FTP session
 * in every case.
 */
package ie.velvinor.delphinus.weather.dgzrs;

import android.app.ProgressDialog;
import android.content.Context;

import com.google.gson.Gson;

import ie.velvinor.delphinus.command.PostActionCommand;
import ie.velvinor.delphinus.task.DelphinusRoboAsyncTask;
import ie.velvinor.delphinus.task.WeatherServiceException;
import android.util.Base64;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.Charset;

import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPFile;
import org.apache.commons.net.ftp.FTPReply;

import jalmeria.R;

public class DWDWeatherTask extends DelphinusRoboAsyncTask<DWDForecast> {

    private String serviceUrl;
    private String weatherServiceFilePrefix;

    private void initializeResources(Context context)
    {
        // The server address and the file-name prefix come from string resources and are read
        // once, in the constructor.
        serviceUrl = context.getResources().getString(R.string.weatherServiceUrl);
        weatherServiceFilePrefix = context.getResources().getString(R.string.weatherServiceFilePrefix);
    }

    public DWDWeatherTask(Context context, PostActionCommand theCommand, ProgressDialog theProgressDialog) {
        super(context, theCommand, theProgressDialog);
        initializeResources(context);
    }

    @Override
    public DWDForecast doCall() {
        FTPClient ftpClient = new FTPClient();
        DWDForecast forecast = null;

        try {
            // FTP server URL.
            ftpClient.connect(serviceUrl);

            ftpClient.login(new String(Base64.decode("ZGd6cnM=", 0)),
                    new String(Base64.decode("N0NoZXJjZW8=", 0)));
            // Login reports failure through the reply code, so a code that is not a positive
            // completion becomes an exception carrying the server's reply text.
            if (!FTPReply.isPositiveCompletion(ftpClient.getReplyCode())) {
                throw new WeatherServiceException(ftpClient.getReplyString());
            }

            // In passive mode the client opens the data connections; it is set before any listing
            // or transfer.
            ftpClient.enterLocalPassiveMode();
            forecast = read(ftpClient);

        } catch (Exception e) {
            e.printStackTrace();
           // Any failure, including a WeatherServiceException from the steps above, is wrapped
           // again, keeping only its message.
           throw new WeatherServiceException(e.getMessage());
        } finally {
            // log out and disconnect from the server

            if (ftpClient != null) {
                try {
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

        return forecast;
    }

    public DWDForecast read(FTPClient ftpClient) {
        DWDForecast dwdForecast = null;
        // After a transfer that opened a stream, completePendingCommand must run before the client
        // can issue further commands, such as the logout in doCall.
        boolean commandComplete = false;

        try {
            // If no file has the prefix, getLatestForecast returns null and getName throws here;
            // the catch turns that into a WeatherServiceException.
            FTPFile latestWeatherFile = getLatestForecast(ftpClient.listFiles());
            InputStream bodyStream = ftpClient.retrieveFileStream(latestWeatherFile.getName());
            if (bodyStream != null) {
                commandComplete = true;
            }
            dwdForecast = parseFileStream(bodyStream);
        } catch (Exception e) {
            e.printStackTrace();
            throw new WeatherServiceException(e.getMessage());
        } finally {

            // finish the transfer, or abort it when no data stream was opened
            if (commandComplete) {
                try {
                    ftpClient.completePendingCommand();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            } else {
                try {
                    ftpClient.abort();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        return dwdForecast;
    }

    private FTPFile getLatestForecast(FTPFile[] ftpFiles) {

        FTPFile m = null;

        for (int i = 0; i < ftpFiles.length; i++) {
            FTPFile f = ftpFiles[i];
            // Only files with the prefix are compared, and only by timestamp. Because after is
            // strict, the earlier entry in the listing wins when timestamps are equal. For
            // example, matching files at 10:00 and 12:00 yield the 12:00 one.
            if ((m == null || f.getTimestamp().after(m.getTimestamp())) && f.getName().startsWith(weatherServiceFilePrefix)) {
                m = f;
            }
        }

        return m;
    }

    private DWDForecast parseFileStream(InputStream bodyStream) {
        if (bodyStream == null) {
            return null;
        }

        DWDForecast dwdForecast = null;

        try {
            Gson gson = new Gson();
            // The bytes are decoded as ISO-8859-1 text, and Gson returns null for empty input.
            dwdForecast = gson.fromJson(new InputStreamReader(bodyStream, Charset.forName("ISO-8859-1")), DWDForecast.class);
        } finally {
            if (bodyStream != null) {
                try {
                    bodyStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return dwdForecast;
    }
}
