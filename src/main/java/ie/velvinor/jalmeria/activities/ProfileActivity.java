/*
 * Shows the profile menu, which opens sub-screens, and runs the account deletion flow. doCreate
 * binds the views and strings, attaches touch feedback to the option rows, fills the app name into
 * the delete warning and hides the manage-devices row. launchActivity receives a clicked view and
 * starts the screen matching its id, or switches to the delete confirmation for the delete button.
 * deleteAccount checks the password and runs a background task that deletes the member remotely
 * and wipes local data. On success it opens the login screen and sends a local logout broadcast;
 * back navigation first leaves the confirmation before closing the activity.
 */
package ie.velvinor.jalmeria.activities;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.joanzapata.iconify.widget.IconTextView;

import ie.velvinor.delphinus.activity.DelphinusRoboSherlockActivity;
import ie.velvinor.delphinus.activity.LoginActivity;
import ie.velvinor.delphinus.activity.TripHistoryActivity;
import ie.velvinor.delphinus.command.PostActionCommand;
import ie.velvinor.delphinus.repository.AppPreferences;
import ie.velvinor.delphinus.task.DelphinusRoboAsyncTask;
import ie.velvinor.delphinus.ui.assistant.Assistable;
import ie.velvinor.delphinus.view.TypefacedEditTextView;
import ie.velvinor.jalmeria.flurry.FlurryAgentUtils;

import org.roboguice.shaded.goole.common.collect.ImmutableMap;
import org.springframework.http.HttpStatus;

import jalmeria.R;

public class ProfileActivity extends DelphinusRoboSherlockActivity implements View.OnTouchListener, Assistable {

    /**
     * Assigned to helpScreenName in doCreate.
     */
    public static final String HELP_SCREEN_PROFILE = "HELP_SCREEN_PROFILE";

    private LinearLayout vesselAndCraftsOption;
    private LinearLayout emergencyContactsOption;
    private LinearLayout manageDevicesOption;
    private LinearLayout accountDetailsOption;
    private LinearLayout tripHistoryOption;
    private Button deleteAccountOption;

    private LinearLayout confirmDeleteLayout;
    private TypefacedEditTextView enterDeletePassword;

    /**
     * Loaded in initializeResources; passwordHint names the missing field in the required-field
     * error from deleteAccount.
     */
    private String passwordHint;
    private String appName;

    private TextView deleteWarningMessage;

    /**
     * Hidden while the delete confirmation is showing; onBackPressed uses its visibility to decide
     * whether to finish.
     */
    RelativeLayout viewContainer;


    @Override
    protected boolean doInitialiseHelpScreen() {
        return false;
    }

    /**
     * Every lookup needs the layout set by doSetContentView; an id missing from the layout leaves
     * its field null.
     */
    private void initializeView(){
        viewContainer= (RelativeLayout) findViewById(R.id.viewContainer);
        vesselAndCraftsOption = (LinearLayout) findViewById(R.id.vesselAndCraftsOption);
        emergencyContactsOption = (LinearLayout) findViewById(R.id.emergencyContactsOption);
        manageDevicesOption = (LinearLayout) findViewById(R.id.manageAssetsOption);
        accountDetailsOption = (LinearLayout) findViewById(R.id.accountDetailsOption);
        tripHistoryOption = (LinearLayout) findViewById(R.id.tripHistoryOption);
        deleteAccountOption = (Button)findViewById(R.id.deleteAccountOption);
        confirmDeleteLayout = (LinearLayout) findViewById(R.id.confirmDeleteLayout);
        enterDeletePassword = (TypefacedEditTextView) findViewById(R.id.enterDeletePassword);
        deleteWarningMessage = (TextView) findViewById(R.id.deleteWarningMessage);
    }

    private void  initializeResources(){
        passwordHint = getResources().getString(R.string.password);
        appName = getResources().getString(R.string.app_name);
    }

    @Override
    protected void clearAppAssistant() {
    }

