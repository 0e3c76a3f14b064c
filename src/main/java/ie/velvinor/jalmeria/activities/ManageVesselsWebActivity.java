/*
 * Hosts a WebView that loads the server's vessel registration page, either to add a vessel or,
 * when a vessel id is passed in, to edit one. Before loading, it clears the old cookies and sets
 * new ones scoped to the server URL: the server address, user id and role, the Basic token, the
 * language and, when editing, the vessel id. In-app navigation to the server's own scheme, host
 * and port carries the Authorization header, while other URLs load without it. File requests from
 * the page open a gallery or camera chooser, and onActivityResult answers whichever upload
 * callback is pending. When the page reports a saved vessel through the JavaScript bridge, the
 * activity logs in again to refresh the user's vessels, sets RESULT_OK and finishes.
 */
package ie.velvinor.jalmeria.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.Menu;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import ie.velvinor.delphinus.DelphinusApplication;
import ie.velvinor.delphinus.activity.DelphinusRoboSherlockActivity;
import ie.velvinor.delphinus.activity.LoginActivity;
import ie.velvinor.delphinus.command.PostActionCommand;
import ie.velvinor.delphinus.domain.User;
import ie.velvinor.delphinus.repository.AppPreferences;
import ie.velvinor.delphinus.task.LoginTask;
import ie.velvinor.delphinus.ui.assistant.Assistable;
import ie.velvinor.delphinus.util.BitmapUtils;
import ie.velvinor.jalmeria.annotation.Nullable;
import ie.velvinor.jalmeria.widget.JalmeRiaJSInterface;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;

import org.springframework.http.HttpBasicAuthentication;
import org.springframework.http.HttpStatus;
import org.springframework.util.FileCopyUtils;

import jalmeria.R;

public class ManageVesselsWebActivity extends DelphinusRoboSherlockActivity implements Assistable {
    private static final int INPUT_FILE_REQUEST_CODE = 1;
    /**
     * Request code for the image chooser; onActivityResult compares against it to tell the page's
     * upload results apart from other results.
     */
    private static final int FILECHOOSER_RESULTCODE   = 2;

    public static final String HELP_SCREEN_MANAGE_VESSELS = "HELP_SCREEN_MANAGE_VESSELS";
    /**
     * URL fragment that both opens the checklist view on the first load and marks, in
     * onPageFinished and doOnBackPressed, that the checklist is showing.
     */
    public static final String CHECKLIST_PAGE = "#ChecklistPage";

    private ProgressBar progressBar;
    /**
     * Upload callback from onShowFileChooser, used on Lollipop and later; at most one is kept, and
     * each one is answered with a Uri array or null and then cleared.
     */
    private ValueCallback<Uri[]> mFilePathCallback;
    /**
     * Upload callback from the openFileChooser overloads on older WebViews; it is answered with a
     * single Uri or null and then cleared.
     */
    private ValueCallback<Uri> mUploadMessage;
    private String mCameraPhotoPath;
    private Uri mCapturedImageURI;
    private String capturedImageFilePath;
    private File photoFile;
    private static final String CAMERA_DIR = "/dcim/";
    private String baseMobileServicesUrl;
    private String jalmeriaServerUrl;

    @Nullable
    private String vesselId;
    @Nullable
    private boolean showChecklistPage;

    private WebView webView;

    /**
     * Stays true until a page whose URL holds the checklist fragment finishes loading; a handled
     * back press sets it to true again.
     */
    private boolean onBasePage = true;

    @Override
    protected void clearAppAssistant() {
    }

    @Override
    public boolean ignoreNullUser() {
        return false;
    }

    @Override
    protected boolean doOnBackPressed() {
        // Example: the activity was opened without the checklist extra, the user moves to
        // vesselregistration.html#ChecklistPage and that load sets onBasePage to false; back then
        // runs vesselDetailsPage() in the page and returns true. Any other state returns false.
        boolean handled = false;
        if (webView.getUrl().contains(CHECKLIST_PAGE) && !showChecklistPage && !onBasePage) {
            webView.loadUrl("javascript:vesselDetailsPage()");
            handled = true;
            onBasePage = true;
        }
        return handled;
    }

