/*
 * Drives the add/edit emergency-contact form on an activity whose layout is already set. The
 * constructor binds the views and loads the strings; initialise then either fills the form from an
 * existing Ice or sets defaults for a new one, and wires the buttons. Save checks the fields,
 * builds an Ice from them and runs a task that adds or updates it through the service client, then
 * mirrors the change in the signed-in user's Ice list; delete does the same for removal after the
 * user confirms. The address-book button checks READ_CONTACTS and starts a contact picker, and
 * readContactsData turns the picked contact into a name, prefix and mobile number.
 * contactReferenceId is the shared state that tells the save and delete paths which stored contact
 * the form is editing.
 */
package ie.velvinor.delphinus.activity;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.SwitchCompat;
import android.util.Patterns;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.Toast;

import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;

import ie.velvinor.delphinus.DelphinusApplication;
import ie.velvinor.delphinus.command.PostActionCommand;
import ie.velvinor.delphinus.domain.Ice;
import ie.velvinor.delphinus.domain.User;
import ie.velvinor.delphinus.task.DelphinusRoboAsyncTask;
import ie.velvinor.delphinus.view.TypefacedTextView;
import ie.velvinor.jalmeria.flurry.FlurryAgentUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.roboguice.shaded.goole.common.collect.ImmutableMap;
import org.springframework.http.HttpStatus;

import jalmeria.R;

public class ManageContactPresenter {

	/**
	 * Request code for the contact picker. readContactsData expects the Intent returned for it,
	 * whose data URI points at the chosen contact.
	 */
	public static final int PICK_REQUEST = 1001;
	/**
	 * Spinner position selected for a new contact, that is, the first entry of the adapter.
	 */
	public static final int DEFAULT_RELATIONSHIP_SELECTION = 0;

	private Button saveContactBtn;
	private Button deleteContactBtn;
	private Button addFromContactsBtn;
	private EditText nameEditText;
	private EditText phoneEditText;
	private EditText phonePrefixEditText;
	private EditText altPhoneOneEditText;
	private EditText altPhoneOnePrefixEditText;
	private EditText altPhoneTwoEditText;
	private EditText altPhoneTwoPrefixEditText;
	private EditText emailEditText;
	private TypefacedTextView firstContactName;
	private TypefacedTextView firstMobileNumber;
	private String defaultCountryPrefix;
	private ProgressDialog progressDialog;
	private Context presenterContext;
	private Spinner relationshipSpinner;
	private String relationshipHint;
	private String[] relationships;
	private SwitchCompat isActiveToggle;
	/**
	 * Server reference of the contact being edited. It stays null for a new contact, and both the
	 * save and delete tasks read it to decide what to add, update or remove.
	 */
	private String contactReferenceId;
	private LinearLayout iceListContainer;
	private PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();

	private String iceVerificationOptionMessage;
	private String invalidEmailMessage;
	private String nameRequiredMessage;
	private String mobileRequiredMessage;
	private String deleteContactSuccessMessage;
	private String saveEditSuccessMessage;
	private String iceSmsVerificationMessage;
	private String deleteInProgressMessage;
	private String deleteConfirmationMessage;
	private String savedContactMessage;

	/**
	 * The context must be the Activity whose layout already contains these view IDs, because it is
	 * cast to Activity and searched with findViewById. initialise must be called afterwards, since
	 * no listener is attached here.
	 */
	public ManageContactPresenter(Context context) {
		presenterContext = context;
		initializeView((Activity) context);
		initializeResources(context);
	}

