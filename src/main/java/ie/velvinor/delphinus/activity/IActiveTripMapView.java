package ie.velvinor.delphinus.activity;

import android.app.ProgressDialog;

import com.google.android.gms.maps.model.LatLng;

/**
 * The active-trip map screen as its presenter sees it. It must be a Context.
 */
public interface IActiveTripMapView {

	ProgressDialog getProgressDialog(int message);

	void handleError();

	void showNoPingsMessage();

	void updateMapHeader(LatLng latestLatLng);
}
