/*
 * Browses safety information as a list that can lead to PDF pages. A tapped row arrives as a local
 * broadcast carrying its zero-based position. At the top level, a row opens a sub-menu array
 * "safety_info_N" if one exists; otherwise, and for every sub-menu row, a PDF asset is loaded. The
 * asset is named from the device language and the shared key, with a fallback to the default
 * language. The key records the path taken, and back steps up one level at a time. The receiver is
 * registered only between onResume and onPause.
 */
package ie.velvinor.jalmeria.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.Menu;
import android.view.View;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.github.barteksc.pdfviewer.PDFView;
import com.github.barteksc.pdfviewer.exception.FileNotFoundException;

import ie.velvinor.delphinus.DelphinusApplication;
import ie.velvinor.delphinus.activity.DelphinusRoboSherlockActivity;
import ie.velvinor.delphinus.ui.assistant.Assistable;
import ie.velvinor.jalmeria.flurry.FlurryAgentUtils;
import ie.velvinor.jalmeria.widget.SafetyInfoListAdapter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.roboguice.shaded.goole.common.collect.ImmutableMap;

import jalmeria.R;

public class SafetyInformationActivity extends DelphinusRoboSherlockActivity implements Assistable {

	private ListView safetyInfoListView;
	private RelativeLayout pdfViewContainer;
	private PDFView pdfView;
	
	private LocalBroadcastManager localBroadcastManager;
	private SafetyInfoListAdapter safetyInfoListAdapter;
	
	private String[] safetyInfoMenu;
	private List<String> menu;
	
	/**
	 * Holds "" at the top level, "N" inside sub-menu N or for top-level PDF N, and "N_M" for a
	 * sub-menu PDF; N and M are one-based positions.
	 */
	private StringBuffer key = new StringBuffer();
	
	private String defaultLanguage;
	
	private String pdfAssetName;
	private String pdfKeyAddition;
	
	@Override
	public boolean ignoreNullUser() {
		return false;
	}
	
	private void initializeView() {
		safetyInfoListView = (ListView) findViewById(R.id.safetyInfoListView);
		pdfViewContainer = (RelativeLayout) findViewById(R.id.pdfViewContainer);
		pdfView = (PDFView) findViewById(R.id.pdfView);
	}
	
	private void initializeResources() {
		defaultLanguage = getResources().getString(R.string.defaultLanguage);
		safetyInfoMenu = getResources().getStringArray(R.array.safety_info);
	}

	@Override
	public void doSetContentView() {
		setContentView(R.layout.activity_safety_info_layout);
	}
	
	@Override
	public void doCreate(Bundle savedInstanceState) {
		initializeView();
		initializeResources();
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
		menu = new ArrayList<String>();
		setToTopLevelMenu();
		safetyInfoListAdapter = new SafetyInfoListAdapter(this, R.layout.jalmeria_list_row, menu, localBroadcastManager);
		safetyInfoListView.setAdapter(safetyInfoListAdapter);
		pdfView.useBestQuality(true);
		flurryEvent = "SaftyInformationListScreen";
	}
	
	private void setToTopLevelMenu() {
		menu.clear();
		menu.addAll(Arrays.asList(safetyInfoMenu));
		if (safetyInfoListAdapter != null) {
			safetyInfoListAdapter.notifyDataSetChanged();
		}
	}

	@Override
	protected boolean doInitialiseHelpScreen() {
		return false;
	}
	
	@Override
	protected void clearAppAssistant() {}
	
	private void registerForOnItemClickEvents(){
		localBroadcastManager.registerReceiver(safetyMenuClickedListener, new IntentFilter("jalmeria.ACTION_SAFETY_INFO_POSITION"));
	}
	
