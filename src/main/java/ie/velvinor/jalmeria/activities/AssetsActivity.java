/*
 * Lets the user add an asset either by scanning a QR code or by opening an empty form, and both
 * paths lead to ManageSingleAssetActivity. addNewAssetUsingQRScan starts the ZXing scanner, and
 * its result comes back through onActivityResult. There the code is checked for shape by
 * isValidQRCode, turned into an Asset, and its derived id is checked by Asset.isValidAssetId. A
 * valid asset is passed on as the "jalmeria.EXTRA_ASSET" extra. The error strings are loaded in
 * doCreate so they are ready before any scan result arrives.
 */
package ie.velvinor.jalmeria.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.View;
import android.widget.Toast;

import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;

import ie.velvinor.delphinus.activity.DelphinusRoboSherlockActivity;
import ie.velvinor.delphinus.domain.Asset;
import ie.velvinor.delphinus.ui.assistant.Assistable;

import java.util.regex.Pattern;

import jalmeria.R;

public class AssetsActivity extends DelphinusRoboSherlockActivity implements Assistable
{
	public static final String HELP_SCREEN_MANAGE_ASSETS = "HELP_SCREEN_MANAGE_ASSETS";
	/**
	 * Negated class: it matches any single character outside a-z, A-Z and 0-9, so a successful
	 * find() means the text is not purely alphanumeric.
	 */
	private static final Pattern ALPHANUMERIC_PATTERN = Pattern.compile("[^a-zA-Z0-9]");

	private String invalidAssetIdMessage;
	private String invalidQRCodeMessage;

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

	private void initializeResources()
	{
		this.invalidAssetIdMessage = getResources().getString(R.string.invalidAssetIdQRMessage);
		this.invalidQRCodeMessage = getResources().getString(R.string.invalidQRCodeMessage);
	}

	@Override
	public void doSetContentView()
	{
		setContentView(R.layout.activity_manage_assets);
	}

	@Override
	public void doCreate(Bundle savedInstanceState)
	{
		initializeResources();
		helpScreenName = HELP_SCREEN_MANAGE_ASSETS;
		flurryEvent = "AssetScreen";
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

	/**
	 * Only starts the scan; the scanned code is handled asynchronously in onActivityResult.
	 */
	public void addNewAssetUsingQRScan(View view)
	{
		IntentIntegrator integrator = new IntentIntegrator(this);
		integrator.initiateScan();
	}

	public void addNewAssetManually(View view)
	{
		Intent addNewAssetIntent = new Intent(this, ManageSingleAssetActivity.class);
		startActivity(addNewAssetIntent);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent)
	{
		// ZXing returns null here for request codes that are not its own, so results from other
		// activities fall through untouched; a cancelled scan gives a result whose contents are
		// null.
		IntentResult scanResult = IntentIntegrator.parseActivityResult(requestCode, resultCode, intent);
		if (scanResult != null)
		{
			String code = scanResult.getContents();
			if (code != null)
			{
				if (isValidQRCode(code))
				{
					Asset scannedAsset = new Asset(code);
					// The code already passed the shape check, but the id that Asset derives from
					// it is validated separately.
					if (Asset.isValidAssetId(scannedAsset.getAssetId()))
					{
						Intent addScannedAssetIntent = new Intent(this, ManageSingleAssetActivity.class);
						addScannedAssetIntent.putExtra("jalmeria.EXTRA_ASSET", scannedAsset);
						startActivity(addScannedAssetIntent);
					}
					else
					{
						// An unusable id still opens the manual form after the toast, so the user
						// can type the asset in instead.
						Toast.makeText(this, String.format(invalidAssetIdMessage), Toast.LENGTH_LONG).show();
						Intent addNewAssetIntent = new Intent(this, ManageSingleAssetActivity.class);
						startActivity(addNewAssetIntent);
					}
				}
				else
				{
					// A malformed code only shows a toast and leaves the user on this screen.
					Toast.makeText(this, String.format(invalidQRCodeMessage), Toast.LENGTH_LONG).show();
				}
			}
		}
	}

	// A valid code is "<4 to 6 alphanumerics>-<alphanumerics>"
	private static boolean isValidQRCode(String code)
	{
		// Example: "AB12-X9Z" splits into "AB12" and "X9Z", the first part has 4 characters and
		// "AB12X9Z" has no disallowed character, so it is valid. "AB1-X" fails the length check,
		// and "A1B2-C-D" fails the two-part check. "AB12-" splits into one part, because split
		// drops trailing empty strings.
		String[] codeParts = code.split("-");
		return codeParts.length == 2 && codeParts[0].length() >= 4 && codeParts[0].length() <= 6 && !ALPHANUMERIC_PATTERN.matcher(codeParts[0] + codeParts[1]).find();
	}

	/**
	 * Returns false without building any help sections for this screen.
	 */
	@Override
	protected boolean doInitialiseHelpScreen()
	{
		return false;
	}
}
