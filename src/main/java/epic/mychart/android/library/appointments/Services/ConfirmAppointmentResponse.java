/*
 * Reuses the wait list reply's parsing unchanged. isSuccess only renames isSuccessful, so both
 * read the same flag.
 */
package epic.mychart.android.library.appointments.Services;

/**
 * The reply of confirmAppointment: whether the appointment (and the appointments confirmed with
 * it) was confirmed. It is read as the wait list reply is.
 */
public class ConfirmAppointmentResponse extends AutoWaitListResponse
{
    /**
     * @return Whether the appointment was confirmed.
     */
    public boolean isSuccess()
    {
        return isSuccessful();
    }
}