    @Override
    public boolean ignoreNullUser(){
        return false;
    }

    @Override
    protected boolean doOnBackPressed() {
        return false;
    }

    @Override
    public void doSetContentView() {
        setContentView(R.layout.activity_profile_layout);
    }

    @Override
    public boolean doOnNavigationItemSelected(int itemPosition, long itemId) {
        return false;
    }

    @Override
    public void doCreate(Bundle savedInstanceState) {
        initializeView();
        initializeResources();

        // The five option rows get chevron feedback from onTouch. The delete button is left out
        // because onTouch expects a child tagged chevron.
        vesselAndCraftsOption.setOnTouchListener(this);
        emergencyContactsOption.setOnTouchListener(this);
        manageDevicesOption.setOnTouchListener(this);
        accountDetailsOption.setOnTouchListener(this);
        tripHistoryOption.setOnTouchListener(this);

        // The layout text serves as a format pattern with the app name filled in; if it holds no
        // format specifier, it is left as it is.
        deleteWarningMessage.setText(String.format(deleteWarningMessage.getText().toString(), appName));

        helpScreenName = HELP_SCREEN_PROFILE;
        flurryEvent = "MyProfileScreen";

        manageDevicesOption.setVisibility(View.GONE);
    }

    @Override
          public boolean doCreateOptionsMenu(Menu menu) {
        return true;
    }

    @Override
    public void doOnRestoreInstanceState(Bundle savedInstanceState) {
    }

    /**
     * Each navigation branch except the assets one logs a Flurry event carrying flurryEvent as the
     * current screen. The delete branch sets no intent, so nothing is started after the
     * confirmation is shown.
     */
    public void launchActivity(View view){
        Intent activityIntent = null;
        if (view.getId() == R.id.vesselAndCraftsOption){
            FlurryAgentUtils.logEvent("VesselListButton", ImmutableMap.builder().put("Action", "Pressed").put("CurrentScreen", flurryEvent).build());
            activityIntent = new Intent(this, VesselListActivity.class);
        } else if (view.getId() == R.id.emergencyContactsOption){
            FlurryAgentUtils.logEvent("EmergencyContactListButton", ImmutableMap.builder().put("Action", "Pressed").put("CurrentScreen", flurryEvent).build());
            activityIntent = new Intent(this, EmergencyContactsActivity.class);
        } else if (view.getId() == R.id.manageAssetsOption){
            activityIntent = new Intent(this, AssetsActivity.class);
        } else if (view.getId() == R.id.accountDetailsOption){
            FlurryAgentUtils.logEvent("AccountDetailsButton", ImmutableMap.builder().put("Action", "Pressed").put("CurrentScreen", flurryEvent).build());
            activityIntent = new Intent(this, ManageAccountActivity.class);
        } else if (view.getId() == R.id.tripHistoryOption){
            FlurryAgentUtils.logEvent("TripHistoryButton", ImmutableMap.builder().put("Action", "Pressed").put("CurrentScreen", flurryEvent).build());
            activityIntent = new Intent(this, TripHistoryActivity.class);
        } else if (view.getId() == R.id.deleteAccountOption){
            showDeleteConfirmation(view);
        } else {
            // Any id not matched above falls back to the emergency contacts screen, logged under
            // the same event name.
            FlurryAgentUtils.logEvent("EmergencyContactListButton", ImmutableMap.builder().put("Action", "Pressed").put("CurrentScreen", flurryEvent).build());
            activityIntent = new Intent(this, EmergencyContactsActivity.class);
        }

        // Null only after the delete branch.
        if (activityIntent != null){
            startActivity(activityIntent);
        }
    }

    /**
     * Hides the option container and the delete button and shows the password prompt;
     * cancelDeleteAccount reverses these same three changes.
     */
    public void showDeleteConfirmation(View view) {
        viewContainer.setVisibility(View.GONE);
        deleteAccountOption.setVisibility(View.GONE);
        confirmDeleteLayout.setVisibility(View.VISIBLE);
        enterDeletePassword.requestFocus();
    }

