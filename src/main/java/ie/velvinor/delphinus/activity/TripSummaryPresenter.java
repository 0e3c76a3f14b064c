/*
 * Supplies the hooks of a base trip summary presenter: it formats the trip start as the summary
 * date, drops start and end pins on the map, and builds the list of pings to show. The location
 * pings are filtered by horizontal accuracy, and photo pings are appended after them. Pressing OK
 * sends the view to the trip creation screen. The view, map, DAO, coordinates and start time are
 * all fields of the base class that these hooks read.
 */
package ie.velvinor.delphinus.activity;

import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

import ie.velvinor.delphinus.domain.SinglePhotoPing;
import ie.velvinor.delphinus.domain.SinglePing;
import ie.velvinor.delphinus.util.DateTimeFormatter;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import jalmeria.R;

/**
 * TripSummaryPresenter
 */
public class TripSummaryPresenter extends PerformanceTripSummaryPresenter {


	/**
	 * Constructor for TripSummaryPresenter.
	 *
	 * @param tripSummaryView
	 *        view
	 */
	public TripSummaryPresenter(ITripSummaryView tripSummaryView) {
		// Only the view is stored here; the other fields these hooks read come from the base
		// class.
		this.tripSummaryView = tripSummaryView;
	}


	@Override
	protected String getTripSummaryDate() {

		// Only the start time feeds the summary date; the trip's end time plays no part.
		return DateTimeFormatter.formatToDDMMYYYY(tripStartDateTime);

	}


	@Override
	protected void addTripMarkers() {
		//////////
		// Start pin
		//////////
		int startDrawable = R.drawable.start_point;

		// Default to when points are not equal
		int endDrawable = R.drawable.end_point;

		// Use the start_end pin for both markers when start and end points are the same
		if (startPointCoords[0].equals(endPointCoords[0])
				&& startPointCoords[1].equals(endPointCoords[1])) {
			// The match is on the coordinate strings, not the parsed numbers, so "53.1" and
			// "53.10" count as different points and keep the separate start and end pins.
			startDrawable = R.drawable.start_end_point;
			endDrawable = R.drawable.start_end_point;
		}

		// Index 0 is used as latitude and index 1 as longitude, the order LatLng expects;
		// non-numeric text makes parseDouble throw, and nothing here catches it.
		googleMap.addMarker(new MarkerOptions()
			.icon(BitmapDescriptorFactory.fromResource(startDrawable))
			.position(new LatLng(Double.parseDouble(startPointCoords[0]), Double.parseDouble(startPointCoords[1])))
		);

		//////////
		// End Pin
		//////////
		googleMap.addMarker(new MarkerOptions()
			.icon(BitmapDescriptorFactory.fromResource(endDrawable))
			.position(new LatLng(Double.parseDouble(endPointCoords[0]), Double.parseDouble(endPointCoords[1])))
		);
	}


	@Override
	protected List<SinglePing> getTripPings(String tripRef) {
		//get all Trip Pings
		List<SinglePing> allTripPings = tripDao.getAllTripPings(tripRef, false);
		// Photo pings are never passed through the accuracy filter below; they are appended after
		// the surviving location pings.
		List<SinglePhotoPing> allTripPhotoPings = tripDao.getAllIncidentPhotoPings(tripRef, true);

		List<SinglePing> allTripPingsAndAllPhotoPings = new ArrayList<>();

		// Remove poor pings
		if (allTripPings != null && !allTripPings.isEmpty()) {
			// An explicit iterator lets pings be removed during the walk without a
			// ConcurrentModificationException.
			Iterator<SinglePing> iter = allTripPings.iterator();

			while (iter.hasNext()) {
				SinglePing singlePing = iter.next();
				try {
					double horizontalAccuracy = Double.parseDouble(singlePing.getHorizontalAccuracy());

					// The test is strictly greater than, so 50.0 is kept and 50.1 is dropped.
					if (horizontalAccuracy > 50.0) {
						iter.remove();
					}

				} catch (Exception e) {
					// A null or unparsable accuracy is logged and the ping is kept rather than
					// dropped.
					e.printStackTrace();
				}
			}
		}

		if (allTripPings != null) {
			allTripPingsAndAllPhotoPings.addAll(allTripPings);
		}
		allTripPingsAndAllPhotoPings.addAll(allTripPhotoPings);

		// The order is the filtered location pings first, then the photo pings.
		return allTripPingsAndAllPhotoPings;
	}


	@Override
	public void doOnOkClicked() {
		tripSummaryView.goToTripCreationScreen();
	}

}
