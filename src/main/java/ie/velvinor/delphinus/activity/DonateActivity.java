/*
 * Shows a donation screen that donates by sending a fixed SMS, built from string resources, from
 * the device. When DelphinusApplication reports the SIM operator as unsupported, doCreate instead
 * shows a message with an alternative web URL and turns the button into OK, which closes the
 * screen. donate sends the SMS with a PendingIntent broadcast on the JALMERIA_DONATION_SENT
 * action. A receiver registered for that action reads the result code and either animates to the
 * thank-you state or shows a failure dialog. The receiver lives from donate until onPause
 * unregisters it, and dialogShown is shared between donate and the failure dialog.
 */
package ie.velvinor.delphinus.activity;

import android.animation.Animator;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Bundle;
import android.telephony.SmsManager;
import android.text.Spannable;
import android.text.util.Linkify;
import android.view.Menu;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import ie.velvinor.delphinus.DelphinusApplication;
import ie.velvinor.delphinus.util.SpannableUtils;

import jalmeria.R;

public class DonateActivity extends DelphinusRoboSherlockActivity {
	
	public static final String JALMERIA_DONATION_SENT = "jalmeria.donation_sent";
	private TextView donateText;
	private Button donateBtn;
	private BroadcastReceiver sentReceiver;
	/**
	 * Reset by donate and set by showSmsNotSentDialog, so each donate call opens at most one
	 * failure dialog even if several failure broadcasts arrive.
	 */
	private boolean dialogShown;
	private String donateNumber;
	private String donateSmsMessage;
	private String altDonationUrl;
	private String donateNotAvailableMessage;
	
	/**
	 * doCreate formats donateNotAvailableMessage, so this must run before the unsupported-operator
	 * branch.
	 */
	private void initializeResources() {
		donateNumber = getResources().getString(R.string.donateNumber);
		donateSmsMessage = getResources().getString(R.string.donateSmsMessage);
		altDonationUrl = getResources().getString(R.string.altDonationUrl);
		donateNotAvailableMessage = getResources().getString(R.string.donateNotAvailable);
	}
	
	private void initializeView() {
		donateBtn = (Button) findViewById(R.id.donatebtn);
		donateText = (TextView) findViewById(R.id.donateText);
	}
	
	@Override
	public void doSetContentView() {
		setContentView(R.layout.donate_layout);		
	}

