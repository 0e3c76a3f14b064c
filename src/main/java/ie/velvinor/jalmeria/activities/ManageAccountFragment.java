/*
 * Drives one account form in two modes: registration, and editing the signed-in user's details. A
 * boolean styled attribute read in onInflate selects the mode before onActivityCreated builds the
 * form. Saving runs the privacy check and then valid(), which copies the widget text into the
 * *Value fields and collects error messages, before a User is built and sent. In edit mode the
 * user is updated through UpdateMemberTask; otherwise CreateUserTask registers the user and
 * LoginTask signs them in. Vehicle, change-password and change-email panels take the scroll view's
 * place while shown, and doOnBackPressed closes whichever one is open.
 */
package ie.velvinor.jalmeria.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.text.InputType;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.UnderlineSpan;
import android.util.AttributeSet;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.ToggleButton;

import ie.velvinor.delphinus.DelphinusApplication;
import ie.velvinor.delphinus.activity.DelphinusActivity;
import ie.velvinor.delphinus.activity.StandardActivityBehaviour;
import ie.velvinor.delphinus.command.PostActionCommand;
import ie.velvinor.delphinus.domain.RegisterUserRequest;
import ie.velvinor.delphinus.domain.User;
import ie.velvinor.delphinus.domain.Vehicle;
import ie.velvinor.delphinus.repository.AppPreferences;
import ie.velvinor.delphinus.task.CreateUserTask;
import ie.velvinor.delphinus.task.LoginTask;
import ie.velvinor.delphinus.view.TypefacedTextView;
import ie.velvinor.jalmeria.flurry.FlurryAgentUtils;
import ie.velvinor.jalmeria.model.GenderEnum;
import ie.velvinor.jalmeria.model.UpdateMemberRequest;
import ie.velvinor.jalmeria.tasks.ChangeEmailTask;
import ie.velvinor.jalmeria.tasks.ChangePasswordTask;
import ie.velvinor.jalmeria.tasks.UpdateMemberTask;

import org.roboguice.shaded.goole.common.collect.ImmutableMap;
import org.springframework.http.HttpStatus;

import jalmeria.R;

/**
 * The host activity must implement StandardActivityBehaviour, because dialogs, required-field
 * messages and the login screen are all reached through it. In edit mode it must also be a
 * DelphinusActivity.
 */
public class ManageAccountFragment extends Fragment {

    /**
     * Widget references below are filled by initializeView and stay null until onActivityCreated
     * has run.
     */
    private LinearLayout passwordContainer, changeCredentialsContainer;
    private EditText repeatPassword;
    private Spinner prefixSpinner;
    private Spinner genderSpinner;
    private TextView donatorNumber, extendedAddress;

    private EditText email, password, firstName, lastName;
    private EditText phoneNumber;
    private TextView altPhoneNumber;
    private EditText streetName, streetNumber, address, postCode, country;
    private ToggleButton privacyAcceptanceToggle;
    private TextView emailUsedTextView;
    private TextView mobileUsedTextView;
    private ToggleButton newsletterToggle, helpEachOtherToggle;
    private ScrollView scrollView;
    private RelativeLayout vehicleRegistrationLayout;
    private EditText vehicleRegistration;
    private EditText vehicleTrailerRegistration;
    private EditText vehicleMake;
    private EditText vehicleModel;
    private EditText vehicleColour;
    private Button saveBtn, addVehicleBtn;
    private LinearLayout deleteSaveBtnContainer;

    private LinearLayout changePasswordLayout, privacyPolicyAcceptanceContainer,
            changeEmailLayout;
    private EditText oldPassword, newPassword, repeatNewPassword,
            newEmail, confirmNewEmail;
    private TypefacedTextView callPermissionLabel;
    private LinearLayout callPermissions;
    private ToggleButton callPermissionYes, callPermissionNo;
    private RelativeLayout privacyDividerLine, eulaDividerLine;
    private LinearLayout eulaExplanation;
    private RelativeLayout callPermissionsDivider;
    private TypefacedTextView eulaExplanantionTextView;
    private TextView privacyPolicyOptInTextView;
    private View privacyDividerLineView;

    /**
     * Set to true only in registration mode when the opt-in text resource is not empty;
     * saveAccount then refuses to continue until the acceptance toggle is checked.
     */
    private boolean privacyPolicyAcceptanceRequired;
    /**
     * Read from the fragment's XML attributes in onInflate. It stays false when the attribute is
     * absent, which selects registration mode.
     */
    private boolean editMode;

    /**
     * Snapshot of the form filled by valid() just before a save. The five vehicle values further
     * down are also filled by addVehicleDetails, so the vehicle panel can be reverted.
     */
    private String prefixValue;
    private String firstNameValue;
    private String lastNameValue;
    private String emailValue;
    private String passwordValue;
    private String repeatPasswordValue;
    private GenderEnum genderValue;
    private String phoneNumberValue;
    private String altPhoneNumberValue;
    private String streetNameValue;
    private String streetNumberValue;
    private String postCodeValue;
    private String countryValue;
    private String addressValue;
    private String extendedAddressValue;
    private String donatorNumberValue;
    /**
     * Widget that had focus inside the vehicle panel when it was last hidden; addVehicleDetails
     * gives focus back to it on the next opening.
     */
    private View currentVehicleViewFocus;

    /**
     * Hint strings double as field names in the required-field error messages.
     */
    private String emailHint;
    private String passwordHint;
    private String firstNameHint;
    private String lastNameHint;
    private String phoneNumberHint;
    private String streetNameHint;
    private String streetNumberHint;
    private String postCodeHint;
    private String countryHint;
    private String addressHint;
    private String appName;

    /**
     * Same array as the prefix spinner's adapter, so an index here is also a spinner position.
     */
    private String[] prefices;

    private String vehicleRegistrationValue;
    private String vehicleTrailerRegistrationValue;
    private String vehicleMakeValue;
    private String vehicleModelValue;
    private String vehicleColourValue;

    private String privacyPolicyOptIn;

