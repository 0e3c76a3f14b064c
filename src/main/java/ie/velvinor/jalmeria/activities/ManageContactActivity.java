/*
 * Creates or edits one emergency contact, with the work delegated to ManageContactPresenter. An
 * existing contact may arrive as the "jalmeria.EXTRA_EMERGENCY_CONTACT" extra, and its absence
 * means a new contact. Picking from the phone's contacts returns here in two ways: the
 * contact-picker result under request code 1001, and the READ_CONTACTS permission result, which
 * retries the pick once access is granted.
 */
package ie.velvinor.jalmeria.activities;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.Menu;

import ie.velvinor.delphinus.activity.DelphinusRoboSherlockActivity;
import ie.velvinor.delphinus.activity.ManageContactPresenter;
import ie.velvinor.delphinus.domain.Ice;
import ie.velvinor.delphinus.ui.assistant.Assistable;
import ie.velvinor.jalmeria.annotation.Nullable;

import java.util.Arrays;

import jalmeria.R;

public class ManageContactActivity extends DelphinusRoboSherlockActivity implements Assistable
{
	public static final String HELP_SCREEN_MANAGE_CONTACT = "HELP_SCREEN_MANAGE_CONTACT";
	
	private ManageContactPresenter manageContactPresenter;

	/**
	 * Null when the activity is started without extras, as EmergencyContactsActivity.addNewContact
	 * does.
	 */
	@Nullable
	private Ice emergencyContact;

	@Override
	protected void clearAppAssistant() { }
	
	@Override
	public boolean ignoreNullUser()
	{
		return false;
	}

	@Override
	protected boolean doOnBackPressed()
	{
		return false;
	}

	@Override
	public void doSetContentView()
	{
		setContentView(R.layout.activity_manage_contact);
	}

	@Override
	public void doCreate(Bundle savedInstanceState)
	{
		manageContactPresenter = new ManageContactPresenter(this);
		if (getIntent().getExtras() != null)
		{
			emergencyContact = (Ice) getIntent().getSerializableExtra("jalmeria.EXTRA_EMERGENCY_CONTACT");
		}
		// Called even when emergencyContact is null, so the presenter must handle the new-contact
		// case.
		manageContactPresenter.initialise(emergencyContact);
		
		helpScreenName = HELP_SCREEN_MANAGE_CONTACT;
		flurryEvent = "EditEmergencyContactScreen";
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

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		switch (requestCode)
		{
			// Result of picking a contact from the contacts list
			case 1001:
				// A cancelled pick is ignored and leaves the form unchanged.
				if (resultCode == RESULT_OK)
				{
					manageContactPresenter.readContactsData(data);
				}
				break;
			default:
				// Any other request code goes to the base activity.
				super.onActivityResult(requestCode, resultCode, data);
				break;
		}
	}
	
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
	    if (Arrays.asList(permissions).contains("android.permission.READ_CONTACTS"))
	    {
			// grantResults lines up with permissions by index, so the same position gives this
			// permission's outcome. A denial does nothing further.
			int permissionResultIndex = Arrays.asList(permissions).indexOf("android.permission.READ_CONTACTS");
			if (grantResults[permissionResultIndex] == PackageManager.PERMISSION_GRANTED)
			{
				manageContactPresenter.pickFromContacts();
			}
	    }
	    else super.onRequestPermissionsResult(requestCode, permissions, grantResults);
	}

	@Override
	protected boolean doInitialiseHelpScreen()
	{
		// Same overlay parent choice as the other screens, written with the condition reversed:
		// rootLayout when present, otherwise viewContainer.
		assistant.newScreen(HELP_SCREEN_MANAGE_CONTACT, this, helpBackground, rootLayout == null ? this.viewContainer : rootLayout, false)
			.addSectionString(null, R.string.ice_info)
			.addSectionWithStringAndImage(null, R.string.iceedit_contacts, R.drawable.number_1)
			.addSectionWithStringAndImage(null, R.string.iceedit_name, R.drawable.number_2)
			.addSectionWithStringAndImage(null, R.string.iceedit_mobile, R.drawable.number_3)
			.addSectionWithStringAndImage(null, R.string.iceedit_mobile_alternative, R.drawable.number_4);
			
		return true;
	}
}
