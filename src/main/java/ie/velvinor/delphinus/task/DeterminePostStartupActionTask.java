package ie.velvinor.delphinus.task;

import android.app.Activity;
import android.app.ProgressDialog;
import android.util.Log;

import ie.velvinor.delphinus.DelphinusApplication;
import ie.velvinor.delphinus.activity.PerformanceModeActivity;
import ie.velvinor.delphinus.activity.TripInProgressActivity;
import ie.velvinor.delphinus.command.PostActionCommand;
import ie.velvinor.delphinus.datastore.TripDAO;
import ie.velvinor.delphinus.domain.PerformanceTrip;
import ie.velvinor.delphinus.repository.AppPreferences;

import org.springframework.http.HttpStatus;
import org.springframework.web.client.HttpStatusCodeException;
import org.springframework.web.client.RestClientException;

public class DeterminePostStartupActionTask extends DelphinusRoboAsyncTask<Class> {

	private static final String TAG = DeterminePostStartupActionTask.class.getSimpleName();
	
	private String userId;
	private String activeServerTripId;

	public DeterminePostStartupActionTask(final Activity theActivity, final String theActiveServerTripId, final String theUserId,
			final PostActionCommand theCommand, String dialogMessage) {
		super(theActivity);		
		this.command = theCommand;
		this.activeServerTripId = theActiveServerTripId;
		this.userId = theUserId;
		this.progressDialog = new ProgressDialog(theActivity);
		this.progressDialog.setMessage(dialogMessage);
		this.progressDialog.setCancelable(false);		
		
		this.tripDAO = new TripDAO();
	}	
	
	@Override
	public Class doCall() {		
		Class intendedClazz = null;

		// Check if the client has an active regular trip
		
		String activeTripId = tripDAO.getActiveTripIdByUserId(userId);
		boolean isPerformanceTrip = false;
		
		if (activeTripId == null) { //NOPMD
			PerformanceTrip performanceTrip = tripDAO.getActivePerformanceTrip();
			
			if (performanceTrip != null) {
				activeTripId = performanceTrip.getTripId();
				intendedClazz = PerformanceModeActivity.class;
				isPerformanceTrip = true;
			}
		} else {
			intendedClazz = TripInProgressActivity.class;
		}
				
		// An active trip ID fetched from the server indicates that there is a pre-existing trip that was
		// left active on another device.

		if (this.activeServerTripId == null || !this.activeServerTripId.equals(activeTripId)) {
			
			// The client and server disagree on the active trip, so end the local one.
			
			if (activeTripId != null) {
				Log.d(TAG, "Client has a rogue active trip id. Ending " + activeTripId);
				
				AppPreferences appPreferences = AppPreferences.getInstance();
				appPreferences.removeTrip();
				
				tripDAO.endTrip(activeTripId, isPerformanceTrip);
			}
			
			// If there is a rogue active trip on the server, end it now in order to prevent
			// a trip start failure.
			
			if (this.activeServerTripId != null) {
				Log.d(TAG, "Server has a rogue active trip id. Ending " + this.activeServerTripId);
				
				try {
					serviceClient.endTrip(this.activeServerTripId, this.userId);
				} catch (final Exception e) {
					Log.w(TAG, "Unable to end rogue trip id " + this.activeServerTripId + ". Cause: " + e.getMessage());
					
					if (e instanceof RestClientException) {
						// If a conflict exception occurs when trying to stop the trip, this means
						// user activity is detected on another device.
						
						Exception ex = (Exception)((RestClientException) e).getMostSpecificCause();
						if (ex instanceof HttpStatusCodeException && HttpStatus.CONFLICT.equals(((HttpStatusCodeException) ex).getStatusCode())) {						
							throw (RestClientException) e;
						}
					}			
				}
			}
			
			intendedClazz = DelphinusApplication.launch();
		}
		
		return intendedClazz;
	}
}
