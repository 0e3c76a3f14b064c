/*
 * Reads the link list from the raw JSON resource app_and_links with Gson, shows one row per link
 * title and opens the tapped link. The adapter is given the LocalBroadcastManager and this
 * screen's action and extra names. linkClickedListener, registered only while the screen is
 * resumed, receives a position under those names and looks it up in the same links list the titles
 * were built from. Row i therefore maps to links.get(i).
 */
package ie.velvinor.jalmeria.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.Menu;
import android.widget.ListView;

import com.google.gson.Gson;

import ie.velvinor.delphinus.DelphinusApplication;
import ie.velvinor.delphinus.activity.DelphinusRoboSherlockActivity;
import ie.velvinor.jalmeria.flurry.FlurryAgentUtils;
import ie.velvinor.jalmeria.model.AppAndLinks;
import ie.velvinor.jalmeria.widget.BasicJalmeriaBroadcastListAdapter;

import java.util.ArrayList;
import java.util.List;

import org.roboguice.shaded.goole.common.collect.ImmutableMap;

import jalmeria.R;

/**
 * Lists the apps and web links of raw/app_and_links by title. A tap opens the link, e.g. an app's
 * store page or a web site, in whatever handles it.
 */
public class AppAndLinksActivity extends DelphinusRoboSherlockActivity {

	/**
	 * The same two names are set on the adapter and used by the receiver's filter and extra
	 * lookup, so they must change together.
	 */
	private static final String ACTION_APP_AND_LINKS_POSITION = "jalmeria.ACTION_APP_AND_LINKS_POSITION";
	private static final String EXTRA_APP_AND_LINKS_POSITION = "jalmeria.EXTRA_APP_AND_LINKS_POSITION";

	private ListView appAndLinksListView;

	private LocalBroadcastManager localBroadcastManager;
	private List<AppAndLinks.Link> links;

	@Override
	public boolean ignoreNullUser() {
		return false;
	}

	@Override
	public void doSetContentView() {
		setContentView(R.layout.activity_app_and_links_layout);
	}

	@Override
	public void doCreate(Bundle savedInstanceState) {
		appAndLinksListView = (ListView) findViewById(R.id.appAndLinksListView);

		// Gson returns null for an empty resource, and a document without the list leaves getList
		// null. Both cases fall back to an empty list, so the code below never sees a null links.
		AppAndLinks appAndLinks = new Gson().fromJson(DelphinusApplication.resourceToString(R.raw.app_and_links), AppAndLinks.class);
		links = appAndLinks != null && appAndLinks.getList() != null ? appAndLinks.getList() : new ArrayList<AppAndLinks.Link>();

		// Sized to links and filled in the same order, so title i belongs to link i.
		List<String> titles = new ArrayList<String>(links.size());
		for (AppAndLinks.Link link : links) {
			titles.add(link.getTitle());
		}

		localBroadcastManager = LocalBroadcastManager.getInstance(this);
		appAndLinksListView.setAdapter(new BasicJalmeriaBroadcastListAdapter(this, R.layout.jalmeria_list_row, titles, localBroadcastManager) {
			{
				broadcastAction = ACTION_APP_AND_LINKS_POSITION;
				broadcastExtra = EXTRA_APP_AND_LINKS_POSITION;
			}
		});
		flurryEvent = "AppAndLinksScreen";
	}

	private BroadcastReceiver linkClickedListener = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			// A missing extra yields -1, which the bounds check rejects, as it does any position
			// past the end of links.
			int position = intent.getIntExtra(EXTRA_APP_AND_LINKS_POSITION, -1);
			if (position < 0 || position >= links.size()) {
				return;
			}
			AppAndLinks.Link link = links.get(position);
			FlurryAgentUtils.logEvent("AppAndLinksItem", ImmutableMap.<String, String>builder()
					.put("Action", "Pressed").put("ListItemName", link.getTitle()).build());
			// The URL is parsed as given, and its scheme decides which app opens it.
			startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(link.getUrl())));
		}
	};

	@Override
	protected void onResume() {
		super.onResume();
		// Taps are handled only while this screen is in the foreground.
		if (localBroadcastManager != null) {
			localBroadcastManager.registerReceiver(linkClickedListener, new IntentFilter(ACTION_APP_AND_LINKS_POSITION));
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		if (localBroadcastManager != null) {
			localBroadcastManager.unregisterReceiver(linkClickedListener);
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