	private void initializeView(Activity activity) {
		saveContactBtn = (Button) activity.findViewById(R.id.saveContactBtn);
		deleteContactBtn = (Button) activity.findViewById(R.id.deleteContactBtn);
		addFromContactsBtn = (Button) activity.findViewById(R.id.addFromContactsBtn);
		nameEditText = (EditText) activity.findViewById(R.id.name);
		phoneEditText = (EditText) activity.findViewById(R.id.phone);
		phonePrefixEditText = (EditText) activity.findViewById(R.id.phonePrefix);
		altPhoneOneEditText = (EditText) activity.findViewById(R.id.altPhoneOne);
		altPhoneOnePrefixEditText = (EditText) activity.findViewById(R.id.altPhoneOnePrefix);
		altPhoneTwoEditText = (EditText) activity.findViewById(R.id.altPhoneTwo);
		altPhoneTwoPrefixEditText = (EditText) activity.findViewById(R.id.altPhoneTwoPrefix);
		emailEditText = (EditText) activity.findViewById(R.id.email);
		relationshipSpinner = (Spinner) activity.findViewById(R.id.relationshipSpinner);
		isActiveToggle = (SwitchCompat) activity.findViewById(R.id.isActiveToggle);
	}

	private void initializeResources(Context context) {
		nameRequiredMessage = context.getResources().getString(R.string.nameRequiredMessage);
		mobileRequiredMessage = context.getResources().getString(R.string.mobileRequiredMessage);
		invalidEmailMessage = context.getResources().getString(R.string.invalidEmailMessage);
		savedContactMessage = context.getResources().getString(R.string.savingEmergencyContactMessage);
		deleteContactSuccessMessage = context.getResources().getString(R.string.deleteSuccessContactMessage);
		deleteInProgressMessage = context.getResources().getString(R.string.deleteContactInProgressMessage);
		deleteConfirmationMessage = context.getResources().getString(R.string.deleteConfirmationMessage);
		saveEditSuccessMessage = context.getResources().getString(R.string.saveEditContactSuccessMessage);
		iceSmsVerificationMessage = context.getResources().getString(R.string.iceSmsVerificationMessage);
		iceVerificationOptionMessage = context.getResources().getString(R.string.iceVerificationOptionMessage);
		relationshipHint = context.getResources().getString(R.string.iceRelationshipLabel);
		relationships = context.getResources().getStringArray(R.array.relationship);
		defaultCountryPrefix = context.getResources().getString(R.string.homeCountryCode);
	}

	/**
	 * Passing null prepares the form for a new contact: the delete button is hidden, the first
	 * relationship is selected and the phone prefix starts with the home country code. Otherwise
	 * each field is filled from the contact, the delete button is wired, and the contact's
	 * reference ID is kept so that save updates instead of adding. The signed-in user is read once
	 * here and captured by both listeners.
	 */
	public void initialise(Ice emergencyContact) {
		final User user = DelphinusApplication.getSignedInUser();
		saveContactBtn.setOnClickListener(createSaveEditOnClickListener(user.getUserId()));
		addFromContactsBtn.setOnClickListener(createAddFromAddrBookOnClickListener());
		ArrayList<String> relationshipList = new ArrayList<>(Arrays.asList(relationships));
		relationshipList.add(0, relationshipHint);
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(presenterContext, R.layout.spinner_item,
				relationships);
		relationshipSpinner.setAdapter(adapter);
		if (emergencyContact == null) {
			deleteContactBtn.setVisibility(View.GONE);
			relationshipSpinner.setSelection(DEFAULT_RELATIONSHIP_SELECTION);
			phonePrefixEditText.setText(defaultCountryPrefix);
		} else {
			nameEditText.setText(emergencyContact.getName());
			phonePrefixEditText.setText(emergencyContact.getPhoneCountryCode());
			phoneEditText.setText(emergencyContact.getPhoneWithoutCode());
			emailEditText.setText(emergencyContact.getEmail());
			altPhoneOnePrefixEditText.setText(emergencyContact.getAltPhone1Code());
			altPhoneOneEditText.setText(emergencyContact.getAltPhone1WithoutCode());
			altPhoneTwoPrefixEditText.setText(emergencyContact.getAltPhone2Code());
			altPhoneTwoEditText.setText(emergencyContact.getAltPhone2WithoutCode());

			// The stored relationship is a spinner position, so it only keeps its meaning while
			// the adapter holds the same entries in the same order.
			relationshipSpinner.setSelection(emergencyContact.getRelationship());
			deleteContactBtn.setOnClickListener(createDeleteIceOnClickListener(user));
			isActiveToggle.setChecked(emergencyContact.isActive());
			contactReferenceId = emergencyContact.getReferenceId();
		}
	}

