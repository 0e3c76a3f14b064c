/*
 * Drives an Android screen for creating, editing, deleting and checking a signed-in user's asset,
 * sending each action to a remote service client through DelphinusRoboAsyncTask. The constructor
 * binds the hosting Activity's views and string resources, then initialise wires the save and
 * check buttons and calls refresh, which fills the form from an Asset and decides whether delete
 * and check are offered. The save and check handlers validate the form, build a request, show a
 * progress dialog and run a background task whose PostActionCommand reports the result with
 * toasts, dialogs or by finishing the Activity. currentAsset and progressDialog are shared between
 * refresh and these handlers. Contact lookups can also fill form fields from a content URI held in
 * an Intent.
 */
package ie.velvinor.delphinus.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import ie.velvinor.delphinus.DelphinusApplication;
import ie.velvinor.delphinus.command.PostActionCommand;
import ie.velvinor.delphinus.domain.Asset;
import ie.velvinor.delphinus.domain.User;
import ie.velvinor.delphinus.net.AssetNotChecked;
import ie.velvinor.delphinus.net.AssetUnconnected;
import ie.velvinor.delphinus.net.NoSuchAssetType;
import ie.velvinor.delphinus.task.DelphinusRoboAsyncTask;
import ie.velvinor.jalmeria.model.AssetCheck;

import org.springframework.http.HttpStatus;

import jalmeria.R;

public class ManageAssetPresenter {
	/**
	 * Public request code constant, exposed so callers can share one agreed value for a pick
	 * result.
	 */
	public static final int PICK_REQUEST = 1001;

	private Context context;
	private Button saveAssetButton;
	private Button deleteAssetButton;
	private Button checkAssetBtn;
	/**
	 * Spinner index chosen for a new asset, which is the first entry of the assetTypes array.
	 */
	public static final int DEFAULT_ASSET_TYPE_SELECTION = 0;
	private Spinner assetTypeSpinner;
	private EditText assetIdText;
	private EditText assetTypeNameText;
	private EditText assetNameText;
	/**
	 * Asset last passed to refresh; the delete task removes this object and then sets it to null.
	 */
	private Asset currentAsset;
	private String[] assetTypes;
	private String deleteInProgressMessage;
	private String deleteConfirmationMessage;
	private String deleteAssetSuccessMessage;
	private String savedAssetMessage;
	private String saveEditSuccessMessage;
	private String invalidAssetIdInlineError;
	private String assetNameRequiredInlineError;
	private String checkingAssetMessage;
	private String checkedAssetSuccessTitle;
	private String checkedAssetSuccessMessage;
	private String checkedAssetFailureTitle;
	private String checkedAssetFailureMessage;
	private String checkedAssetUnconnectedTitle;
	private String checkedAssetUnconnectedMessage;
	private String checkedAssetUnsupportedTitle;
	private String checkedAssetUnsupportedMessage;

	/**
	 * Replaced with a new dialog on every save, check or confirmed delete, and handed to the task
	 * that runs that action.
	 */
	private ProgressDialog progressDialog;

	/**
	 * Needs the Activity's content view to be set already, otherwise findViewById finds none of
	 * these views.
	 */
	private void initializeView(Activity activity){
		this.saveAssetButton = (Button) activity.findViewById(R.id.saveAssetBtn);
		this.deleteAssetButton = (Button) activity.findViewById(R.id.deleteAssetBtn);
		this.checkAssetBtn = (Button) activity.findViewById(R.id.checkAssetBtn);
		this.assetTypeSpinner = (Spinner) activity.findViewById(R.id.assetTypeSpinner);
		this.assetIdText = (EditText) activity.findViewById(R.id.assetId);
		this.assetTypeNameText = (EditText) activity.findViewById(R.id.assetTypeName);
		this.assetNameText = (EditText) activity.findViewById(R.id.assetName);
	}

