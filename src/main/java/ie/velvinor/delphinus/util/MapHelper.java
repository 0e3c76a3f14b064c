package ie.velvinor.delphinus.util;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.Projection;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.maps.android.geojson.GeoJsonFeature;
import com.google.maps.android.geojson.GeoJsonPoint;

import ie.velvinor.delphinus.DelphinusApplication;
import ie.velvinor.delphinus.domain.SinglePing;
import ie.velvinor.delphinus.domain.TripPoint;
import ie.velvinor.jalmeria.geojson.JalmeRiaGeoJsonFeatureHolder;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

import jalmeria.R;

/**
 * Formatting helpers for map coordinates, speeds and times, plus instance methods that need the
 * activity for resources and for posting to its UI thread.
 */
public class MapHelper
{

    /**
     * Application log tag identifier.
     */
    private static final String LOG_TAG = "MapHelper";

    public static final int ONE_NM_IN_METRES = 1852;

    /**
     * Multiplying a speed in metres per second by this gives knots, e.g. 5 m/s * 1.9438 = 9.719,
     * printed as "9.7".
     */
    public static final float KNOTS_TO_MPS = 1.9438f;

    public static final String EMPTY = "";

    public static final String N_A = "n/a";

    private static final String SPACE = " ";

    /**
     * Above this many pad characters, leftPad and repeat stop using the single-char array path and
     * cycle through the pad string instead.
     */
    private static final int PAD_LIMIT = 8192;

    /**
     * Held weakly so that pending geocoding or UI posts do not keep a finished activity in memory.
     * Every use re-reads get(), which returns null once the activity is collected.
     */
    private WeakReference<Activity> activity;

    public MapHelper(final Activity anActivity)
    {
        this.activity = new WeakReference<Activity>(anActivity);
    }

    /**
     * Centers the MapView near to the LatLon if it isn't null. Otherwise it uses the given
     * default center point, if any.
     *
     * @param map The map to be centered.
     */
    public void centerMapOnLatLon(final GoogleMap map, final LatLng theLatLon,
                                  final LatLng theDefaultCenterPoint, final float zoom)
    {
        // theLatLon takes precedence over the default; when both are null the camera does not
        // move.
        if (theLatLon != null)
        {
            map.animateCamera(CameraUpdateFactory.newLatLngZoom(theLatLon, zoom));
        }
        else if (theDefaultCenterPoint != null)
        {
            map.animateCamera(CameraUpdateFactory.newLatLngZoom(theDefaultCenterPoint, zoom));
        }
    }

    /**
     * Displays the address and coordinates for the given LatLon.
     *
     * @param theLatLon     The LatLon in question.
     * @param theAddressTV  The address TextView to populate.
     * @param theCoordsTV   The coordinates TextView to populate.
     * @param theTripPoint  The trip point whose text is updated with the resolved address.
     */
    public void displayLatLonProperties(final LatLng theLatLon,
                                        final TextView theAddressTV,
                                        final TextView theCoordsTV,
                                        final TripPoint theTripPoint)
    {
        // A null theLatLon leaves both TextViews and the trip point untouched.
        if (theLatLon != null)
        {
            updateDisplayedLatLong(theCoordsTV, theLatLon.latitude, theLatLon.longitude);
            updateAddressInTextView(theLatLon.latitude, theLatLon.longitude, theAddressTV,
                    theTripPoint);
        }
    }

