/*
 * Base class for the app's background tasks, built on RoboAsyncTask. Each constructor sets up the
 * service client, the trip DAO and the telephony and connectivity services, and `call()` runs the
 * subclass's `doCall()` unless the task has been cancelled. The lifecycle hooks show the progress
 * bar or dialog before the work starts, pass a successful result to the PostActionCommand, hide
 * the indicators in `onFinally`, and on an exception log an error event and report it to the
 * command. `cancelTask()` sets the cancelled flag and drops the command, so later success and
 * error callbacks do nothing.
 */
package ie.velvinor.delphinus.task;

import android.app.ProgressDialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.View;
import android.widget.ProgressBar;

import ie.velvinor.delphinus.DelphinusApplication;
import ie.velvinor.delphinus.command.PostActionCommand;
import ie.velvinor.delphinus.datastore.TripDAO;
import ie.velvinor.delphinus.domain.GeneralException;
import ie.velvinor.delphinus.listeners.DelphinusPhoneStateListener;
import ie.velvinor.delphinus.logger.JalmeRiaEventLogger;
import ie.velvinor.delphinus.net.ServiceClient;
import ie.velvinor.delphinus.task.base.RoboAsyncTask;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.concurrent.Executor;

import org.springframework.web.client.HttpStatusCodeException;
import org.springframework.web.client.RestClientException;

abstract public class DelphinusRoboAsyncTask<T> extends RoboAsyncTask {

	protected ServiceClient serviceClient;
	
	private TelephonyManager telephonyManager;
	private ConnectivityManager connectivityManager;
	
	/**
	 * Every constructor calls this after `super(...)`, so `getContext()` already returns the
	 * context passed up. Subclasses may replace `tripDAO` after construction.
	 */
	private void initialize() {
		this.serviceClient = ServiceClient.getInstance();
		
		this.telephonyManager = (TelephonyManager) getContext().getSystemService(Context.TELEPHONY_SERVICE);
		this.connectivityManager = (ConnectivityManager) getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
		
		this.tripDAO = TripDAO.getInstance();
	}
	
	protected DelphinusRoboAsyncTask() {
		super(DelphinusApplication.getContext());
		initialize();
	}
	
	protected DelphinusRoboAsyncTask(final Context context,
			final PostActionCommand theCommand) {
		super(context.getApplicationContext());
		initialize();
		command = theCommand;
		tag = this.getClass().getSimpleName();
	}

	protected DelphinusRoboAsyncTask(Context context,
			final PostActionCommand theCommand,
			final ProgressDialog theProgressDialog) {
		super(context.getApplicationContext());
		initialize();
		command = theCommand;
		progressDialog = theProgressDialog;
		tag = this.getClass().getSimpleName();
	}
	
	protected DelphinusRoboAsyncTask(final Context context,
			final PostActionCommand theCommand, //NOPMD
			final ProgressBar theProgressBar) {
		super(context.getApplicationContext());
		initialize();
		command = theCommand;
		progressBar = theProgressBar;
		tag = this.getClass().getSimpleName();
	}
	
	protected DelphinusRoboAsyncTask(final Context context) {
		super(context.getApplicationContext());
		initialize();
		tag = this.getClass().getSimpleName();
	}

	/**
	 * These constructors pass the context on unchanged and leave `command` and `tag` unset.
	 */
	protected DelphinusRoboAsyncTask(final Context context, final Handler handler) {
		super(context, handler);
		initialize();
	}

	protected DelphinusRoboAsyncTask(final Context context, final Handler handler, final Executor executor) {
		super(context, handler, executor);
		initialize();
	}

	protected DelphinusRoboAsyncTask(final Context context, final Executor executor) {
		super(context, executor);
		initialize();
	}

	/**
	 * The subclass's work; it runs only through `call()` below.
	 */
	abstract public T doCall() throws GeneralException;
	
	@SuppressWarnings("unchecked")
	@Override
	public T call() throws GeneralException {
		T result = null;
		
		if (!cancelled) {
			result = doCall();
		}
		
		return result;
	}

