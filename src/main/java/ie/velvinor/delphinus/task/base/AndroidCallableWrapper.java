/*
 * run() must be called on a thread other than the handler's. It posts onPreCall and then blocks
 * until that step finishes, so on the handler's own thread the posted step could never run. A
 * failure in onPreCall skips doInBackground and reaches onException like a background failure. The
 * closing steps are posted without waiting, so run() returns before onSuccess or onException has
 * run.
 */
package ie.velvinor.delphinus.task.base;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.CountDownLatch;

/**
 * Runs an AndroidCallableI on the current (background) thread and posts its UI-thread steps to the
 * handler: onPreCall before the call, waiting for it to finish, then onSuccess or onException and
 * onFinally after it. With no handler, the main looper's is used.
 */
public class AndroidCallableWrapper<ResultT> implements Runnable {

    protected Handler handler;
    protected AndroidCallableI<ResultT> delegate;
    protected StackTraceElement[] launchLocation;

    public AndroidCallableWrapper(Handler handler, AndroidCallableI<ResultT> delegate, StackTraceElement[] launchLocation) {
        this.delegate = delegate;
        this.launchLocation = launchLocation;
        // A null handler means the main looper's thread runs every UI-side step.
        this.handler = handler != null ? handler : new Handler(Looper.getMainLooper());
    }

    @Override
    public void run() {
        ResultT result = null;
        Exception exception = null;

        try {
            beforeCall();
            result = doDoInBackgroundThread();
        } catch (Exception e) {
            exception = e;
        } finally {
            // Posted even when onPreCall failed, so onFinally is reached on every call of run().
            afterCall(result, exception);
        }
    }

    void beforeCall() throws Exception {
        // A one-element array, because the anonymous Runnable can only capture final locals yet
        // must hand its exception back to this thread.
        final Exception[] exceptions = new Exception[1];
        final CountDownLatch latch = new CountDownLatch(1);

        handler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    doOnPreCall();
                } catch (Exception e) {
                    exceptions[0] = e;
                } finally {
                    latch.countDown();
                }
            }
        });

        // An interrupt while waiting throws InterruptedException out to run(), which reports it as
        // the call's failure.
        latch.await();

        if (exceptions[0] != null) {
            throw exceptions[0];
        }
    }

    void afterCall(final ResultT result, final Exception e) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    if (e != null) {
                        if (launchLocation != null) {
                            // Append the place the task was launched from to the stack trace.
                            final StackTraceElement[] stack = e.getStackTrace();
                            // Example: a 3-frame trace and a 5-frame launch location give an
                            // 8-frame trace, with the call's own frames first.
                            final StackTraceElement[] fullStack = new StackTraceElement[stack.length + launchLocation.length];
                            System.arraycopy(stack, 0, fullStack, 0, stack.length);
                            System.arraycopy(launchLocation, 0, fullStack, stack.length, launchLocation.length);
                            e.setStackTrace(fullStack);
                        }
                        doOnException(e);
                    } else {
                        doOnSuccess(result);
                    }
                } finally {
                    // Runs even when onSuccess or onException throws.
                    doOnFinally();
                }
            }
        });
    }

    /**
     * These protected hooks let a subclass change how each step reaches the delegate.
     */
    protected void doOnPreCall() throws Exception {
        delegate.onPreCall();
    }

    protected ResultT doDoInBackgroundThread() throws Exception {
        return delegate.doInBackground();
    }

    protected void doOnSuccess(ResultT result) {
        delegate.onSuccess(result);
    }

    protected void doOnException(Exception e) {
        delegate.onException(e);
    }

    protected void doOnFinally() {
        delegate.onFinally();
    }
}