    /**
     * Displays the latitude and longitude as coordinates ("lat" <separator> "lon") in the
     * provided {@link TextView}.
     *
     * @param theTextView The TextView where the coordinates will be displayed.
     * @param theLat      The latitude.
     * @param theLon      The longitude.
     */
    private void updateDisplayedLatLong(final TextView theTextView,
                                        final double theLat,
                                        final double theLon)
    {
        // When the activity is gone, nothing is shown.
        if (activity.get() != null)
        {
            // Posted to the UI thread so this method can be called from any thread.
            activity.get().runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    final Resources res = activity.get().getResources();
                    final String s1 = decimalToDDM(theLat, true);
                    final String separator = res.getString(R.string.separator);
                    final String s2 = decimalToDDM(theLon, false);
                    theTextView.setText((new StringBuilder())
                            .append(SPACE)
                            .append(s1)
                            .append(separator)
                            .append(SPACE)
                            .append(s2)
                            .toString());
                }
            }); // running on UI thread.
        }
    } // end updateDisplayedLatLong.

    /**
     * Updates the address TextView with the provided latitude and longitude.
     *
     * @param lat        The latitude.
     * @param lon        The longitude.
     * @param theTextView The TextView where the address will be displayed.
     */
    private void updateAddressInTextView(final double lat,
                                         final double lon,
                                         final TextView theTextView,
                                         final TripPoint theTripPoint)
    {
        // getFromLocation blocks on a lookup, so it runs off the UI thread. Every TextView and
        // model update is posted back with runOnUiThread.
        AsyncTask<Integer, Integer, Integer> addressTask = new AsyncTask<Integer, Integer, Integer>()
        {
            @Override
            protected Integer doInBackground(final Integer... integers)
            {
                // This only logs; the lookup below is still attempted.
                if (!Geocoder.isPresent())
                {
                    Log.w(LOG_TAG, "GeoCoder IS NOT PRESENT!");
                }

                final Activity geoActivity = activity.get();
                if (geoActivity == null)
                {
                    return null;
                }

                final Geocoder geoCoder =
                        new Geocoder(geoActivity, Locale.getDefault());

                try
                {
                    // At most one result is requested, and only the first is used.
                    final List<Address> addresses = geoCoder.getFromLocation(lat, lon, 1);
                    geoActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run()
                        {
                            if (addresses != null && !addresses.isEmpty())
                            {
                                setAddressInTextView(addresses.get(0), theTextView);
                                
                                //Updating the model.
                                if(theTripPoint != null)
                                {
                                    // The text is read back from the view, so the model stores
                                    // exactly what is displayed, including the unknown-address
                                    // fallback.
                                    theTripPoint.setText(theTextView.getText().toString());
                                }
                                else
                                {
                                    Log.e(LOG_TAG, "Trip Point Should Not Be null!");
                                }
                            }
                            else
                            {
                                // A null or empty result is handled the same way as a failed
                                // lookup.
                                handleEmptyAddress(null);
                            }
                        }
                    }); // end on UI thread runnable.

                }
                catch (IOException e)
                {
                    // A failed lookup still writes the unknown-address text to both the view and
                    // the trip point.
                    handleEmptyAddress(e);

                    e.printStackTrace();
                } // end try-catch.

                return null;
            }

            // e is null when the lookup returned no address; it is only passed to the error log.
            private void handleEmptyAddress(final IOException e)
            {
                final Activity uiActivity = activity.get();
                if (uiActivity == null)
                {
                    return;
                }
                uiActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run()
                    {
                        theTextView.setText(R.string.unknownAddress);

                        //Updating the model.
                        if(theTripPoint != null)
                        {
                            theTripPoint.setText(theTextView.getText().toString());
                        }
                        else
                        {
                            Log.e(LOG_TAG, "Trip Point Should Not Be null!", e);
                        }

                    } // end run.
                }); // end runnable

            } // end handle empty address.
        }; // end addressTask

        addressTask.execute();
    } // end updateAddressInTextView.

    /**
     * Method to set the formatted address in the assigned TextView.
     */
    private void setAddressInTextView(final Address theAddress,
                                      final TextView theTextView)
    {
        final StringBuilder sb = new StringBuilder();
        final String addressLine = theAddress.getAddressLine(0);
        final String sublocality = theAddress.getSubLocality();
        final String locality = theAddress.getLocality();
        // The first address line is dropped when it just repeats the country, locality or
        // sublocality, so the same name is not shown twice. Sublocality and locality follow,
        // joined by the separator.
        if (!TextUtils.isEmpty(addressLine)
            && !addressLine.equals(theAddress.getCountryName())
            && !addressLine.equals(locality)
            && !addressLine.equals(sublocality))
        {
            sb.append(addressLine);
        }
        addNonEmptyStringToBuffer(sb, sublocality);
        addNonEmptyStringToBuffer(sb, locality);

        String fullAddress = sb.toString();
        // Every part was empty, so the unknown-address text is shown rather than a blank view.
        if (TextUtils.isEmpty(fullAddress))
        {
            fullAddress = activity.get().getResources().getString(R.string.unknownAddress);
        }

        theTextView.setText(fullAddress);
    }

    /**
     * Adds a new substring to the provided buffer, prepending the separator string if necessary.
     */
    private void addNonEmptyStringToBuffer(final StringBuilder theBuilder, final String theValue)
    {
        if (!TextUtils.isEmpty(theValue))
        {
            // The separator goes only between parts, never before the first one.
            if (!TextUtils.isEmpty(theBuilder.toString()))
            {
                theBuilder.append(activity.get().getResources().getString(R.string.separator));
            }

            theBuilder.append(theValue);
        } // end if.

    } // end addNonEmptyStringToBuffer.

    /**
     * Converts a decimal GPS latitude or longitude into its degrees and decimal minutes
     * equivalent, i.e., represented as DD°MM.mm' followed by the cardinal point.
     */
    public static String decimalToDDM(final double coord, final boolean isLat)
    {
        final String decimalMinutes;
        // coord % 1 keeps the sign of coord, e.g. -8.25 gives -0.25. The absolute value keeps
        // minutes positive, and the hemisphere is carried by the cardinal label instead.
        final float intPart = (float) (coord % 1);
        float decPart = Math.abs(intPart);
        final String cardinalPoint;

        // Zero counts as north or east, because only coord < 0 picks south or west.
        if (isLat)
        {
            if (coord < 0d)
            {
                cardinalPoint = DelphinusApplication.getContext()
                        .getString(R.string.southCardinal);
            }
            else
            {
                cardinalPoint = DelphinusApplication.getContext()
                        .getString(R.string.northCardinal);
            } // end if cardinalPoint.
        } // end if isLat.
        else
        {
            if (coord < 0d)
            {
                cardinalPoint = DelphinusApplication.getContext()
                        .getString(R.string.westCardinal);
            }
            else
            {
                cardinalPoint = DelphinusApplication.getContext()
                        .getString(R.string.eastCardinal);
            } // end if cardinalPoint.
        } // end if else isLat.

        // Example: -8.25 as latitude gives degree 8 and minutes 0.25 * 60 = 15.00, printed as
        // "08°15.00'" followed by the south label.
        int degree = (int) Math.floor(Math.abs(coord));
        decPart = decPart * 60;
        // Minutes that round up to 60 are carried into the next whole degree.
        if (String.format(Locale.ENGLISH, "%.2f", decPart).startsWith("60"))
        {
            decPart = 0f;
            degree++;
        }
        // Locale.ENGLISH fixes the decimal mark to '.' whatever the device locale is.
        decimalMinutes = String.format(Locale.ENGLISH, "%.2f", decPart);

        // Latitude degrees (0 to 90) are padded to two digits, and longitude degrees (0 to 180) to
        // three.
        final int padAmount = isLat ? 2 : 3;
        // split takes a regex, so the dot is escaped here. The backslash is stripped again before
        // the mark is appended to the output.
        final String separator = decimalMinutes.contains(",")
                ? ","
                : "\\.";
        final String[] decMinutesArray = decimalMinutes.split(separator);

        // Whole minutes are padded to two digits, e.g. "5.40" becomes "05" and "40".
        final StringBuilder buffer = new StringBuilder()
                .append(leftPad(Integer.toString(Math.abs(degree)), padAmount, '0'))
                .append("°")
                .append(leftPad(decMinutesArray[0], 2, '0'))
                .append(separator.replace("\\", ""))
                .append(leftPad(decMinutesArray[1], 2, '0'))
                .append("'");

        buffer.append(cardinalPoint);

        return buffer.toString();
    } // end decimalToDDM.

    /**
     * Converts a decimal GPS latitude or longitude into its degrees, minutes and seconds
     * equivalent, i.e., represented as DD°MM'SS" followed by the cardinal point.
     */
    public static String decimalToDMS(final double coord, final boolean isLat)
    {
        // This fraction keeps the sign of coord. Each part is passed through abs when appended,
        // and the cardinal label carries the hemisphere.
        final double decPart = coord % 1;
        final String cardinalPoint;

        if (isLat)
        {
            if (coord < 0d)
            {
                cardinalPoint = DelphinusApplication.getContext()
                        .getString(R.string.southCardinal);
            }
            else
            {
                cardinalPoint = DelphinusApplication.getContext()
                        .getString(R.string.northCardinal);
            } // end if cardinalPoint.
        } // end if isLat.
        else
        {
            if (coord < 0d)
            {
                cardinalPoint = DelphinusApplication.getContext()
                        .getString(R.string.westCardinal);
            }
            else
            {
                cardinalPoint = DelphinusApplication.getContext()
                        .getString(R.string.eastCardinal);
            } // end if cardinalPoint.
        } // end if else isLat.

        // The cast truncates toward zero, e.g. -8.9 gives -8, shown as 8 with the west or south
        // label.
        final int degree = (int) coord;

        final int minutes = (int) (decPart * 60);
        // Minutes and seconds are truncated, not rounded. Example: 53.2707 gives 0.2707 * 60 =
        // 16.242, so 16 minutes, then 0.242 * 60 = 14.52, so 14 seconds.
        final int seconds = (int) (((decPart * 60) % 1) * 60);
        final StringBuilder buffer = new StringBuilder()
                .append(String.valueOf(Math.abs(degree)))
                .append("°")
                .append(String.valueOf(Math.abs(minutes)))
                .append("'")
                .append(String.valueOf(Math.abs(seconds)))
                .append("\" ");

        buffer.append(cardinalPoint);

        return buffer.toString();
    } // end decimalToDMS.

    /**
     * Converts the provided singlePings to laLng
     *
     * @param singlePings the single pings to convert to coordinates
     * @return an array of coordinates
     */
    public static LatLng[] singlePingsToLatLngs(final List<SinglePing> singlePings)
    {
        // The output keeps the list order. A latitude or longitude that is not numeric makes
        // Double.parseDouble throw NumberFormatException.
        final LatLng[] latLngs = new LatLng[singlePings.size()];

        int count = 0;
        for (SinglePing ping : singlePings)
        {
            latLngs[count] = new LatLng(Double.parseDouble(ping.getLatitude()),
                    Double.parseDouble(ping.getLongitude()));

            ++count;
        }

        return latLngs;
    }

    public static float getPolyLineWidthInPixels(final int pixelRes)
    {
        final Context context = DelphinusApplication.getContext();

        // The width comes from R.integer.polyLineWidth, read as dp and converted for the current
        // screen density.
        return getPixelsInDp(context.getResources().getInteger(R.integer.polyLineWidth));
    }

    /**
     * This method converts dp unit to equivalent pixels, depending on device density.
     * @param dp A value in dp (density independent pixels) unit. Which we need to convert into pixels
     * @return A float value to represent px equivalent to dp depending on device density
     */
    public static float getPixelsInDp(final int dp)
    {
        final Context context = DelphinusApplication.getContext();

        Resources resources = context.getResources();
        DisplayMetrics metrics = resources.getDisplayMetrics();
        // Example: at density 2.0, 4 dp becomes 8.0 px.
        float px = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, metrics);
        return px;
    }

    /**
     * Same output as printSpeed.
     */
    public static String printSpeedShortHand(final String s)
    {
        return mpsToKnots(s, DelphinusApplication.getContext()
                .getString(R.string.ktsUnitLabel));
    }

    public static String printSpeedShortHandLowercase(final String theSpeed)
    {
        return mpsToKnots(theSpeed, DelphinusApplication.getContext()
                .getString(R.string.ktsUnitLabel)
                .toLowerCase());
    }

    public static String printSpeed(final String s)
    {
        return mpsToKnots(s, DelphinusApplication.getContext()
                .getString(R.string.ktsUnitLabel));
    }

    private static String mpsToKnots(final String theSpeed, final String theNotation)
    {
        // Commas are replaced so a decimal-comma value such as "5,2" can be parsed by
        // Float.parseFloat.
        final String s = replaceCommaWithDot(theSpeed);

        String speed = N_A;
        // Null or empty input yields N_A. Any other non-numeric text throws NumberFormatException.
        if (s != null && s.length() > 0)
        {
            final float num = Float.parseFloat(s);
            // Example: "5,2" becomes 5.2 * 1.9438 = 10.108, printed as "10.1" plus the unit label.
            final float knots = num * KNOTS_TO_MPS;
            speed = new StringBuilder()
                    .append(String.format(Locale.ENGLISH, "%.1f", knots))
                    .append(SPACE)
                    .append(theNotation)
                    .toString();
        } // end if.

        return speed;
    }

    public static String printHeading(final String theHeading)
    {
        final String heading = replaceCommaWithDot(theHeading);

        String headingDegrees = N_A;
        if (heading != null && heading.length() > 0)
        {
            // Rounded to whole degrees, e.g. "359.6" prints as "360°".
            final float num = Float.parseFloat(heading);
            headingDegrees = new StringBuilder()
                    .append(String.format(Locale.ENGLISH, "%.0f", num))
                    .append("°")
                    .toString();
        } // end if.

        return headingDegrees;
    }

    public static String printSignal(final String theSignal)
    {
        // Unlike speed and heading, missing input yields an empty string, not N_A.
        String signalPercentage = EMPTY;
        if (theSignal != null &&
                theSignal.length() > 0)
        {
            signalPercentage = new StringBuilder()
                    .append(theSignal)
                    .append("%")
                    .toString();
        } // end if.

        return signalPercentage;
    }

    public static String printDateTime(final String theDateTime)
    {
        return DateTimeFormatter.formatForInAppMap(theDateTime);
    }

    public static String printHAcc(final String theHAcc)
    {
        // Example: "12,6" becomes "13 m". Null or empty input yields an empty string.
        final String horizontalAccuracy = replaceCommaWithDot(theHAcc);

        String hAcc = EMPTY;
        if (horizontalAccuracy != null && horizontalAccuracy.length() > 0)
        {
            final float num = Float.parseFloat(horizontalAccuracy);
            hAcc =
                    new StringBuilder()
                            .append(String.format(Locale.ENGLISH, "%.0f", num))
                            .append(" ")
                            .append("m")
                            .toString();
        } // end if.

        return hAcc;
    }

    /**
     * This method finds the correct resource to represent the users HAcc in Marker form.
     *
     * @param theHAcc users HAcc
     * @return Resource ID for appropriate marker resource
     */
    public static int getAccuracyIndicatorRes(final String theHAcc)
    {
        final String horizontalAccuracy = replaceCommaWithDot(theHAcc);

        // There is no null or empty check here. Null input reaches Float.parseFloat, which throws
        // NullPointerException.
        final float num = Float.parseFloat(horizontalAccuracy);
        // The value is rounded before the comparisons, e.g. 50.4 gives 50 (very good) and 50.5
        // gives 51 (ok).
        final int hacc = Integer.parseInt(String.format(Locale.ENGLISH, "%.0f", num));

        final int accIndicatorRes;
        // Ranges are: above 250 is poor, 51 to 250 is ok, and 50 or below is very good.
        if (hacc > 250)
        {
            accIndicatorRes = R.drawable.ping_poor;
        }
        else if (hacc > 50 && hacc <= 250)
        {
            accIndicatorRes = R.drawable.ping_ok;
        }
        else
        {
            accIndicatorRes = R.drawable.ping_vg;
        }

        return accIndicatorRes;
    }

    /**
     * Returns the distance between two marker positions in pixels
     *
     * @param fromPoint the first marker
     * @param toPoint the second marker
     * @param projection the projection used to get the screen locations
     * @return the distance in pixels
     */
    public static double getPixelDistanceBetween(final Marker fromPoint, final Marker toPoint,
                                                 final Projection projection)
    {
        // Measured in screen pixels, so the result changes with the camera's zoom and position.
        return from(projection.toScreenLocation(fromPoint.getPosition()),
                projection.toScreenLocation(toPoint.getPosition()));
    }

    public static BitmapDescriptor createMarkerFromResource(final int resource)
    {
        // Any drawable, including vector drawables, is drawn into a square ARGB bitmap of the
        // marker dimension, because the marker icon needs a bitmap.
        final int px = DelphinusApplication.getContext().getResources()
                .getDimensionPixelSize(R.dimen.map_dot_marker_size);
        Bitmap icon = Bitmap.createBitmap(px, px,
                Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(icon);
        Drawable vector = DelphinusApplication.getContext().getResources().getDrawable(resource);
        vector.setBounds(0, 0, icon.getWidth(), icon.getHeight());
        vector.draw(canvas);
        return BitmapDescriptorFactory.fromBitmap(icon);
    }

    /**
     * Calculates the distance in pixels between two points in a Cartesian coordinate system.
     *
     * @param x1 x of first point
     * @param y1 y of first point
     * @param x2 x of second point
     * @param y2 y of second point
     * @return result
     */
    public static double from(double x1, double y1, double x2, double y2)
    {
        // Euclidean distance, e.g. (0,0) to (3,4) gives 5.0.
        double a = Math.abs(x1 - x2);
        double b = Math.abs(y1 - y2);
        return Math.sqrt(Math.pow(a, 2) + Math.pow(b, 2));
    }

    /**
     * Calculates the distance in pixels between two points in a Cartesian coordinate system.
     *
     * @param a point one for distance calculation
     * @param b point two for distance calculation
     * @return result or zero if points are null
     */
    public static double from(Point a, Point b)
    {
        // Returns 0 when either point is null.
        return (a != null && b != null) ? from(a.x, a.y, b.x, b.y) : 0;
    }

    /**
     * Calculates time as HH:MM.SS from time in milliseconds
     * @param elapsedTime need to convert to HH:MM.SS
     * @return formatted time stamp
     */
    public static final String elapsedTimeMsToHHMMDOTSS(final long elapsedTime)
    {
        return formatTimeMsToHHMMSS(elapsedTime, ":", ".");
    }

    /**
     * Calculates time as HH:MM:SS from time in milliseconds
     * @param elapsedTime need to convert to HH:MM:SS
     * @return formatted time stamp
     */
    public static final String elapsedTimeMsToHHMMSS(final long elapsedTime)
    {
        return formatTimeMsToHHMMSS(elapsedTime, ":", ":");
    }

    /**
     * Calculates time as HH(hhMMseparator)MM(mmSSSeparator)SS from time in milliseconds
     * @param elapsedTime need to convert to HH(hhMMseparator)MM(mmSSSeparator)SS
     * @param hhMMseparator the separator token between the HH and MM portions
     * @param mmSSSeparator the separator token between the MM and SS portions
     * @return formatted time stamp
     */
    private static final String formatTimeMsToHHMMSS(final long elapsedTime,
                                                    final String hhMMseparator,
                                                    final String mmSSSeparator)
    {
        // Example: 3,723,000 ms gives h=1, m=2, s=3, so "01:02:03". Leftover milliseconds are
        // dropped.
        final int h = (int) (elapsedTime / (3600 * 1000));
        final int m = (int) (elapsedTime - (h * 3600 * 1000)) / (60 * 1000);
        final int s = (int) (elapsedTime - (h * 3600 * 1000) - (m * 60 * 1000)) / 1000;
        // Hours are not capped at 24. Values of 100 or more print with three or more digits.
        final String hh = h < 10 ? "0" + h : h + "";
        final String mm = m < 10 ? "0" + m : m + "";
        final String ss = s < 10 ? "0" + s : s + "";
        return hh + hhMMseparator + mm + mmSSSeparator + ss;
    }

    /**
     * Replaces , in the string with a . if the string is not null
     *
     * @param s the value to convert
     * @return the converted value, or null if the inserted value was null
     */
    private static String replaceCommaWithDot(final String s)
    {
        String val = s;
        if (val != null)
        {
            // Every comma is replaced, so a value like "1,234,5" becomes "1.234.5" and still fails
            // to parse later.
            val = val.replaceAll(",", ".");
        } // end if.

        return val;
    }

    public static List<JalmeRiaGeoJsonFeatureHolder> filterNearbyFeaturesByNM(
            final List<GeoJsonFeature> features,
            final Location currentLoc,
            final int nm)
    {
        // Features within range are returned sorted by distance. When none are in range, two
        // fallback entries are returned instead.
        final List<JalmeRiaGeoJsonFeatureHolder> filteredFeatures = new ArrayList<JalmeRiaGeoJsonFeatureHolder>();

        // backupOne holds the nearest feature outside the range, backupTwo the second nearest.
        JalmeRiaGeoJsonFeatureHolder backupOne = null;
        JalmeRiaGeoJsonFeatureHolder backupTwo = null;

        if (currentLoc != null)
        {
            // Every feature's geometry must be a GeoJsonPoint, otherwise the cast throws
            // ClassCastException.
            for (int i = 0; i < features.size(); i++)
            {
                final GeoJsonFeature geoJsonFeature = features.get(i);
                final GeoJsonPoint point = (GeoJsonPoint) geoJsonFeature.getGeometry();
                final LatLng latLng = point.getCoordinates();

                final Location featureLoc = new Location("Feature Location");
                featureLoc.setLatitude(latLng.latitude);
                featureLoc.setLongitude(latLng.longitude);

                final float distanceFrom = currentLoc.distanceTo(featureLoc); //meters.
                final JalmeRiaGeoJsonFeatureHolder jalmeRiaGeoJsonFeatureHolder = new JalmeRiaGeoJsonFeatureHolder(geoJsonFeature, distanceFrom);
                // Example: nm = 3 keeps features within 3 * 1852 = 5556 metres.
                if (distanceFrom <= nm * ONE_NM_IN_METRES)
                {
                    filteredFeatures.add(jalmeRiaGeoJsonFeatureHolder);
                } // end if.
                else if (backupOne == null ||
                        jalmeRiaGeoJsonFeatureHolder.getDistanceFrom() < backupOne.getDistanceFrom())// end if.
                {
                    //Update backup one
                    backupTwo = backupOne;
                    backupOne = jalmeRiaGeoJsonFeatureHolder;
                } // end else if.
                else if (backupTwo == null ||
                        jalmeRiaGeoJsonFeatureHolder.getDistanceFrom() < backupTwo.getDistanceFrom())
                {
                    //Update backup two
                    backupTwo = jalmeRiaGeoJsonFeatureHolder;
                } // end else if.
            }//end for loop.

            //Now I have to sort by distance.
            Collections.sort(filteredFeatures, new Comparator<JalmeRiaGeoJsonFeatureHolder>()
            {
                @Override
                public int compare(final JalmeRiaGeoJsonFeatureHolder lhs,
                                   final JalmeRiaGeoJsonFeatureHolder rhs)
                {
                    // Ascending by distance, with ties left equal.
                    return lhs.getDistanceFrom() < rhs.getDistanceFrom()
                            ? -1
                            : lhs.getDistanceFrom() > rhs.getDistanceFrom()
                            ? 1
                            : 0;
                }
            });
        } // end if location is not null.

        //Handling the backups if we have no close points at all.
        if (filteredFeatures.isEmpty())
        {
            // These entries can be null: both are null when currentLoc is null or features is
            // empty, and backupTwo is null when it was never assigned.
            filteredFeatures.add(backupOne);
            filteredFeatures.add(backupTwo);
        } // end if.

        return filteredFeatures;
    } // end filterNearbyFeaturesByNM.


    /**
     * <p>Left pad a String with a specified String.</p>
     * <p/>
     * <p>Pad to a size of {@code size}.</p>
     * <p/>
     * <pre>
     * MapHelper.leftPad(null, *, *)      = null
     * MapHelper.leftPad("", 3, "z")      = "zzz"
     * MapHelper.leftPad("bat", 3, "yz")  = "bat"
     * MapHelper.leftPad("bat", 5, "yz")  = "yzbat"
     * MapHelper.leftPad("bat", 8, "yz")  = "yzyzybat"
     * MapHelper.leftPad("bat", 1, "yz")  = "bat"
     * MapHelper.leftPad("bat", -1, "yz") = "bat"
     * MapHelper.leftPad("bat", 5, null)  = "  bat"
     * MapHelper.leftPad("bat", 5, "")    = "  bat"
     * </pre>
     *
     * @param str    the String to pad out, may be null
     * @param size   the size to pad to
     * @param padStr the String to pad with, null or empty treated as single space
     * @return left padded String or original String if no padding is necessary,
     * {@code null} if null String input
     */
    public static String leftPad(String str, int size, String padStr)
    {
        if (str == null)
        {
            return null;
        }
        if (TextUtils.isEmpty(padStr))
        {
            padStr = SPACE;
        }
        int padLen = padStr.length();
        int strLen = str.length();
        int pads = size - strLen;
        if (pads <= 0)
        {
            return str; // returns original String when possible
        }
        // A single-char pad string within PAD_LIMIT goes to the char overload. That overload only
        // calls back here above PAD_LIMIT, so the two never loop.
        if (padLen == 1 && pads <= PAD_LIMIT)
        {
            return leftPad(str, size, padStr.charAt(0));
        }

        // Exactly one copy of the pad string is needed.
        if (pads == padLen)
        {
            return padStr.concat(str);
        }
        else if (pads < padLen)
        {
            return padStr.substring(0, pads).concat(str);
        }
        else
        {
            // The pad string is cycled, e.g. "yz" with 5 pads gives "yzyzy".
            char[] padding = new char[pads];
            char[] padChars = padStr.toCharArray();
            for (int i = 0; i < pads; i++)
            {
                padding[i] = padChars[i % padLen];
            }
            return new String(padding).concat(str);
        }
    }

    /**
     * <p>Left pad a String with a specified character.</p>
     * <p/>
     * <p>Pad to a size of {@code size}.</p>
     * <p/>
     * <pre>
     * MapHelper.leftPad(null, *, *)     = null
     * MapHelper.leftPad("", 3, 'z')     = "zzz"
     * MapHelper.leftPad("bat", 3, 'z')  = "bat"
     * MapHelper.leftPad("bat", 5, 'z')  = "zzbat"
     * MapHelper.leftPad("bat", 1, 'z')  = "bat"
     * MapHelper.leftPad("bat", -1, 'z') = "bat"
     * </pre>
     *
     * @param str     the String to pad out, may be null
     * @param size    the size to pad to
     * @param padChar the character to pad with
     * @return left padded String or original String if no padding is necessary,
     * {@code null} if null String input
     */
    public static String leftPad(String str, int size, char padChar)
    {
        if (str == null)
        {
            return null;
        }
        int pads = size - str.length();
        if (pads <= 0)
        {
            return str; // returns original String when possible
        }
        // Very long padding is handed to the String overload, which then takes its cycling path.
        if (pads > PAD_LIMIT)
        {
            return leftPad(str, size, String.valueOf(padChar));
        }
        return repeat(padChar, pads).concat(str);
    }

    /**
     * <p>Repeat a String {@code repeat} times to form a
     * new String.</p>
     * <p/>
     * <pre>
     * MapHelper.repeat(null, 2) = null
     * MapHelper.repeat("", 0)   = ""
     * MapHelper.repeat("", 2)   = ""
     * MapHelper.repeat("a", 3)  = "aaa"
     * MapHelper.repeat("ab", 2) = "abab"
     * MapHelper.repeat("a", -2) = ""
     * </pre>
     *
     * @param str    the String to repeat, may be null
     * @param repeat number of times to repeat str
     * @return a new String consisting of the original String repeated,
     * {@code null} if null String input
     */
    public static String repeat(String str, int repeat)
    {
        if (str == null)
        {
            return null;
        }
        if (repeat <= 0)
        {
            return EMPTY;
        }
        int inputLength = str.length();
        if (repeat == 1 || inputLength == 0)
        {
            return str;
        }
        // Single characters within PAD_LIMIT use the char-array overload. Longer runs reach case 1
        // of the switch below, which calls the same overload.
        if (inputLength == 1 && repeat <= PAD_LIMIT)
        {
            return repeat(str.charAt(0), repeat);
        }

        int outputLength = inputLength * repeat;
        switch (inputLength)
        {
            case 1:
                return repeat(str.charAt(0), repeat);
            case 2:
                char ch0 = str.charAt(0);
                char ch1 = str.charAt(1);
                char[] output2 = new char[outputLength];
                // The array is filled from the end two chars at a time, e.g. repeat 3 writes pairs
                // at 4, 2 and 0.
                for (int i = repeat * 2 - 2; i >= 0; i--, i--)
                {
                    output2[i] = ch0;
                    output2[i + 1] = ch1;
                }
                return new String(output2);
            default:
                StringBuilder buf = new StringBuilder(outputLength);
                for (int i = 0; i < repeat; i++)
                {
                    buf.append(str);
                }
                return buf.toString();
        }
    }

    /**
     * <p>Returns padding using the specified delimiter repeated
     * to a given length.</p>
     * <p/>
     * <pre>
     * MapHelper.repeat('e', 0)  = ""
     * MapHelper.repeat('e', 3)  = "eee"
     * MapHelper.repeat('e', -2) = ""
     * </pre>
     * <p/>
     * <p>Note: this method does not support padding with
     * Unicode Supplementary Characters
     * as they require a pair of {@code char}s to be represented.
     * Consider using {@link #repeat(String, int)} instead.
     * </p>
     *
     * @param ch     character to repeat
     * @param repeat number of times to repeat char, negative treated as zero
     * @return String with repeated character
     * @see #repeat(String, int)
     */
    public static String repeat(char ch, int repeat)
    {
        if (repeat <= 0)
        {
            return EMPTY;
        }
        char[] buf = new char[repeat];
        for (int i = repeat - 1; i >= 0; i--)
        {
            buf[i] = ch;
        }
        return new String(buf);
    }

} // end class.
