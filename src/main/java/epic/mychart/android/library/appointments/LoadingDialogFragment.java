/*
 * Shows an indeterminate progress dialog while AppointmentRequests loads the visit guide. The
 * request is sent once, from onCreate. Its callback passes a successful response to whatever
 * Callback is set at that moment and then dismisses the dialog. An error shows a long toast and
 * dismisses the dialog without calling the Callback. setCallback therefore has to run before the
 * response arrives, or the result is lost.
 */
package epic.mychart.android.library.appointments;

import android.app.Dialog;
import android.app.DialogFragment;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.widget.Toast;

import epic.mychart.android.library.R;
import epic.mychart.android.library.appointments.Services.AppointmentRequests;
import epic.mychart.android.library.appointments.Services.GetVisitGuideResponse;
import epic.mychart.android.library.customobjects.ServiceResponse;

/**
 * A loading dialog shown while the patient's visit guide is fetched; the guide goes to the
 * callback, and the dialog closes.
 */
public class LoadingDialogFragment extends DialogFragment
{
    /**
     * Receives the loaded visit guide.
     */
    public interface Callback
    {
        /**
         * @param response The visit guide, or null if it could not be read.
         */
        void onVisitGuideLoaded(GetVisitGuideResponse response);
    }

    private Callback callback;
    /**
     * Guards against a second request if onCreate runs again on this same instance; a new instance
     * starts at false and sends its own request.
     */
    private boolean requested;

    public static LoadingDialogFragment newInstance()
    {
        return new LoadingDialogFragment();
    }

    /**
     * The callback is held only in this field and is not written to arguments or saved state, so
     * it has to be set again on any new instance.
     */
    public void setCallback(Callback callback)
    {
        this.callback = callback;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // A retained dialog keeps its request across recreation and does not send it again.
        if (!requested)
        {
            requested = true;
            AppointmentRequests.loadVisitGuide(new AppointmentRequests.VisitGuideCallback()
            {
                @Override
                public void onVisitGuideLoaded(GetVisitGuideResponse response)
                {
                    // With no callback set, the response is dropped, but the dialog still closes.
                    if (callback != null)
                    {
                        callback.onVisitGuideLoaded(response);
                    }
                    // Dismissing with state loss allowed lets a late response close the dialog
                    // even after the host activity has saved its state.
                    dismissAllowingStateLoss();
                }

                @Override
                public void onError(ServiceResponse error)
                {
                    // The toast needs an attached activity; once the fragment is detached, the
                    // error is dropped and only the dismissal runs.
                    if (getActivity() != null)
                    {
                        Toast.makeText(getActivity(), R.string.wp_generic_servererror, Toast.LENGTH_LONG).show();
                    }
                    dismissAllowingStateLoss();
                }
            });
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        ProgressDialog dialog = new ProgressDialog(getActivity());
        dialog.setMessage(getString(R.string.wp_loadingdialog_general));
        dialog.setIndeterminate(true);
        // Only an outside touch is blocked; the dialog can still be cancelled otherwise, and that
        // does not stop the request, whose callback later still reaches the Callback.
        dialog.setCanceledOnTouchOutside(false);
        return dialog;
    }
}
