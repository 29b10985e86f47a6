/*
 * Shows a list of organizations in a modal dialog, one row per organization with its logo and a
 * status line. Callers create it through newInstance, which packs the list, the title and a dedup
 * flag into the fragment arguments. onCreate reads them back into fields, and onCreateDialog then
 * builds one row per organization. With the dedup flag set, each row shows the name plus a refresh
 * status; without it, every row is shown as a connection error with a badge. A single OK button
 * closes the dialog.
 */
package epic.mychart.android.library.datasource;

import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.brivitra.patientengagement.core.model.PEOrganizationInfo;

import epic.mychart.android.library.R;
import epic.mychart.android.library.sharedmodel.OrganizationInfo;
import epic.mychart.android.library.utilities.CommunityUtils;
import epic.mychart.android.library.utilities.DateFormatUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Dialog to display a list of organizations.
 */
public class OrganizationDatasourceDialog extends DialogFragment {

    /**
     * Set from the arguments in onCreate. onCreateDialog iterates over it, so it must be set
     * before the dialog is built.
     */
    private List<OrganizationInfo> organizations;
    private String title;
    /**
     * Chooses between refresh-status rows and error rows in onCreateDialog.
     */
    private boolean dedupDataSource;

    /**
     * These bundle keys are shared by newInstance, which writes them, and onCreate, which reads
     * them, so both sides must use the same key.
     */
    private static final String ARG_ORGINFO = "ARG_ORGINFO";
    private static final String ARG_TITLE = "ARG_TITLE";
    private static final String ARG_DEDUP_DATA_SOURCE = "ARG_DEDUP_DATA_SOURCE";

    /**
     * Returns a new instance of the OrganizationDatasourceDialog.
     * @param organizations The list of orgs to display.
     * @param title The title of the dialog.
     * @return The OrganizationDatasourceDialog.
     */
    public static OrganizationDatasourceDialog newInstance(List<OrganizationInfo> organizations, String title) {
        // The dedup flag defaults to false, so this overload produces error rows.
        return newInstance(organizations, title, false);
    }

    /**
     * Returns a new instance of the OrganizationDatasourceDialog.
     * @param organizations The list of orgs to display.
     * @param title The title of the dialog.
     * @param dedupDataSource Are we showing the deduplicated data source, meaning any associated orgs.
     * @return The OrganizationDatasourceDialog.
     */
    public static OrganizationDatasourceDialog newInstance(List<OrganizationInfo> organizations, String title, boolean dedupDataSource) {
        OrganizationDatasourceDialog fragment = new OrganizationDatasourceDialog();
        Bundle bundle = new Bundle();
        // The list is cast to ArrayList so it can be stored as a parcelable list, which means the
        // caller's list must be an ArrayList instance.
        bundle.putParcelableArrayList(ARG_ORGINFO, (ArrayList<OrganizationInfo>) organizations);
        bundle.putString(ARG_TITLE, title);
        bundle.putBoolean(ARG_DEDUP_DATA_SOURCE, dedupDataSource);
        // The state travels in the arguments Bundle, so the framework can restore it when it
        // recreates the fragment.
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Build the view to display the list of orgs from the list.
        View view = getActivity().getLayoutInflater().inflate(R.layout.wp_community_datasource_fragment, null);
        TextView titleView = (TextView)view.findViewById(R.id.wp_community_datasource_title);
        titleView.setText(title);
        LinearLayout rootLayout = (LinearLayout)view.findViewById(R.id.wp_community_datasource_listroot);
        // Each row is inflated against rootLayout with attachToRoot set to false so it takes the
        // parent's layout params. It is then added explicitly at the end of the loop.
        for (OrganizationInfo public_info : organizations) {
            LinearLayout layout = (LinearLayout)getActivity().getLayoutInflater().inflate(R.layout.wp_community_datasource_item, rootLayout, false);

            ImageView imageView = (ImageView)layout.findViewById(R.id.wp_community_datasource_logo);
            CommunityUtils.loadOrganizationImage(getActivity(), public_info, imageView);

            TextView orgName = (TextView)layout.findViewById(R.id.wp_community_datasource_name);
            String name = public_info.getName();

            Date lastRefreshDate = public_info.getLastRefreshDate();

            // In refresh-status mode the text becomes the name followed by a second line that
            // describes freshness.
            if ( dedupDataSource ) {
                String refreshDate = "";
                // Only Dxr-linked organizations get a date-based status. Every other link type is
                // reported as up to date.
                if ( public_info.getLinkType() == PEOrganizationInfo.OrganizationLinkType.Dxr ) {
                    // For example, a Dxr organization with a refresh date gets that date in long
                    // style inside the last-refresh string. A Dxr organization with no date gets
                    // the out-of-date message instead.
                    if ( lastRefreshDate != null ) {
                        String dateString = DateFormatUtils.formatDate(getActivity(), lastRefreshDate, DateFormatUtils.DateStyle.LONG);
                        refreshDate = getString(R.string.wp_community_organization_last_refresh_date, dateString);
                    }
                    else {
                        refreshDate = getString(R.string.wp_community_organization_out_of_date_missing);
                    }
                }
                else {
                    refreshDate = getString(R.string.wp_community_organization_up_to_date);
                }
                orgName.setText(name + "\n" + refreshDate);
            }
            else {
                // In error mode, every organization in the list gets an error message and a
                // visible badge.
                ImageView errorIndicator = (ImageView)layout.findViewById(R.id.wp_community_datasource_error_indicator);
                String errorString;
                int resId;
                // An inactive account gets the broken-link badge, and the badge keeps its layout
                // as inflated. All other statuses fall through to the generic connection error.
                if ( public_info.getLinkStatus() == CommunityUtils.CommunityUpdateStatus.MissingDataDueToInactiveAccount ) {
                    errorString = getString(R.string.wp_community_inactive_account_error, name);
                    resId = R.drawable.wp_brokenlink_badge;
                }
                else {
                    errorString = getString(R.string.wp_community_generic_connection_error, name);
                    resId = R.drawable.wp_data_loading_error;
                    // Anchor the error badge to the top of the logo instead of its bottom.
                    RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)errorIndicator.getLayoutParams();
                    params.addRule(RelativeLayout.ALIGN_TOP, R.id.wp_community_datasource_logo);
                    params.removeRule(RelativeLayout.ALIGN_BOTTOM);
                    // The changed params are set back on the view so it lays itself out again with
                    // the new anchor.
                    errorIndicator.setLayoutParams(params);
                }

                errorIndicator.setImageResource(resId);
                // Visibility is set only in this branch, so rows in dedup mode keep whatever badge
                // visibility the item layout gives them.
                errorIndicator.setVisibility(View.VISIBLE);
                // The name is replaced by the error message, which already includes the name as a
                // format argument.
                orgName.setText(errorString);
            }

            rootLayout.addView(layout);
        }

        // The AppCompat AlertDialog wraps the inflated view; its only button is the positive OK
        // button.
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setPositiveButton(R.string.wp_generic_ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                dialogInterface.dismiss();
            }
        });
        builder.setView(view);
        return builder.create();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Arguments are read in onCreate, which runs before onCreateDialog, so the fields are set
        // by the time the rows are built.
        Bundle args = getArguments();

        // Without arguments, for example when the fragment was not made through newInstance, the
        // fields stay null or false.
        if ( args != null ) {
            organizations = args.getParcelableArrayList(ARG_ORGINFO);
            title = args.getString(ARG_TITLE);
            dedupDataSource = args.getBoolean(ARG_DEDUP_DATA_SOURCE);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void onDestroyView()
    {
        super.onDestroyView();
    }
}