	protected PostActionCommand<T> command;

	protected ProgressBar progressBar;
	protected ProgressDialog progressDialog;

	/**
	 * Static, so all instances share it; some constructors overwrite it with the simple class name
	 * of the task being built.
	 */
	protected static String tag;
	
	protected TripDAO tripDAO;
	
	/**
	 * Set only by `cancelTask()`. `call`, `onPreExecute`, `onSuccess` and `onException` check it,
	 * but `onFinally` does not, so the indicators are still hidden after a cancel.
	 */
	protected boolean cancelled;

	@Override
	protected void onPreExecute() {
		
		if (progressBar != null && !cancelled) {
			progressBar.setVisibility(View.VISIBLE);
		}

		if (progressDialog != null && !cancelled) {
			progressDialog.show();
		}
	}

	@SuppressWarnings("unchecked")
	@Override
	public void onSuccess(Object result) {
		if (!cancelled && command != null) {
			command.executeAction((T)result);
		}
	}

	@Override
	protected void onFinally() {
		// Only a bar currently shown on screen is set invisible; the dialog is dismissed whenever
		// one was given.
		if (progressBar != null && progressBar.isShown()) {
			progressBar.setVisibility(View.INVISIBLE);
		}

		if (progressDialog != null) {
			progressDialog.dismiss();
		}
	}

	@Override
	protected void onException(Exception e) {
		// The error event with the full stack trace is built even for a cancelled task; only the
		// command callbacks below depend on the flag.
		e.printStackTrace();
		
		JalmeRiaEventLogger.LoggableEventMessageBuilder builder = JalmeRiaEventLogger.createNewLogEvent(JalmeRiaEventLogger.LoggableEventEnum.ON_ERROR);
		StringWriter sw = new StringWriter();
		PrintWriter pw = new PrintWriter(sw);
		e.printStackTrace(pw);
		builder.setError(sw.toString());
		builder.build();
		
		
		boolean errorProcessed = false;
		
		if (!this.cancelled) {
			Log.e(this.getClass().getSimpleName(), "Failed to execute service call: " + e.getMessage());
			if (e instanceof RestClientException) {
				// The deepest cause is checked so an HTTP status error wrapped inside a
				// RestClientException is still found; for example a wrapped 404 reaches the
				// command as `onError(NOT_FOUND, body)`.
				Exception ex = (Exception)((RestClientException) e).getMostSpecificCause();
				if (ex instanceof HttpStatusCodeException) {
					if (command != null) {
						command.onError(((HttpStatusCodeException) ex).getStatusCode(), ((HttpStatusCodeException) ex).getResponseBodyAsString());
						errorProcessed = true;
					}
				}
			}
			
			// Any other failure, or an HTTP error while no command is set, falls back to the
			// message-only callback.
			if (command != null && !errorProcessed) {	
				command.onError(e.getMessage());
			}
		}
	}

	@Override
	protected void onInterrupted(Exception e) {
		super.onInterrupted(e);
	}
	
	/**
	 * The flag is set and the command cleared before `cancel(true)` interrupts the work, so
	 * callbacks that run during cancellation already see the task as cancelled.
	 */
	public void cancelTask() {
		cancelled = true;
		command = null;
		this.cancel(true);
	}
	
	/**
	 * Counts a network that is still connecting as connected.
	 */
	protected boolean isConnected() {
        NetworkInfo activeNetwork = connectivityManager.getActiveNetworkInfo();
        boolean isConnected = activeNetwork != null && activeNetwork.isConnectedOrConnecting();
        return isConnected;
    }
	
	/**
	 * Yields the operator name and the integer network-type constant, separated by a comma.
	 */
	protected String getNetworkName() {
		return telephonyManager.getNetworkOperatorName() + ", " + telephonyManager.getNetworkType();
	}
	
	/**
	 * Reads the value held statically by the phone state listener rather than querying the system.
	 */
	protected int getSignalStrength() {
		return DelphinusPhoneStateListener.getSignalStrength();
	}
}
