/*
 * Screen listing emergency contacts, whose one action opens ManageContactActivity to add a new
 * contact. It also sets the help-screen name and analytics event name, and builds a three-step
 * numbered help overlay.
 */
package ie.velvinor.jalmeria.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.View;

import ie.velvinor.delphinus.activity.DelphinusRoboSherlockActivity;
import ie.velvinor.delphinus.ui.assistant.Assistable;
import ie.velvinor.jalmeria.flurry.FlurryAgentUtils;

import org.roboguice.shaded.goole.common.collect.ImmutableMap;

import jalmeria.R;

public class EmergencyContactsActivity extends DelphinusRoboSherlockActivity implements Assistable
{
	public final static String HELP_SCREEN_EMERGENCY_CONTACTS = "HELP_SCREEN_EMERGENCY_CONTACTS";

	@Override
	protected boolean doOnBackPressed()
	{
		return false;
	}

	@Override
	protected void clearAppAssistant() { }
	
	@Override
	public boolean ignoreNullUser()
	{
		return false;
	}

	@Override
	public void doSetContentView()
	{
		setContentView(R.layout.activity_emergency_contacts);
	}

	@Override
	public void doCreate(Bundle savedInstanceState)
	{
		helpScreenName = HELP_SCREEN_EMERGENCY_CONTACTS;
		flurryEvent = "EmergencyContatsListScreen";
	}

	@Override
	public boolean doOnNavigationItemSelected(int itemPosition, long itemId)
	{
		return false;
	}

	@Override
	public boolean doCreateOptionsMenu(Menu menu)
	{
		return true;
	}

	@Override
	public void doOnRestoreInstanceState(Bundle savedInstanceState)
	{
		
	}

	public void addNewContact(View view)
	{
		// Logs the view of the add-contact screen before launching it.
		FlurryAgentUtils.logEvent("AddEmergencyContactScreen", ImmutableMap.<String, String>builder()
				.put("Action", "Viewed")
				.build());
		
		// No extra is attached, so ManageContactActivity starts with a null contact and treats it
		// as a new one.
		Intent addNewContactIntent = new Intent(this, ManageContactActivity.class);
		startActivity(addNewContactIntent);
	}

	@Override
	protected boolean doInitialiseHelpScreen()
	{
		// Uses rootLayout when present, otherwise viewContainer, as the overlay parent. The three
		// sections are shown beside the images number_1 to number_3.
		assistant.newScreen(HELP_SCREEN_EMERGENCY_CONTACTS, this, helpBackground, rootLayout != null ? rootLayout : this.viewContainer, false)
			.addSectionWithStringAndImage(null, R.string.ice_newcontact, R.drawable.number_1)
			.addSectionWithStringAndImage(null, R.string.ice_name, R.drawable.number_2)
			.addSectionWithStringAndImage(null, R.string.ice_number, R.drawable.number_3);

		return true;
	}

}
