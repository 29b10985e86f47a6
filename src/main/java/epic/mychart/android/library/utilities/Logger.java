/*
 * Wraps android.util.Log behind one shared instance under a fixed tag. Informational messages go
 * to info and errors go to error. Failed service responses are formatted with their request
 * details and exception.
 */
package epic.mychart.android.library.utilities;

import android.util.Log;

import epic.mychart.android.library.customobjects.ServiceResponse;

/**
 * Writes the library's diagnostic messages to the Android log.
 */
public final class Logger
{
    private static final String TAG = "MyChart";
    private static final Logger sInstance = new Logger();

    private Logger() {
    }

    /**
     * @return The shared logger.
     */
    public static Logger getInstance() {
        return sInstance;
    }

    /**
     * Logs an informational message.
     * @param message The message.
     */
    public void log(String message) {
        // String.valueOf turns a null message into the text "null" before it is handed to Log.
        Log.i(TAG, String.valueOf(message));
    }

    /**
     * Logs an error message.
     * @param message The message.
     */
    public void logError(String message) {
        Log.e(TAG, String.valueOf(message));
    }

    /**
     * Logs a failed service call with its status and exception.
     * @param response The failed response, may be null.
     * @param message What was being done.
     */
    public void logFailure(ServiceResponse response, String message) {
        if (response == null) {
            Log.e(TAG, message);
            return;
        }
        // For example, it writes "Load failed [GET /path status 500 Error]". The response's
        // exception, if there is one, is passed as the throwable, so Log adds its stack trace.
        Log.e(TAG, message + " [" + response.getMethod() + " " + response.getUrl() + " status " + response.getStatusCode()
                + " " + response.getStatusMessage() + "]", response.getException());
    }
}
