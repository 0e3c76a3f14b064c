package ie.velvinor.jalmeria.widget;

import android.webkit.JavascriptInterface;

/**
 * The JavaScript bridge the vessel registration page calls (as "jalmeria") when it has saved a
 * vessel, or failed to. The calls arrive on a WebView background thread.
 */
public class JalmeRiaJSInterface {

    public interface IVesselWebActivityCallback {
        void onVesselSavedSuccess();

        void onVesselSavedError();
    }

    private final IVesselWebActivityCallback callback;

    public JalmeRiaJSInterface(IVesselWebActivityCallback callback) {
        this.callback = callback;
    }

    @JavascriptInterface
    public void onVesselSavedSuccess() {
        callback.onVesselSavedSuccess();
    }

    @JavascriptInterface
    public void onVesselSavedError() {
        callback.onVesselSavedError();
    }
}
