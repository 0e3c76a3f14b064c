/*
 * Screen whose two text options start the chosen mode. doCreate binds the views before attaching
 * their click listeners, because the listeners are set on the looked-up views. Both paths end in
 * startChosenMode, which opens the target activity with a custom transition and finishes this one,
 * so going back does not return here. The performance path first needs a Yes in a confirmation
 * dialog, and No only closes the dialog.
 */
package ie.velvinor.delphinus.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.View;
import android.widget.TextView;

import jalmeria.R;

/**
 * Lets the user choose between JalmeRia mode and performance mode. Either choice replaces this
 * screen.
 */
public class ModeSelectionActivity extends DelphinusRoboSherlockActivity {

	private TextView jalmeRiaModeOptionTV;
	private TextView performanceModeOptionTV;

	@Override
	public void doSetContentView() {
		setContentView(R.layout.activity_mode_selection);

	}

	private void initializeView() {
		jalmeRiaModeOptionTV = (TextView) findViewById(R.id.jalmeRiaModeOptionTV);
		performanceModeOptionTV = (TextView) findViewById(R.id.performanceModeOptionTV);

	}

	@Override
	public void doCreate(Bundle savedInstanceState) {
		initializeView();
		jalmeRiaModeOptionTV.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The View argument of the start methods is not read, so the listeners pass null.
				startJalmeRiaMode(null);
			}
		});
		performanceModeOptionTV.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startPerformanceMode(null);
			}
		});
	}

	@Override
	public boolean doOnNavigationItemSelected(int itemPosition, long itemId) {
		return true;
	}

	@Override
	public boolean doCreateOptionsMenu(Menu menu) {
		return true;
	}

	@Override
	public void doOnRestoreInstanceState(Bundle savedInstanceState) {
	}

	/**
	 * Performance mode asks for confirmation first; JalmeRia mode starts directly.
	 */
	public void startPerformanceMode(View view) {
		new AlertDialog.Builder(this).setTitle(R.string.confirmModeSelectionTitle)
				.setMessage(R.string.confirmModeSelectionMessage)
				.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialogInterface, int i) {
						startChosenMode(PerformanceModeActivity.class);
					}
				}).setNegativeButton(R.string.no, new AlertDialog.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				}).create().show();
	}

	public void startJalmeRiaMode(View view) {

		startChosenMode(TripCreationActivity.class);

	}

	/**
	 * overridePendingTransition is called right after startActivity so that the platform applies
	 * these animations to this launch instead of the default one.
	 */
	private void startChosenMode(Class modeClazz) {
		final Intent intent = new Intent(getApplicationContext(), modeClazz);
		startActivity(intent);
		overridePendingTransition(R.anim.from_left, R.anim.from_right);
		finish();
	}

	@Override
	public boolean ignoreNullUser() {
		return false;
	}

	@Override
	protected void clearAppAssistant() {

	}

	@Override
	protected boolean doOnBackPressed() {
		return false;
	}

	@Override
	protected boolean doInitialiseHelpScreen() {
		return true;
	}
}
