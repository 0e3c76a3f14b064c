package ie.velvinor.delphinus.activity;

import ie.velvinor.delphinus.domain.Vessel;

/**
 * A screen where a trip is set up with a vessel chosen from a spinner.
 */
public interface ITripModeView {

	void setCurrentSelectedVesselIdx(int position, Vessel selectedVessel);

	interface ITripModeViewCallback {
		void doCallback();
	}
}