	@Override
	public void doCreate(Bundle savedInstanceState) {
		initializeView();
		flurryEvent = "DonateScreen";
		initializeResources();
		// Only the unsupported-operator case changes the screen here; otherwise the layout's own
		// text and button stay as they are.
		if (!DelphinusApplication.deviceSimOperatorSupported()) {
			donateText.setAutoLinkMask(Linkify.WEB_URLS);
			donateText.setLinkTextColor(Color.parseColor(getResources().getString(R.string.jalmeRiaBlue)));
			// donateNotAvailableMessage is a format string whose placeholder receives
			// altDonationUrl; the auto-link mask set above turns that URL into a link when the
			// text is set.
			donateText.setText(String.format(donateNotAvailableMessage, altDonationUrl));
			// The cast needs the text to be stored as a Spannable, which a TextView with a nonzero
			// auto-link mask does when Linkify finds a link in it; removeUnderlines then edits the
			// spans in place.
			Spannable spans = (Spannable) donateText.getText();
			SpannableUtils.removeUnderlines(spans);
			// In this case the button never sends anything: it is relabelled OK and its new
			// listener replaces any click listener it had, only closing the screen.
			donateBtn.setText(R.string.okBtnLabel);
			donateBtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					DonateActivity.this.finish();					
				}				
			});
		}
	}

	@Override
	protected boolean doInitialiseHelpScreen() {
		return true;
	}

	@Override
	protected void clearAppAssistant() {		
	}

	@Override
	public boolean ignoreNullUser() {
		return true;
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
	public void doOnRestoreInstanceState(Bundle savedInstanceState) {
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Nulling the field makes the next donate build and register a fresh receiver, and stops a
		// later onPause from unregistering a receiver that is no longer registered, which would
		// throw.
		if (sentReceiver != null) {
			unregisterReceiver(sentReceiver);
			sentReceiver = null;
		}
	}

	@Override
	protected boolean doOnBackPressed() {
		return false;
	}

	/**
	 * Takes a View so it can act as a click handler. No delivery-report PendingIntent is passed to
	 * sendTextMessage, so only the sent result ever reaches the receiver.
	 */
	public void donate(View view) {
		dialogShown = false;
		Intent sentIntent = new Intent(JALMERIA_DONATION_SENT);
		// Request code 0 with FLAG_UPDATE_CURRENT means repeated calls reuse one PendingIntent for
		// this action instead of creating new ones.
		PendingIntent sentPI = PendingIntent.getBroadcast(getApplicationContext(), 0, sentIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		if (sentReceiver == null) {
			sentReceiver = new BroadcastReceiver() {
				@Override
				public void onReceive(Context context, Intent intent) {
					// SmsManager sets the result code on the sent broadcast: RESULT_OK moves to
					// the thank-you state, each of the four listed error codes shows the failure
					// dialog, and any other code is ignored.
					switch (getResultCode()) {
			        case Activity.RESULT_OK:
			        	showThankYou();
			            break;
			        case SmsManager.RESULT_ERROR_GENERIC_FAILURE:
			        	showSmsNotSentDialog();
			            break;
			        case SmsManager.RESULT_ERROR_NO_SERVICE:
			        	showSmsNotSentDialog();
			            break;
			        case SmsManager.RESULT_ERROR_NULL_PDU:
			        	showSmsNotSentDialog();
			            break;
			        case SmsManager.RESULT_ERROR_RADIO_OFF:
			        	showSmsNotSentDialog();
			            break;
			    }
				}
			};
			
		}
		// Registering before sending ensures the receiver is already listening when the sent
		// broadcast arrives.
		registerReceiver(sentReceiver, new IntentFilter(JALMERIA_DONATION_SENT));
		SmsManager smsManager = SmsManager.getDefault();
		smsManager.sendTextMessage(donateNumber, null, donateSmsMessage, sentPI, null);
	}

	private void showSmsNotSentDialog() {
		if (!dialogShown) {
			dialogShown = true;
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			Dialog dialog = builder.setMessage(R.string.failedToDonateMessage)
					.setTitle(R.string.failedToDonateTitle)
					.setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							dialog.dismiss();
						}
					})
					.create();
			dialog.show();
		}
	}

	/**
	 * Fades the text and the button out independently, and each end callback swaps content and
	 * fades back in. After a successful send, the button's only remaining action is to close the
	 * screen.
	 */
	private void showThankYou() {
		donateText.animate().alpha(0).setListener(new Animator.AnimatorListener() {
			@Override
			public void onAnimationCancel(Animator animation) {				
			}

			@Override
			public void onAnimationEnd(Animator animation) {
				donateText.setText(R.string.donateThankYouMessage);
				// As with the unavailable message, this cast needs the text to be stored as a
				// Spannable.
				Spannable spans = (Spannable) donateText.getText();
				SpannableUtils.removeUnderlines(spans);
				// The listener is cleared first because a view's animator keeps its listener
				// across animate() calls; left in place, the fade-in's end would run this callback
				// again and repeat the fade-in.
				donateText.animate().setListener(null).alpha(1);
			}

			@Override
			public void onAnimationRepeat(Animator animation) {				
			}

			@Override
			public void onAnimationStart(Animator animation) {
			}			
		});
		donateBtn.animate().alpha(0).setListener(new Animator.AnimatorListener() {
			@Override
			public void onAnimationCancel(Animator animation) {
				
			}

			@Override
			public void onAnimationEnd(Animator animation) {
				donateBtn.setText(R.string.closeBtnLabel);
				// Cleared for the same reason as the text's listener, so this end callback runs
				// only once.
				donateBtn.animate().setListener(null).alpha(1);
				donateBtn.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						DonateActivity.this.finish();						
					}
				});
			}

			@Override
			public void onAnimationRepeat(Animator animation) {
				
			}

			@Override
			public void onAnimationStart(Animator animation) {				
			}
		});
	}

}
