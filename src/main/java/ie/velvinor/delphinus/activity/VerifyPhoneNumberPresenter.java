/*
 * Drives a phone number verification screen whose view is held only through a weak reference.
 * doOnCreate looks up the widgets on the view, which it treats as an Activity, and pre-fills the
 * signed-in user's phone number. It has to run first, because the other methods use the widget
 * fields it sets. showPhoneVerificationScreen has the view lay itself out, then wires the OK
 * button to verifyPhoneNumber. That method either warns on empty input or starts a background task
 * that sends the new number, and it runs the caller's callback at once. detach drops the view
 * reference.
 */
package ie.velvinor.delphinus.activity;

import android.app.Activity;
import android.content.Context;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import ie.velvinor.delphinus.DelphinusApplication;
import ie.velvinor.delphinus.command.PostActionCommand;
import ie.velvinor.delphinus.domain.VerifyPhoneNumberRequest;
import ie.velvinor.delphinus.repository.AppPreferences;
import ie.velvinor.delphinus.task.DelphinusRoboAsyncTask;

import java.lang.ref.WeakReference;

import org.springframework.http.HttpStatus;

import jalmeria.R;

/**
 * VerifyPhoneNumberPresenter
 */
public class VerifyPhoneNumberPresenter {

	private static final String TAG = VerifyPhoneNumberPresenter.class.getSimpleName();

	/**
	 * A weak reference keeps the presenter from holding the Activity in memory; getView returns
	 * null once it is cleared or collected.
	 */
	private WeakReference<IVerifyPhoneNumberView> verifyPhoneNumberViewWeakReference;

	private RelativeLayout rootContainer;

	private LinearLayout phoneVerificationDisplayContainer;

	private EditText phoneVerificationEditText;

	private Button phoneVerificationOkBtn;

	private AppPreferences prefs;


	public VerifyPhoneNumberPresenter(IVerifyPhoneNumberView verifyPhoneNumberView) {
		this.verifyPhoneNumberViewWeakReference = new WeakReference<IVerifyPhoneNumberView>(verifyPhoneNumberView);
		this.prefs = AppPreferences.getInstance();
	}


	public IVerifyPhoneNumberView getView() {
		// Null is returned both when the reference field is missing and when its referent is gone.
		IVerifyPhoneNumberView verifyPhoneNumberView = null;

		if (this.verifyPhoneNumberViewWeakReference != null) {
			verifyPhoneNumberView = this.verifyPhoneNumberViewWeakReference.get();
		}

		return verifyPhoneNumberView;
	}


	public void doOnCreate() {
		// The view must also be an Activity, or the cast throws ClassCastException.
		rootContainer = (RelativeLayout) ((Activity) this.verifyPhoneNumberViewWeakReference.get()).findViewById(R.id.verifyPhoneNumberContainer);
		phoneVerificationDisplayContainer = (LinearLayout) ((Activity) this.verifyPhoneNumberViewWeakReference.get()).findViewById(R.id.phoneVerificationDisplayContainer);
		phoneVerificationEditText = (EditText) ((Activity) this.verifyPhoneNumberViewWeakReference.get()).findViewById(R.id.phoneVerificationEdit);
		phoneVerificationOkBtn = (Button) ((Activity) this.verifyPhoneNumberViewWeakReference.get()).findViewById(R.id.phoneVerificationOkBtn);

		TextView phoneNumber = (TextView) phoneVerificationDisplayContainer.findViewById(R.id.phoneNumber);
		// The same stored number is shown in the read-only display and also loaded into the edit
		// field below.
		phoneNumber.setText(DelphinusApplication.getSignedInUser().getPhone());

		// Load the phone number as contents of edittext
		String phoneNumberHintText = DelphinusApplication.getSignedInUser().getPhone();
		phoneVerificationEditText.setText(phoneNumberHintText);

		// Now set the cursor at the end of the phone number string
		int editNumberLength = (phoneNumberHintText != null) ? phoneNumberHintText.length() : 0;
		// With a 5-character number the cursor goes to position 5, after the last digit; a null
		// number gives 0.
		phoneVerificationEditText.setSelection(editNumberLength);
	}


	public void verifyPhoneNumber(final ITripModeView.ITripModeViewCallback tripModeViewCallback) {
		// Only emptiness is checked; the number's format is not validated here.
		if (phoneVerificationEditText.getText().length() == 0) {
			verifyPhoneNumberViewWeakReference.get().showPhoneNumberRequiredWarning();
		}
		else {
			new DelphinusRoboAsyncTask<Void>((Context) verifyPhoneNumberViewWeakReference.get(),
					new PostActionCommand() {
						@Override
						public void onError(String errorMsg) {
							Log.e(TAG, errorMsg == null ? "Unknown error." : errorMsg);
						}

						@Override
						public void onError(HttpStatus status, String errorMsg) {
							// With a status this logs, for example, "404, Not Found, <message>";
							// with a null status only the message is logged.
							Log.e(TAG, "Error occurred executing phone update: "
									+ (status != null ? status.value() + ", "
									+ status.getReasonPhrase() + ", "
									+ errorMsg : errorMsg));
						}

						@Override
						public void executeAction(Object obj) {
							// The edit field is read when this callback runs, not when the request
							// was built; the error handlers only log, so the local user and the
							// verified flag change only here.
							DelphinusApplication.getSignedInUser().setPhone(phoneVerificationEditText.getText().toString());
							prefs.markPhoneNumberAsVerified();
						}
					}
			) {
                @Override
                public Void doCall() {
					VerifyPhoneNumberRequest verifyPhoneNumberRequest = new VerifyPhoneNumberRequest();
					// The number sent is whatever the edit field holds when the task's doCall
					// runs.
					verifyPhoneNumberRequest.setNewPhone(phoneVerificationEditText.getText().toString());

					serviceClient.updatePhoneNumber(DelphinusApplication.getSignedInUser().getUserId(), verifyPhoneNumberRequest);
					return null;
                }
			}.execute();

			// The callback runs right after the task is started, without waiting for its result,
			// so the caller moves on whether or not the update succeeds.
			tripModeViewCallback.doCallback();
		}
	}


	public void showPhoneVerificationScreen(final ITripModeView.ITripModeViewCallback callback) {
		layoutPhoneVerificationScreen(callback);
	}


	private void layoutPhoneVerificationScreen(final ITripModeView.ITripModeViewCallback callback) {
		// The view lays itself out before the listener is attached; each call replaces the
		// button's previous listener with one bound to the new callback.
		verifyPhoneNumberViewWeakReference.get().onLayoutPhoneVerificationScreen();

		phoneVerificationOkBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				verifyPhoneNumber(callback);
			}
		});
	}


	/**
	 * Phone verification is currently never required.
	 *
	 * @return always false
	 */
	public boolean phoneVerificationRequired() {
		return false;
	}


	public void editPhoneNumber() {
		// Hide the phone number display and show the edit field
		phoneVerificationDisplayContainer.setVisibility(View.GONE);
		// Nothing here switches back, so the display stays hidden until the screen is rebuilt.
		phoneVerificationEditText.setVisibility(View.VISIBLE);
	}


	public void remove() {
		// Only the root container is hidden; the widget references stay set.
		rootContainer.setVisibility(View.GONE);
	}


	public void detach() {
		// After this, getView returns null.
		verifyPhoneNumberViewWeakReference.clear();
	}

}
