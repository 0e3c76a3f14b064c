/*
 * Base AppCompatActivity supplying StandardActivityBehaviour to subclasses: a validation-error
 * dialog, a title/message dialog whose cancel button leads to login, a generic failure dialog, a
 * formatted required-field message, and navigation to the login screen. It also holds a Flurry
 * event name and parameters for subclasses, and reads the Flurry API key from resources in
 * onCreate.
 */
package ie.velvinor.delphinus.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import java.util.Map;

import jalmeria.R;

public class DelphinusRoboActionBarActivity extends AppCompatActivity implements StandardActivityBehaviour
{
	private String flurryApiKey;
	protected String flurryEvent;
	protected Map<String, String> flurryParameters;

	private void initializeView()
	{
		flurryApiKey = getResources().getString(R.string.flurryApiKey);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		initializeView();
	}

	@Override
	public void goToLoginScreen()
	{
		// Finishing this activity keeps it off the back stack once login opens.
		final Intent intent = new Intent(this, LoginActivity.class);
		startActivity(intent);
		finish();
	}

	@Override
	public void showAlertDialog(String theMessage)
	{
		// Not cancellable, so only the OK button dismisses it.
		final Dialog dialog = new AlertDialog.Builder(this).setTitle(R.string.validationError).setMessage(theMessage).setCancelable(false).setNeutralButton(R.string.OK, null).create();
		dialog.show();
	}

	@Override
	public void showAlertDialog(int theTitle, int theMessage)
	{
		// OK simply closes the dialog, while cancel closes it and goes to login, which also
		// finishes this activity.
		final Dialog dialog = new AlertDialog.Builder(this).setTitle(theTitle).setMessage(theMessage).setNeutralButton(R.string.OK, null).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				dialog.dismiss();
				goToLoginScreen();
			}
		}).create();

		dialog.show();
	}

	@Override
	public void showGenericErrorMessage()
	{
		final Dialog dialog = new AlertDialog.Builder(this).setTitle(R.string.unableToCompleteOperationTitle).setMessage(R.string.unableToCompleteOperationMessage).setNeutralButton(R.string.OK, new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				dialog.dismiss();
			}
		}).create();

		dialog.show();
	}

	@Override
	public String requiredFieldErrorMessage(final String fieldName)
	{
		// Strips asterisks and dagger marks from the label before formatting, so "Name*" is
		// inserted as "Name" into the required-field template.
		return String.format(getString(R.string.requiredField), fieldName.replace("*", "").replace("\u2020", ""));
	}

	@Override
	public String getFlurryEvent()
	{
		return flurryEvent;
	}

	@Override
	public void setFlurryEvent(String flurryEvent)
	{
		this.flurryEvent = flurryEvent;
	}

	@Override
	public void setFlurryParameters(Map<String, String> flurryParameters)
	{
		this.flurryParameters = flurryParameters;
	}
}
