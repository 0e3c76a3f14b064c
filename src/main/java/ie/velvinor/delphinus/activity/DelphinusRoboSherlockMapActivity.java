/*
 * Abstract base for map screens where two radio buttons choose the map type through
 * mapTypePresenter, which subclasses must set. The hybrid and normal choices are saved in
 * AppPreferences, and setMapType later applies the saved type and checks the matching button.
 * doCreate only caches the two buttons.
 */
package ie.velvinor.delphinus.activity;

import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.view.View;
import android.widget.RadioButton;

import com.google.android.gms.maps.GoogleMap;

import ie.velvinor.delphinus.repository.AppPreferences;

import jalmeria.R;

public abstract class DelphinusRoboSherlockMapActivity extends DelphinusRoboSherlockActivity implements ActionBar.OnNavigationListener
{
	protected IMapTypePresenter mapTypePresenter;

	protected final String logTag = getClass().getSimpleName();
	protected RadioButton satTypeBtn;
	protected RadioButton rightMostTypeBtn;

	private void initializeView()
	{
		satTypeBtn = (RadioButton)findViewById(R.id.satTypeBtn);
		rightMostTypeBtn = (RadioButton)findViewById(R.id.rightMostTypeBtn);
	}

	@Override
	public void doCreate(Bundle savedInstanceState)
	{
		initializeView();
	}

	/**
	 * Click handler for both buttons; events where the button is not checked are ignored. The
	 * right-most button's meaning depends on its label: when it reads mapTypeNav it selects the
	 * chart type 10001 without saving, otherwise it selects and saves the normal type.
	 */
	public void switchMapType(View view)
	{
		boolean checked = ((RadioButton)view).isChecked();

		AppPreferences appPreferences = AppPreferences.getInstance();

		if (view == satTypeBtn)
		{
			if (checked)
			{
				mapTypePresenter.switchMapType(GoogleMap.MAP_TYPE_HYBRID);
				appPreferences.put("jalmeria.PREFS_SELECTED_MAP_TYPE", GoogleMap.MAP_TYPE_HYBRID);
			}
		}
		else if (view == rightMostTypeBtn)
		{
			if (checked)
			{
				if (((RadioButton)view).getText().equals(getString(R.string.mapTypeNav)))
				{
					// chart map type, not stored in the preferences
					mapTypePresenter.switchMapType(10001);
				}
				else
				{
					mapTypePresenter.switchMapType(GoogleMap.MAP_TYPE_NORMAL);
					appPreferences.put("jalmeria.PREFS_SELECTED_MAP_TYPE", GoogleMap.MAP_TYPE_NORMAL);
				}
			}
		}
	}

	protected void setMapType(GoogleMap googleMap)
	{
		int mapType = AppPreferences.getInstance().getInt("jalmeria.PREFS_SELECTED_MAP_TYPE");

		// A stored 0 is treated as no saved choice, so hybrid is the default.
		if (mapType == 0)
		{
			mapType = GoogleMap.MAP_TYPE_HYBRID;
		}

		googleMap.setMapType(mapType);

		// Any type other than hybrid checks the right-most button; a saved normal type, for
		// example, checks that button.
		if (mapType == GoogleMap.MAP_TYPE_HYBRID)
		{
			((RadioButton)findViewById(R.id.satTypeBtn)).setChecked(true);
		}
		else
		{
			((RadioButton)findViewById(R.id.rightMostTypeBtn)).setChecked(true);
		}
	}
}