    private String clientNameAcronym;
    private String howEmailUsedMessage;
    private String howMobileUsedMessage;
    /**
     * Character offset and length of the website link in the manage-account text, read from
     * integer resources.
     */
    private int manageAccountWebSitePosition;
    private int manageAccountWebSiteLinkLength;
    private boolean manageAccountWebsiteAfterAppName;
    private String callPermissionTemplate;
    private String eulaExplanationTemplate;
    private String privacyCharterLink;
    private String changePasswordUrl;
    private String changeEmailUrl;
    /**
     * Start offset and length, in characters, of the tappable privacy link within the opt-in text.
     */
    private int privacyPolicyOptInLinkPosition;
    private int privacyPolicyOptInLinkLength;
    /**
     * Widget on the main form that had focus before a side panel replaced the scroll view; it gets
     * focus back when that panel closes.
     */
    private View currentMainViewFocus;

    /**
     * Looks views up through the activity rather than the fragment's own view. This finds them
     * because the fragment layout is attached to the activity by the time onActivityCreated calls
     * this.
     */
    private void initializeView(Activity activity) {
        prefixSpinner = (Spinner) activity.findViewById(R.id.prefixSpinner);

        email = (EditText) activity.findViewById(R.id.email);
        password = (EditText) activity.findViewById(R.id.password);
        passwordContainer = (LinearLayout) activity.findViewById(R.id.passwordContainer);
        repeatPassword = (EditText) activity.findViewById(R.id.repeatPassword);
        changeCredentialsContainer = (LinearLayout) activity.findViewById(R.id.changeCredentialsContainer);
        firstName = (EditText) activity.findViewById(R.id.firstName);
        lastName = (EditText) activity.findViewById(R.id.lastName);
        phoneNumber = (EditText) activity.findViewById(R.id.phoneNumber);
        altPhoneNumber = (TextView) activity.findViewById(R.id.altPhoneNumber);
        streetName = (EditText) activity.findViewById(R.id.streetName);
        streetNumber = (EditText) activity.findViewById(R.id.streetNumber);
        address = (EditText) activity.findViewById(R.id.address);
        postCode = (EditText) activity.findViewById(R.id.postCode);
        country = (EditText) activity.findViewById(R.id.country);
        newsletterToggle = (ToggleButton) activity.findViewById(R.id.newsletterToggle);
        helpEachOtherToggle = (ToggleButton) activity.findViewById(R.id.helpEachOtherToggle);
        emailUsedTextView = (TextView) activity.findViewById(R.id.emailUsedLabel);
        mobileUsedTextView= (TextView) activity.findViewById(R.id.mobileUsedLabel);
        genderSpinner = (Spinner) activity.findViewById(R.id.genderSpinner);
        donatorNumber = (TextView) activity.findViewById(R.id.donatorNumber);
        extendedAddress = (TextView) activity.findViewById(R.id.extendedAddress);
        scrollView = (ScrollView) activity.findViewById(R.id.scrollView);
        vehicleRegistrationLayout = (RelativeLayout) activity.findViewById(R.id.vehicleRegistrationLayout);
        vehicleRegistration = (EditText) activity.findViewById(R.id.vehicleRegistration);
        vehicleTrailerRegistration = (EditText) activity.findViewById(R.id.vehicleTrailerRegistration);
        vehicleMake = (EditText) activity.findViewById(R.id.vehicleMake);
        vehicleModel = (EditText) activity.findViewById(R.id.vehicleModel);
        vehicleColour = (EditText) activity.findViewById(R.id.vehicleColour);
        saveBtn = (Button) activity.findViewById(R.id.saveBtn);
        deleteSaveBtnContainer = (LinearLayout) activity.findViewById(R.id.saveBtnContainer);
        changePasswordLayout = (LinearLayout) activity.findViewById(R.id.changePasswordLayout);
        privacyPolicyAcceptanceContainer = (LinearLayout) activity.findViewById(R.id.privacyPolicyAcceptanceContainer);
        privacyAcceptanceToggle = (ToggleButton) activity.findViewById(R.id.privacyAcceptenceToggle);
        callPermissionYes = (ToggleButton) activity.findViewById(R.id.callPermissionYes);
        callPermissionNo = (ToggleButton) activity.findViewById(R.id.callPermissionNo);
        addVehicleBtn = (Button) activity.findViewById(R.id.addVehicleBtn);

        oldPassword = (EditText) activity.findViewById(R.id.oldPassword);
        newPassword = (EditText) activity.findViewById(R.id.newPassword);
        repeatNewPassword = (EditText) activity.findViewById(R.id.repeatNewPassword);

        callPermissionLabel = (TypefacedTextView) activity.findViewById(R.id.callPermissionLabel);
        callPermissions = (LinearLayout) activity.findViewById(R.id.callPermissions);

        eulaExplanantionTextView = (TypefacedTextView) activity.findViewById(R.id.eulaExplanationMessage);
        privacyPolicyOptInTextView = (TextView) activity.findViewById(R.id.privacyPolictOptIn);
        privacyDividerLineView = activity.findViewById(R.id.privacyDividerLineView);

        changeEmailLayout = (LinearLayout) activity.findViewById(R.id.changeEmailLayout);
        newEmail = (EditText) activity.findViewById(R.id.newEmail);
        confirmNewEmail = (EditText) activity.findViewById(R.id.confirmNewEmail);

        privacyDividerLine = (RelativeLayout) activity.findViewById(R.id.privacyDividerLine);
        eulaDividerLine = (RelativeLayout) activity.findViewById(R.id.eulaMessageDividerLine);
        eulaExplanation = (LinearLayout) activity.findViewById(R.id.eulaExplanation);
        callPermissionsDivider = (RelativeLayout) activity.findViewById(R.id.dividerLine);

    }

