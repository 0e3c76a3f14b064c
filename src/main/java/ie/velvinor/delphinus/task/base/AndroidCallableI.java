package ie.velvinor.delphinus.task.base;

/**
 * The steps of a background call: onPreCall, onSuccess, onException and onFinally run on the UI
 * thread, doInBackground on the calling (background) thread.
 */
public interface AndroidCallableI<ResultT> {

    void onPreCall() throws Exception;

    ResultT doInBackground() throws Exception;

    void onException(Exception e);

    void onSuccess(ResultT result);

    void onFinally();
}
