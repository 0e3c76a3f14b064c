package ie.velvinor.delphinus.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

/**
 * Date and time formatting helpers used for display and for messages
 * in many places of the application.
 */
public class DateTimeFormatter {
    
    /**
     * These formatters are shared and some are reconfigured by later calls: the yr.no methods
     * reset the zones of the yr.no and RS formats on each call. FMI_WEATHER_SERVICE_DATEFORMAT
     * only becomes UTC once nowToFMIWeatherServiceDataFormat has run; until then it works in the
     * device zone. Month, weekday and AM/PM text follow the device default locale.
     */
    private static SimpleDateFormat INAPP_MAP_DATEFORMAT = new SimpleDateFormat("d MMM HH:mm:ss");
    private static SimpleDateFormat DDMMYYYY_DATEFORMAT = new SimpleDateFormat("dd/MM/yyyy");
    private static SimpleDateFormat PERF_REPORTS_DATEFORMAT = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
    private static SimpleDateFormat SARAIS_DATEFORMAT = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss Z");
    private static SimpleDateFormat SARAIS_VIEW_DATEFORMAT = new SimpleDateFormat("dd/MM/yyyy hh:mm:ss a");
    private static SimpleDateFormat MESSAGE_CENTRE_DATEFORMAT = new SimpleDateFormat("MMM d, yyyy, hh:mm a");
    private static SimpleDateFormat TRIP_HISTORY_DATEFORMAT = new SimpleDateFormat("dd/MM/yy HH:mm");
    private static SimpleDateFormat YRNO_WEATHER_DATEFORMAT = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
    private static SimpleDateFormat RS_WEATHER_DATEFORMAT = new SimpleDateFormat("MM/dd/yy, hh:mm a");
    private static SimpleDateFormat RS_WEATHER_BLOCK_DATEFORMAT = new SimpleDateFormat("MMM dd, yyyy");
    private static SimpleDateFormat RS_WEATHER_BLOCK_ITEM_TIMEFORMAT = new SimpleDateFormat("hh:mm a");
    /**
     * The Z is a quoted literal, so parsing does not read a zone from the text; the formatter's
     * own zone applies.
     */
    private static SimpleDateFormat FMI_WEATHER_SERVICE_DATEFORMAT = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
    private static SimpleDateFormat FMI_HEADER_DATEFORMAT = new SimpleDateFormat("HH:mm EEEE, dd. MMMM");
    private static SimpleDateFormat SMS_DATEFORMAT = new SimpleDateFormat("ddMMyy");
    private static SimpleDateFormat SMS_TIMEFORMAT = new SimpleDateFormat("HH:mm");
    private static SimpleDateFormat FLAG_ALPHA_TIMEFORMAT = new SimpleDateFormat("HH:mm, dd MMM");
    private static SimpleDateFormat INCIDENT_PHOTO_TIMEFORMAT = new SimpleDateFormat("HH:mm dd/MM/yyyy");
    
    private static final String SEPARATOR = ":";

    /**
     * This method pads a zero prefix onto the front of the passed value if the
     * value has only one digit in size (0 to 9). Otherwise there is no prefix added.
     * 
     * @param theValue
     *            The value to prefix with a zero if necessary.
     * @return The string with a zero prefixed if the passed value is between
     *         0 and 9
     */
    public static String prefixWithZeroIfNecessary(int theValue) {
        // Only 0 to 9 get a leading zero: 7 gives "07", 12 gives "12", -5 gives "-5".
        return String.format(((theValue < 0) || (theValue >= 10) ? "%d" : "0%d"), theValue);
    }

    /**
     * Formats an hour and a minute as a 24hr HH:mm time string.
     * 
     * @param theHour
     *            the hour, taken modulo 24
     * @param theMinute
     *            the minute, taken modulo 60
     * @return a String containing the time in HH:mm format
     */
    public static String formatTime(int theHour, int theMinute) {
        // Java % keeps the sign of the dividend: formatTime(25, 70) gives "01:10", but
        // formatTime(-1, 5) gives "-1:05".
        StringBuilder aTimeStr = new StringBuilder(prefixWithZeroIfNecessary(theHour % 24));
        aTimeStr.append(DateTimeFormatter.SEPARATOR);
        aTimeStr.append(prefixWithZeroIfNecessary(theMinute % 60));
        return aTimeStr.toString();
    }
    