    /**
     * Loads strings, formats and link offsets once per view creation, so the rest of the fragment
     * reads fields instead of resources.
     */
    private void initializeResources() {
        privacyPolicyOptIn = getResources().getString(R.string.privacyPolicyOptIn);
        passwordHint = getResources().getString(R.string.password);
        emailHint = getResources().getString(R.string.emailHint);
        appName = getResources().getString(R.string.app_name);
        firstNameHint = getResources().getString(R.string.registrationFirstName);
        lastNameHint = getResources().getString(R.string.registrationLastName);
        phoneNumberHint = getResources().getString(R.string.registrationPhoneNumber);
        streetNameHint = getResources().getString(R.string.registrationStreetName);
        streetNumberHint = getResources().getString(R.string.registrationStreetNumber);
        addressHint = getResources().getString(R.string.registrationAddress);
        postCodeHint = getResources().getString(R.string.registrationPostCode);
        countryHint = getResources().getString(R.string.registrationCountry);
        howEmailUsedMessage = getResources().getString(R.string.howEmailUsedMessage);
        howMobileUsedMessage = getResources().getString(R.string.howMobileUsedMessage);
        clientNameAcronym = getResources().getString(R.string.clientNameAcronym);
        privacyCharterLink = getResources().getString(R.string.privacyCharterLink);
        changePasswordUrl = getResources().getString(R.string.changePasswordUrl);
        prefices = getResources().getStringArray(R.array.prefices);


        // Link length and position are numeric resources; they must fit inside the matching
        // string, or building a span from them throws.
        manageAccountWebSiteLinkLength =  getResources().getInteger(R.integer.manageAccountWebSiteLinkLength);
        manageAccountWebSitePosition =  getResources().getInteger(R.integer.manageAccountWebSitePosition);
        manageAccountWebsiteAfterAppName = getResources().getBoolean(R.bool.manageAccountWebsiteAfterAppName);
        callPermissionTemplate = getResources().getString(R.string.callPermission);

        eulaExplanationTemplate = getResources().getString(R.string.eulaExplanationMessage);

        privacyPolicyOptInLinkPosition = getResources().getInteger(R.integer.privacyPolicyOptInLinkPosition);
        privacyPolicyOptInLinkLength = getResources().getInteger(R.integer.privacyPolicyOptInLinkLength);
        changeEmailUrl = getResources().getString(R.string.changeEmailUrl);

    }