    private void initializeView() {
        webView = (WebView) findViewById(R.id.webView);
        progressBar = (ProgressBar)findViewById(R.id.progressBar);
    }

    private void initializeResources() {
        jalmeriaServerUrl = getResources().getString(R.string.jalmeriaServerUrl);
        baseMobileServicesUrl = getResources().getString(R.string.baseUrl);

    }

    @Override
    public void doSetContentView() {
        setContentView(R.layout.activity_manage_vessels_layout);
    }

    @Override
    public void doCreate(Bundle savedInstanceState) {
        // Views and resource URLs must be set up first, because the cookie calls and WebView setup
        // below use webView and jalmeriaServerUrl.
        initializeView();

        initializeResources();

        helpScreenName = HELP_SCREEN_MANAGE_VESSELS;

        // Check to see if we have been passed a vessel id
        // (if we have, then this will indicate that we are editing a vessel
        // - otherwise this will indicate that we are adding a vessel).
        vesselId = getIntent().getStringExtra("jalmeria.EXTRA_VESSEL_ID");

        // Check to see if we have been passed a value to indicate if the checklist page should be displayed.
        showChecklistPage = getIntent().getBooleanExtra("jalmeria.EXTRA_CHECKLIST_PAGE", false);

        AppPreferences appPreferences = AppPreferences.getInstance();

        // The user is read without a null check; getUserId and getType are called on it below.
        final User user = DelphinusApplication.getSignedInUser();

        // Set the cookies for the authenticated user
        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.setAcceptCookie(true);
        // Clearing all cookies first means no value from an earlier session is left behind, for
        // example a jalmeriaVesselId from an edit, since that cookie is only set again when
        // editing.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            cookieManager.removeAllCookies(null);
        } else {
            cookieManager.removeAllCookie();
        }

        // Every cookie is scoped to jalmeriaServerUrl, so only that server's pages receive them.
        cookieManager.setCookie(jalmeriaServerUrl, "jalmeriaServer=".concat(baseMobileServicesUrl).concat("mobile/"));
        cookieManager.setCookie(jalmeriaServerUrl, "jalmeriaUserId=" + user.getUserId());
        cookieManager.setCookie(jalmeriaServerUrl, "jalmeriaUserRole=" + user.getType());
        // getAuthentication returns a value of the form "Basic <token>"; removing "Basic" and
        // trimming leaves only the token as the cookie value.
        cookieManager.setCookie(jalmeriaServerUrl, "jalmeriaAuth".concat("=").concat(getAuthentication(appPreferences).replace("Basic", "").trim()));

        if (vesselId != null) {
            cookieManager.setCookie(jalmeriaServerUrl, "jalmeriaVesselId".concat("=").concat(vesselId));

            flurryEvent = "EditVesselScreen";
        } else {
            flurryEvent = "AddVesselScreen";
        }

        // Sends the app locale's language code, for example "en", so the page can choose its
        // language.
        cookieManager.setCookie(jalmeriaServerUrl, "clientlanguage".concat("=").concat(DelphinusApplication.getLocale().getLanguage()));

