/*
 * Creates or edits one asset through ManageAssetPresenter. A scanned asset may arrive as the
 * "jalmeria.EXTRA_ASSET" extra, and without it the form starts empty. A scan started from this
 * screen returns under request code 1001, and its data is read by the presenter.
 */
package ie.velvinor.jalmeria.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;

import ie.velvinor.delphinus.activity.DelphinusRoboSherlockActivity;
import ie.velvinor.delphinus.activity.ManageAssetPresenter;
import ie.velvinor.delphinus.domain.Asset;
import ie.velvinor.delphinus.ui.assistant.Assistable;
import ie.velvinor.jalmeria.annotation.Nullable;

import jalmeria.R;

public class ManageSingleAssetActivity extends DelphinusRoboSherlockActivity implements Assistable
{
	public static final String HELP_SCREEN_MANAGE_ASSET = "HELP_SCREEN_MANAGE_ASSET";

	private ManageAssetPresenter manageAssetPresenter;

	/**
	 * Set only when AssetsActivity passes a scanned asset with a valid id; null on the manual path
	 * and after an invalid id.
	 */
	@Nullable
	private Asset asset;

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
		setContentView(R.layout.activity_manage_single_asset);
	}

	@Override
	public void doCreate(Bundle savedInstanceState)
	{
		manageAssetPresenter = new ManageAssetPresenter(this);
		if (getIntent().getExtras() != null)
		{
			asset = (Asset) getIntent().getSerializableExtra("jalmeria.EXTRA_ASSET");
		}
		// Receives a possibly null asset, which means a blank form.
		manageAssetPresenter.initialise(asset);

		helpScreenName = HELP_SCREEN_MANAGE_ASSET;
		flurryEvent = "ManageSingleAssetScreen";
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
            // Result of the asset code scan
            case 1001:
                // A cancelled or failed scan is ignored; the presenter reads the asset only from a
                // successful result.
                if (resultCode == RESULT_OK)
                {
                    manageAssetPresenter.readAsset(data);
                }
                break;
            default:
                super.onActivityResult(requestCode, resultCode, data);
                break;
        }
    }
    
	@Override
	protected boolean doInitialiseHelpScreen()
	{
		// Returns false without building any help sections for this screen.
		return false;
	}
}
