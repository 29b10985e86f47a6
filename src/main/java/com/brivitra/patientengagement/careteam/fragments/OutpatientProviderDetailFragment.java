/*
 * Shows a provider's details in an alert dialog that offers message and schedule actions.
 * newInstance stores the patient context and the provider as arguments, and onCreate reads them
 * back. onCreateDialog checks access to the messaging and appointment components, builds a
 * ProviderDetailView with those flags, and registers this fragment as its listener. The view then
 * calls onMessageClicked or onScheduleClicked; each one starts the matching component's activity
 * when that component is available, and then dismisses the dialog.
 */
package com.brivitra.patientengagement.careteam.fragments;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.brivitra.patientengagement.careteam.R;
import com.brivitra.patientengagement.careteam.provider.CareTeamProvider;
import com.brivitra.patientengagement.careteam.viewholder.ProviderDetailView;
import com.brivitra.patientengagement.core.component.ComponentAPIKey;
import com.brivitra.patientengagement.core.component.ComponentAPIProvider;
import com.brivitra.patientengagement.core.component.ComponentAccessResult;
import com.brivitra.patientengagement.core.component.IAppointmentComponentAPI;
import com.brivitra.patientengagement.core.component.IMessageComponentAPI;
import com.brivitra.patientengagement.core.session.PatientContext;

public class OutpatientProviderDetailFragment extends DialogFragment implements ProviderDetailView.ProviderDetailListener {

    private static final String KEY_PATIENT_CONTEXT = "com.brivitra.patientengagement.careteam.fragments.OutpatientProviderDetailFragment.KEY_PATIENT_CONTEXT";
    private static final String KEY_PROVIDER = "com.brivitra.patientengagement.careteam.fragments.OutpatientProviderDetailFragment.KEY_PROVIDER";

    @Nullable
    private PatientContext patientContext;
    @Nullable
    private CareTeamProvider provider;

    /**
     * Both values go into the arguments bundle so they survive recreation of the dialog fragment.
     */
    public static OutpatientProviderDetailFragment newInstance(@NonNull PatientContext patientContext, @NonNull CareTeamProvider provider) {
        OutpatientProviderDetailFragment fragment = new OutpatientProviderDetailFragment();

        Bundle args = new Bundle();
        args.putParcelable(KEY_PATIENT_CONTEXT, patientContext);
        args.putParcelable(KEY_PROVIDER, provider);

        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onMessageClicked(@NonNull CareTeamProvider provider) {
        IMessageComponentAPI messageApi = ComponentAPIProvider.getComponentAPIProvider().get(ComponentAPIKey.Message, IMessageComponentAPI.class);
        if (messageApi != null) {
            startActivity(messageApi.getMessageActivityIntent(patientContext, getContext(), provider));
        }
        dismiss();
    }

    @Override
    public void onScheduleClicked(@NonNull CareTeamProvider provider) {
        // Same pattern as messaging: if no appointment component is registered, the tap only
        // closes the dialog.
        IAppointmentComponentAPI apptApi = ComponentAPIProvider.getComponentAPIProvider().get(ComponentAPIKey.Appointment, IAppointmentComponentAPI.class);
        if (apptApi != null) {
            startActivity(apptApi.getCareTeamSchedulingIntent(getContext(), provider));
        }
        dismiss();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        if (args != null) {
            patientContext = args.getParcelable(KEY_PATIENT_CONTEXT);
            provider = args.getParcelable(KEY_PROVIDER);
        }
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The builder is created even when the preconditions fail. In that case the returned
        // dialog has no content view and no button.
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getActivity());
        if (getContext() != null && provider != null && patientContext != null) {
            // Messaging access is checked for this patient, and only ACCESS_ALLOWED enables it. A
            // missing component or any other result leaves it false.
            boolean hasAccessToSecureMessaging = false;
            IMessageComponentAPI messageApi = ComponentAPIProvider.getComponentAPIProvider().get(ComponentAPIKey.Message, IMessageComponentAPI.class);
            if (messageApi != null && messageApi.hasAccessForMessageActivity(patientContext) == ComponentAccessResult.ACCESS_ALLOWED) {
                hasAccessToSecureMessaging = true;
            }
            boolean hasAccessToAppointments = false;
            IAppointmentComponentAPI appointmentComponentAPI = ComponentAPIProvider.getComponentAPIProvider().get(ComponentAPIKey.Appointment, IAppointmentComponentAPI.class);
            if (appointmentComponentAPI != null) {
                // Scheduling access is checked without the patient context, and only
                // ACCESS_ALLOWED enables it.
                ComponentAccessResult accessResult = appointmentComponentAPI.hasAccessForWebScheduling();
                if (accessResult == ComponentAccessResult.ACCESS_ALLOWED) {
                    hasAccessToAppointments = true;
                }
            }
            // The two access flags are passed to the detail view, and this fragment receives its
            // message and schedule taps.
            ProviderDetailView providerDetail = new ProviderDetailView(getContext(), provider, patientContext, hasAccessToSecureMessaging, hasAccessToAppointments);
            providerDetail.setListener(this);

            // The OK button only closes the dialog.
            dialogBuilder.setPositiveButton(R.string.wp_generic_ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            dialogBuilder.setView(providerDetail.getRootView());
        }
        return dialogBuilder.create();
    }
}
