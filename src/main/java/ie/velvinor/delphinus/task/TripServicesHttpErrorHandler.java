/*
 * Turns HTTP errors from starting or stopping a trip into dialogs and follow-up actions.
 * onStartError branches on the status. GONE sends the user to the app's store page and
 * PAYMENT_REQUIRED opens ManageCreditsActivity. CONFLICT offers cancel, logout, or ending the
 * conflicting trip through StopTripOnServerTask. Any other status shows a generic not-started
 * message. onStopError reports an already-closed trip on CONFLICT and calls the supplied callback,
 * on CONFLICT only after the user presses OK. Several paths cast the context to Activity.
 */
package ie.velvinor.delphinus.task;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import com.google.gson.Gson;
import com.google.gson.JsonParser;

import ie.velvinor.delphinus.DelphinusApplication;
import ie.velvinor.delphinus.activity.LoginActivity;
import ie.velvinor.delphinus.activity.ManageCreditsActivity;
import ie.velvinor.delphinus.command.PostActionCommand;
import ie.velvinor.delphinus.domain.CreateTripResponse;
import ie.velvinor.delphinus.repository.AppPreferences;

import org.springframework.http.HttpStatus;

import jalmeria.R;

public class TripServicesHttpErrorHandler {

    /**
     * Run when the caller may carry on. In onStartError that is after the conflicting trip's end
     * task reports its result through executeAction. In onStopError it is after the conflict
     * dialog is acknowledged, or at once for any other status.
     */
    public interface IContinueOnTripConflictCallback{
        void doOnConflictResolved();
    }

