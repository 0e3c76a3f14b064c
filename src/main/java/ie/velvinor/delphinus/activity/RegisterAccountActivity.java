/*
 * Hosts the account-registration screen. onCreate inflates the layout, installs the toolbar as the
 * action bar with an icon and no title, and looks up the ManageAccountFragment. Every click
 * handler and the back key then forward to that fragment, so it must be present in the layout.
 */
package ie.velvinor.delphinus.activity;

import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.View;

import ie.velvinor.jalmeria.activities.ManageAccountFragment;
import ie.velvinor.jalmeria.flurry.FlurryAgentUtils;

import org.roboguice.shaded.goole.common.collect.ImmutableMap;

import jalmeria.R;

public class RegisterAccountActivity extends DelphinusRoboActionBarActivity implements InsecureContext {
	
	private Toolbar toolbar;
	private ManageAccountFragment manageAccountFragment;
	
	private void initializeView(){
		
		toolbar = (Toolbar) findViewById(R.id.toolbar);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_register_account_layout);

		initializeView();

		setSupportActionBar(toolbar);
		getSupportActionBar().setIcon(R.drawable.launch_logo);
		getSupportActionBar().setDisplayShowTitleEnabled(false);
		// The fragment is found by id in the inflated layout; a null here would break every
		// forwarding method below.
		manageAccountFragment = ((ManageAccountFragment) (getSupportFragmentManager().findFragmentById(R.id.manageAccountFragment)));
	}
	
	public void howEmailUsed(View view){
		manageAccountFragment.howEmailUsed(view);
	}
	
	public void howMobileUsed(View view){
		manageAccountFragment.howMobileUsed(view);
	}

	public void addVehicleDetails(View view){
		// An analytics event with fixed action and screen values is logged before the fragment
		// handles the click.
		FlurryAgentUtils.logEvent("AddVechicleDetailsButton", ImmutableMap.<String, String>builder()
				.put("Action", "Pressed")
				.put("CurrentScreen", "RegisterationScreen")
				.build());
		
		manageAccountFragment.addVehicleDetails(view);
	}
	
	@Override
	public void onBackPressed() {
		// super.onBackPressed is not called, so the fragment alone decides what back does,
		// including whether the screen closes.
		manageAccountFragment.doOnBackPressed();
	}
	
	public void saveAccount(View view){
		manageAccountFragment.saveAccount(view);
	}
	
	public void okVehicle(View view){
		// Unlike the other handlers, the vehicle confirm and cancel handlers do not pass the
		// clicked view on.
		manageAccountFragment.okVehicle();
	}
	
	public void cancelVehicle(View view){
		manageAccountFragment.cancelVehicle();
	}

    public void callPermissionYes(View view) {
       manageAccountFragment.callPermissionYes(view);
    }
	
    public void callPermissionNo(View view) {
        manageAccountFragment.callPermissionNo(view);
    }
    
}
