package ie.velvinor.delphinus;

import android.content.Intent;
import android.database.Cursor;
import android.location.Location;
import android.support.v4.content.LocalBroadcastManager;

import java.util.Date;
import java.util.Locale;

import ie.velvinor.delphinus.domain.PerfPingMetrics;
import ie.velvinor.delphinus.domain.SinglePing;
import ie.velvinor.delphinus.util.DateTimeFormatter;

/**
 * Static helpers that turn ping location and time data into speed metrics.
 */
public class TripMetricsCalculator {
	
	private static LocalBroadcastManager broadcastManager;
	
	/**
	 * Slides a window over time-ordered rows (column 12 time in ms, 13 latitude, 14 longitude) and
	 * returns "start,end" row indices of the fastest span lasting at least selectedTimeGap.
	 * Returns "0,0" when no span is long enough. Moves the cursor.
	 */
	public static String calculateFastestSegmentIndexesFor(long selectedTimeGap, Cursor tripPingCursor) {
	
		long tmpTimeGap = 0;
		float tmpBestSpeed = 0;
			 
		float tmpDistanceMetres = 0;
		long tmpStartTime = 0;
		long tmpNextTime = 0;
		double tmpStartLatitude = 0;
		double tmpStartLongitude = 0;
		double tmpNextLatitude = 0;
		double tmpNextLongitude = 0;
		double tmpPreviousLatitude = 0;
		double tmpPreviousLongitude = 0;
		int tmpLastTGStartIndex = 0;
		boolean cursorExhausted = false;
		
		int[] TGIndices = new int[2];
			
		for (int btmPos = 0; (tripPingCursor.moveToPosition(btmPos) && !cursorExhausted); btmPos++) {
			
			// fetch start timestamp and lat/lng, as starting point for following segment
			tmpStartTime = tripPingCursor.getLong(12);
			tmpStartLatitude = tripPingCursor.getDouble(13);
			tmpStartLongitude = tripPingCursor.getDouble(14);
			
			// Get last position from the btm (left) end of the range to calculate partial distance which should be subtracted as we next position.
			if (btmPos > 0) {
				float[] results = new float[3];
				tripPingCursor.moveToPosition(btmPos - 1);
				tmpPreviousLatitude = tripPingCursor.getDouble(13);
				tmpPreviousLongitude = tripPingCursor.getDouble(14);
				Location.distanceBetween(tmpPreviousLatitude, tmpPreviousLongitude, tmpStartLatitude, tmpStartLongitude, results);
				tmpDistanceMetres -= results[0];
			}

			// Reused across rows; at row 0 it is still zero, so the first row adds no distance.
			float[] results = new float[3];

			// Resumes from where the last window ended, so legs already summed are not added
			// twice.
			for (int tmpPos = tmpLastTGStartIndex; tripPingCursor.moveToPosition(tmpPos); tmpPos++) {
			
				tmpNextTime = tripPingCursor.getLong(12);
				tmpNextLatitude = tripPingCursor.getDouble(13);
				tmpNextLongitude = tripPingCursor.getDouble(14);
				// iterate, adding distance, until elapsed time (or max cursor position) reached, then calculate speed and check against current mark to set a new mark, and lastly move temp start position along one.
				
				// Find the distance between last and current ping location.
				if (tmpPos > 0) {					
					tripPingCursor.moveToPosition(tmpPos - 1);
					tmpPreviousLatitude = tripPingCursor.getDouble(13);
					tmpPreviousLongitude = tripPingCursor.getDouble(14);					
					Location.distanceBetween(tmpPreviousLatitude, tmpPreviousLongitude, tmpNextLatitude, tmpNextLongitude, results);						
				}
				
				tmpTimeGap = (tmpNextTime - tmpStartTime);
				
				tmpDistanceMetres += results[0];
				
				// check if these measurements are valid (enough time has elapsed between them)
				if (tmpTimeGap >= selectedTimeGap) {
					
					// calculate the meters per second
					float tmpCalcSpeed = tmpDistanceMetres / (tmpTimeGap / 1000.0f);
					
					if (tmpCalcSpeed > tmpBestSpeed) {
						
						tmpBestSpeed = tmpCalcSpeed;

						// Reset the best segment mark indexes
						TGIndices[0] = btmPos;
						TGIndices[1] = tmpPos;
					}
					
					tmpLastTGStartIndex = tmpPos + 1; // Move forward the last index var to avoid calculations - this increments the position from which we will test for the next TG.
					
					// Detect if this will be the last TG index and avoid this inner loop ending up one-off. If so, set a look-out flag and break out of inner for loop.
					if (tmpLastTGStartIndex == tripPingCursor.getCount()) {
						cursorExhausted = true;
					}	
					
					break;
				}
				// Reaching the last row without filling the gap ends the search; later start rows
				// span even less time.
				if (tmpPos == (tripPingCursor.getCount() - 1)) {
					cursorExhausted = true;
					break;
				}			
		
			}
				
		}

		if(TGIndices.length > 0)
			return (Integer.toString(TGIndices[0]) + "," + Integer.toString(TGIndices[1]));
		else
			return null;
	}