    public static void onStartError(IContinueOnTripConflictCallback onTripConflictCallback, final Context context, HttpStatus statusCode, final String responseBody){
        // A null statusCode throws here. onStopError compares from the constant side instead, so
        // there a null status counts as a non-conflict.
        if(statusCode.equals(HttpStatus.GONE)) {
            Gson gson = new Gson();
            // For GONE and PAYMENT_REQUIRED, the body is parsed as a CreateTripResponse and its
            // server-supplied title and message are shown unchanged.
            CreateTripResponse createTripResponse = gson.fromJson(responseBody, CreateTripResponse.class);
            showDialog(createTripResponse.getMessage(), createTripResponse.getTitle(), new DialogInterface.OnClickListener(){
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    dialogInterface.dismiss();
                    //open google play store
                    try {
                        // The market: scheme opens the store app. If no activity can handle it,
                        // ActivityNotFoundException falls through to the web address for the same
                        // package name. In both cases the current Activity is finished afterwards.
                        context.startActivity(new Intent(
                                Intent.ACTION_VIEW,
                                Uri.parse("market://details?id="+context.getPackageName())));
                    } catch (ActivityNotFoundException e) {
                        context.startActivity(new Intent(
                                Intent.ACTION_VIEW,
                                Uri.parse("http://play.google.com/store/apps/details?id="+context.getPackageName())));
                    }
                    ((Activity)context).finish();
                }
            }, context);
        }else if(statusCode.equals(HttpStatus.PAYMENT_REQUIRED)){

            Gson gson = new Gson();
            CreateTripResponse createTripResponse = gson.fromJson(responseBody, CreateTripResponse.class);
            showDialog(createTripResponse.getMessage(), createTripResponse.getTitle(), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    dialogInterface.dismiss();
                    // The credits screen opens on top, and the current screen is not finished.
                    context.startActivity(new Intent(context, ManageCreditsActivity.class));
                }
            }, context);
        }else if(statusCode.equals(HttpStatus.CONFLICT)) {
            // Handle a user starting a trip when they already have an active trip

            showActiveTripErrorDialog(
                    new DialogInterface.OnClickListener() {// CANCEL = do nothing
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.dismiss();
                        }
                    },
                    new DialogInterface.OnClickListener() // LOGOUT
                    {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.dismiss();
                            // Logout clears the stored preferences and the saved trip before
                            // LoginActivity starts. The current Activity is then finished.
                            AppPreferences appPreferences = AppPreferences.getInstance();
                            appPreferences.clearOnLogout();
                            appPreferences.removeTrip();

                            Intent intent = new Intent(context, LoginActivity.class);
                            context.startActivity(intent);
                            ((Activity)context).finish();
                        }
                    },
                    new DialogInterface.OnClickListener() // END TRIP
                    {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.dismiss();

                            // The conflicting trip's id is read from conflictingActiveTrip.tripId
                            // in the response body. If that object or field is absent, parsing
                            // throws before any task is created.
                            JsonParser jsonParser = new JsonParser();
                            String conflictingTripId = jsonParser
                                    .parse(responseBody).getAsJsonObject().getAsJsonObject("conflictingActiveTrip")
                                    .get("tripId").getAsString();

                            // The end call is made for the signed-in user. onTripConflictCallback
                            // is run only from this command's executeAction.
                            StopTripOnServerTask stopTripOnServerTask = new StopTripOnServerTask(
                                    (Activity)context,
                                    conflictingTripId,
                                    DelphinusApplication.getSignedInUser().getUserId(),
                                    new PostActionCommand<Void>() {
                                        // Both error overloads show the same failed-to-end-trip
                                        // dialog, whose OK only dismisses it. The callback is not
                                        // run on these paths.
                                        @Override
                                        public void onError(String message) {
                                            TripServicesHttpErrorHandler.showDialog(context.getString(R.string.failedToEndActiveTripMessage),
                                                    context.getString(R.string.failedToEndActiveTripTitle),
                                                    new DialogInterface.OnClickListener() {
                                                        @Override
                                                        public void onClick(DialogInterface dialogInterface, int i) {
                                                            dialogInterface.dismiss();
                                                        }
                                                    }, context);
                                        }

                                        @Override
                                        public void onError(HttpStatus statusCode, String responseBody) {
                                            TripServicesHttpErrorHandler.showDialog(((Activity)context).getString(R.string.failedToEndActiveTripMessage),
                                                    context.getString(R.string.failedToEndActiveTripTitle),
                                                    new DialogInterface.OnClickListener() {
                                                        @Override
                                                        public void onClick(DialogInterface dialogInterface, int i) {
                                                            dialogInterface.dismiss();
                                                        }
                                                    }, context);
                                        }

                                        @Override
                                        public void executeAction(Void result) {
                                            onTripConflictCallback.doOnConflictResolved();
                                        }
                                    }
                            );
                            stopTripOnServerTask.execute();
                        }
                    }, context);
        }else{ // General Errors
            // Every other status gets the fixed tripNotStarted title and message, and the body is
            // not read.
            showDialog(context.getString(R.string.tripNotStartedErrorMessage), context.getString(R.string.tripNotStartedTitle), new DialogInterface.OnClickListener(){
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    dialogInterface.dismiss();
                }
            }, context);
        }
    }

    public static void onStopError(IContinueOnTripConflictCallback onTripConflictCallback, final Context context, HttpStatus statusCode, final String responseBody) {
        if (HttpStatus.CONFLICT.equals(statusCode)) {
            String message;
            // The raw body must equal "OPERATOR CLOSED" exactly. Any other conflict body,
            // including null, is reported as closed by the member.
            if ("OPERATOR CLOSED".equals(responseBody)) {
                message = context.getString(R.string.operatorAlreadyClosedTripMessage);
            } else {
                message = context.getString(R.string.memberAlreadyClosedTripMessage);
            }
            showDialog(message, context.getString(R.string.genericErrorTitle), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    // The callback runs from the OK button, so the caller continues only once the
                    // user acknowledges the message.
                    onTripConflictCallback.doOnConflictResolved();
                }
            }, context);
        } else {
            // Non-conflict statuses show no dialog and go straight to the callback.
            onTripConflictCallback.doOnConflictResolved();
        }
    }

    /**
     * Builds a non-cancelable dialog with one OK button, so back presses and outside taps do not
     * close it and the given listener decides what happens next.
     */
    private static void showDialog(String theMessage, String theTitle, DialogInterface.OnClickListener neutralButtonListener, Context context){

        Dialog dialog = new AlertDialog.Builder(context)
        .setMessage(theMessage)
        .setTitle(theTitle)
        .setCancelable(false)
        .setNeutralButton(R.string.OK, neutralButtonListener)
        .create();
        dialog.show();
    }

    private static void showActiveTripErrorDialog(
            DialogInterface.OnClickListener negativeButtonListener,
            DialogInterface.OnClickListener neutralButtonListener,
            DialogInterface.OnClickListener positiveButtonListener,
            Context context){

        // The buttons are cancel (negative), logout (neutral) and end trip (positive), taking the
        // three listeners in that order. This dialog is also non-cancelable.
        Dialog dialog = new AlertDialog.Builder(context)
                .setMessage(R.string.activeTripErrorMessage)
                .setTitle(R.string.activeTripErrorTitle)
                .setNegativeButton(R.string.cancel, negativeButtonListener)
                .setNeutralButton(R.string.logout, neutralButtonListener)
                .setPositiveButton(R.string.endTrip, positiveButtonListener)
                .setCancelable(false)
                .create();
        dialog.show();
    }
}
