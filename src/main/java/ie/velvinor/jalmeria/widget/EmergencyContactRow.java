/*
 * Vertical list row for one emergency contact, showing its name, its underlined phone number, an
 * active switch and a chevron that opens the contact's details. Tapping the number offers three
 * choices: cancel, send a verification SMS, or place a call. Flipping the switch updates the
 * contact object first. It then posts the whole contact list to the server in a background task,
 * and flips the switch back if that call fails. Touching elsewhere on the row logs two Flurry
 * events and then opens ManageContactActivity.
 */
package ie.velvinor.jalmeria.widget;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.support.v7.widget.SwitchCompat;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.joanzapata.iconify.widget.IconTextView;

import ie.velvinor.delphinus.activity.DelphinusActivity;
import ie.velvinor.delphinus.command.PostActionCommand;
import ie.velvinor.delphinus.domain.Ice;
import ie.velvinor.delphinus.domain.UpdateIceListRequest;
import ie.velvinor.delphinus.task.DelphinusRoboAsyncTask;
import ie.velvinor.jalmeria.activities.ManageContactActivity;
import ie.velvinor.jalmeria.flurry.FlurryAgentUtils;

import java.util.List;

import org.roboguice.shaded.goole.common.collect.ImmutableMap;
import org.springframework.http.HttpStatus;

import jalmeria.R;

public class EmergencyContactRow extends LinearLayout {

    /**
     * Replaced with a new dialog on each switch click and handed to the background task that runs
     * that click's request.
     */
    private ProgressDialog progressDialog;

    public EmergencyContactRow(Context context) {
        super(context);
    }