	private BroadcastReceiver safetyMenuClickedListener = new BroadcastReceiver() {
		
		@Override
		public void onReceive(Context context, Intent intent) {
			int position = intent.getIntExtra("jalmeria.EXTRA_SAFETY_INFO_POSITION", -1);
			// Makes the position one-based; the -1 default becomes 0. Example: tapping the third
			// row gives 3, which looks up the array "safety_info_3".
			position++;
			if(key.length() == 0){
				int safetyInfoSubMenuResource = DelphinusApplication.getResourceIdentifier("safety_info_" + position, "array");
                try {
                    String[] subMenu = getResources().getStringArray(safetyInfoSubMenuResource);
                    key.append(position);
                    menu.clear();
                    menu.addAll(Arrays.asList(subMenu));
                    safetyInfoListAdapter.notifyDataSetChanged();
				} catch(Resources.NotFoundException ex) {
					ex.printStackTrace();
					attemptLoadOfPDFAsset(position);
				}
			} else {
				attemptLoadOfPDFAsset(position);
			}
		}
		
		// Extends the key and returns the part it added. Example: from the top level, tapping row
		// 3 sets the key to "3" and returns "3". Inside sub-menu 3, tapping row 2 sets the key to
		// "3_2" and returns "_2".
		private void attemptLoadOfPDFAsset(int position) {
			String keyAddition = "_" + position;
			if (key.indexOf("_") < 0) {
				if (key.length() == 0) {
					keyAddition = Integer.toString(position);
					key.append(position);
				} else {
					key.append(keyAddition);
				}
			}
			loadPdfAsset(keyAddition);
		}
	};
	
	private void loadPdfAsset(String keyAddition){
		pdfKeyAddition = keyAddition;
		try{
			// Example: language "en" and key "3_2" give "safety_info_en_3_2.pdf".
			pdfAssetName = "safety_info_" + DelphinusApplication.getLocale().getLanguage() + "_" + key + ".pdf";
			pdfView.fromAsset(pdfAssetName).defaultPage(1).swipeVertical(true).load();
			pdfViewContainer.setVisibility(View.VISIBLE);
			FlurryAgentUtils.logEvent("SaftyInfoDetailsScreen", ImmutableMap.<String, String>builder().put("Action", "Viewed").put("ListItemName", key.toString()).build());
		} catch(FileNotFoundException fnfEx) {
			fnfEx.printStackTrace();
			try {
				pdfAssetName = "safety_info_" + defaultLanguage + "_" + key + ".pdf";
				pdfView.fromAsset(pdfAssetName).defaultPage(1).swipeVertical(true).load();
				pdfViewContainer.setVisibility(View.VISIBLE);
				FlurryAgentUtils.logEvent("SaftyInfoDetailsScreen", ImmutableMap.<String, String>builder().put("Action", "Viewed").put("ListItemName", key.toString()).build());
			} catch (Exception e) {
				e.printStackTrace();
				// Both loads failed, so the added part is cut from the key to return to the
				// previous level. Example: "3_2" minus "_2" leaves "3".
				key = key.replace(key.indexOf(keyAddition), key.indexOf(keyAddition) + keyAddition.length(), "");
			}
		} catch(Exception ex) {
			ex.printStackTrace();
			// Any other failure skips the language fallback and reverts the key the same way.
			key = key.replace(key.indexOf(keyAddition), key.indexOf(keyAddition) + keyAddition.length(), "");
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		registerForOnItemClickEvents();
		// pdfAssetName is non-null only while a PDF is open, so that PDF is reloaded when the
		// screen returns.
		if(pdfAssetName != null) {
			loadPdfAsset(pdfKeyAddition);
		}
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		if(localBroadcastManager != null) {
			localBroadcastManager.unregisterReceiver(safetyMenuClickedListener);
		}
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
	public void doOnRestoreInstanceState(Bundle savedInstanceState) {}
	
	@Override
	protected boolean doOnBackPressed() {
		boolean handled = false;
		
		if (key.length() != 0) {
			// An open PDF closes first and the key is trimmed to its part before "_". Example:
			// "3_2" becomes "3", staying in sub-menu 3; a top-level "3" becomes "".
			if(pdfViewContainer.getVisibility() == View.VISIBLE){
				pdfAssetName = null;
				pdfKeyAddition = null;
				pdfViewContainer.setVisibility(View.GONE);
				if(key.indexOf("_") < 0) {
					key = new StringBuffer();
				} else {
					key = new StringBuffer(key.toString().split("_")[0]);
				}
				handled = true;
			} else {
				// In a sub-menu with no PDF open, back returns to the top-level list. With an
				// empty key, false leaves the press to the base class.
				key = new StringBuffer();
				setToTopLevelMenu();
				handled = true;
			}
		}
		
		return handled;
	}
	
}
