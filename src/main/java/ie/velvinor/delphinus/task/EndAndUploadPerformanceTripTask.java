/*
 * Ends the active performance trip on the server and hands it off for upload. When a network is
 * available, and under a lock shared by all instances, pending pings are submitted first and then
 * the trip is ended remotely. Only after that succeeds is the tracking service stopped and the
 * trip stopped locally and marked `pending_upload`. The outcome is an UploadResult: SUCCESS or
 * EMPTY after a clean end, ALREADY_UPLOADED when the server reports the trip as gone, not found or
 * in conflict, and FAILURE otherwise.
 */
package ie.velvinor.delphinus.task;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import ie.velvinor.delphinus.command.PostActionCommand;
import ie.velvinor.delphinus.domain.PendingPingsSubmitterTask;
import ie.velvinor.delphinus.domain.PerformanceTrip;
import ie.velvinor.delphinus.domain.SinglePing;
import ie.velvinor.delphinus.services.TrackPerformanceTripService;

import java.util.List;

import org.springframework.http.HttpStatus;
import org.springframework.web.client.HttpStatusCodeException;
import org.springframework.web.client.RestClientException;

public class EndAndUploadPerformanceTripTask extends PendingPingsSubmitterTask<Boolean> {
	
	public static enum UploadResultCode {
		SUCCESS,
		FAILURE,
		ALREADY_UPLOADED,
		EMPTY,
	}
	
	/**
	 * Static, so only one instance at a time runs the submit-and-end sequence, whichever caller
	 * built it.
	 */
	private static final Object lock = new Object();
	
	/**
	 * Kept here because the base class's manager is private; `isConnected()` is overridden to use
	 * this one.
	 */
	private final ConnectivityManager connectivityManager;
	
	public EndAndUploadPerformanceTripTask(final Context activity) {
		this(activity, null);
	}
	
	public EndAndUploadPerformanceTripTask(final Context activity, final PostActionCommand theCommand) {
		super(activity);
		this.command = theCommand;
		this.connectivityManager = (ConnectivityManager) this.getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
	}
	
	@Override
	public UploadResult doCall() {
		UploadResult result = null;
		
		try {
			if (this.isConnected()) {
				synchronized (lock) {		
					boolean isError = false;
					
					// If no trip is active, the dereferences below throw and the outer catch turns
					// that into FAILURE.
					PerformanceTrip performanceTrip = this.tripDAO.getActivePerformanceTrip();
					
					// Counted before submission over all of the trip's pings, not just pending
					// ones; later used to pick EMPTY.
					int totalNumberofPerfPings = tripDAO.getAllPerformanceTripPings(performanceTrip.get_id()).size();
					
					List<SinglePing> pendingTrackModePings = this.tripDAO.getAllPendingTransmissionPerfPings(performanceTrip.get_id());
					
					try {
						if (pendingTrackModePings != null && !pendingTrackModePings.isEmpty()) {
							// Pings are sent before the trip is ended; a failure in either step
							// goes to `handleException`, and the local trip is left running.
							this.submitPendingPerformanceSafetyPingsToServer(performanceTrip.getTripId(), pendingTrackModePings);
						}
						
						this.serviceClient.endTrip(performanceTrip.getTripId(), performanceTrip.getUserId());
					} catch (final Exception e) {
						isError = true;
						
						if (this.handleException(e, performanceTrip.get_id(), performanceTrip.getTripId(), pendingTrackModePings)) {
							result = new UploadResult(UploadResultCode.ALREADY_UPLOADED);
						} else {
							result = new UploadResult(UploadResultCode.FAILURE);
						}
					}
					
					if (!isError) {
						Intent trackServiceIntent = new Intent(this.getContext(), TrackPerformanceTripService.class);
						this.getContext().stopService(trackServiceIntent);
						
						PerformanceTrip stoppedPerformanceTrip = this.tripDAO.stopPerformanceTrip();
						
						this.tripDAO.markPerformanceTripWithStatus(performanceTrip.get_id(), "pending_upload");
						
						// For example, a trip with 0 pings gives EMPTY, and so does a null trip
						// from `stopPerformanceTrip()`; a trip with 5 pings that stops normally
						// gives SUCCESS.
						if (totalNumberofPerfPings == 0 || stoppedPerformanceTrip == null) {
							result = new UploadResult(stoppedPerformanceTrip, UploadResultCode.EMPTY);
						} else {
							result = new UploadResult(stoppedPerformanceTrip, UploadResultCode.SUCCESS);
						}
					}
				}
			} else {
				// Without a connection nothing local is changed.
				result = new UploadResult(UploadResultCode.FAILURE);
			}
		} catch (final Exception e) {
			Log.e(TAG, "Failure when trying to stop a trip", e);
			result = new UploadResult(UploadResultCode.FAILURE);
		}
		
		return result;
	}
	
	/**
	 * For status 410, 404 or 409, the pending pings are marked `submitted` and the trip
	 * `upload_complete`, and it returns true so the caller reports ALREADY_UPLOADED. Other errors
	 * leave local data as it was and return false.
	 */
	private boolean handleException(final Exception e, final String id, final String tripId, final List<SinglePing> pings) {
		if (e instanceof RestClientException) {
			Exception ex = (Exception)((RestClientException) e).getMostSpecificCause();
			if (ex instanceof HttpStatusCodeException && 
				(((HttpStatusCodeException) ex).getStatusCode().equals(HttpStatus.GONE) ||
					(((HttpStatusCodeException) ex).getStatusCode().equals(HttpStatus.NOT_FOUND)) ||
						(((HttpStatusCodeException) ex).getStatusCode().equals(HttpStatus.CONFLICT)))) {
				
				// The trip has expired from the server or the user has been logged out. Update
				// the client cache.
				
				this.tripDAO.markPendingPerfPingsAs(pings, tripId, "submitted");
				this.tripDAO.markPerformanceTripWithStatus(id, "upload_complete");
				
				return true;
			}
		}
		
		return false;
	}
	
	@Override
	public boolean isConnected() {
        final NetworkInfo activeNetwork = this.connectivityManager.getActiveNetworkInfo();
        final boolean isConnected = activeNetwork != null && activeNetwork.isConnectedOrConnecting();
        return isConnected;
    }
	
	/**
	 * The trip is set only for SUCCESS and EMPTY results; FAILURE and ALREADY_UPLOADED carry just
	 * the code.
	 */
	public static class UploadResult {
		private PerformanceTrip performanceTrip;
		private UploadResultCode code;
		
		public UploadResult(final UploadResultCode code) {
			this.code = code;
		}
		
		public UploadResult(final PerformanceTrip performanceTrip, final UploadResultCode code) {
			this.performanceTrip = performanceTrip;
			this.code = code;
		}
		
		public PerformanceTrip getPerformanceTrip() {
			return this.performanceTrip;
		}

		public void setPerformanceTrip(final PerformanceTrip performanceTrip) {
			this.performanceTrip = performanceTrip;
		}

		public UploadResultCode getCode() {
			return this.code;
		}

		public void setCode(final UploadResultCode code) {
			this.code = code;
		}
	}
}