    public EmergencyContactRow(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public EmergencyContactRow(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * As EmergencyContactsAdapter calls it, ice is one of the entries in allIce, so a change to
     * its active flag is part of the list that is sent.
     */
    public EmergencyContactRow(Context context, final Ice ice, final List<Ice> allIce) {
        super(context);
        init(context, ice, allIce);
    }

    private void init(final Context context, final Ice ice, final List<Ice> allIce) {
        setOrientation(LinearLayout.VERTICAL);
        LayoutInflater.from(context).inflate(R.layout.emergency_contact_row, this, true);
        
        // Underline the phone number so it looks like a link
        SpannableString content = new SpannableString(ice.getPhone());
        content.setSpan(new UnderlineSpan(), 0, content.length(), 0);

        TextView phoneNumberTextView = (TextView) findViewById(R.id.phoneNumber);
        final SwitchCompat activeToggleButton = (SwitchCompat) findViewById(R.id.isActiveToggle);
        
        phoneNumberTextView.setText(content);
        phoneNumberTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog is built again on each tap of the number, so each tap shows a fresh
                // one for this contact.
                AlertDialog iceVerificationDialog = new AlertDialog.Builder(context)
                        .setMessage(R.string.iceVerificationOptionMessage)
                        .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                            
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        })
                        .setNeutralButton(R.string.iceVerificationSmsOption, new DialogInterface.OnClickListener() {
                            
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                // The phone number is parsed as a Uri and joined back as text
                                // after the sms: scheme, so the SMS app opens addressed to that
                                // number.
                                Intent smsIntent = new Intent(Intent.ACTION_VIEW, 
                                        Uri.parse("sms:" + Uri.parse(ice.getPhone())));
                                // The sms_body extra pre-fills the message from the
                                // iceSmsVerificationMessage string, whose format placeholder
                                // receives the contact's name.
                                smsIntent.putExtra("sms_body", 
                                        String.format(getResources().getString(R.string.iceSmsVerificationMessage), 
                                                ice.getName()));
                                context.startActivity(smsIntent);
                            }
                        })
                        .setPositiveButton(R.string.iceVerificationCallOption, new DialogInterface.OnClickListener() {
                            
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // ACTION_CALL dials directly and needs the CALL_PHONE permission.
                                // The package restricts the handler to the telecom package from
                                // API 21 (as PanPanPresenter.makeCall), to "com.android.phone" before.
                                Intent callIntent = new Intent(Intent.ACTION_CALL);
                                callIntent.setPackage(android.os.Build.VERSION.SDK_INT >= 21 ? "com.android.server.telecom" : "com.android.phone");
                                callIntent.setData(Uri.parse("tel:" + Uri.parse(ice.getPhone())));
                                context.startActivity(callIntent);
                            }
                        })
                        .create();
                
                iceVerificationDialog.show();
            }
        });
        
        // An OnClickListener fires only on user clicks, so setting the initial state from the
        // contact here sends no request.
        activeToggleButton.setChecked(ice.isActive());
        activeToggleButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The new state is written to the contact before the task runs, because doCall
                // builds its request from the objects in allIce.
                ice.setActive(activeToggleButton.isChecked());

                progressDialog = new ProgressDialog(context);
                new DelphinusRoboAsyncTask<Void>(context, new PostActionCommand<Void>() {
                    @Override
                    public void onError(String errorMessage) {
                        // On failure the switch is toggled back and its state copied to the
                        // contact, which restores the flag from before the click; for example, a
                        // failed attempt to deactivate leaves both the switch checked and the
                        // contact active again.
                        showUnableToCompleteOperationDialog();
                        activeToggleButton.toggle();
                        ice.setActive(activeToggleButton.isChecked());
                    }

                    @Override
                    public void onError(HttpStatus statusCode, String responseBody) {
                        // An HTTP error status gets the same rollback as a plain error message.
                        showUnableToCompleteOperationDialog();
                        activeToggleButton.toggle();
                        ice.setActive(activeToggleButton.isChecked());
                    }

                    @Override
                    public void executeAction(Void response) {
                        // On success only a toast naming the contact is shown, since the switch
                        // and the contact already hold the new state.
                        Toast.makeText(context, String.format(context.getString(R.string.updateIceActiveSuccessMessage), ice.getName()), Toast.LENGTH_LONG).show();
                    }
                }, progressDialog) {
                    @Override
                    public Void doCall() {
                        // Sends every contact in allIce, not just this one, in a single
                        // UpdateIceListRequest; nothing is read back and null is returned.
                        serviceClient.updateIceActive(new UpdateIceListRequest(allIce));
                        return null;
                    }
                }.execute();
            }
        });
        
        TextView contactName = (TextView) findViewById(R.id.contactName);
        contactName.setText(ice.getName());
        
        this.setOnTouchListener(new OnTouchListener() {
            
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Only ACTION_DOWN returns true, which claims the gesture so the row receives the
                // matching UP or CANCEL.
                boolean processed = false;
                switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN: {
                    IconTextView chevron = ((IconTextView) findViewWithTag("chevron"));
                    chevron.setText("{icm-chevron-on}");
                    processed = true;
                    break;
                }
                case MotionEvent.ACTION_UP: {
                    IconTextView chevron = ((IconTextView) findViewWithTag("chevron"));
                    chevron.setText("{icm-chevron}");
                    Intent viewContactIntent = new Intent(getContext(), ManageContactActivity.class);
                    
                    // Two analytics events are logged before the activity starts, and both carry
                    // the contact's reference id as ListItemID.
                    FlurryAgentUtils.logEvent("EditEmergencyContactScreen",
                            ImmutableMap.builder().put("Action", "Viewed")
                                    .put("ListItemID", ice.getReferenceId()).build());
                    
                    FlurryAgentUtils.logEvent("EmergencyContactDetailsButton",
                            ImmutableMap.builder().put("Action", "Pressed")
                                    .put("CurrentScreen", "EmergencyContatsListScreen")
                                    .put("ListItemID", ice.getReferenceId()).build());
                    
                    // The contact itself is passed as the jalmeria.EXTRA_EMERGENCY_CONTACT extra.
                    viewContactIntent.putExtra("jalmeria.EXTRA_EMERGENCY_CONTACT", ice);
                    getContext().startActivity(viewContactIntent);
                    break;
                }
                // A cancelled gesture restores the chevron and opens nothing.
                case MotionEvent.ACTION_CANCEL: {
                    ((IconTextView) findViewWithTag("chevron")).setText("{icm-chevron}");
                    break;
                }
                }
                return processed;
            }
        });
    }
    
    private void showUnableToCompleteOperationDialog() {
        // Delegates to the shared DelphinusActivity dialog, using this view's context.
        DelphinusActivity.showUnableToCompleteOperationDialog(getContext());
    }

    /**
     * Requires the inflated layout, so only rows built through the Ice constructor support it.
     */
    public void hideTopDivider() {
        findViewById(R.id.topDivider).setVisibility(View.GONE);
    }
}