        // The same header map is used for the first load and for every later navigation that
        // isServerUrl accepts.
        final HashMap<String, String> headers = new HashMap<String, String>();
        headers.put("Authorization", getAuthentication(appPreferences));

        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams) {
                // A request that is still pending is answered with null before the new one is
                // stored, so no earlier callback is left unanswered.
                if(mFilePathCallback != null) {
                    mFilePathCallback.onReceiveValue(null);
                }

                mFilePathCallback = filePathCallback;

                launchIntentChooser();
                // Returning true tells the WebView that this client handles the request and will
                // invoke the stored callback.
                return true;
            }

            // These overloads carry no @Override. The one- and three-argument forms both pass
            // through to this two-argument form, which stores the callback and opens the chooser.
            public void openFileChooser( ValueCallback<Uri> uploadMsg, String acceptType ) {
                mUploadMessage = uploadMsg;
                launchIntentChooser();
            }

            public void openFileChooser(ValueCallback<Uri> uploadMsg) {
                openFileChooser(uploadMsg,"");
            }

            public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType, String capture) {
                openFileChooser(uploadMsg, acceptType);
            }

            private void launchIntentChooser() {
                // The gallery intent is the chooser's main target and the camera intent is added
                // as an extra choice; either result returns under FILECHOOSER_RESULTCODE.
                Intent chooserIntent = Intent.createChooser(gallaryIntent(), getString(R.string.addImage));
                chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, new Intent[]{
                        cameraIntent()});


                startActivityForResult(chooserIntent, FILECHOOSER_RESULTCODE);
            }
        });

        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(final WebView webView, String url) {
                // Every navigation is loaded here and true is returned, so links stay inside this
                // WebView; only server-origin URLs get the Authorization header.
                if (isServerUrl(url)) {
                    webView.loadUrl(url, headers);
                } else {
                    webView.loadUrl(url);
                }
                return true;
            }

            @Override
            public void onPageStarted(WebView webView, String url, Bitmap bitmap) {
                progressBar.setVisibility(View.VISIBLE);
                super.onPageStarted(webView, url, bitmap);
            }

            @Override
            public void onPageFinished(WebView webView, String url) {
                progressBar.setVisibility(View.GONE);
                // This only ever sets onBasePage to false; it becomes true again only in
                // doOnBackPressed.
                if (url.contains(CHECKLIST_PAGE)) {
                    onBasePage = false;
                }
                super.onPageFinished(webView, url);
            }
        });

        WebSettings webSettings = webView.getSettings();
        // JavaScript is needed for the page's scripts, the bridge added below and the javascript:
        // URL used in doOnBackPressed.
        webSettings.setJavaScriptEnabled(true);

        // The page calls this bridge as "jalmeria". Bridge methods run on a background thread, so
        // the refresh is posted to the UI thread.
        webView.addJavascriptInterface(new JalmeRiaJSInterface(new JalmeRiaJSInterface.IVesselWebActivityCallback() {
            @Override
            public void onVesselSavedSuccess() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        refreshUserDetails();
                    }
                });
            }

            @Override
            public void onVesselSavedError() {
            }
        }), "jalmeria");

        // The page hash at the end of the URL selects the page to display.
        String newVesselRegistration = jalmeriaServerUrl.concat("vesselregistration.html")
                .concat(showChecklistPage ? CHECKLIST_PAGE : "");

        webView.loadUrl(newVesselRegistration, headers);
    }


    /**
     * createTempFile builds a name such as JPEG_<yyyyMMdd_HHmmss>_<random>.jpg. When getAlbumDir
     * returns null, the file goes into the default temp directory.
     */
    private File createImageFile() throws IOException {
        // Create an image file name
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        String imageFileName = "JPEG_" + timeStamp + "_";
        File storageDir = getAlbumDir();
        File imageFile = File.createTempFile(imageFileName, ".jpg", storageDir);
        return imageFile;
    }

    /**
     * Returns null when external storage is not mounted or the directory cannot be made. mkdirs
     * also returns false when the directory already exists, which is why exists() is checked
     * before giving up.
     */
    private File getAlbumDir() {
        File storageDir = null;

        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {

            storageDir = getAlbumStorageDir(getString(R.string.app_name));

            if (storageDir != null) {
                if (! storageDir.mkdirs()) {
                    if (! storageDir.exists()){


                        return null;
                    }
                }
            }

        } else {
            Log.v(getString(R.string.app_name), "External storage is not mounted READ/WRITE.");
        }

        return storageDir;
    }

    /**
     * The path is the external storage root, then the "/dcim/" segment, then the album name.
     */
    public File getAlbumStorageDir(String albumName) {
        return new File(
                Environment.getExternalStorageDirectory()
                        + CAMERA_DIR+ albumName
        );
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode,
                                 Intent data) {
        // On API 21 and above this needs a pending mFilePathCallback, and on API 19 and below a
        // pending mUploadMessage. Any other result falls through to the superclass.
        if (requestCode == FILECHOOSER_RESULTCODE
                && (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP || mFilePathCallback != null)
                && (Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT || mUploadMessage != null)) {
            if (resultCode == Activity.RESULT_OK) {
                // A one-element array lets the anonymous task store the copied path, because a
                // local captured by the task cannot be reassigned.
                String[] filePath = new String[1];
                // A successful result without a data Uri is handled as a camera capture.
                // tripImage.jpg in the app's files directory is copied, off the UI thread, to a
                // name of the form <millis>_tripImage.jpg, and the Uri of that copy is given to
                // the page.
                if (data == null || data.getData() == null) {

                    new AsyncTask<String, Void, String>() {
                        @Override
                        protected String doInBackground(String... stringParams) {

                            File image = new File(getFilesDir(), "tripImage.jpg");
                            File intoDCIMFolder = new File(getFilesDir(), System.currentTimeMillis() + "_tripImage.jpg");

                            try {
                                FileCopyUtils.copy(image, intoDCIMFolder);
                                capturedImageFilePath = intoDCIMFolder.getAbsolutePath();
                            } catch (IOException e) {
                                e.printStackTrace();
                                return null;
                            }

                            filePath[0] = intoDCIMFolder.getAbsolutePath();
                            return filePath[0];
                        }

                        @Override
                        protected void onPostExecute(String s) {
                            // A null result means the copy failed; the callback is still answered,
                            // with null, so the page is not left waiting.
                            if (s == null) {
                                cancelFileChooser();
                                return;
                            }
                            procesImage(Uri.fromFile(new File(s)));
                        }
                    }.execute();

                } else {
                    Uri fileUri = data.getData();

                    procesImage(fileUri);
                }
            } else {
                // Cancelled or failed chooser results are answered with null as well.
                cancelFileChooser();
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Answers whichever callback is pending with null and clears it, so the next chooser request
     * starts with no callback stored.
     */
    private void cancelFileChooser() {
        if (mFilePathCallback != null) {
            mFilePathCallback.onReceiveValue(null);
            mFilePathCallback = null;
        }
        if (mUploadMessage != null) {
            mUploadMessage.onReceiveValue(null);
            mUploadMessage = null;
        }
    }

    private void procesImage(Uri imageUri) {
        // The callback is chosen by API level and is not null-checked here; the guard in
        // onActivityResult makes sure it is set on API 21 and above and on API 19 and below. It is
        // cleared after delivery so it is answered only once.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
            mFilePathCallback.onReceiveValue(new Uri[]{imageUri});
            mFilePathCallback = null;
        }else {
            mUploadMessage.onReceiveValue(imageUri);
            mUploadMessage = null;
        }
    }

    /**
     * Decodes the image through BitmapUtils and writes it as JPEG at quality 100 to
     * mCameraPhotoPath. Write errors are ignored, and the Uri of that path is returned either way.
     */
    private Uri resample(Uri path){
        Bitmap slimImage = null;
        try {
            slimImage = BitmapUtils.decodeUri(getApplicationContext(),path);
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            OutputStream fOut = new BufferedOutputStream(new FileOutputStream(mCameraPhotoPath));
            slimImage.compress(Bitmap.CompressFormat.JPEG, 100, fOut);
            fOut.flush();
            fOut.close(); // do not forget to close the stream
            slimImage.recycle();

        }catch (Exception ignore){

        }
        path = Uri.fromFile(new File(mCameraPhotoPath));
        return path;
    }

    /**
     * Writes the bitmap as JPEG at quality 50 into photoFile and returns that file's Uri, whether
     * or not the write succeeded.
     */
    private Uri resample(Bitmap slimImage){
        try {
            OutputStream fOut = new BufferedOutputStream(new FileOutputStream(photoFile));
            slimImage.compress(Bitmap.CompressFormat.JPEG, 50, fOut);
            fOut.flush();
            fOut.close(); // do not forget to close the stream
            slimImage.recycle();

        }catch (Exception ignore){

        }

        return Uri.fromFile(photoFile);
    }

    private boolean isServerUrl(String url) {
        if (url == null || jalmeriaServerUrl == null) {
            return false;
        }
        Uri target = Uri.parse(url);
        Uri server = Uri.parse(jalmeriaServerUrl);
        return server.getScheme() != null && server.getScheme().equalsIgnoreCase(target.getScheme())
                && server.getHost() != null && server.getHost().equalsIgnoreCase(target.getHost())
                && server.getPort() == target.getPort();
    }

    private String getAuthentication(AppPreferences appPreferences) {
        HttpBasicAuthentication httpBasicAuthentication = new HttpBasicAuthentication(appPreferences.getUsername(), appPreferences.getPassword());
        // Builds the Basic header from the stored username and password, removing any
        // "Authorization: " prefix so the result can be used directly as a header value.
        return httpBasicAuthentication.getHeaderValue().replace("Authorization: ", "");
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

    /**
     * Runs after the page reports a save. It logs in again with the stored credentials so the
     * updated vessel list can be fetched; each error path shows a dialog and then closes the
     * activity.
     */
    private void refreshUserDetails() {
        AppPreferences preferenceHelper = AppPreferences.getInstance();
        String username = preferenceHelper.getUsername();
        String password = preferenceHelper.getPassword();

        // If we have login details.
        if (preferenceHelper.getUsername() != null && preferenceHelper.getPassword() != null) {
            // Now login with these values
            LoginTask loginTask = new LoginTask(this, username, password, new PostActionCommand<User>() {
                @Override
                public void onError(String message) {
                    showDialog(getString(R.string.retrievingVesselsError), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            finish();
                        }
                    });
                }

                @Override
                public void onError(HttpStatus statusCode, String responseBody) {
                    showDialog(getString(R.string.retrievingVesselsError), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            finish();
                        }
                    });
                 }

                @Override
                public void executeAction(User mUser) {
                    // Update the app with the new vessels
                    DelphinusApplication.updateVessels(mUser.getVessels());

                    // Tells the launching activity that the vessel list has changed.
                    setResult(Activity.RESULT_OK);

                    // Finish this activity
                    finish();
                }
            }, getString(R.string.retrievingVessels));

            // Execute the task to login the user
            loginTask.execute();

        // Else, if there are no login details, display a message.
        } else {
            // With no stored credentials, the dialog's OK button opens LoginActivity and closes
            // this screen.
            showDialog(getString(R.string.noValidUserCredentialsFound), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    Intent intent = new Intent(ManageVesselsWebActivity.this, LoginActivity.class);
                    startActivity(intent);
                    finish();
                    dialog.dismiss();
                }
            });
        }
    }

    public void showDialog(String theMessage, DialogInterface.OnClickListener neutralButtonListener) {
        // No dialog is built once the activity is finishing. The listener passed in has to dismiss
        // the dialog itself.
        if (!isFinishing()) {
            AlertDialog dialog = new AlertDialog.Builder(this)
                    .setMessage(theMessage)
                    .setNeutralButton(R.string.OK,
                            neutralButtonListener)
                    .create();

            dialog.show();
        }
    }

    @Override
    protected boolean doInitialiseHelpScreen() {
        return true;
    }

    @Override
    public void displayHelp() {
        // The help screen is rebuilt before each show, under the same name that show() then looks
        // up.
        initHelpScreen(false);
        assistant.show(HELP_SCREEN_MANAGE_VESSELS);
    }

    private void initHelpScreen(boolean waitForLayout) {
        // Falls back to viewContainer when rootLayout is null; displayHelp passes false for
        // waitForLayout.
        assistant
                .newScreen(HELP_SCREEN_MANAGE_VESSELS, this, helpBackground, rootLayout!=null?rootLayout:viewContainer, waitForLayout)
                .addSectionString(null, R.string.vessel_info)
        ;
    }
}
