/*
 * Base for callables that run through AndroidCallableWrapper, with empty pre-call and finally
 * hooks for subclasses to override.
 */
package ie.velvinor.delphinus.task.base;

/**
 * Abstract callable implementation that wraps asynchronous behaviours
 */
public abstract class AndroidCallable<ResultT> implements AndroidCallableI<ResultT>, Runnable {

    /**
     * Stays null unless a subclass sets it.
     */
    protected StackTraceElement[] creationLocation = null;

    @Override
    public void run() {
        new AndroidCallableWrapper<ResultT>(null, this, creationLocation).run();
    }

    @Override
    public void onPreCall() throws Exception {

    }

    @Override
    public void onFinally() {

    }
}
