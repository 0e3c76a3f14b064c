/*
 * Thin host for ManageAccountFragment, which does the real account work. The fragment comes from
 * the layout and is looked up in doCreate. Each public method that takes a View forwards to the
 * fragment, and addVehicleDetails also logs an analytics event first. Back presses are passed to
 * the fragment as well.
 */
package ie.velvinor.jalmeria.activities;

import android.os.Bundle;
import android.view.Menu;
import android.view.View;

import ie.velvinor.delphinus.activity.DelphinusRoboSherlockActivity;
import ie.velvinor.delphinus.ui.assistant.Assistable;
import ie.velvinor.jalmeria.flurry.FlurryAgentUtils;

import org.roboguice.shaded.goole.common.collect.ImmutableMap;

import jalmeria.R;

public class ManageAccountActivity extends DelphinusRoboSherlockActivity implements Assistable 
{
	private static final String HELP_SCREEN_MANAGE_ACCOUNT = "HELP_SCREEN_MANAGE_ACCOUNT";

	private ManageAccountFragment manageAccountFragment;

	@Override
	protected boolean doOnBackPressed()
	{
		// Depends on doCreate having found the fragment; the fragment's return value decides
		// whether the back press was consumed.
		return manageAccountFragment.doOnBackPressed();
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
		setContentView(R.layout.activity_manage_account_layout);
	}

	@Override
	public void doCreate(Bundle savedInstanceState)
	{
		// The fragment is declared in the layout set by doSetContentView; findFragmentById returns
		// null if that id is absent.
		manageAccountFragment = (ManageAccountFragment) this.getSupportFragmentManager().findFragmentById(R.id.manageAccountFragment);
		helpScreenName = HELP_SCREEN_MANAGE_ACCOUNT;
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
	
	public void howEmailUsed(View view)
	{
		manageAccountFragment.howEmailUsed(view);
	}

	public void howMobileUsed(View view)
	{
		manageAccountFragment.howMobileUsed(view);
	}

	public void addVehicleDetails(View view)
	{
		// The CurrentScreen value is whatever flurryEvent holds, since this class does not assign
		// it.
		FlurryAgentUtils.logEvent("AddVechicleDetailsButton", ImmutableMap.<String, String>builder()
			.put("Action", "Pressed")
			.put("CurrentScreen", flurryEvent)
			.build());
		manageAccountFragment.addVehicleDetails(view);
	}

	public void saveAccount(View view)
	{
		manageAccountFragment.saveAccount(view);
	}
	
	public void showChangeEmailView(View view)
	{
		manageAccountFragment.showChangeEmailView(view);
	}
	
	public void saveChangeEmail(View view)
	{
		manageAccountFragment.saveChangeEmail(view);
	}
	
	public void showChangePasswordView(View view)
	{
		manageAccountFragment.showChangePasswordView(view);
	}

	public void saveChangePassword(View view)
	{
		manageAccountFragment.saveChangePassword(view);
	}

	public void okVehicle(View view)
	{
		// okVehicle and cancelVehicle do not pass the View on to the fragment.
		manageAccountFragment.okVehicle();
	}
	
	public void cancelVehicle(View view)
	{
		manageAccountFragment.cancelVehicle();
	}

	public void callPermissionYes(View view)
	{
		manageAccountFragment.callPermissionYes(view);
	}
	
	public void callPermissionNo(View view)
	{
		manageAccountFragment.callPermissionNo(view);
	}

	@Override
	protected boolean doInitialiseHelpScreen()
	{
		// Help shows a single account-information text section.
		assistant.newScreen(HELP_SCREEN_MANAGE_ACCOUNT, this, helpBackground, rootLayout != null ? rootLayout : this.viewContainer, false)
			.addSectionString(null, R.string.account_info);

		return true;
	}
}
