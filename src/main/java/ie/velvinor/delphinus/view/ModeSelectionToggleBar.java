/*
 * Two-button toggle bar that shows which of two modes is active and switches mode through the
 * presenter. setActiveMode looks up the buttons on first use, checks the given mode's button and
 * makes it unclickable. It then puts a listener on the other button that unchecks the active one
 * and asks the presenter to start the other mode's activity. enable and disable rely on the
 * buttons having been looked up, which only setActiveMode does.
 */
package ie.velvinor.delphinus.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.ToggleButton;

import ie.velvinor.delphinus.DelphinusApplication;
import ie.velvinor.delphinus.activity.AbstractTripModePresenter;
import ie.velvinor.delphinus.activity.PerformanceModeActivity;
import ie.velvinor.delphinus.activity.TripCreationActivity;

import jalmeria.R;

public class ModeSelectionToggleBar extends LinearLayout {

	public static final int CRUISING_MODE = 1;
	public static final int RACING_MODE = 2;

	private ToggleButton crusingToggleBtn;
	private ToggleButton racingToggleBtn;
	private AbstractTripModePresenter presenter;

	public ModeSelectionToggleBar(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public ModeSelectionToggleBar(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public ModeSelectionToggleBar(Context context) {
		super(context);
	}

	/**
	 * Finds the buttons among this layout's children, so it works only once those children exist,
	 * for example after inflation.
	 */
	private void init() {
		this.crusingToggleBtn = (ToggleButton) this.findViewById(R.id.cruisingToggleBtn);
		this.crusingToggleBtn.setTypeface(DelphinusApplication.getTypeface("fonts/Roboto-Light.ttf"));
		this.racingToggleBtn = (ToggleButton) this.findViewById(R.id.racingToggleBtn);
		this.racingToggleBtn.setTypeface(DelphinusApplication.getTypeface("fonts/Roboto-Light.ttf"));
	}

	public void setPresenter(AbstractTripModePresenter presenter) {
		this.presenter = presenter;
	}

	public void setActiveMode(int theMode) {

		// No constructor looks the buttons up, so the lookup happens here on first use.
		if (crusingToggleBtn == null || racingToggleBtn == null) {
			this.init();
		}
		// Nothing changes when the given mode's button is already checked or the mode matches
		// neither constant. Repeated calls with the same mode therefore keep the existing state
		// and listener.
		if (theMode == CRUISING_MODE && !crusingToggleBtn.isChecked()) {
			racingToggleBtn.setChecked(false);
			crusingToggleBtn.setChecked(true);
			crusingToggleBtn.setClickable(false);
			racingToggleBtn.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					if (isChecked) {
						crusingToggleBtn.setChecked(false);
						// The presenter is read when the user taps, so setPresenter must have run
						// by then.
						presenter.startChosenMode(PerformanceModeActivity.class, R.anim.from_left, R.anim.from_right);
					}
				}
			});
		}
		else if (theMode == RACING_MODE && !racingToggleBtn.isChecked()) {
			crusingToggleBtn.setChecked(false);
			racingToggleBtn.setChecked(true);
			racingToggleBtn.setClickable(false);
			crusingToggleBtn.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					if (isChecked) {
						racingToggleBtn.setChecked(false);
						presenter.startChosenMode(TripCreationActivity.class, R.anim.from_left_back, R.anim.from_right_back);
					}
				}
			});
		}
	}

	/**
	 * Requires setActiveMode to have run at least once, since the buttons are only looked up
	 * there.
	 */
	public void enable() {
		this.crusingToggleBtn.setEnabled(true);
		this.racingToggleBtn.setEnabled(true);
	}

	public void disable() {
		this.crusingToggleBtn.setEnabled(false);
		this.racingToggleBtn.setEnabled(false);
	}

}
