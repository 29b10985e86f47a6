/*
 * Defines the callback whose default methods chain the alias names, so an implementer overrides
 * one success method and one failure method. Both chains end in a method that only logs.
 */
package epic.mychart.android.library.utilities;

import epic.mychart.android.library.customobjects.ServiceError;
import epic.mychart.android.library.customobjects.ServiceResponse;

/**
 * Receives the outcome of a {@link ServiceRequest} on the main thread.
 * <p>
 * The success handler is known under two names, onResponse and onSuccess, and the error handler
 * under three, onError(ServiceResponse), onFailure and onError(ServiceError). Implement one of
 * each: the others forward to it. ServiceRequest calls onResponse and onError(ServiceResponse).
 *
 * @param <T> The type of the parsed result.
 */
public interface ResponseCallback<T>
{
    /**
     * Called with the parsed result of a successful request.
     * @param response The parsed result.
     */
    default void onResponse(T response) throws Throwable {
        // Forwards by default, so an implementer that overrides only onSuccess still receives
        // results.
        onSuccess(response);
    }

    /**
     * Called with the parsed result of a successful request.
     * @param result The parsed result.
     */
    default void onSuccess(T result) throws Throwable {
        // Reached only when neither success method is overridden; the result is logged and
        // otherwise dropped.
        Logger.getInstance().log("Unhandled service response " + result);
    }

    /**
     * Called when the request failed.
     * @param response The failed response; it is a {@link ServiceError}.
     */
    default void onError(ServiceResponse response) throws Throwable {
        // Forwards to onFailure, which in turn reaches onError(ServiceError) unless overridden.
        onFailure(response);
    }

    /**
     * Called when the request failed.
     * @param response The failed response.
     */
    default void onFailure(ServiceResponse response) throws Throwable {
        // A failure that is not already a ServiceError is wrapped in one, so the last handler in
        // the chain always gets a ServiceError.
        onError(response instanceof ServiceError ? (ServiceError) response : new ServiceError(response));
    }

    /**
     * Called when the request failed.
     * @param error The error.
     */
    default void onError(ServiceError error) throws Throwable {
        // End of the error chain: a failure nobody handles is only logged.
        Logger.getInstance().logFailure(error, "Unhandled service error");
    }
}