    /**
     * Return a string which formats the current system date.
     */
    public static String formatNow(){
        return getSimpleDateFormatter().format(new Date());
    }
    
    /**
     * Returns a formatter for the dd/MM/yyyy HH:mm:ss Z format.
     * A new formatter is created on each call.
     */
    public static SimpleDateFormat getSimpleDateFormatter() {
        ThreadLocal<SimpleDateFormat> theDateFormatterThreadLocal = new ThreadLocal<SimpleDateFormat>();
        SimpleDateFormat theDateFormat = theDateFormatterThreadLocal.get();
        if (theDateFormat == null) {
            theDateFormat = new SimpleDateFormat(
                    "dd/MM/yyyy HH:mm:ss Z"
                    );
            theDateFormatterThreadLocal.set(theDateFormat);
        }
        return theDateFormat;
    }
    
    public static String formatDate(Date theDate){
        return getSimpleDateFormatter().format(theDate);
    }
    
    /**
     * Unparseable input returns null here, whereas the format methods below return their input
     * unchanged.
     */
    public static Date parse(String theDate){
        try {
            return getSimpleDateFormatter().parse(theDate);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Turn in to d MMM HH:mm:ss format.
     * Requires a datetime string in the dd/MM/yyyy HH:mm:ss Z format.
     * @param theStringDate - the date string to format.
     */
    public static String formatForInAppMap(String theStringDate) {
        // On parse failure the input string is returned as is, the same fallback the following
        // format methods use. DateFormat.parse reads from the start and ignores trailing text.
        String dateString = theStringDate;
        try {
            dateString = INAPP_MAP_DATEFORMAT.format(DateTimeFormatter.getSimpleDateFormatter().parse(theStringDate));
        } catch (ParseException pe) {
            pe.printStackTrace();
        }
        return dateString;
    }
    
    public static String formatForFlagAlpha(String theStringDate) {
        String dateString = theStringDate;
        try {
            dateString = FLAG_ALPHA_TIMEFORMAT.format(DateTimeFormatter.getSimpleDateFormatter().parse(theStringDate));
        } catch (ParseException pe) {
            pe.printStackTrace();
        }
        return dateString;
    }
    
    public static String formatForIncidentPhoto(String theStringDate) {
        String dateString = theStringDate;
        try {
            dateString = INCIDENT_PHOTO_TIMEFORMAT.format(DateTimeFormatter.getSimpleDateFormatter().parse(theStringDate));
        } catch (ParseException pe) {
            pe.printStackTrace();
        }
        return dateString;
    }
    
    /**
     * Turns a dd/MM/yyyy HH:mm:ss Z date to dd/MM/yyyy format.
     * @param theStringDate - the date string to format.
     * @return the formatted date, or the input if it cannot be parsed
     */
    public static String formatToDDMMYYYY(String theStringDate) {
        String dateString = theStringDate;
        try {
            dateString = DDMMYYYY_DATEFORMAT.format(DateTimeFormatter.getSimpleDateFormatter().parse(theStringDate));
        } catch (ParseException pe) {
            pe.printStackTrace();
        }
        return dateString;
    }
    
    /**
     * Format a datetime for output in report.
     * @param theStringDate the date string to format
     * @return the formatted date, or the input if it cannot be parsed
     */
    public static String formatForPerfReports(String theStringDate) {
        String dateString = theStringDate;
        try {
            dateString = PERF_REPORTS_DATEFORMAT.format(DateTimeFormatter.getSimpleDateFormatter().parse(theStringDate));
        } catch (ParseException pe) {
            pe.printStackTrace();
        }
        return dateString;
    }

    /**
     * Format a datetime in to short date format for Trip History Report.
     * @param theStringDate the date string to format
     * @return the formatted date, or the input if it cannot be parsed
     */
    public static String formatForTripHistory(String theStringDate) {
        String dateString = theStringDate;
        try {
            dateString = TRIP_HISTORY_DATEFORMAT.format(DateTimeFormatter.getSimpleDateFormatter().parse(theStringDate));
        } catch (ParseException pe) {
            pe.printStackTrace();
        }
        return dateString;
    }
    
    /**
     * Turn a datetime to SARAIS style date format. 
     * Used in SAR Vessel GeoView. 
     * @param theStringDate the date string to format
     * @return the formatted date, or the input if it cannot be parsed
     */
    public static String formatForSarVesselGeoView(String theStringDate) {
        String dateString = theStringDate;
        try {
            // Parsing goes through the shared SARAIS_DATEFORMAT rather than
            // getSimpleDateFormatter, with the same pattern.
            dateString = SARAIS_VIEW_DATEFORMAT.format(DateTimeFormatter.SARAIS_DATEFORMAT.parse(theStringDate));
        } catch (ParseException pe) {
            pe.printStackTrace();
        }
        return dateString;
    }
    
    /**
     * Turn a datetime to SARAIS Message Format.
     * @param theStringDate the date string to format
     * @return the formatted date, or the input if it cannot be parsed
     */
    public static String formatForMessageCentre(String theStringDate) {
        String dateString = theStringDate;
        try {
            dateString = MESSAGE_CENTRE_DATEFORMAT.format(DateTimeFormatter.SARAIS_DATEFORMAT.parse(theStringDate));
        } catch (ParseException pe) {
            pe.printStackTrace();
        }
        return dateString;
    }
    
    /**
     * Parse a yr.no date string and turn 
     * it to a rs forecast date format.
     * @param theStringDate the yr.no date string
     * @param timeZone the time zone of the yr.no date
     * @return the formatted date, or the input if it cannot be parsed
     */
    public static String yrNoDateToRSWeatherDate(String theStringDate, String timeZone) {
        String dateString = theStringDate;
        try {
            // TimeZone.getTimeZone falls back to GMT for an unrecognised ID instead of failing.
            TimeZone tz = TimeZone.getTimeZone(timeZone);
            YRNO_WEATHER_DATEFORMAT.setTimeZone(tz);
            // Let's show the user the date in local time.
            RS_WEATHER_DATEFORMAT.setTimeZone(TimeZone.getDefault());
            dateString = RS_WEATHER_DATEFORMAT.format(YRNO_WEATHER_DATEFORMAT.parse(theStringDate));
        } catch (ParseException pe) {
            pe.printStackTrace();
        }
        return dateString;
    }
    
    /**
     * Parse a yr.no forecast date string.
     * @param theStringDate - e.g. 2016-07-01T17:30:00
     * @param timeZone the time zone of the yr.no date
     * @return - e.g. Jul 01, 2016
     */
    public static String yrNoDateToRSWeatherBlockDate(String theStringDate, String timeZone) {
        String dateString = theStringDate;
        try {
            TimeZone tz = TimeZone.getTimeZone(timeZone);
            YRNO_WEATHER_DATEFORMAT.setTimeZone(tz);
            // Let's show the user the date in local time.
            RS_WEATHER_BLOCK_DATEFORMAT.setTimeZone(TimeZone.getDefault());
            dateString = RS_WEATHER_BLOCK_DATEFORMAT.format(YRNO_WEATHER_DATEFORMAT.parse(theStringDate));
        } catch (ParseException pe) {
            pe.printStackTrace();
        }
        return dateString;
    }
    
    /**
     * Get a string representation of the time period to and from.
     * @param fromDate the start of the period
     * @param toDate the end of the period
     * @return the period as a string, or null if a date cannot be parsed
     */
    public static String yrNoFromToDateToString(String fromDate, String toDate, String timeZone) {
        // Starts as null, so a failure on either end yields null rather than the input.
        String dateString = null;
        try {
            TimeZone tz = TimeZone.getTimeZone(timeZone);
            YRNO_WEATHER_DATEFORMAT.setTimeZone(tz);
            // Let's show the user the date in local time.
            RS_WEATHER_BLOCK_ITEM_TIMEFORMAT.setTimeZone(TimeZone.getDefault());
            // The 12-hour clock is paired with the AM/PM marker, so with both zones equal,
            // 2016-07-01T17:30:00 to 20:30:00 gives "05:30 PM - 08:30 PM".
            dateString = RS_WEATHER_BLOCK_ITEM_TIMEFORMAT.format(YRNO_WEATHER_DATEFORMAT.parse(fromDate))
                + " - " + RS_WEATHER_BLOCK_ITEM_TIMEFORMAT.format(YRNO_WEATHER_DATEFORMAT.parse(toDate));
        } catch (ParseException pe) {
            pe.printStackTrace();
        }
        return dateString;
    }
    
    /**
     * dwdWeatherDateToDisplayDate() - converts 'dwd' date to display date
     * @param theStringDate - dwd date to convert to display date
     * @return Display date (DD/MM/YYYY HH:MM:SS)
     */
    public static String dwdWeatherDateToDisplayDate(String theStringDate){
        String dateString = theStringDate;
        try {
            dateString = PERF_REPORTS_DATEFORMAT.format(SARAIS_DATEFORMAT.parse(theStringDate));
        } catch (ParseException pe) {
            pe.printStackTrace();
        }
        return dateString;
    }
    
    /**
     * Gets Current UTC DateTime and converts to FMI date format.
     * Also returns a second calculation of date now + 48 hours.
     * @return the start and end dates
     */
    public static String[] nowToFMIWeatherServiceDataFormat(){
        String[] fmiDates = new String[2];
        // This UTC zone stays on the shared formatter and also governs later parses through it.
        FMI_WEATHER_SERVICE_DATEFORMAT.setTimeZone(new SimpleTimeZone(SimpleTimeZone.UTC_TIME, "UTC"));
        Date startDate = new Date();
        fmiDates[0] = FMI_WEATHER_SERVICE_DATEFORMAT.format(startDate);
        Calendar cal = Calendar.getInstance();
        cal.setTime(startDate);
        // Two calendar days are added in the device zone, keeping the local time of day; across a
        // daylight-saving change the span is 47 or 49 hours.
        cal.add(Calendar.DAY_OF_MONTH, 2);  
        Date endDate = cal.getTime();
        fmiDates[1] = FMI_WEATHER_SERVICE_DATEFORMAT.format(endDate);
        return fmiDates;
    }
    
    /**
     * Method to convert date String from Weather Service to a date.
     */
    public static Date fmiWeatherServiceDateStringToDate(String theStringDate){
        Date dateObject = null;
        try {
            dateObject = FMI_WEATHER_SERVICE_DATEFORMAT.parse(theStringDate);
            // FMI Dates for forecasts are like 2016-07-02T00:00:59Z
            // Add 1 second to round them up to the full minute.
            Calendar cal = Calendar.getInstance(); // creates calendar 
            cal.setTime(dateObject); 
            // Only second 59 is adjusted: 00:00:59 becomes 00:01:00, while 00:00:58 is left alone.
            // A parse failure returns null.
            if (cal.get(Calendar.SECOND) == 59) {
                cal.add(Calendar.SECOND, 1);
                dateObject = cal.getTime();                 
            }
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return dateObject;
    }
    
    /**
     * Formats date for the weather header.
     */
    public static String fmiDateToHeaderDisplayDate(String theStringDate){
        String dateString = theStringDate;
        try {
            // Parsed with the shared FMI formatter's current zone, then shown in the device zone,
            // e.g. "17:30 Friday, 01. July".
            dateString = FMI_HEADER_DATEFORMAT.format(FMI_WEATHER_SERVICE_DATEFORMAT.parse(theStringDate));
        } catch (ParseException pe) {
            pe.printStackTrace();
        }
        return dateString;
    }
    
    /**
     * Formats date as ddMMyy for SMS.
     * @param date the date to format
     * @return the formatted date
     */
    public static String toSMSDate(Date date){
        // Example: 1 July 2016 gives "010716".
        return SMS_DATEFORMAT.format(date);
    }
    
    /**
     * Formats time as HH:mm for SMS.
     * @param date the date to format
     * @return the formatted time
     */
    public static String toSMSTime(Date date){
        return SMS_TIMEFORMAT.format(date);
    }

}
