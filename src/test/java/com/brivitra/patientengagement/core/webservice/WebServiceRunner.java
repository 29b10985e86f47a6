/*
 * Turns a callback-based IWebService into a blocking call for tests. run() resets the fields,
 * attaches listeners that record the result or the error and set _done, and starts the service. It
 * then idles the main looper every 10 ms until a listener fires or 10 seconds pass.
 */
package com.brivitra.patientengagement.core.webservice;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

/**
 * Runs web services as the screens do and waits, running the main looper, for each one's answer.
 */
public class WebServiceRunner {

    /** The error of the last service run, or null. */
    public WebServiceFailedException error;
    private Object _result;
    private boolean _done;

    /**
     * Runs the service and waits up to 10 s for it to finish.
     *
     * @return Its result, or null when it failed.
     */
    @SuppressWarnings("unchecked")
    public <T> T run(IWebService<T> service) throws InterruptedException {
        _result = null;
        error = null;
        _done = false;
        service.setCompleteListener(r -> {
            _result = r;
            _done = true;
        }).setErrorListener(e -> {
            error = e;
            _done = true;
        }).run();
        long end = System.currentTimeMillis() + 10000;
        while (!_done && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        // A last idle runs anything still queued on the main looper before the result is returned.
        shadowOf(Looper.getMainLooper()).idle();
        // A timeout fails the test here instead of returning a null that would look like a failed
        // service.
        assertTrue("the web service did not finish", _done);
        return (T) _result;
    }
}
