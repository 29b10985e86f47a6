package epic.mychart.android.library.custominterfaces;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * An Interface that should be implemented when running web services, to handle both the
 * starting and ending of a service.
 */
public interface ResponseListener {

    /**
     * Should be called when a service has started.
     */
    void onStarted();

    /**
     * Should be called when a service has finished - whether the result was an error or not.
     */
    void onFinished();

    /**
     * Returns a reference to the AtomicBoolean that's set if the operation is
     * cancelled.
     *
     * @return A reference to the AtomicBoolean that's set if the operation is
     * cancelled.
     */
    AtomicBoolean getCancelled();
}
