/*
 * execute() records the caller's stack trace, builds a fresh FutureTask around an
 * AndroidCallableWrapper through future(), and hands it to the executor. The wrapper calls
 * onPreExecute on the handler's thread and call() on the executor thread. It then calls onSuccess
 * or onException, and onFinally, back on the handler's thread through the inner callable. The
 * future field is the state that cancel and isCancelled share.
 */
package ie.velvinor.delphinus.task.base;

import android.os.Handler;
import android.util.Log;

import java.util.concurrent.Callable;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.FutureTask;

/**
 * A task whose call() runs on an executor while onPreExecute, onSuccess, onException and
 * onFinally run on the handler's (by default the main) thread. Exceptions from call() reach
 * onException instead of being lost.
 */
public abstract class SafeAsyncTask<ResultT> implements Callable<ResultT> {

    public static final int DEFAULT_POOL_SIZE = 25;
    /**
     * One fixed pool of 25 threads is shared by every task left on the default executor, and
     * further concurrent tasks wait in its queue.
     */
    protected static final Executor DEFAULT_EXECUTOR = Executors.newFixedThreadPool(DEFAULT_POOL_SIZE);

    protected Handler handler;
    protected Executor executor;
    /**
     * Null until future() runs. Each call replaces it, so cancel reaches only the latest run.
     */
    protected FutureTask<Void> future;
    protected StackTraceElement[] launchLocation;

    public SafeAsyncTask() {
        this.executor = DEFAULT_EXECUTOR;
    }

    public SafeAsyncTask(Handler handler) {
        this.handler = handler;
        this.executor = DEFAULT_EXECUTOR;
    }

    public SafeAsyncTask(Executor executor) {
        this.executor = executor;
    }

    public SafeAsyncTask(Handler handler, Executor executor) {
        this.handler = handler;
        this.executor = executor;
    }

    public FutureTask<Void> future() {
        future = new FutureTask<Void>(newTask(), null);
        return future;
    }

    public SafeAsyncTask<ResultT> executor(Executor executor) {
        this.executor = executor;
        return this;
    }

    public Executor executor() {
        return executor;
    }

    public SafeAsyncTask<ResultT> handler(Handler handler) {
        this.handler = handler;
        return this;
    }

    public Handler handler() {
        return handler;
    }

    public void execute() {
        // The trace is taken on the calling thread and later appended to any exception's trace.
        execute(Thread.currentThread().getStackTrace());
    }

    protected void execute(StackTraceElement[] launchLocation) {
        // Set before future(), because newTask() reads it when the wrapper is built.
        this.launchLocation = launchLocation;
        executor.execute(future());
    }

    /**
     * Cancelling before the task starts means none of the callbacks run, not even onFinally. An
     * InterruptedException on the background thread is routed to onInterrupted.
     */
    public boolean cancel(boolean mayInterruptIfRunning) {
        if (future == null) {
            throw new UnsupportedOperationException("You cannot cancel this task before calling future()");
        }
        return future.cancel(mayInterruptIfRunning);
    }

    public boolean isCancelled() {
        return future != null && future.isCancelled();
    }

    protected void onPreExecute() throws Exception {
    }

    protected void onSuccess(ResultT t) throws Exception {
    }

    protected void onInterrupted(Exception e) {
        onException(e);
    }

    protected void onException(Exception e) throws RuntimeException {
        onThrowable(e);
    }

    protected void onThrowable(Throwable t) throws RuntimeException {
        Log.e("SafeAsyncTask", "Throwable caught during background processing", t);
    }

    protected void onFinally() throws RuntimeException {
    }

    /**
     * Reads handler and launchLocation when called, so later handler(...) calls do not change a
     * future that is already built.
     */
    protected Runnable newTask() {
        return new AndroidCallableWrapper<ResultT>(handler, new SafeAsyncTaskAndroidCallable(), launchLocation);
    }

    public class SafeAsyncTaskAndroidCallable extends AndroidCallable<ResultT> {

        @Override
        public ResultT doInBackground() throws Exception {
            return call();
        }

        @Override
        public void onException(Exception e) {
            if (e instanceof InterruptedException) {
                SafeAsyncTask.this.onInterrupted(e);
            } else {
                SafeAsyncTask.this.onException(e);
            }
        }

        @Override
        public void onFinally() {
            SafeAsyncTask.this.onFinally();
        }

        @Override
        public void onPreCall() {
            try {
                onPreExecute();
            } catch (Exception e) {
                // Checked exceptions are wrapped. The wrapper rethrows this on the background
                // thread, so onException gets the RuntimeException with the original as its cause.
                throw new RuntimeException(e);
            }
        }

        @Override
        public void onSuccess(ResultT result) {
            try {
                SafeAsyncTask.this.onSuccess(result);
            } catch (Exception e) {
                // The wrapper does not catch this: after onFinally runs, it is thrown on the
                // handler's thread and never reaches onException.
                throw new RuntimeException(e);
            }
        }
    }
}