    /**
     * attachToRoot is false because the fragment manager adds the returned view to the container
     * itself.
     */
    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.manage_account_fragment_layout, container, false);
    }

    /**
     * Order matters here: views and resources must be loaded before the mode-specific setup, and
     * the spinner adapters must be set before populateFieldsWithUserData chooses their selections.
     */
    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        initializeView(getActivity());
        initializeResources();
        // Edit mode hides the password entry and the privacy opt-in. It shows the
        // change-credentials section, the EULA explanation and the delete/save container in place
        // of the single save button.
        if(editMode){
            ((DelphinusActivity)getActivity()).setFlurryEvent("AccountDetailsScreen");
            ((DelphinusActivity)getActivity()).setFlurryParameters(ImmutableMap.<String,String>builder().put("Action","Viewed").put("Depth","0").build());

            passwordContainer.setVisibility(View.GONE);

            privacyPolicyAcceptanceContainer.setVisibility(View.GONE);
            privacyDividerLine.setVisibility(View.GONE);
            changeCredentialsContainer.setVisibility(View.VISIBLE);

            eulaDividerLine.setVisibility(View.VISIBLE);
            eulaExplanation.setVisibility(View.VISIBLE);

            saveBtn.setVisibility(View.GONE);
            deleteSaveBtnContainer.setVisibility(View.VISIBLE);
            addVehicleBtn.setText(R.string.editVehicleDetailsBtn);

        } else {
            ((StandardActivityBehaviour)getActivity()).setFlurryEvent("RegisterationScreen");
            ((StandardActivityBehaviour)getActivity()).setFlurryParameters(ImmutableMap.<String,String>builder().put("Action","Viewed").put("Depth","0").build());

            // An empty opt-in resource turns the privacy acceptance off entirely, and
            // privacyPolicyAcceptanceRequired stays false.
            if(TextUtils.isEmpty(privacyPolicyOptIn)){
                privacyPolicyAcceptanceContainer.setVisibility(View.GONE);
                privacyDividerLine.setVisibility(View.GONE);
            } else {
                // Builds the tappable link over the layout's own opt-in text. For example,
                // position 10 and length 14 cover characters 10 to 23.
                SpannableString privacyPolicyOptInSpan = new SpannableString(privacyPolicyOptInTextView.getText());
                ClickableSpan clickableSpan =  new ClickableSpan() {
                    @Override
                    public void onClick(View widget) {
                        // Opens the privacy charter link in whatever app handles ACTION_VIEW for
                        // that URI.
                        Intent privacyIntent = new Intent(android.content.Intent.ACTION_VIEW);
                        privacyIntent.setData(Uri.parse(privacyCharterLink));
                        startActivity(privacyIntent);
                    }
                };
                // The same range gets a click span, an underline and a blue colour, so the
                // tappable part looks like a link.
                privacyPolicyOptInSpan.setSpan(clickableSpan, privacyPolicyOptInLinkPosition, privacyPolicyOptInLinkPosition + privacyPolicyOptInLinkLength, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                privacyPolicyOptInSpan.setSpan(new UnderlineSpan(), privacyPolicyOptInLinkPosition, privacyPolicyOptInLinkPosition + privacyPolicyOptInLinkLength, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                privacyPolicyOptInSpan.setSpan(new ForegroundColorSpan(Color.rgb(64,186,242)), privacyPolicyOptInLinkPosition, privacyPolicyOptInLinkPosition + privacyPolicyOptInLinkLength, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                // Without LinkMovementMethod the TextView would not pass taps to the
                // ClickableSpan.
                privacyPolicyOptInTextView.setMovementMethod(LinkMovementMethod.getInstance());
                privacyPolicyOptInTextView.setText(privacyPolicyOptInSpan);

                privacyPolicyAcceptanceRequired = true;
            }
        }

        // Underlines the whole label text; the label's click is handled by howEmailUsed.
        SpannableString emailUsedContent = new SpannableString(emailUsedTextView.getText());
        emailUsedContent.setSpan(new UnderlineSpan(), 0, emailUsedContent.length(), 0);
        emailUsedTextView.setText(emailUsedContent);

        SpannableString mobileUsedContent = new SpannableString(mobileUsedTextView.getText());
        mobileUsedContent.setSpan(new UnderlineSpan(), 0, mobileUsedContent.length(), 0);
        mobileUsedTextView.setText(mobileUsedContent);

        // Gender positions must line up with GenderEnum indices, because valid() converts the
        // spinner position with GenderEnum.byIndex.
        ArrayAdapter<CharSequence> genderAdapter = ArrayAdapter.createFromResource(getContext(), R.array.genders, R.layout.spinner_item);
        genderSpinner.setAdapter(genderAdapter);

        // The prefix spinner is used only when the layout shows it; otherwise prefixValue stays
        // null.
        if(prefixSpinner.getVisibility() == View.VISIBLE){
            ArrayAdapter<CharSequence> prefixAdapter = ArrayAdapter.createFromResource(getContext(), R.array.prefices, R.layout.spinner_item);
            prefixSpinner.setAdapter(prefixAdapter);
        }

        // Address and call permission fields are only hidden, the data model is unchanged
        streetName.setVisibility(View.GONE);
        streetNumber.setVisibility(View.GONE);
        postCode.setVisibility(View.GONE);
        country.setVisibility(View.GONE);
        address.setVisibility(View.GONE);
        extendedAddress.setVisibility(View.GONE);
        callPermissions.setVisibility(View.GONE);

        callPermissionsDivider.setVisibility(View.GONE);
        privacyDividerLineView.setVisibility(View.GONE);

        if(editMode){
            populateFieldsWithUserData();
        }

        // The call permission template takes the app name once, and the EULA template takes it
        // twice.
        callPermissionLabel.setText(String.format(callPermissionTemplate, appName));
        eulaExplanantionTextView.setText(String.format(eulaExplanationTemplate, appName, appName));
    }

    /**
     * Requires a signed-in user. It writes user data into the widgets, including the hidden
     * address fields, so those values are kept in the form.
     */
    private void populateFieldsWithUserData() {
        User user = DelphinusApplication.getSignedInUser();
        email.setText(user.getEmail());
        // TYPE_NULL stops the keyboard editing the address in place; the email is changed only
        // through the change-email panel.
        email.setInputType(InputType.TYPE_NULL);

        if(prefixSpinner.getVisibility() == View.VISIBLE){
            // Selects the first prefix equal to the user's prefix. If none matches, the spinner
            // keeps its default first position.
            for (int i = 0; i < prefices.length; i++) {
                String prefix = prefices[i];
                if(prefix.equals(user.getPrefix())){
                    prefixSpinner.setSelection(i);
                    break;
                }
            }
        }
        // A missing gender is replaced with DECLINE on the shared user object itself, so the
        // spinner always receives a valid index.
        if(user.getGender() == null){
            user.setGender(GenderEnum.DECLINE);
        }
        genderSpinner.setSelection(user.getGender().getIndex());

        firstName.setText(user.getFirstName());
        lastName.setText(user.getLastName());
        phoneNumber.setText(user.getPhone());
        altPhoneNumber.setText(user.getAltPhone());
        // The street-name field is filled from the house-number suffix.
        streetName.setText(user.getHouseNumberSuffix());
        streetNumber.setText(user.getHouseNumber());
        extendedAddress.setText(user.getExtendedAddress());
        postCode.setText(user.getPostalCode());
        address.setText(user.getAddress());
        country.setText(user.getCountry());
        donatorNumber.setText(user.getDonateNumber());

        helpEachOtherToggle.setChecked(user.isHelpEachOther());
        newsletterToggle.setChecked(user.isNewsletter());

        // The nullable opt-in drives both toggles: true checks Yes, false checks No, and null
        // leaves both unchecked.
        callPermissionYes.setChecked(user.isCallPermOptIn() != null && user.isCallPermOptIn());
        callPermissionNo.setChecked(!(user.isCallPermOptIn() == null || user.isCallPermOptIn()));


        // Vehicle fields stay empty when the user has no vehicle.
        Vehicle vehicle = user.getVehicle();
        if(vehicle != null) {
            vehicleRegistration.setText(vehicle.getRegistration());
            vehicleTrailerRegistration.setText(vehicle.getTrailerRegistration());
            vehicleMake.setText(vehicle.getMake());
            vehicleModel.setText(vehicle.getModel());
            vehicleColour.setText(vehicle.getColour());
        }
    }

    /**
     * The View parameter is not read. The privacy check runs before valid(), so a missing
     * acceptance shows its own dialog and no field errors.
     */
    public void saveAccount(View view) {
        User user = new User();
        FlurryAgentUtils.logEvent("TripHistoryEntryButton", ImmutableMap.<String,String>builder().put("Action","Pressed").put("CurrentScreen", "AccountDetailsScreen").build());
        if(privacyPolicyAcceptanceRequired){
            if (privacyAcceptanceToggle.isChecked()) {
                user.setPrivacyPolicyAcceptanceRequired(true);
                user.setPrivacyPolicyAccepted(true);
            } else {
                // The dialog's neutral button has no listener, so tapping it only closes the
                // dialog and the save is abandoned.
                Dialog dialog = new AlertDialog.Builder(getActivity())
                        .setTitle(R.string.privacyPolicyTitle)
                        .setMessage(R.string.privacyPolicyAcceptanceRequiredMessage)
                        .setNeutralButton(R.string.okBtnLabel, null)
                        .create();
                dialog.show();
                return;
            }
        }

        // valid() also fills every *Value field used below, so it must run before the User is
        // built.
        if (valid()) {
            user.setEmail(emailValue);
            user.setPrefix(prefixValue);
            // Full name is the trimmed first and last names joined by one space; for example,
            // "Ann" and "Lee" give "Ann Lee".
            user.setName(firstNameValue + " " + lastNameValue);
            user.setFirstName(firstNameValue);
            user.setLastName(lastNameValue);
            // The email doubles as the username, and the later LoginTask signs in with that email.
            user.setUsername(emailValue);
            user.setPassword(passwordValue);

            user.setPhone(phoneNumberValue);
            user.setAltPhone(altPhoneNumberValue);

            user.setNewsletter(newsletterToggle.isChecked());
            user.setHelpEachOther(helpEachOtherToggle.isChecked());

            user.setGender(genderValue);
            user.setDonateNumber(donatorNumberValue);

            // A Vehicle is always attached, even when all five fields are empty strings.
            Vehicle vehicle = new Vehicle();
            vehicle.setRegistration(vehicleRegistrationValue);
            vehicle.setTrailerRegistration(vehicleTrailerRegistrationValue);
            vehicle.setMake(vehicleMakeValue);
            vehicle.setModel(vehicleModelValue);
            vehicle.setColour(vehicleColourValue);
            user.setVehicle(vehicle);
            // Call permissions are not sent when saving the account
            Boolean beNull = null;
            user.setCallPermOptIn(beNull);

            if(editMode){
                // Edit mode sends an update request. The progress dialog cannot be cancelled, so
                // the user waits for the task to finish.
                UpdateMemberRequest updateMemberRequest = UpdateMemberRequest.from(user);
                ProgressDialog progressDialog = new ProgressDialog(getActivity());
                progressDialog.setMessage(getString(R.string.updatingAccount));
                progressDialog.setCancelable(false);
                UpdateMemberTask updateMemberTask = new UpdateMemberTask(getActivity(), new PostActionCommand<User>() {
                    @Override
                    public void onError(String message) {
                        showGenericErrorMessage();
                    }

                    @Override
                    public void onError(HttpStatus statusCode, String responseBody) {
                        showGenericErrorMessage();
                    }

                    @Override
                    public void executeAction(User user) {
                        // The server's returned user replaces the application's signed-in user
                        // before listeners are told and the screen closes.
                        DelphinusApplication.setUser(user);
                        // Notify local listeners that the account was updated
                        LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(ManageAccountFragment.this.getContext());
                        Intent intent = new Intent("jalmeria.BROADCAST_ACCOUNT_UPDATED");
                        localBroadcastManager.sendBroadcast(intent);

                        getActivity().finish();
                    }
                }, progressDialog, updateMemberRequest);
                updateMemberTask.execute();
            }else {
                // Registration is two steps: create the account, and then, only on success, sign
                // in with the same email and password.
                CreateUserTask task = new CreateUserTask(getActivity(), RegisterUserRequest.from(user), new PostActionCommand<Void>() {
                    @Override
                    public void onError(String message) {
                        showAlertDialog(R.string.genericErrorTitle, R.string.genericErrorMessage);
                    }

                    @Override
                    public void onError(HttpStatus statusCode, String responseBody) {
                        // HTTP 409 Conflict is reported as an existing username; every other
                        // status gets the generic error.
                        if (HttpStatus.CONFLICT.equals(statusCode)) {
                            showAlertDialog(R.string.registrationErrorTitle, R.string.userNameExists);
                        } else {
                            showAlertDialog(R.string.genericErrorTitle, R.string.genericErrorMessage);
                        }

                    }

                    @Override
                    public void executeAction(Void result) {
                        // The create task returns no user, so a separate login is needed to obtain
                        // one.
                        LoginTask loginTask = new LoginTask(getActivity(),
                                user.getEmail(),
                                passwordValue,
                                new PostActionCommand<User>() {
                                    @Override
                                    public void onError(String message) {
                                        showAlertDialog(message);
                                    }

                                    @Override
                                    public void onError(HttpStatus statusCode, String responseBody) {
                                        showAlertDialog(R.string.loginErrorTitle, R.string.loginErrorMessage);
                                    }

                                    @Override
                                    public void executeAction(User result) {
                                        // After login the credentials are stored in AppPreferences
                                        // and the launch activity starts with a
                                        // NEW_USER_REGISTRATION flag.
                                        DelphinusApplication.setUser(result);
                                        AppPreferences prefs = AppPreferences.getInstance();
                                        prefs.put("DELPHINUS_USERNAME", user.getEmail());
                                        prefs.put("DELPHINUS_PASSWORD", passwordValue);

                                        Intent intent = new Intent(getContext(),DelphinusApplication.launch());
                                        intent.putExtra("NEW_USER_REGISTRATION", true);
                                        startActivity(intent);
                                        getActivity().finish();
                                    }
                                },
                                getString(R.string.creatingUser));
                        loginTask.execute();
                    }
                }, getString(R.string.creatingUser));
                task.execute();
            }
        }
    }

    /**
     * Copies the form into the *Value fields, marks each failing field with setError, and shows
     * every message in one dialog. Returns true only when no message was collected.
     */
    private boolean valid() {

        emailValue = email.getText().toString().trim();
        passwordValue = password.getText().toString().trim();
        // The repeat password is read without trimming, unlike the password.
        repeatPasswordValue = repeatPassword.getText().toString();
        if(prefixSpinner.getVisibility() == View.VISIBLE) {
            prefixValue = (String) prefixSpinner.getSelectedItem();
        }
        firstNameValue = firstName.getText().toString().trim();
        lastNameValue = lastName.getText().toString().trim();
        genderValue = GenderEnum.byIndex(genderSpinner.getSelectedItemPosition());
        phoneNumberValue = phoneNumber.getText().toString().trim();

        altPhoneNumberValue = altPhoneNumber.getText().toString().trim();

        extendedAddressValue = extendedAddress.getText().toString().trim();
        donatorNumberValue = donatorNumber.getText().toString().trim();

        vehicleRegistrationValue = vehicleRegistration.getText().toString().trim();
        vehicleTrailerRegistrationValue = vehicleTrailerRegistration.getText().toString().trim();
        vehicleMakeValue = vehicleMake.getText().toString().trim();
        vehicleModelValue = vehicleModel.getText().toString().trim();
        vehicleColourValue = vehicleColour.getText().toString().trim();

        // Messages start with a newline, apart from the empty-email one; trimming before display
        // removes the leading break. For example, "\nA\nB" is shown as "A\nB".
        StringBuffer buf = new StringBuffer();
        // Don't validate email or password if editMode is true
        if (!editMode) {
            if (TextUtils.isEmpty(emailValue)) {
                String error = requiredFieldErrorMessage(emailHint);
                email.setError(error);
                buf.append(error);
            } else if (!Patterns.EMAIL_ADDRESS.matcher(emailValue).matches()) {
                String incorrectEmail = getString(R.string.inncorrectEmail);
                addError(buf, incorrectEmail);
                email.setError(incorrectEmail);
            }
            validatePassword(buf);
        }
        // Names and phone are checked in both modes. The phone must be non-empty and must match
        // the platform phone pattern.
        if (TextUtils.isEmpty(firstNameValue)) {
            String error = requiredFieldErrorMessage(firstNameHint);
            firstName.setError(error);
            addError(buf, error);
        }
        if (TextUtils.isEmpty(lastNameValue)) {
            String error = requiredFieldErrorMessage(lastNameHint);
            lastName.setError(error);
            addError(buf, error);
        }
        if (TextUtils.isEmpty(phoneNumberValue)) {
            String error = requiredFieldErrorMessage(phoneNumberHint);
            phoneNumber.setError(error);
            addError(buf, error);
        } else if (!Patterns.PHONE.matcher(phoneNumberValue).matches()) {
            String incorrectPhoneNumber = getString(R.string.incorrectPhoneNumber);
            phoneNumber.setError(incorrectPhoneNumber);
            addError(buf, incorrectPhoneNumber);
        }
        String error = buf.toString();
        boolean isValid;
        if (TextUtils.isEmpty(error)) {
            isValid = true;
        } else {
            // Shows every collected message in one dialog rather than stopping at the first.
            showAlertDialog(error.trim());
            isValid = false;
        }
        return isValid;
    }

    /**
     * Checks in order: both fields present, at least 8 characters, only letters or digits, then
     * equality. Only the first failing check adds a message; for example, "abc 1234" fails on the
     * space, and "abc12345" passes.
     */
    private void validatePassword(StringBuffer buf) {
        if (TextUtils.isEmpty(passwordValue) || TextUtils.isEmpty(repeatPasswordValue)) {
            String error = requiredFieldErrorMessage(passwordHint);
            password.setError(error);
            addError(buf, error);
        } else if (passwordValue.length() < 8) {
            String passwordLength = getString(R.string.passwordLength);
            addError(buf, passwordLength);
            password.setError(passwordLength);
        } else {
            // must be alpha numeric
            char[] pwChars = passwordValue.toCharArray();
            boolean containsAlphaNumeric = true;
            String passwordAlphaNumeric = getString(R.string.passwordAlphanumeric);
            for (int i = 0; i < pwChars.length; i++) {
                // Character.isLetterOrDigit accepts any Unicode letter or digit, so accented
                // letters pass and spaces or punctuation fail.
                if (!Character.isLetterOrDigit(pwChars[i])) {
                    addError(buf, passwordAlphaNumeric);
                    password.setError(passwordAlphaNumeric);
                    containsAlphaNumeric = false;
                    break;
                }
            }
            if (containsAlphaNumeric) {
                if (!TextUtils.equals(passwordValue, repeatPasswordValue)) {
                    String passwordsDontMatch = getString(R.string.passwordsDontMatch);
                    addError(buf, passwordsDontMatch);
                    password.setError(passwordsDontMatch);
                    repeatPassword.setError(passwordsDontMatch);
                }
            }

        }
    }

    /**
     * Same rule chain as validatePassword, but the new-password text is read straight from the
     * widgets and is not trimmed.
     */
    private void validateChangePassword(StringBuffer buf) {
        String newPasswordStr = newPassword.getText().toString();
        if (TextUtils.isEmpty(newPasswordStr) || TextUtils.isEmpty(repeatNewPassword.getText().toString())) {
            String error = requiredFieldErrorMessage(passwordHint);
            newPassword.setError(error);
            addError(buf, error);
        } else if (newPasswordStr.length() < 8) {
            String passwordLength = getString(R.string.passwordLength);
            addError(buf, passwordLength);
            newPassword.setError(passwordLength);
        } else {
            // must be alpha numeric
            char[] pwChars = newPasswordStr.toCharArray();
            boolean containsAlphaNumeric = true;
            String passwordAlphaNumeric = getString(R.string.passwordAlphanumeric);
            for (int i = 0; i < pwChars.length; i++) {
                if (!Character.isLetterOrDigit(pwChars[i])) {
                    addError(buf, passwordAlphaNumeric);
                    newPassword.setError(passwordAlphaNumeric);
                    containsAlphaNumeric = false;
                    break;
                }
            }
            if (containsAlphaNumeric) {
                if (!TextUtils.equals(newPasswordStr, repeatNewPassword.getText().toString())) {
                    String passwordsDontMatch = getString(R.string.passwordsDontMatch);
                    addError(buf, passwordsDontMatch);
                    newPassword.setError(passwordsDontMatch);
                    repeatNewPassword.setError(passwordsDontMatch);
                }
            }
        }
    }

    /**
     * Validates the change-email panel in order: present, well formed, then equal to the
     * confirmation. No field error marks are set, so only the dialog reports the problem.
     */
    private void validateChangeEmail(StringBuffer buf) {
        String emailValue = newEmail.getText().toString();
        String confirmEmailValue = confirmNewEmail.getText().toString();
        if (TextUtils.isEmpty(emailValue)) {
            String error = requiredFieldErrorMessage(emailHint);
            buf.append(error);
        } else if (!Patterns.EMAIL_ADDRESS.matcher(emailValue).matches()) {
            String incorrectEmail = getString(R.string.inncorrectEmail);
            addError(buf, incorrectEmail);
        } else if (!emailValue.equals(confirmEmailValue)) {
            String incorrectEmail = getString(R.string.noEmailMatch);
            addError(buf, incorrectEmail);
        }
    }

    /**
     * The newline goes before each message so that messages stack as lines in the dialog.
     */
    private void addError(StringBuffer buf, String string) {
        buf.append("\n");
        buf.append(string);
    }

    private String requiredFieldErrorMessage(String emailHint) {
        return getStandardActivityBehaviour().requiredFieldErrorMessage(emailHint);
    }


    /**
     * The View parameter is not read; it simply goes back to the login screen.
     */
    public void cancel(View view) {
        getStandardActivityBehaviour().goToLoginScreen();
    }


    /**
     * Closes whichever overlay is visible, checking the vehicle panel, then change password, then
     * change email. With none open it leaves: to the login screen during registration, or by
     * finishing the activity in edit mode. It always returns true.
     */
    public boolean doOnBackPressed() {
        if(vehicleRegistrationLayout.getVisibility() == View.VISIBLE) {
            // Discards vehicle edits by restoring the values saved when the panel opened, or by
            // the last valid() call.
            vehicleRegistration.setText(vehicleRegistrationValue);
            vehicleTrailerRegistration.setText(vehicleTrailerRegistrationValue);
            vehicleMake.setText(vehicleMakeValue);
            vehicleModel.setText(vehicleModelValue);
            vehicleColour.setText(vehicleColourValue);
            hideVehicleLayout();
        } else if(changePasswordLayout.getVisibility() == View.VISIBLE) {
            changePasswordLayout.setVisibility(View.GONE);
            scrollView.setVisibility(View.VISIBLE);
            if (currentMainViewFocus != null) {
                currentMainViewFocus.requestFocus();
            }
        } else if(changeEmailLayout.getVisibility() == View.VISIBLE) {
            changeEmailLayout.setVisibility(View.GONE);
            scrollView.setVisibility(View.VISIBLE);
            if (currentMainViewFocus != null) {
                currentMainViewFocus.requestFocus();
            }
        } else if(!editMode) {
            getStandardActivityBehaviour().goToLoginScreen();
        } else {
            getActivity().finish();
        }
        //returns true if backpress handled, otherwise false
        return true;
    }

    /**
     * Saves the vehicle panel's focus for the next opening. It then returns focus to the main-form
     * widget saved by addVehicleDetails.
     */
    private void hideVehicleLayout() {
        currentVehicleViewFocus = getActivity().getWindow().getCurrentFocus();
        vehicleRegistrationLayout.setVisibility(View.GONE);
        scrollView.setVisibility(View.VISIBLE);
        currentMainViewFocus.requestFocus();
    }

    /**
     * Shows the email usage text, formatted with the client acronym, in a dismissable dialog.
     */
    public void howEmailUsed(View view) {
        FlurryAgentUtils.logEvent("DeleteAccountButton", ImmutableMap.<String,String>builder().put("Action","Pressed").put("CurrentScreen", "AccountDetailsScreen").build());
        AlertDialog dialog = new AlertDialog.Builder(getActivity())
                .setTitle(R.string.howEmailUsed)
                .setMessage(String.format(howEmailUsedMessage, clientNameAcronym))
                .setNeutralButton(R.string.OK, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                }).create();
        dialog.show();

    }

    public void howMobileUsed(View view) {
        AlertDialog dialog = new AlertDialog.Builder(getActivity())
                .setTitle(R.string.howMobileUsed)
                .setMessage(String.format(howMobileUsedMessage, clientNameAcronym))
                .setNeutralButton(R.string.OK, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                }).create();
        dialog.show();
    }

    /**
     * Snapshots the current vehicle values so cancelling can restore them. It then swaps the
     * scroll view for the vehicle panel. The first opening focuses the registration field, and
     * later openings focus the widget saved by hideVehicleLayout.
     */
    public void addVehicleDetails(View view) {
        FlurryAgentUtils.logEvent("VehicleDetailsScreen", ImmutableMap.<String,String>builder().put("Action","Viewed").build());
        vehicleRegistrationValue = vehicleRegistration.getText().toString().trim();
        vehicleTrailerRegistrationValue = vehicleTrailerRegistration.getText().toString().trim();
        vehicleMakeValue = vehicleMake.getText().toString().trim();
        vehicleModelValue = vehicleModel.getText().toString().trim();
        vehicleColourValue = vehicleColour.getText().toString().trim();

        currentMainViewFocus = getActivity().getWindow().getCurrentFocus();
        scrollView.setVisibility(View.GONE);
        vehicleRegistrationLayout.setVisibility(View.VISIBLE);
        if(currentVehicleViewFocus == null) {
            currentVehicleViewFocus = vehicleRegistration;
        }
        currentVehicleViewFocus.requestFocus();
    }

    /**
     * Runs when the fragment is inflated from XML, before onActivityCreated. Index 0 is the first
     * attribute of the ManageAccountFragment styleable, and the array is recycled once read.
     */
    @Override
    public void onInflate(Activity activity, AttributeSet attrs, Bundle savedInstanceState) {
        super.onInflate(activity, attrs, savedInstanceState);
        TypedArray typedArray = activity.obtainStyledAttributes(attrs, R.styleable.ManageAccountFragment);
        editMode = typedArray.getBoolean(0, false);
        typedArray.recycle();
    }

    /**
     * Dialog helpers delegate to the host activity.
     */
    private void showAlertDialog(int theTitle, int theMessage) {
        getStandardActivityBehaviour().showAlertDialog(theTitle, theMessage);
    }

    private void showAlertDialog(String theMessage) {
        getStandardActivityBehaviour().showAlertDialog(theMessage);
    }

    private void showGenericErrorMessage() {
        getStandardActivityBehaviour().showGenericErrorMessage();
    }

    /**
     * Saves the main form's focus so that a success or back press can restore it, and then shows
     * the change-email panel.
     */
    public void showChangeEmailView(View view) {
        currentMainViewFocus = getActivity().getWindow().getCurrentFocus();
        scrollView.setVisibility(View.GONE);
        changeEmailLayout.setVisibility(View.VISIBLE);
        FlurryAgentUtils.logEvent("ChangeEmailScreen", ImmutableMap.<String, String>builder().put("Action", "Viewed").build());
        FlurryAgentUtils.logEvent("ChangeEmailButton", ImmutableMap.<String,String>builder().put("Action","Pressed").put("CurrentScreen", "AccountDetailsScreen").build());
    }

    /**
     * Validates the new email and confirmation; only when no message was collected does it send
     * the new address in ChangeEmailTask.
     */
    public void saveChangeEmail(View view) {
        StringBuffer validationBuffer = new StringBuffer();
        validateChangeEmail(validationBuffer);
        String error = validationBuffer.toString();
        if (TextUtils.isEmpty(error)) {
            ProgressDialog progressDialog = new ProgressDialog(getActivity());
            progressDialog.setMessage(getString(R.string.changingEmail));
            progressDialog.setCancelable(false);
            ChangeEmailTask changeEmailTask = new ChangeEmailTask(getActivity(), new PostActionCommand<Void>() {
                @Override
                public void onError(String message) {
                    showGenericErrorMessage();
                }

                @Override
                public void onError(HttpStatus statusCode, String responseBody) {
                    showGenericErrorMessage();
                }

                @Override
                public void executeAction(Void result) {
                    // On success the new address replaces the stored username, the signed-in
                    // user's email and the read-only email field. The panel inputs are read before
                    // they are cleared.
                    AppPreferences prefs = AppPreferences.getInstance();
                    User user = DelphinusApplication.getSignedInUser();
                    prefs.setUsername(newEmail.getText().toString());
                    user.setEmail(newEmail.getText().toString());
                    email.setText(newEmail.getText().toString());

                    changeEmailLayout.setVisibility(View.GONE);
                    scrollView.setVisibility(View.VISIBLE);
                    currentMainViewFocus.requestFocus();
                    newEmail.setText("");
                    confirmNewEmail.setText("");

                    Dialog dialog = new AlertDialog.Builder(getActivity())
                            .setTitle(R.string.emailUpdatedSuccess)
                            .setMessage(R.string.emailUpdatedSuccessMessage)
                            .setNeutralButton(R.string.OK, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            }).create();
                    dialog.show();
                }
            }, progressDialog, newEmail.getText().toString());
            changeEmailTask.execute();

        } else {
            showAlertDialog(error.trim());
        }
    }

    /**
     * Same swap as the change-email panel, with focus moved to the old-password field.
     */
    public void showChangePasswordView(View view) {
        currentMainViewFocus = getActivity().getWindow().getCurrentFocus();
        scrollView.setVisibility(View.GONE);
        changePasswordLayout.setVisibility(View.VISIBLE);
        oldPassword.requestFocus();
        FlurryAgentUtils.logEvent("ChangePasswordScreen", ImmutableMap.<String, String>builder().put("Action", "Viewed").build());
        FlurryAgentUtils.logEvent("ChangePasswordButton", ImmutableMap.<String,String>builder().put("Action","Pressed").put("CurrentScreen", "AccountDetailsScreen").build());
    }

    /**
     * Validates the new password pair, and only then sends the old and new passwords in
     * ChangePasswordTask.
     */
    public void saveChangePassword(View view) {
        StringBuffer validationBuffer = new StringBuffer();
        validateChangePassword(validationBuffer);
        String error = validationBuffer.toString();
        if (TextUtils.isEmpty(error)) {
            ProgressDialog progressDialog = new ProgressDialog(getActivity());
            progressDialog.setMessage(getString(R.string.changingPassword));
            progressDialog.setCancelable(false);
            ChangePasswordTask changePasswordTask = new ChangePasswordTask(getActivity(), new PostActionCommand<Void>() {
                @Override
                public void onError(String message) {
                    showGenericErrorMessage();
                }

                @Override
                public void onError(HttpStatus statusCode, String responseBody) {
                    // HTTP 401 Unauthorized is treated as a wrong old password; all other errors
                    // get the generic message.
                    if (HttpStatus.UNAUTHORIZED.equals(statusCode)) {
                        Dialog dialog = new AlertDialog.Builder(getActivity())
                                .setTitle(R.string.changePasswordError)
                                .setMessage(R.string.incorrectPassword)
                                .setNeutralButton(R.string.OK, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                    }
                                }).create();
                        dialog.show();
                    } else {
                        showGenericErrorMessage();
                    }

                }

                @Override
                public void executeAction(Void result) {
                    // The stored password is replaced with the new one before all three password
                    // inputs are cleared.
                    AppPreferences prefs = AppPreferences.getInstance();
                    prefs.setPassword(newPassword.getText().toString());

                    changePasswordLayout.setVisibility(View.GONE);
                    scrollView.setVisibility(View.VISIBLE);
                    currentMainViewFocus.requestFocus();
                    newPassword.setText("");
                    repeatNewPassword.setText("");
                    oldPassword.setText("");

                    Dialog dialog = new AlertDialog.Builder(getActivity())
                        .setTitle(R.string.passwordUpdatedSuccess)
                        .setMessage(R.string.passwordUpdatedSuccessMessage)
                        .setNeutralButton(R.string.OK, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        }).create();
                    dialog.show();
                }
            }, progressDialog, oldPassword.getText().toString(), newPassword.getText().toString());
            changePasswordTask.execute();
        } else {
            showAlertDialog(error.trim());
        }
    }
    /**
     * Yes and No act as one choice. The pressed toggle is made non-clickable so it cannot be
     * unchecked, and the other is cleared and re-enabled.
     */
    public void callPermissionYes(View view) {
        callPermissionNo.setChecked(false);
        callPermissionNo.setClickable(true);
        callPermissionYes.setClickable(false);
    }

    public void callPermissionNo(View view) {
        callPermissionYes.setChecked(false);
        callPermissionYes.setClickable(true);
        callPermissionNo.setClickable(false);
    }

    /**
     * Accepting keeps the edited vehicle text in the widgets, and the next valid() call reads it.
     */
    public void okVehicle() {
        hideVehicleLayout();
    }

    /**
     * Cancelling goes through doOnBackPressed, which restores the snapshot while the vehicle panel
     * is visible.
     */
    public void cancelVehicle() {
        doOnBackPressed();
    }

    /**
     * Plain cast of the host activity; a host that does not implement the interface throws
     * ClassCastException here.
     */
    private StandardActivityBehaviour getStandardActivityBehaviour() {
        return (StandardActivityBehaviour) getActivity();
    }
}