    public void deleteAccount(View view) {
        // Confirm input
        if(TextUtils.isEmpty(enterDeletePassword.getText())) {
            showAlertDialog(requiredFieldErrorMessage(passwordHint));
        }
        else {
            // Make API call to delete account
            ProgressDialog progressDialog = new ProgressDialog(this);
            progressDialog.setMessage(getString(R.string.deletingAccount));
            // Not cancelable, so the user cannot dismiss the dialog while the deletion is running.
            progressDialog.setCancelable(false);

            new DelphinusRoboAsyncTask<Void>(this, new PostActionCommand() {
                @Override
                public void onError(String message) {
                    showGenericErrorMessage();
                }

                @Override
                public void onError(HttpStatus statusCode, String responseBody) {
                    // A 401 response is treated as a wrong password and gets its own dialog; every
                    // other status shows the generic error.
                    if(HttpStatus.UNAUTHORIZED.equals(statusCode)) {
                        Dialog dialog = new AlertDialog.Builder(ProfileActivity.this).setTitle(R.string.changePasswordError).setMessage(R.string.incorrectPassword).setNeutralButton(R.string.OK, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        }).create();
                        dialog.show();
                    }
                    else {
                        showGenericErrorMessage();
                    }
                }

                @Override
                public void executeAction(Object result) {
                    // On success the login screen is started, this activity finishes, and the
                    // logout broadcast goes to receivers registered with LocalBroadcastManager in
                    // this process.
                    Intent intent = new Intent(ProfileActivity.this, LoginActivity.class);
                    startActivity(intent);
                    finish();
                    Intent logoutBroadcast = new Intent();
                    logoutBroadcast.setAction("jalmeria.ACTION_LOGOUT");
                    LocalBroadcastManager.getInstance(ProfileActivity.this).sendBroadcast(logoutBroadcast);
                }
            }, progressDialog) {
                @Override
                public Void doCall() {
                    // Local data is wiped only after deleteMember returns, so if that call throws,
                    // the database and preferences stay intact.
                    serviceClient.deleteMember(enterDeletePassword.getText().toString());
                    tripDAO.dropDatabase(context);
                    AppPreferences preferenceHelper = AppPreferences.getInstance();
                    preferenceHelper.clearOnLogout();
                    return null;
                }
            }.execute();
        }
    }

    @Override
    public void onBackPressed() {
        // Back is handled here without calling super. From the confirmation it returns to the
        // menu; from the menu it finishes; if neither view is visible, nothing happens.
        if (confirmDeleteLayout.getVisibility() == View.VISIBLE) {
            cancelDeleteAccount();
        } else if (viewContainer.getVisibility() == View.VISIBLE) {
            finish();
        }
    }

    private void cancelDeleteAccount() {
        confirmDeleteLayout.setVisibility(View.GONE);
        viewContainer.setVisibility(View.VISIBLE);
        deleteAccountOption.setVisibility(View.VISIBLE);
    }


    @Override
    public boolean onTouch(View view, MotionEvent event) {
        // Only down, up and cancel are acted on; moves and other actions leave the chevron as it
        // is.
        int actionMasked = event.getAction();
        IconTextView chevronView = null;
        switch (actionMasked) {

            case MotionEvent.ACTION_DOWN:
                // findViewWithTag searches the row and its descendants, so every row wired to this
                // listener must contain an IconTextView tagged chevron.
                chevronView = (IconTextView) view.findViewWithTag("chevron");
                chevronView.setText("{icm-chevron-on}");
                break;
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP:
                chevronView = (IconTextView) view.findViewWithTag("chevron");
                chevronView.setText("{icm-chevron}");
                break;
        }

        // Returning false leaves the event unconsumed, so the row's click handling still runs
        // after the icon swap.
        return false;
    }
}