	/**
	 * Loads every label and message once, so handlers only format cached strings.
	 */
	private void initializeResources(Context context){
		this.assetTypes = context.getResources().getStringArray(R.array.assetTypes);
		this.deleteInProgressMessage = context.getResources().getString(R.string.deleteAssetInProgressMessage);
		this.deleteConfirmationMessage = context.getResources().getString(R.string.deleteAssetConfirmationMessage);
		this.deleteAssetSuccessMessage = context.getResources().getString(R.string.deleteAssetSuccessMessage);
		this.savedAssetMessage = context.getResources().getString(R.string.savingAssetMessage);
		this.saveEditSuccessMessage = context.getResources().getString(R.string.saveEditAssetSuccessMessage);
		this.checkingAssetMessage = context.getResources().getString(R.string.checkingAssetMessage);
		this.checkedAssetSuccessTitle = context.getResources().getString(R.string.checkedAssetSuccessTitle);
		this.checkedAssetSuccessMessage = context.getResources().getString(R.string.checkedAssetSuccessMessage);
		this.checkedAssetFailureTitle = context.getResources().getString(R.string.checkedAssetFailureTitle);
		this.checkedAssetFailureMessage = context.getResources().getString(R.string.checkedAssetFailureMessage);
		this.checkedAssetUnconnectedTitle = context.getResources().getString(R.string.checkedAssetUnconnectedTitle);
		this.checkedAssetUnconnectedMessage = context.getResources().getString(R.string.checkedAssetUnconnectedMessage);
		this.checkedAssetUnsupportedTitle = context.getResources().getString(R.string.checkedAssetUnsupportedTitle);
		this.checkedAssetUnsupportedMessage = context.getResources().getString(R.string.checkedAssetUnsupportedMessage);
		this.invalidAssetIdInlineError = context.getResources().getString(R.string.invalidAssetIdInlineError);
		this.assetNameRequiredInlineError = context.getResources().getString(R.string.assetNameRequiredInlineError);
	}

	/**
	 * The context must be an Activity, because it is cast for view lookup and later for finish().
	 */
	public ManageAssetPresenter(Context context){
		this.context = context;
		initializeView((Activity) context);
		initializeResources(context);
	}

	/**
	 * Requires a signed-in user, since its id is read here. Only save and check get listeners
	 * here; the delete listener is attached in refresh, only for a stored asset.
	 */
	public void initialise(Asset asset) {
		User user = DelphinusApplication.getSignedInUser();
		saveAssetButton.setOnClickListener(saveEditListener(user.getUserId()));
		checkAssetBtn.setOnClickListener(checkListener(user.getUserId()));
		refresh(asset);
	}

	/**
	 * A new adapter is set on each call, so the spinner is rebuilt after every successful save as
	 * well.
	 */
	private void refresh(Asset asset) {
		User user = DelphinusApplication.getSignedInUser();

		// The adapter wraps the same assetTypes array, so a spinner position indexes the same
		// entry in assetTypes elsewhere in this class.
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(context, R.layout.spinner_item, assetTypes);

		assetTypeSpinner.setAdapter(adapter);

		currentAsset = asset;
		// A non-empty _id marks an asset the service already holds: the form is filled and delete
		// and check are shown; any other asset, or null, gets the new-asset layout.
		if(asset != null && !TextUtils.isEmpty(asset.get_id())){
			assetIdText.setText(asset.getAssetId());
			// Finds the spinner position by matching the asset's channel code against the
			// adapter's entries.
			int channelCodePosition = adapter.getPosition(asset.getChannelCode());
			assetTypeSpinner.setSelection(channelCodePosition);
			assetTypeNameText.setText(assetTypeName(asset.getChannelCode()));

			assetNameText.setText(asset.getAssetName());

			deleteAssetButton.setVisibility(View.VISIBLE);
			deleteAssetButton.setOnClickListener(deleteAssetListener(user));
			checkAssetBtn.setVisibility(View.VISIBLE);
		} else {
			// A new asset may still carry a preset asset id, which is copied into the form; the
			// spinner goes back to index 0 and the type label follows it.
			if(asset != null && !TextUtils.isEmpty(asset.getAssetId())){
				assetIdText.setText(asset.getAssetId());
			}
			deleteAssetButton.setVisibility(View.GONE);
			checkAssetBtn.setVisibility(View.GONE);
			assetTypeSpinner.setSelection(DEFAULT_ASSET_TYPE_SELECTION);
			changeAssetTypeName();
		}
	}

