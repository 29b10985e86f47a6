/*
 * Shows a titled list dialog of organization names and reports the tapped organization to a
 * listener. newInstance copies the organizations and the title into the fragment's arguments.
 * onCreateDialog rebuilds the names from those arguments each time the dialog is created, and a
 * tap finds the organization by its position. The listener is held only in a field, not in the
 * arguments, so a recreated fragment starts with none and ignores taps until setListener is called
 * again.
 */
package epic.mychart.android.library.community;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import epic.mychart.android.library.sharedmodel.OrganizationInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * Lets the user pick one of several organizations (their own and linked ones), for example the one
 * to send a medical advice message to.
 */
public class OrganizationSelectDialog extends DialogFragment {

    private static final String ARG_ORGANIZATIONS = "OrganizationSelectDialog#organizations";
    private static final String ARG_TITLE = "OrganizationSelectDialog#title";

    /**
     * Told which organization the user picked.
     */
    public interface OrganizationSelectListener {
        void onOrganizationSelected(OrganizationInfo organizationInfo);
    }

    private OrganizationSelectListener listener;

    /**
     * @param organizations The organizations to pick from.
     * @param title The question shown above them.
     */
    public static OrganizationSelectDialog newInstance(@NonNull List<OrganizationInfo> organizations, String title) {
        OrganizationSelectDialog dialog = new OrganizationSelectDialog();
        Bundle args = new Bundle();
        // The list is copied into an ArrayList, the type the Bundle call takes, so any List
        // implementation can be passed in.
        args.putParcelableArrayList(ARG_ORGANIZATIONS, new ArrayList<>(organizations));
        args.putString(ARG_TITLE, title);
        dialog.setArguments(args);
        return dialog;
    }

    public void setListener(@Nullable OrganizationSelectListener listener) {
        this.listener = listener;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        Bundle args = requireArguments();
        final ArrayList<OrganizationInfo> organizations = args.getParcelableArrayList(ARG_ORGANIZATIONS);
        // A missing list gives an empty dialog instead of a null failure further down.
        final List<OrganizationInfo> items = organizations == null ? new ArrayList<OrganizationInfo>() : organizations;
        String[] names = new String[items.size()];
        for (int i = 0; i < items.size(); i++) {
            // names[i] lines up with items.get(i), which is what lets onClick map the tapped
            // position back to its organization.
            names[i] = items.get(i).getName();
        }
        return new AlertDialog.Builder(requireContext())
                .setTitle(args.getString(ARG_TITLE))
                .setItems(names, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Without a listener, a tap only dismisses the dialog and nothing is
                        // reported.
                        if (listener != null) {
                            listener.onOrganizationSelected(items.get(which));
                        }
                    }
                })
                .create();
    }
}
