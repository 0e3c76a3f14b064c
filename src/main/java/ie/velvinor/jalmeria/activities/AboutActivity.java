/*
 * Shows the app's version and a tappable menu built from the about_menu array. The
 * AboutMenuListAdapter is given the LocalBroadcastManager. aboutMenuClickedListener, registered in
 * onResume and unregistered in onPause, receives jalmeria.ACTION_ABOUT_MENU_POSITION broadcasts
 * that carry a row position. It maps that position back to the same menu list the adapter shows,
 * takes the key, logs the tap to Flurry, and then opens the licence viewer, a browser or an email
 * chooser. localBroadcastManager and menu are set in doCreate, and onResume and onPause do nothing
 * until localBroadcastManager is set.
 */
package ie.velvinor.jalmeria.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.Menu;
import android.widget.ListView;
import android.widget.TextView;

import ie.velvinor.delphinus.activity.DelphinusRoboSherlockActivity;
import ie.velvinor.delphinus.activity.EULAViewerActivity;
import ie.velvinor.jalmeria.flurry.FlurryAgentUtils;
import ie.velvinor.jalmeria.widget.AboutMenuListAdapter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.roboguice.shaded.goole.common.collect.ImmutableMap;

import jalmeria.R;

/**
 * The app's version and a menu of the End User Licence Agreement, the privacy policy and a
 * contact address. Menu entries come from the array about_menu as "key--Label"; the key chooses
 * what a tap does.
 */
public class AboutActivity extends DelphinusRoboSherlockActivity {

	/**
	 * Compared with the part of each about_menu entry before "--"; an entry with any other key is
	 * logged but opens nothing.
	 */
	private static final String EULA = "eula";
	private static final String PRIVACY = "privacy";
	private static final String CONTACT = "contact";

	private ListView aboutListView;
	private TextView aboutVersion;

	private LocalBroadcastManager localBroadcastManager;
	private List<String> menu;

	@Override
	public boolean ignoreNullUser() {
		return false;
	}

	private void initializeView() {
		aboutListView = (ListView) findViewById(R.id.aboutListView);
		aboutVersion = (TextView) findViewById(R.id.aboutVersion);
	}

	@Override
	public void doSetContentView() {
		setContentView(R.layout.activity_about_layout);
	}

	@Override
	public void doCreate(Bundle savedInstanceState) {
		initializeView();

		// The string resource is a format pattern, and the installed versionName fills its
		// placeholder.
		String versionNameLabel = getString(R.string.versionName);
		try {
			versionNameLabel = String.format(versionNameLabel, getPackageManager().getPackageInfo(getPackageName(), 0).versionName);
		} catch (PackageManager.NameNotFoundException e) {
			// If the package lookup fails, the label falls back to the literal "Unknown" rather
			// than the unformatted pattern.
			versionNameLabel = "Unknown";
		}
		aboutVersion.setText(versionNameLabel);

		localBroadcastManager = LocalBroadcastManager.getInstance(this);
		// The adapter and the listener share this one list, so a broadcast position indexes the
		// same entries that are shown.
		menu = new ArrayList<String>(Arrays.asList(getResources().getStringArray(R.array.about_menu)));
		aboutListView.setAdapter(new AboutMenuListAdapter(this, R.layout.jalmeria_list_row, menu, localBroadcastManager));
		flurryEvent = "AboutScreen";
	}

	private BroadcastReceiver aboutMenuClickedListener = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			// -1 is the default when the extra is missing, so the bounds check drops such
			// broadcasts along with any position outside the list.
			int position = intent.getIntExtra("jalmeria.EXTRA_ABOUT_MENU_POSITION", -1);
			if (position < 0 || position >= menu.size()) {
				return;
			}
			// For an entry such as "eula--Licence" the key is "eula"; an entry without "--" yields
			// the whole string as its key.
			String key = menu.get(position).split("--")[0];
			// The tap is logged before the key is matched, so keys that match no branch are still
			// recorded.
			FlurryAgentUtils.logEvent("AboutMenuItem", ImmutableMap.<String, String>builder()
					.put("Action", "Pressed").put("ListItemName", key).build());

			if (EULA.equals(key)) {
				startActivity(new Intent(AboutActivity.this, EULAViewerActivity.class));
			} else if (PRIVACY.equals(key)) {
				// Opens the privacy link in whatever app handles ACTION_VIEW for it.
				startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.privacyCharterLink))));
			} else if (CONTACT.equals(key)) {
				Intent emailIntent = new Intent(Intent.ACTION_SEND);
				// The message/rfc822 type keeps the chooser to apps that take email; the recipient
				// and subject come from string resources.
				emailIntent.setType("message/rfc822");
				emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{getString(R.string.monitoringEmailLink)});
				emailIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.app_name));
				startActivity(Intent.createChooser(emailIntent, getString(R.string.emailJalmeRiaChooserTitle)));
			}
		}
	};

	@Override
	protected void onResume() {
		super.onResume();
		// Menu taps are handled only while this screen is in the foreground.
		if (localBroadcastManager != null) {
			localBroadcastManager.registerReceiver(aboutMenuClickedListener, new IntentFilter("jalmeria.ACTION_ABOUT_MENU_POSITION"));
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Mirrors the null check in onResume, so an unregister happens only when the same field
		// allowed the register.
		if (localBroadcastManager != null) {
			localBroadcastManager.unregisterReceiver(aboutMenuClickedListener);
		}
	}

	@Override
	protected boolean doInitialiseHelpScreen() {
		return false;
	}

	@Override
	protected void clearAppAssistant() {}

	@Override
	public boolean doOnNavigationItemSelected(int itemPosition, long itemId) {
		return false;
	}

	@Override
	public boolean doCreateOptionsMenu(Menu menu) {
		return true;
	}

	@Override
	public void doOnRestoreInstanceState(Bundle savedInstanceState) {}

	@Override
	protected boolean doOnBackPressed() {
		return false;
	}
}
