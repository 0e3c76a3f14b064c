package ie.velvinor.delphinus.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ToggleButton;

/**
 * A toggle that asks for confirmation only when switching off while a presenter is attached.
 * Switching on is never intercepted.
 */
public class ConfirmationRequiredToggleButton extends ToggleButton {

	public interface IOnToggleOffConfirmed {

		public void onConfirm();
	}

	public interface IAttachedPresenter {
		/**
		 * show a confirmation dialog to ask the user to confirm toggling the button off.
		 * If the user clicks OK, the onConfirm() method of the IOnToggleOffConfirmed object passed
		 * to this method will be called.
		 *
		 * @param callback the IOnToggleOffConfirmed object is to handle the OK button callback
		 */
		public void showConfirmationDialog(IOnToggleOffConfirmed callback);
	}

	/**
	 * Null until setAttachedPresenter is called. While it is null, setChecked(false) applies at
	 * once.
	 */
	private IAttachedPresenter attachedPresenter;

	/**
	 * Instantiates a new confirmation required toggle button.
	 *
	 * @param context the context
	 * @param attrs the attrs
	 * @param defStyle the def style
	 */
	public ConfirmationRequiredToggleButton(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	/**
	 * Instantiates a new confirmation required toggle button.
	 *
	 * @param context the context
	 * @param attrs the attrs
	 */
	public ConfirmationRequiredToggleButton(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * Instantiates a new confirmation required toggle button.
	 *
	 * @param context the context
	 */
	public ConfirmationRequiredToggleButton(Context context) {
		super(context);
	}

	/**
	 * Overrides the standard ToggleButton setChecked() method. Intercepts the
	 * setChecked(false) call, and for this class brings up a confirmation
	 * dialog asking the user to confirm the action.
	 * <p>
	 * If the user confirms, set checked(false) is then called. The attached
	 * presenter will show the dialog, and set checked(false) if selected.
	 *
	 * @param checked the new checked state
	 * @see android.widget.ToggleButton#setChecked(boolean)
	 */
	@Override
	public void setChecked(final boolean checked) {

		// The button stays checked until the user confirms. If the dialog is dismissed, onConfirm
		// never runs and the state is unchanged.
		if (!checked && attachedPresenter != null) {
			attachedPresenter.showConfirmationDialog(new IOnToggleOffConfirmed() {
				@Override
				public void onConfirm() {
					// Calls the superclass directly so this override is not re-entered, which
					// would open the dialog again.
					ConfirmationRequiredToggleButton.super.setChecked(checked);
				}
			});
		}
		else {
			super.setChecked(checked);
		}
	}

	/**
	 * Same as setChecked(boolean), except that suppressConfirmation true switches off immediately
	 * without a dialog.
	 */
	public void setChecked(final boolean checked, boolean suppressConfirmation) {

		if (!checked && attachedPresenter != null && ! suppressConfirmation) {
			attachedPresenter.showConfirmationDialog(new IOnToggleOffConfirmed() {
				@Override
				public void onConfirm() {
					ConfirmationRequiredToggleButton.super.setChecked(checked);
				}
			});
		}
		else {
			super.setChecked(checked);
		}
	}


	/**
	 * Sets the attachedPresenter. Must be called if the toggle button is part
	 * of a view, which receives callbacks from the presenter.
	 *
	 * @param attachedPresenter a reference to the attached presenter
	 */
	public void setAttachedPresenter(IAttachedPresenter attachedPresenter) {
		this.attachedPresenter = attachedPresenter;
	}
}
