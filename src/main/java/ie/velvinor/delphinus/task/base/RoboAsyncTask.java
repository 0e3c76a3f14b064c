/*
 * Each constructor stores the Context and hands the handler and executor to the matching
 * SafeAsyncTask constructor. Any that are left out keep that class's defaults: the shared pool
 * executor, and a null handler that later means the main thread.
 */
package ie.velvinor.delphinus.task.base;

import android.content.Context;
import android.os.Handler;

import java.util.concurrent.Executor;

/**
 * A SafeAsyncTask that keeps the Context it was created with. Unlike RoboGuice's original, it
 * injects nothing.
 */
public abstract class RoboAsyncTask<ResultT> extends SafeAsyncTask<ResultT> {

    protected Context context;

    /**
     * Calls SafeAsyncTask's no-argument constructor implicitly.
     */
    protected RoboAsyncTask(Context context) {
        this.context = context;
    }

    protected RoboAsyncTask(Context context, Handler handler) {
        super(handler);
        this.context = context;
    }

    protected RoboAsyncTask(Context context, Handler handler, Executor executor) {
        super(handler, executor);
        this.context = context;
    }

    protected RoboAsyncTask(Context context, Executor executor) {
        super(executor);
        this.context = context;
    }

    public Context getContext() {
        return context;
    }
}
