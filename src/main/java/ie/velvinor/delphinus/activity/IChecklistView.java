package ie.velvinor.delphinus.activity;

import android.view.View;
import android.widget.ToggleButton;

import ie.velvinor.delphinus.domain.VesselChecklist;

/**
 * The screen holding the vessel checklist page. It must be an Activity holding the checklist
 * views.
 */
public interface IChecklistView {

	void animatePagerPanel(boolean show);

	void showConfirmation();

	void prepareToStartTrip();

	void populateChecklist(VesselChecklist checklist);

	void showChecklistHelp(ToggleButton firstToggle, View skipView);
}