	/**
	 * Matches case-insensitively, so "RSSW" and "rssw" both give the wristband label and any other
	 * code gives an empty string; the code must not be null.
	 */
	private String assetTypeName(String channelCode){
		return channelCode.equalsIgnoreCase("rssw") ? "RS Security Wristband": "";
	}

	// Not currently attached to the spinner.
	private AdapterView.OnItemSelectedListener changeAssetTypeListener(){
		return new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				changeAssetTypeName();
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {

			}
		};
	}

	/**
	 * Reads the spinner's current position back into assetTypes and shows the matching label.
	 */
	private void changeAssetTypeName(){
		String channelCode = this.assetTypes[assetTypeSpinner.getSelectedItemPosition()];
		assetTypeNameText.setText(assetTypeName(channelCode));
	}

	/**
	 * The user is captured when refresh attaches the listener; only the user id is passed on to
	 * the confirmation step.
	 */
	private View.OnClickListener deleteAssetListener(final User user) {
		return new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				showDeleteConfirmationDialog(confirmDeleteOnClickListener(user.getUserId()));
			}
		};
	}

	/**
	 * Runs from the confirmation dialog's positive button, so nothing is removed until the user
	 * confirms.
	 */
	private DialogInterface.OnClickListener confirmDeleteOnClickListener(final String userId) {
		return new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialogInterface, int i) {
				progressDialog = new ProgressDialog(context);
				progressDialog.setMessage(deleteInProgressMessage);

				// doCall runs in the background and its return value reaches executeAction; either
				// onError overload shows the generic failure dialog.
				DelphinusRoboAsyncTask<String> roboAsyncTask = new DelphinusRoboAsyncTask<String>(context, new PostActionCommand<String>() {
					@Override
					public void onError(String message) {
						showUnableToCompleteOperationDialog();
					}

					@Override
					public void onError(HttpStatus statusCode, String responseBody) {
						showUnableToCompleteOperationDialog();
					}

					@Override
					public void executeAction(String deletedAssetName) {
						// Finishes the screen first, then shows the toast with the application
						// context still available through context; the deleted name fills the
						// success message.
						Activity activity = (Activity) context;
						activity.finish();

						Toast.makeText(context, String.format(deleteAssetSuccessMessage, deletedAssetName), Toast.LENGTH_LONG).show();
					}
				}, progressDialog) {
					// Reads the name before clearing currentAsset so the success toast can still
					// show it.
					@Override
					public String doCall() {
						serviceClient.removeAsset(currentAsset);

						String assetName = currentAsset.getAssetName();
						// Clearing the field here means a later delete in this screen has no asset
						// to act on.
						currentAsset = null;

						return assetName;
					}
				};

				roboAsyncTask.execute();
			}
		};
	}

	/**
	 * Builds a fresh Asset from the form on each click rather than editing currentAsset.
	 */
	private View.OnClickListener saveEditListener(final String userId){
		return new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				progressDialog = new ProgressDialog(context);
				progressDialog.setMessage(savedAssetMessage);

				// validateFields returns true when it found errors, so this branch runs only for a
				// valid form; otherwise the progress dialog is dismissed and inline errors stay
				// shown.
				if(!validateFields()){
					final Asset asset = new Asset();
					// The channel name is the assetTypes entry at the spinner's selected position.
					asset.setChannelName(assetTypes[assetTypeSpinner.getSelectedItemPosition()]);
					asset.setAssetId(assetIdText.getText().toString().trim());
					asset.setAssetName(assetNameText.getText().toString().trim());
					asset.setLinkedUserId(DelphinusApplication.getSignedInUser().getUserId());

					DelphinusRoboAsyncTask<Asset> roboAsyncTask = new DelphinusRoboAsyncTask<Asset>(context, new PostActionCommand<Asset>() {
						@Override
						public void onError(String message) {
							showUnableToCompleteOperationDialog();
						}

						@Override
						public void onError(HttpStatus statusCode, String responseBody) {
							// An HTTP 409 CONFLICT from the service gets its own device conflict
							// dialog; any other status shows the generic failure dialog.
							if (statusCode.equals(HttpStatus.CONFLICT)) {
								showDeviceConflictDialog();
							} else {
								showUnableToCompleteOperationDialog();
							}
						}

						@Override
						public void executeAction(Asset saveUpdatedAsset) {
							Toast.makeText(context, String.format(saveEditSuccessMessage, saveUpdatedAsset.getAssetName()), Toast.LENGTH_LONG).show();

							// Refreshing with the returned asset shows the delete and check
							// buttons once the service has given it an _id.
							refresh(saveUpdatedAsset);
						}
					}, progressDialog) {
						@Override
						public Asset doCall() {
							Asset theAsset;
							// Chooses add when the asset has no reference id, otherwise update.
							if (asset.getReferenceId() == null) {
								theAsset = serviceClient.addAsset(asset);
							} else {
								theAsset = serviceClient.updateAsset(asset);
							}
							return theAsset;
						}
					};
					roboAsyncTask.execute();
				} else {
					// Nothing was sent, so the dialog created for this click is closed right away.
					progressDialog.dismiss();
				}
			}
		};
	}

	/**
	 * Checks the asset from the form's current spinner and id values, not from currentAsset.
	 */
	private View.OnClickListener checkListener(final String userId){
		return new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				progressDialog = new ProgressDialog(context);
				progressDialog.setMessage(checkingAssetMessage);

				if(!validateFields()){
					final AssetCheck assetCheck =  new AssetCheck();
					assetCheck.setChannel(assetTypes[assetTypeSpinner.getSelectedItemPosition()]);
					assetCheck.setAssetId(assetIdText.getText().toString().trim());
					assetCheck.setUserId(DelphinusApplication.getSignedInUser().getUserId());

					// On success the service call returns nothing useful; executeAction only shows
					// the success dialog.
					DelphinusRoboAsyncTask<Void> roboAsyncTask = new DelphinusRoboAsyncTask<Void>(context, new PostActionCommand<AssetCheck>() {
						@Override
						public void onError(String message) {
							showUnableToCompleteOperationDialog();
						}

						@Override
						public void onError(HttpStatus statusCode, String responseBody) {
							showUnableToCompleteOperationDialog();
						}

						@Override
						public void executeAction(AssetCheck asset) {
							// Pressing OK dismisses the dialog and finishes the screen.
							showInformationalDialog(String.format(checkedAssetSuccessTitle),
									String.format(checkedAssetSuccessMessage),
									new DialogInterface.OnClickListener() {
										@Override
										public void onClick(DialogInterface dialog, int which) {
											dialog.dismiss();
											Activity activity = (Activity) context;
											activity.finish();
										}
									});
						}
					}, progressDialog) {
						@Override
						public Void doCall() {
							serviceClient.checkAsset(assetCheck);
							return null;
						}

						// Three known exception types each map to their own title and message in a
						// dialog whose button only closes it; any other exception is handled by
						// the base task.
						@Override
						protected void onException(Exception e) {
							if(e instanceof AssetNotChecked){
								showInformationalDialog(String.format(checkedAssetFailureTitle),
										String.format(checkedAssetFailureMessage),
										null);
							} else if(e instanceof AssetUnconnected){
								showInformationalDialog(String.format(checkedAssetUnconnectedTitle),
										String.format(checkedAssetUnconnectedMessage),
										null);
							} else if(e instanceof NoSuchAssetType){
								showInformationalDialog(String.format(checkedAssetUnsupportedTitle),
										String.format(checkedAssetUnsupportedMessage),
										null);
							} else {
								super.onException(e);
							}
						}
					};
					roboAsyncTask.execute();
				} else {
					progressDialog.dismiss();
				}
			}
		};
	}

	/**
	 * The confirmation message is formatted with the asset id currently typed in the form.
	 */
	private void showDeleteConfirmationDialog(DialogInterface.OnClickListener deleteConfirmationOnClick) {
		String confirmationMessage = String.format(deleteConfirmationMessage, assetIdText.getText().toString());
		Dialog dialog = new AlertDialog.Builder(context)
				.setMessage(confirmationMessage)
				.setTitle(R.string.deleteAssetTitle)
				.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialogInterface, int i) {
						dialogInterface.dismiss();
					}
				})
				.setPositiveButton(R.string.OK, deleteConfirmationOnClick)
				.create();
		dialog.show();
	}

	/**
	 * A null clickListener gives an OK button that just closes the dialog.
	 */
	private void showInformationalDialog(String title, String message, DialogInterface.OnClickListener clickListener){
		AlertDialog dialog = new AlertDialog.Builder(context)
				.setMessage(message)
				.setTitle(title)
				.setPositiveButton("OK", clickListener)
				.create();
		dialog.show();
	}

	/**
	 * Delegates to DelphinusActivity so every failure path shows the same dialog.
	 */
	private void showUnableToCompleteOperationDialog() {
		DelphinusActivity.showUnableToCompleteOperationDialog(context);
	}

	/**
	 * Title comes from the generic failure title; the message names the device conflict.
	 */
	private void showDeviceConflictDialog() {
		Dialog dialog = new AlertDialog.Builder(context)
				.setMessage(R.string.deviceConflictMessage)
				.setTitle(R.string.unableToCompleteOperationTitle)
				.setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialogInterface, int i) {
						dialogInterface.dismiss();
					}
				})
				.create();
		dialog.show();
	}

	/**
	 * Both checks always run, so both inline errors can appear at once. The asset id is trimmed
	 * before validation; the name is checked as typed.
	 */
	private boolean validateFields(){
		boolean hasErrors = false;

			if(!Asset.isValidAssetId(assetIdText.getText().toString().trim())) {
				assetIdText.setError(invalidAssetIdInlineError);
				hasErrors = true;
			}
			if(assetNameText.getText().toString().isEmpty()){
				assetNameText.setError(assetNameRequiredInlineError);
				hasErrors = true;
			}
		return hasErrors;
	}

	/**
	 * Reads the Intent's data URI, first for a display name and then for a mobile number.
	 */
	public void readAsset(Intent dataIntent) {
		Uri uriContact = dataIntent.getData();

		retrieveContactName(uriContact);
		retrieveContactNumber(uriContact);
	}

	/**
	 * First finds the contact's _ID from the URI, then searches phone data rows for that id of
	 * mobile type.
	 */
	private void retrieveContactNumber(Uri uriContact) {
		String contactID = null;

		// getting contacts ID
		Cursor cursorID = context.getContentResolver().query(uriContact,
				new String[] { ContactsContract.Contacts._ID },
				null, null, null);

		if (cursorID.moveToFirst()) {
			contactID = cursorID.getString(cursorID.getColumnIndex(ContactsContract.Contacts._ID));
		}
		cursorID.close();

		String phoneContactID;
		// DATA2 holds the phone type, matched to TYPE_MOBILE; the contact id is passed as a bound
		// argument.
		Cursor phoneCursor = context.getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
				new String[] { ContactsContract.Data.DATA1 },
				ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = ? AND " + ContactsContract.Data.DATA2 + " = " + ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE,
				new String[]{	contactID },
		null);

		// Only the first mobile number is used and written into the asset type name field; with no
		// match the field keeps its value.
		if (phoneCursor.moveToFirst()) {
			phoneContactID = phoneCursor.getString(phoneCursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DATA));
			assetTypeNameText.setText(phoneContactID);
		}
		phoneCursor.close();
	}

	/**
	 * Queries all columns of the contact row and uses the first row only.
	 */
	private void retrieveContactName(Uri uriContact) {
		// querying contact data store
		Cursor cursor = context.getContentResolver().query(uriContact,
				null, null, null, null);

		if (cursor.moveToFirst()) {
			// The contact's display name is written into the asset id field.
			assetIdText.setText(cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME)));
		}
		cursor.close();
	}
}
