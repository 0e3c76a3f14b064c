/*
 * Sets up an activity's toolbar and help menu item. setUp binds the toolbar, loads the stored
 * notification count, and draws a badge layout into a bitmap that becomes the navigation icon.
 * setNotificationCount saves a new count to the default shared preferences and redraws that icon.
 * createOptionsMenu adds a help item to activities that implement Assistable. Private helpers
 * build a version dialog, an email chooser, a logout flow and a generic OK/cancel dialog. setUp
 * must run before setNotificationCount, because the toolbar and badge views are null until then.
 */
package ie.velvinor.delphinus.internal;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.joanzapata.iconify.IconDrawable;

import ie.velvinor.delphinus.DelphinusApplication;
import ie.velvinor.delphinus.activity.DelphinusActivity;
import ie.velvinor.delphinus.activity.EULAViewerActivity;
import ie.velvinor.delphinus.activity.LoginActivity;
import ie.velvinor.delphinus.repository.AppPreferences;
import ie.velvinor.delphinus.ui.assistant.Assistable;
import ie.velvinor.delphinus.util.ActionBarHelper;
import ie.velvinor.delphinus.view.ActionBarItemOnTapListener;
import ie.velvinor.jalmeria.flurry.FlurryAgentUtils;
import ie.velvinor.jalmeria.fonts.IcoMoonIcons;

import org.roboguice.shaded.goole.common.collect.ImmutableMap;

import jalmeria.R;

public class DelphinusActionBar {

    private Toolbar toolbar;
    private String helpActionItem;
    private TextView countText;
    /**
     * setUp overwrites this starting value with the stored count, which defaults to 0 when none
     * was saved.
     */
    private int notificationCount = 2;
    private View countTextPanel;
    private AppCompatActivity activity;

    private void initializeView(Activity activity) {
        toolbar = (Toolbar) activity.findViewById(R.id.toolbar);
    }

    private void initializeResources(Activity activity) {
        helpActionItem = activity.getResources().getString(R.string.helpActionItem);
    }

    public void setUp(AppCompatActivity activity) {
        this.activity = activity;
        initializeView(activity);
        initializeResources(activity);

        // The count is read from the same key that setNotificationCount writes, so the badge
        // survives restarts.
        notificationCount = PreferenceManager.getDefaultSharedPreferences(DelphinusApplication.getContext()).getInt("NOTIFICATION_COUNT", 0);

        activity.setSupportActionBar(toolbar);
        // The toolbar must be installed as the support action bar first, because
        // getSupportActionBar is null until then.
        toolbar.setNavigationIcon(buildBadgedNavigationIcon());
        activity.getSupportActionBar().setDisplayShowTitleEnabled(false);
        activity.getSupportActionBar().setDisplayUseLogoEnabled(true);
        activity.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        activity.getSupportActionBar().setLogo(R.drawable.launch_logo);
    }

    /**
     * Each call inflates a fresh layout and repoints countText and countTextPanel at it, so later
     * badge updates act on the latest icon's views.
     */
    private Drawable buildBadgedNavigationIcon() {
        // Inflate menu item layout and set values
        View view = LayoutInflater.from(activity).inflate(R.layout.counter_menuitem_layout, null);
        countText = (TextView) view.findViewById(R.id.notificationCount);
        countTextPanel = view.findViewById(R.id.counterValuePanel);
        // The badge must be filled in before measuring, because the panel hidden as GONE takes no
        // space and changes the measured size.
        displayNewBadgeCount(notificationCount);

        // Set measure specs to view and layout the view
        view.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        // UNSPECIFIED lets the view take its natural size, and it must be laid out before it can
        // be drawn into the cache.
        view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());

        // Make the bitmap from the view
        view.setDrawingCacheEnabled(true);
        view.setDrawingCacheQuality(View.DRAWING_CACHE_QUALITY_HIGH);
        Bitmap bitmap = Bitmap.createBitmap(view.getDrawingCache());
        view.setDrawingCacheEnabled(false);

