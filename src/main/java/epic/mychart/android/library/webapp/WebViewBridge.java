/*
 * Exposes three script-callable methods to a hosted page and turns each call into work on the
 * activity's main thread. Event reports go to the EventListener, element counts go to the
 * ElementListener, and closeWindow finishes the activity. The host sets the listeners and may
 * replace them or leave them null at any time; a call that arrives with no listener set is
 * dropped.
 */
package epic.mychart.android.library.webapp;

import android.app.Activity;
import android.webkit.JavascriptInterface;

/**
 * The object a mobile-optimized page reaches as "Android" from its scripts.
 */
public class WebViewBridge
{
    /**
     * Receives the answer of {@link #findElement(int)}.
     */
    public interface ElementListener
    {
        /** The page has no matching element. */
        void onElementMissing();

        /** The page has at least one matching element. */
        void onElementFound();
    }

    /**
     * Receives the events the web app reports through {@link #webAppEvent(String)}.
     */
    public interface EventListener
    {
        /**
         * @param event The event's name, for example "complete".
         */
        void onWebAppEvent(String event);
    }

    /**
     * Supplies both the main thread, through runOnUiThread, and the screen that closeWindow
     * finishes.
     */
    private final Activity mActivity;
    private ElementListener mElementListener;
    private EventListener mEventListener;

    /**
     * @param activity The screen that hosts the page.
     */
    public WebViewBridge(Activity activity) {
        mActivity = activity;
    }

    /**
     * @param listener Receives the answer of the next {@link #findElement(int)}.
     */
    public void setElementListener(ElementListener listener) {
        mElementListener = listener;
    }

    /**
     * @param listener Receives the web app's events.
     */
    public void setEventListener(EventListener listener) {
        mEventListener = listener;
    }

    /**
     * Called by the page to report an event of the web app, such as its completion; tells the
     * listener on the main thread.
     * @param event The event's name.
     */
    @JavascriptInterface
    public void webAppEvent(final String event) {
        // Script calls arrive on a WebView background thread. The field is read once into a local
        // so the posted task uses the listener that was set at call time, even if it changes
        // before the task runs.
        final EventListener listener = mEventListener;
        if (listener == null) {
            return;
        }
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                listener.onWebAppEvent(event);
            }
        });
    }

    /**
     * Called by the page with the number of elements a query found; tells the listener on the
     * main thread.
     * @param count The number of matching elements.
     */
    @JavascriptInterface
    public void findElement(final int count) {
        final ElementListener listener = mElementListener;
        if (listener == null) {
            return;
        }
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Any positive count counts as found; zero or a negative count reports the element
                // as missing.
                if (count > 0) {
                    listener.onElementFound();
                } else {
                    listener.onElementMissing();
                }
            }
        });
    }

    /**
     * Called by the page to close its screen.
     */
    @JavascriptInterface
    public void closeWindow() {
        // Unlike the other two methods, this has no listener check, so every call finishes the
        // activity.
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mActivity.finish();
            }
        });
    }
}
