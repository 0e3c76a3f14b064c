/*
 * Abstract base for screens that need a signed-in user, built on DelphinusActivity. onCreate first
 * registers a local receiver for the logout action that finishes the activity, then either asks
 * nullUserHelper to restore the user when none is signed in and the subclass does not opt out
 * through ignoreNullUser, or sets up the navigation drawer and runs doCreate. Menu creation and
 * option handling pass through the shared action bar and the drawer before the subclass hooks.
 * onDestroy calls the subclass's clearAppAssistant and unregisters the receiver.
 */
package ie.velvinor.delphinus.activity;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.ActionBar;
import android.view.Menu;
import android.view.MenuItem;

import ie.velvinor.delphinus.DelphinusApplication;

import java.lang.ref.WeakReference;

import jalmeria.R;

public abstract class DelphinusRoboSherlockActivity extends DelphinusActivity implements ActionBar.OnNavigationListener
{
	private LogoutBroadcastReceiver logoutBroadcastReceiver;

	abstract protected void clearAppAssistant();

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		registerForLogoutBroadcast();

		final DelphinusApplication application = (DelphinusApplication) getApplication();

			// Without a signed-in user the drawer setup and doCreate are not run here; the helper
			// receives the saved state instead.
			if ((DelphinusApplication.getSignedInUser() == null) && (!ignoreNullUser()))
			{
				nullUserHelper.retrieveAndPopulateUser((DelphinusApplication)getApplication(), this, savedInstanceState);
			}
			else
			{
				jalmeRiaNavigationDrawer.setUp(this);
				doCreate(savedInstanceState);
			}
	}

	private void registerForLogoutBroadcast()
	{
		final IntentFilter logoutIntentFilter = new IntentFilter();
		logoutIntentFilter.addAction("jalmeria.ACTION_LOGOUT");
		logoutBroadcastReceiver = new LogoutBroadcastReceiver(this);
		// The local broadcast manager delivers only broadcasts sent inside this app's process.
		LocalBroadcastManager.getInstance(this).registerReceiver(logoutBroadcastReceiver, logoutIntentFilter);
	}

	private void unregisterFromLogoutBroadcast()
	{
		LocalBroadcastManager.getInstance(this).unregisterReceiver(logoutBroadcastReceiver);
	}

	public abstract boolean ignoreNullUser();

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		// Subclass cleanup runs after the framework's onDestroy and before the receiver is
		// removed.
		clearAppAssistant();
		unregisterFromLogoutBroadcast();
		logoutBroadcastReceiver = null;
	}

	@Override
	public boolean onNavigationItemSelected(int itemPosition, long itemId)
	{
		return doOnNavigationItemSelected(itemPosition, itemId);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		// The shared action bar fills the menu first; the subclass can then change it, for
		// instance through removeLogoutMenu.
		delphinusActionBar.createOptionsMenu(menu, this);

		return doCreateOptionsMenu(menu);
	}

	protected void removeLogoutMenu(Menu menu)
	{
		menu.removeItem(R.id.log_out_menu_item);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);

		final DelphinusApplication application = (DelphinusApplication) getApplication();

		// Unlike onCreate, this check ignores ignoreNullUser, so any restored activity without a
		// user goes through the helper.
		if (DelphinusApplication.getSignedInUser() == null)
		{
			nullUserHelper.retrieveAndPopulateUser((DelphinusApplication)getApplication(), this, savedInstanceState);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		// The drawer gets the item first; only items it does not handle reach the framework.
		boolean handledByNavDrawer = jalmeRiaNavigationDrawer.onOptionsItemSelected(item);

		if (!handledByNavDrawer)
		{
			return super.onOptionsItemSelected(item);
		}

		return handledByNavDrawer;
	}

	@Override
	protected void onPostCreate(@Nullable Bundle savedInstanceState)
	{
		super.onPostCreate(savedInstanceState);

		jalmeRiaNavigationDrawer.onPostCreate();
	}

	/**
	 * Static and holding only a weak reference, so the receiver kept by the broadcast manager does
	 * not keep the activity alive.
	 */
	private static final class LogoutBroadcastReceiver extends BroadcastReceiver
	{
		private WeakReference<Activity> activityWeakReference;

		public LogoutBroadcastReceiver(Activity activity)
		{
			this.activityWeakReference = new WeakReference<>(activity);
		}

		@Override
		public void onReceive(Context context, Intent intent)
		{
			// Finishes the activity that registered this receiver whenever a logout broadcast
			// arrives.
			activityWeakReference.get().finish();
		}
	}
}