        return new BitmapDrawable(activity.getResources(), bitmap);
    }

    public void setNotificationCount(int notificationCount) {
        this.notificationCount = notificationCount;
        // This updates the previous icon's views, then rebuilding the icon below applies the same
        // count to a newly inflated layout.
        displayNewBadgeCount(notificationCount);
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(DelphinusApplication.getContext());
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putInt("NOTIFICATION_COUNT", notificationCount);
        // commit writes synchronously and blocks until the value is stored.
        editor.commit();
        // The navigation icon is a static bitmap, so a new one must be drawn for the changed count
        // to appear.
        toolbar.setNavigationIcon(buildBadgedNavigationIcon());
    }

    private void displayNewBadgeCount(int notificationCount) {
        // Only exactly 0 hides the badge; any other value, negative included, is shown as text.
        if (notificationCount == 0) {
            countTextPanel.setVisibility(View.GONE);
        } else {
            countTextPanel.setVisibility(View.VISIBLE);
            countText.setText("" + notificationCount);
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            // The menu is rebuilt through the helper on API 11 and above only.
            ActionBarHelper.refreshActionBarMenu(activity);
        }
    }

    /**
     * Only activities that implement Assistable get a help item; for all others the menu is left
     * unchanged.
     */
    public void createOptionsMenu(Menu menu, final Activity activity) {

        if(activity instanceof Assistable) {
            IconDrawable helpIcoDrawable = new IconDrawable(activity, IcoMoonIcons.icm_help);
            helpIcoDrawable.colorRes(R.color.white);
            helpIcoDrawable.actionBarSize();

            menu.add(helpActionItem)
                    .setIcon(helpIcoDrawable)
                    .setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                        @Override
                        public boolean onMenuItemClick(MenuItem item) {
                            // The click handler casts the activity to DelphinusActivity for the
                            // analytics screen name, so an Assistable activity of another type
                            // throws ClassCastException here.
                            FlurryAgentUtils.logEvent("HelpButton", ImmutableMap.builder().put("Action", "Pressed").put("CurrentScreen", ((DelphinusActivity) activity).getFlurryEvent()).build());
                            boolean displayHelp = true;
                            if (activity instanceof ActionBarItemOnTapListener) {
                                // An activity that implements the tap listener can veto the help
                                // display by returning false; other activities always allow it.
                                displayHelp = ((ActionBarItemOnTapListener) activity).onActionBarItemTap();
                            }

                            // Help stays hidden while the weather or pan pan overlay is visible,
                            // but the tap is still consumed by returning true.
                            if(displayHelp && !weatherOrPanPanVisible(activity)) {
                                ((Assistable)activity).displayHelp();
                            }
                            return true;

                        }
                    })

                    .setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
        }
    }

    /**
     * A container missing from the activity's layout counts as not visible, so activities without
     * these views always allow help.
     */
    private boolean weatherOrPanPanVisible(Activity activity) {
        boolean isVisible = false;
        // Help is not shown while the weather or pan pan view is visible
        final View weatherContainer = activity.findViewById(R.id.weatherContainer);
        if(weatherContainer != null && weatherContainer.getVisibility() == View.VISIBLE) {
            isVisible = true;
        }
        else {
            // The pan pan container is checked only when the weather container is not visible.
            final View panPanContainer = activity.findViewById(R.id.panPan);
            if(panPanContainer != null && panPanContainer.getVisibility() == View.VISIBLE) {
                isVisible = true;
            }

        }
        return isVisible;
    }

    private void showVersionDialog(final Activity activity) {
        AlertDialog.Builder versionDialogBuilder = new AlertDialog.Builder(activity);
        LayoutInflater adbInflater = LayoutInflater.from(activity);
        View versionDialogView = adbInflater.inflate(R.layout.version_dialog_layout, null);


        TextView endUserLicenceAgreement = (TextView) versionDialogView.findViewById(R.id.endUserLicenceTextView);

        TextView versionTextView = (TextView) versionDialogView.findViewById(R.id.versionTextView);
        String versionNameLabel = activity.getString(R.string.versionName);
        try {
            PackageInfo pinfo;
            pinfo = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0);
            // The version string resource is a format pattern with one placeholder that receives
            // the installed versionName.
            versionNameLabel = String.format(versionNameLabel, pinfo.versionName);
        } catch (PackageManager.NameNotFoundException e) {
            // If the package lookup fails, the label becomes "Unknown" instead of the formatted
            // resource.
            versionNameLabel = "Unknown";
        }

        versionTextView.setText(versionNameLabel);
        versionDialogBuilder.setView(versionDialogView);
        // show() returns the dialog, which the click listeners below keep so they can dismiss it
        // before leaving.
        final AlertDialog theDialog = versionDialogBuilder.show();

        endUserLicenceAgreement.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                theDialog.dismiss();
                Intent intent = new Intent(activity.getApplicationContext(), EULAViewerActivity.class);
                activity.startActivity(intent);
            }
        });


        Button cancelButton = (Button) versionDialogView.findViewById(R.id.versionDialogCancel);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                theDialog.dismiss();
            }
        });

        TextView monitoringStatementTextView = (TextView) versionDialogView.findViewById(R.id.monitoringStatement);
        final String monitoringEmailLink = activity.getString(R.string.monitoringEmailLink);
        // The email link is only attached when the resource string is non-empty; otherwise the
        // statement text is not clickable.
        if (monitoringEmailLink != null && monitoringEmailLink.length() > 0) {
            monitoringStatementTextView.setOnClickListener(new View.OnClickListener() {
                                                               @Override
                                                               public void onClick(View view) {
                                                                   contactJalmeRiaTeam(activity, monitoringEmailLink, activity.getString(R.string.app_name));
                                                               }
                                                           }

            );
        }

        TextView privacyStatement = (TextView) versionDialogView.findViewById(R.id.privacyStatement);

        String privacyStatementText = privacyStatement.getText().toString();
        Spannable privacyPolicySpannable = new SpannableString(privacyStatementText);
        // Colours the tail of the statement from length - 1 - privacyPolicyLength to the end, with
        // flag 33 (SPAN_EXCLUSIVE_EXCLUSIVE). For example, a 40-character text with length 14
        // colours indices 25 to 39. If the integer exceeds length - 1, the start is negative and
        // setSpan throws.
        privacyPolicySpannable.setSpan(new ForegroundColorSpan(Color.parseColor(activity.getString(R.string.jalmeRiaBlue))), privacyStatementText.length() - 1 - activity.getResources().getInteger(R.integer.privacyPolicyLength), privacyStatementText.length(), 33);
        privacyStatement.setText(privacyPolicySpannable);

        privacyStatement.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                theDialog.dismiss();
                Uri uri = Uri.parse(activity.getString(R.string.privacyCharterLink));
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                activity.startActivity(intent);
            }
        });
    }

    /**
     * Sends the email through a chooser so the user picks the mail app, with the recipient and
     * subject already filled in.
     */
    private void contactJalmeRiaTeam(Activity activity, String recipient, String subject) {

        Intent emailIntent = new Intent(Intent.ACTION_SEND);
        // The RFC 822 message MIME type asks for apps that handle email instead of any share
        // target.
        emailIntent.setType("message/rfc822");
        emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[]{recipient});
        emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, subject);

        activity.startActivity(Intent.createChooser(emailIntent, activity.getString(R.string.emailJalmeRiaChooserTitle)));
    }

    private void goToLoginScreen(Activity activity) {
        AppPreferences preferenceHelper = AppPreferences.getInstance();
        // Stored preferences are cleared before the login screen starts, so it opens without the
        // previous session's data.
        preferenceHelper.clearOnLogout();
        Intent intent = new Intent(activity.getApplicationContext(), LoginActivity.class);
        activity.startActivity(intent);

        Intent logoutBroadcast = new Intent();
        //Send local Broadcast
        logoutBroadcast.setAction("jalmeria.ACTION_LOGOUT");
        // This is a local broadcast, so only receivers registered in this process for
        // "jalmeria.ACTION_LOGOUT" get it.
        LocalBroadcastManager.getInstance(activity).sendBroadcast(logoutBroadcast);
    }

    /**
     * The neutral OK button runs the caller's listener, while cancel only dismisses; a null
     * listener still lets OK close the dialog.
     */
    private void showDialog(String theMessage, DialogInterface.OnClickListener neutralButtonListener, Activity activity) {
        Dialog dialog = new AlertDialog.Builder(activity)
                .setMessage(theMessage)
                .setNeutralButton(R.string.OK, neutralButtonListener)
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dialogInterface.dismiss();
                    }
                }).create();
        dialog.show();
    }

}