	private View.OnClickListener createAddFromAddrBookOnClickListener() {

		// Logs the button press and the address-book screen view. If READ_CONTACTS is granted it
		// opens the picker at once; otherwise it only asks the host DelphinusActivity to request
		// the permission, and this click does not open the picker.
		return new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Flurry Event Logging
				Map<String, String> flurryParams = ImmutableMap.<String, String> builder()
						// Action
						.put("Action", "Pressed")
						// Screen Name
						.put("CurrentScreen", "AddressBookScreen").build();
				FlurryAgentUtils.logEvent("SelectFromContactsButton", flurryParams);
				FlurryAgentUtils.logEvent("AddressBookScreen", ImmutableMap.<String, String>builder()
						.put("Action", "Viewed")
						.build());

				int addressBookPermissionCheck = ContextCompat.checkSelfPermission(DelphinusApplication.getContext(),
						Manifest.permission.READ_CONTACTS);
				if (addressBookPermissionCheck == PackageManager.PERMISSION_GRANTED) {
					pickFromContacts();
				} else {
					((DelphinusActivity) presenterContext).requestReadContactsPermission();
				}
			}
		};

	}

	/**
	 * Public so the host can open the picker directly; the result comes back to the activity under
	 * PICK_REQUEST.
	 */
	public void pickFromContacts() {
		Intent intent = new Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI);
		((Activity) presenterContext).startActivityForResult(intent, PICK_REQUEST);
	}

	/**
	 * Blocks deletion of the user's only contact while a trip is active or pending, and shows an
	 * explanation instead. In every other case the user must confirm before the delete task runs.
	 */
	private View.OnClickListener createDeleteIceOnClickListener(final User user) {
		return new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				final List<Ice> ices = user.getIces();
				if (ices.size() == 1 && DelphinusApplication.hasActiveOrPendingTrip()) {
					showUnableToDeleteRemainingICERecordDialog();
				} else {
					showDeleteConfirmationDialog(createConfirmDeleteOnClickListener(user.getUserId()));
				}

			}
		};
	}

	private void showUnableToDeleteRemainingICERecordDialog() {
		Dialog dialog = new AlertDialog.Builder(presenterContext).setMessage(R.string.unableToDeleteRemainingIceMessage)
				.setTitle(R.string.unableToDeleteRemainingIceTitle)
				.setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialogInterface, int i) {
						dialogInterface.dismiss();
					}
				}).create();
		dialog.show();
	}

	/**
	 * Builds the OK handler of the confirmation dialog, which logs the press and runs a task that
	 * deletes the contact identified by contactReferenceId. On success the screen closes and a
	 * toast names the deleted contact; either error callback shows the generic failure dialog.
	 */
	private DialogInterface.OnClickListener createConfirmDeleteOnClickListener(final String userId) {
		return new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Flurry Event Logging
				Map<String, String> flurryParams = ImmutableMap.<String, String> builder()
						// Action
						.put("Action", "Pressed")
						// Screen Name
						.put("CurrentScreen", "AddressBookScreen").build();
				FlurryAgentUtils.logEvent("DeleteContactButton", flurryParams);
				progressDialog = new ProgressDialog(presenterContext);
				progressDialog.setMessage(deleteInProgressMessage);
				new DelphinusRoboAsyncTask<Ice>(presenterContext, new PostActionCommand<Ice>() {

					@Override
					public void onError(String message) {
						showUnableToCompleteOperationDialog();

					}

					@Override
					public void onError(HttpStatus statusCode, String responseBody) {
						showUnableToCompleteOperationDialog();

					}

					@Override
					public void executeAction(Ice deletedIce) {
						((Activity) presenterContext).finish();
						Toast.makeText(presenterContext, String.format(deleteContactSuccessMessage, deletedIce.getName()),
								Toast.LENGTH_LONG).show();

					}
				}, progressDialog) {
					// After the service call, finds the deleted contact's index in the cached list
					// by reference ID and removes it. It then stores the user again and returns
					// the removed Ice, whose name the success toast shows. For example, with
					// cached IDs [a, b, c] and contactReferenceId b, idx stops at 1 and the list
					// becomes [a, c].
					@Override
					public Ice doCall() {
						serviceClient.deleteIce(userId, contactReferenceId);
						List<Ice> ices = DelphinusApplication.getSignedInUser().getIces();
						int idx = 0;
						Ice deletedIce = null;
						for (Ice ice : ices) {
							if (ice.getReferenceId().equals(contactReferenceId)) {
								deletedIce = ice;
								break;
							}
							idx++;
						}
						// Removes the entry from the user's shared list, so anything reading
						// getSignedInUser().getIces() sees the deletion without a refetch.
						ices.remove(idx);
						DelphinusApplication.setUser(DelphinusApplication.getSignedInUser());
						return deletedIce;
					}
				}.execute();
			}
		};
	}

	/**
	 * Save handler: logs the press, creates a progress dialog and runs validateFields.
	 * validateFields returns true when any field has an error, so the task runs only on a false
	 * result. The Ice is built from trimmed field text, and each full phone is the prefix followed
	 * by the number: prefix "+44" and number "2079460000" give "+442079460000".
	 */
	private View.OnClickListener createSaveEditOnClickListener(final String userId) {
		return new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Flurry Event Logging
				Map<String, String> flurryParams = ImmutableMap.<String, String> builder()
						// Action
						.put("Action", "Pressed")
						// Screen Name
						.put("CurrentScreen", "AddressBookScreen").build();
				FlurryAgentUtils.logEvent("EmailUsageExplainationButton", flurryParams);
				progressDialog = new ProgressDialog(presenterContext);
				progressDialog.setMessage(savedContactMessage);
				if (!validateFields()) {
					final Ice ice = new Ice();
					ice.setName(extractString(nameEditText));
					ice.setPhoneWithoutCode(extractString(phoneEditText));
					ice.setPhoneCountryCode(extractString(phonePrefixEditText));
					ice.setPhone(extractString(phonePrefixEditText) + extractString(phoneEditText));

					ice.setAltPhone1WithoutCode(extractString(altPhoneOneEditText));
					ice.setAltPhone1Code(extractString(altPhoneOnePrefixEditText));
					ice.setAlternativePhone1(ice.getAltPhone1Code() + ice.getAltPhone1WithoutCode());
					
					ice.setAltPhone2WithoutCode(extractString(altPhoneTwoEditText));
					ice.setAltPhone2Code(extractString(altPhoneTwoPrefixEditText));
					ice.setAlternativePhone2(ice.getAltPhone2Code() + ice.getAltPhone2WithoutCode());
					ice.setEmail(extractString(emailEditText));
					// Stores the spinner position, which matches what initialise passes back to
					// setSelection.
					ice.setRelationship(relationshipSpinner.getSelectedItemPosition());
					ice.setActive(isActiveToggle.isChecked());
					// Null for a new contact, and doCall uses this to choose between adding and
					// updating.
					ice.setReferenceId(contactReferenceId);
					new DelphinusRoboAsyncTask<Ice>(presenterContext, new PostActionCommand<Ice>() {

						@Override
						public void onError(String message) {
							showUnableToCompleteOperationDialog();
						}

						@Override
						public void onError(HttpStatus statusCode, String responseBody) {
							showUnableToCompleteOperationDialog();
						}

						@Override
						public void executeAction(Ice saveUpdateIce) {
							((Activity) presenterContext).finish();
							Toast.makeText(presenterContext,
									String.format(saveEditSuccessMessage, saveUpdateIce.getName()), Toast.LENGTH_LONG)
									.show();

						}
					}, progressDialog) {
						// Adds when the Ice has no reference ID and updates otherwise, then
						// mirrors the result in the signed-in user's cached list. An edited
						// contact is swapped in at its old index, so list order is kept. A new one
						// is appended, and the list is created first if the user has none. The
						// user is then stored again and the server's Ice is returned for the
						// success toast.
						@Override
						public Ice doCall() {
							Ice theIce;
							if (ice.getReferenceId() == null) {
								theIce = serviceClient.addIce(userId, ice);
							} else {
								theIce = serviceClient.updateIce(userId, ice);
							}
							if (contactReferenceId != null) {
								List<Ice> ices = DelphinusApplication.getSignedInUser().getIces();
								int idx = 0;
								for (Ice ice : ices) {
									if (ice.getReferenceId().equals(contactReferenceId)) {
										break;
									}
									idx++;
								}
								ices.remove(idx);
								ices.add(idx, theIce);
								DelphinusApplication.setUser(DelphinusApplication.getSignedInUser());
								return theIce;
							} else {
								if (DelphinusApplication.getSignedInUser().getIces() == null) {
									DelphinusApplication.getSignedInUser().setIces(new ArrayList<Ice>());
								}
								DelphinusApplication.getSignedInUser().getIces().add(theIce);
								DelphinusApplication.setUser(DelphinusApplication.getSignedInUser());
								return theIce;
							}

						}
					}.execute();
				} else {
					// Validation failed, so nothing is sent: the dialog is dismissed and the error
					// markers set by validateFields stay visible.
					progressDialog.dismiss();
				}
			}
		};
	}

	/**
	 * The message is formatted with the name field's current text, so an unsaved change to the
	 * name shows up in the confirmation.
	 */
	private void showDeleteConfirmationDialog(DialogInterface.OnClickListener deleteConfirmationOnClick) {
		String confirmationMessage = String.format(deleteConfirmationMessage, nameEditText.getText().toString());
		Dialog dialog = new AlertDialog.Builder(presenterContext).setMessage(confirmationMessage)
				.setTitle(R.string.deleteContactTitle)
				.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialogInterface, int i) {
						dialogInterface.dismiss();
					}
				}).setPositiveButton(R.string.OK, deleteConfirmationOnClick).create();
		dialog.show();
	}

	private void showUnableToCompleteOperationDialog() {
		DelphinusActivity.showUnableToCompleteOperationDialog(presenterContext);
	}

	/**
	 * Returns true when at least one field is invalid. Name, mobile number and prefix must not be
	 * blank after trimming; email is optional but must match the platform email pattern when
	 * entered. Fields are checked in form order and only the first failing one takes focus, while
	 * each valid field has any earlier error cleared.
	 */
	private boolean validateFields() {
		boolean hasErrors = false;
		if (nameEditText.getText().toString().trim().length() == 0) {
			nameEditText.setError(nameRequiredMessage);
			nameEditText.requestFocus();
			hasErrors = true;
		} else {
			nameEditText.setError(null);
		}

		if (isEmpty(phoneEditText)) {
			phoneEditText.setError(mobileRequiredMessage);
			if (!hasErrors) {
				phoneEditText.requestFocus();
				hasErrors = true;
			}
		} else {
			phoneEditText.setError(null);
		}

		if (isEmpty(phonePrefixEditText)) {
			phonePrefixEditText.setError(mobileRequiredMessage);
			if (!hasErrors) {
				phonePrefixEditText.requestFocus();
				hasErrors = true;
			}
		} else {
			phonePrefixEditText.setError(null);
		}

		// The length test uses untrimmed text. An email of two spaces passes it, trims to an empty
		// string, fails the pattern and is marked invalid.
		if ((emailEditText.getText().length() > 0)
				&& !Patterns.EMAIL_ADDRESS.matcher(emailEditText.getText().toString().trim()).matches()) {
			emailEditText.setError(invalidEmailMessage);
			if (!hasErrors) {
				emailEditText.requestFocus();
				hasErrors = true;
			}
		} else {
			emailEditText.setError(null);
		}

		return hasErrors;
	}

	/**
	 * Fills the name first, then the mobile prefix and number, from the contact URI that the
	 * picker returned.
	 */
	public void readContactsData(Intent data) {
		retrieveContactName(data.getData());
		retrieveContactNumber(data.getData());
	}

	/**
	 * Looks up the picked contact's ID, then queries that contact's phone rows of mobile type and
	 * uses only the first one. If there is no mobile row, the phone fields are left as they are.
	 */
	private void retrieveContactNumber(Uri uriContact) {

		String contactID = null;

		// getting contacts ID
		Cursor cursorID = presenterContext.getContentResolver().query(uriContact,
				new String[] { ContactsContract.Contacts._ID }, null, null, null);

		if (cursorID.moveToFirst()) {

			contactID = cursorID.getString(cursorID.getColumnIndex(ContactsContract.Contacts._ID));
		}

		cursorID.close();

		// Using the contact ID now we will get contact phone number
		Cursor phoneCursor = presenterContext.getContentResolver().query(
				ContactsContract.CommonDataKinds.Phone.CONTENT_URI, new String[] { Phone.DATA },

				ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = ? AND "
						+ ContactsContract.CommonDataKinds.Phone.TYPE + " = "
						+ ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE,

				new String[] { contactID },

				null);

		// The number is parsed with the locale's country as the default region, which applies only
		// when the number has no leading plus. For example, "+33 6 12 34 56 78" gives prefix "+33"
		// and number "612345678". If parsing fails, the raw text goes into the number field and
		// the prefix keeps its previous value.
		if (phoneCursor.moveToFirst()) {
			String fullPhoneNumber = phoneCursor.getString(phoneCursor.getColumnIndex(Phone.DATA));
			String defaultCountryCode = DelphinusApplication.getLocale().getCountry();
			try {
				Phonenumber.PhoneNumber parsedNumber = phoneUtil.parse(fullPhoneNumber, defaultCountryCode);
				String prefix = "+" + String.valueOf(parsedNumber.getCountryCode());
				String number = String.valueOf(parsedNumber.getNationalNumber());
				phonePrefixEditText.setText(prefix);
				phoneEditText.setText(number);
			} catch (NumberParseException e) {
				phoneEditText.setText(fullPhoneNumber);
			}

		}
		phoneCursor.close();

	}

	/**
	 * Reads the display name from the first row for the picked contact; if the query returns no
	 * row, the name field is unchanged.
	 */
	private void retrieveContactName(Uri uriContact) {

		Cursor cursor = presenterContext.getContentResolver().query(uriContact, null, null, null, null);

		if (cursor.moveToFirst()) {

			int nameIndex = cursor.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME);
			nameEditText.setText(cursor.getString(nameIndex));
		}

		cursor.close();
	}

	/**
	 * Blank means empty after trimming, so input made only of whitespace counts as missing.
	 */
	private boolean isEmpty(EditText field) {
		return (field.getText().toString().trim().length() == 0);
	}

	private String extractString(EditText field) {
		return field.getText().toString().trim();
	}

	/**
	 * Drops the activity reference and clears click listeners on those optional views that are
	 * set. After this, any method that uses the context would get null.
	 */
	public void detach() {
		presenterContext = null;
		if (firstContactName != null) {
			firstContactName.setOnClickListener(null);
		}
		if (firstMobileNumber != null) {
			firstMobileNumber.setOnClickListener(null);
		}
		if (iceListContainer != null) {
			int iceRowCount = iceListContainer.getChildCount();
			for (int i = 0; i < iceRowCount; i++) {
				iceListContainer.getChildAt(i).setOnClickListener(null);
			}
		}
	}

}