	/**
	 * Method processes the given singlePing, constructing a PerfPingMetrics object containing new ping metrics like distance from last ping
	 */
	public static PerfPingMetrics processPerformancePingMetrics(SinglePing singlePing,
			Object[] lastPerformancePingMetrics,
            Object[] fastestPerformancePingMetrics,
			long tripStartTimeMs) {

		// lastPerformancePingMetrics holds [0] latitude (Double), [1] longitude (Double), [2]
		// cumulative distance (Float) and [5] ping time in ms (Long). A null array means this is
		// the first ping.
		PerfPingMetrics perfPingMetrics = new PerfPingMetrics();
		
		// Set pingTimeMs
		Date date = DateTimeFormatter.parse(singlePing.getPingTime());
		perfPingMetrics.pingTimeMs = date.getTime();
				
		if (lastPerformancePingMetrics != null) {
		
			// Calculate cumulative distance
			float[] results = new float[3];
			Location.distanceBetween(	(Double)lastPerformancePingMetrics[0],
										(Double)lastPerformancePingMetrics[1], 
										singlePing.getLatitudeDouble(), 	
										singlePing.getLongitudeDouble(),
										results);
			
			
			perfPingMetrics.distanceFromLastPing = results[0];
			perfPingMetrics.cumulativeDistance = (Float)lastPerformancePingMetrics[2] + perfPingMetrics.distanceFromLastPing;
						
			if (results.length >= 2)
				perfPingMetrics.initialBearing = results[1];
			
			if (results.length >= 3)
				perfPingMetrics.finalBearing = results[2];
						
			float elapsedTimeMs = perfPingMetrics.pingTimeMs - tripStartTimeMs;		
			perfPingMetrics.timeSinceLastPing = perfPingMetrics.pingTimeMs - (Long)lastPerformancePingMetrics[5];
			// Cumulative metres over elapsed seconds, one decimal place, e.g. 3000 m after 600000
			// ms gives "5.0".
			perfPingMetrics.averageSpeed = String.format(Locale.US, "%.1f",perfPingMetrics.cumulativeDistance / (elapsedTimeMs / 1000.0f));
			
			// See if currently 'recorded' ping speed is less recent than this ping so that it can be set using the speed calculated above.
			long pingDateTimestamp = DateTimeFormatter.parse(singlePing.getDateTime()).getTime();
			// The average replaces the ping's own speed when it has none, or when its dateTime is
			// earlier than its pingTime.
			if ((singlePing.getSpeed() == null) || (pingDateTimestamp < perfPingMetrics.pingTimeMs)){
				singlePing.setSpeed(perfPingMetrics.averageSpeed);
			}
			
			if (singlePing.getSpeed() != null) {	
				
				broadcastSpeed(singlePing.getSpeed());
    
                // Mark this ping as fastest if it beats the previous fastest speed.
                float fastestSpeedFromPreviousPingMetrics = 0.0f; 
                // A missing or unparsable fastest speed counts as 0, so any positive current speed
                // is marked fastest.
                try {
                    fastestSpeedFromPreviousPingMetrics = Float.parseFloat((String)fastestPerformancePingMetrics[1]);
                }catch (Exception e) {				
                }
                float currentSpeed = 0.0f;
                try{ 
                    currentSpeed = Float.parseFloat(singlePing.getSpeed());
                }catch (Exception e) {
                }

                if (currentSpeed > fastestSpeedFromPreviousPingMetrics)
                    perfPingMetrics.isFastest = 1;
            
            }
		
		} else {
			perfPingMetrics.isFastest = 1;	// First point so always fastest
		}
	    
		return perfPingMetrics;
	}

	/**
	 * Sends out a Local Broadcast notification to listening receivers of current speed.
	 * @param speed current speed
	 */
	private static void broadcastSpeed(String speed) {
	
		Intent pingSpeedIntent = new Intent(DelphinusConstants.PERF_PING_SPEED_ACTION);
		pingSpeedIntent.putExtra(DelphinusConstants.PERF_PING_SPEED_EXTRA, speed);
		
		// Created on first use from the application context and reused afterwards.
		if (broadcastManager == null) {
			broadcastManager = LocalBroadcastManager.getInstance(DelphinusApplication.getContext());
		}
		
		broadcastManager.sendBroadcast(pingSpeedIntent);
	}
	

}
