/*
 * Records a failed service call, either from the exception that stopped it or by copying a failed
 * ServiceResponse. A null response leaves the state set by ServiceResponse's no-argument
 * constructor.
 */
package epic.mychart.android.library.customobjects;

/**
 * A failed service call: the response the server gave, or the exception that stopped the call.
 */
public class ServiceError extends ServiceResponse
{
    public ServiceError() {
    }

    /**
     * @param exception The exception that stopped the call.
     */
    public ServiceError(Exception exception) {
        super(exception);
    }

    /**
     * Copies a failed response.
     * @param response The failed response, may be null.
     */
    public ServiceError(ServiceResponse response) {
        if (response != null) {
            // copyFrom is skipped for null, so new ServiceError(null) acts like new
            // ServiceError().
            copyFrom(response);
        }
    }
}
