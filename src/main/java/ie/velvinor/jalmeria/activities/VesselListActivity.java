/*
 * Shows the signed-in user's vessels in a list and opens ManageVesselsWebActivity when the user
 * adds one. doCreate binds a VesselsListAdapter to the user's vessel list, and onResume tells it
 * to redraw, so the rows follow that list each time the screen returns. Adding a vessel needs both
 * camera and external-storage read permission; if either is missing it asks for them, and
 * onRequestPermissionsResult retries the add once both are held.
 */
package ie.velvinor.jalmeria.activities;

import android.Manifest;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.ListView;

import ie.velvinor.delphinus.DelphinusApplication;
import ie.velvinor.delphinus.activity.DelphinusRoboSherlockActivity;
import ie.velvinor.delphinus.domain.User;
import ie.velvinor.delphinus.ui.assistant.Assistable;
import ie.velvinor.jalmeria.flurry.FlurryAgentUtils;
import ie.velvinor.jalmeria.flurry.FlurryEvents;
import ie.velvinor.jalmeria.widget.VesselsListAdapter;

import java.util.ArrayList;

import org.roboguice.shaded.goole.common.collect.ImmutableMap;

import jalmeria.R;

public class VesselListActivity extends DelphinusRoboSherlockActivity implements Assistable {

	private ListView vesselsListView;
	private final static String HELP_SCREEN_VESSEL_LIST = "HELP_SCREEN_VESSEL_LIST";

	@Override
	public void doSetContentView() {
		setContentView(R.layout.activity_vessels_list_layout);
	}

	@Override
	public boolean ignoreNullUser() {
		return false;
	}

	private void initializeView() {
		vesselsListView = (ListView)findViewById(R.id.vesselsListView);
	}

	@Override
	public void doCreate(Bundle savedInstanceState) {
		initializeView();
		// The rest of doCreate assumes a signed-in user; a null return would throw on getVessels.
		final User user = DelphinusApplication.getSignedInUser();
		// A missing list is replaced by an empty one, so the adapter is never given null.
		if(user.getVessels() == null){
			user.setVessels(new ArrayList<>());
		}
		final VesselsListAdapter adapter = new VesselsListAdapter(VesselListActivity.this, R.layout.vessel_list_row, user.getVessels());
		vesselsListView.setAdapter(adapter);

		// Both fields are inherited; flurryEvent is later sent as the CurrentScreen parameter when
		// the add button is logged.
		helpScreenName = HELP_SCREEN_VESSEL_LIST;
		flurryEvent = FlurryEvents.Screens.VesselsCraftsListScreen;
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Relies on doCreate having set the adapter first; notifyDataSetChanged makes the list
		// re-read the user's vessels.
		final BaseAdapter adapter = (BaseAdapter) vesselsListView.getAdapter();
		adapter.notifyDataSetChanged();
	}

	@Override
	protected boolean doOnBackPressed() {
		return false;
	}

	@Override
	public boolean doOnNavigationItemSelected(int itemPosition, long itemId) {
		return false;
	}

	@Override
	public boolean doCreateOptionsMenu(Menu menu) {
		return true;
	}

	@Override
	public void doOnRestoreInstanceState(Bundle savedInstanceState) {
	}

	@Override
	protected void clearAppAssistant() {
	}

	public void addNewVessel(View view){
		showAddNewVessel();
	}

	private void showAddNewVessel() {
		// Only when both permissions are granted is the press logged and the vessel screen
		// started.
		if (this.permissionGranted(new String[]{Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE})) {
			FlurryAgentUtils.logEvent(FlurryEvents.Buttons.AddNewVesselButton, ImmutableMap.<String, String>builder().put(FlurryEvents.ParameterNames.Action, FlurryEvents.ParameterValues.Pressed).put(FlurryEvents.ParameterNames.CurrentScreen, flurryEvent).build());
			final Intent i = new Intent(this, ManageVesselsWebActivity.class);
			startActivity(i);
		} else {
			requestPermissions(6, new String[]{Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE});
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// Checks the permissions again instead of reading requestCode or grantResults, so any
		// result that leaves both granted starts the add flow; otherwise the base class handles
		// it.
		if (this.permissionGranted(new String[]{Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE})) {
			showAddNewVessel();
		} else {
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
	}

	@Override
	protected boolean doInitialiseHelpScreen() {
		return false;
	}

}
