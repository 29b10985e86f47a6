/*
 * Shows a modal dialog that lists the given organizations, one row each with a circular logo and a
 * status label, plus an OK button that dismisses it. newInstance packs the list, title and mode
 * into the fragment arguments. onCreate unpacks them into fields, and onCreateDialog, which runs
 * after it, inflates the layout and adds one row per organization. In dedup mode each label gives
 * the name and its refresh state. Otherwise each row shows an error badge and a message chosen by
 * the organization's link status. Logos load asynchronously and replace a row's image when they
 * arrive.
 */
package com.brivitra.patientengagement.core.ui;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.brivitra.patientengagement.core.R;
import com.brivitra.patientengagement.core.images.IImageDataSource;
import com.brivitra.patientengagement.core.images.IImageLoaderListener;
import com.brivitra.patientengagement.core.images.ImageLoader;
import com.brivitra.patientengagement.core.model.PEOrganizationInfo;
import com.brivitra.patientengagement.core.utilities.DateUtil;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * A fragment for showing a dialog box with the current active data sources connected to the given organizations.
 */

public class H2GDataSourceFragment extends DialogFragment {

    /**
     * The fragment tag to use when displaying this fragment
     */
    public static final String ORG_INFO_POPUP = "OrganizationInfoPopup";
    /**
     * Bundle keys that newInstance writes and onCreate reads back; the two must stay in step.
     */
    private static final String ARG_ORGINFO = "ARG_ORGINFO";
    private static final String ARG_TITLE = "ARG_TITLE";
    private static final String ARG_DEDUP_DATA_SOURCE = "ARG_DEDUP_DATA_SOURCE";
    /**
     * Filled only in onCreate, and only when arguments exist; newInstance always supplies them.
     */
    private List<PEOrganizationInfo> _orgInfo;
    private String _title;
    private boolean _dedupDataSource;

    /**
     * Returns an instance of H2GDataSourceFragment
     * @param orgInfo the organization info of the data source
     * @param title the title string of the dialog
     */
    public static H2GDataSourceFragment newInstance(List<PEOrganizationInfo> orgInfo, String title) {
        // Defaults to the error-listing mode rather than the dedup mode.
        return newInstance(orgInfo, title, false);
    }

    /**
     * Returns an instance of H2GDataSourceFragment
     * @param orgInfo the organization info of the data source
     * @param title the title string of the dialog
     * @param dedupDataSource whether or not the fragment needs to handle dedupping data sources
     */
    public static H2GDataSourceFragment newInstance(List<PEOrganizationInfo> orgInfo, String title, boolean dedupDataSource) {
        H2GDataSourceFragment f = new H2GDataSourceFragment();
        Bundle args = new Bundle();
        // The cast requires the caller's list to be an ArrayList, or it throws ClassCastException.
        // The items must be Parcelable for the bundle to hold them.
        args.putParcelableArrayList(ARG_ORGINFO, (ArrayList<PEOrganizationInfo>) orgInfo);
        args.putString(ARG_TITLE, title);
        args.putBoolean(ARG_DEDUP_DATA_SOURCE, dedupDataSource);
        f.setArguments(args);
        return f;
    }

    @Override
    public Dialog onCreateDialog(Bundle bundle) {
        // Create your own custom layout and set it as our dialog's view, instead of the standard one
        LayoutInflater inflater = getActivity().getLayoutInflater();
        // Inflated with no parent because the AlertDialog takes ownership of this view through
        // setView.
        View fragmentView =  inflater.inflate(R.layout.wp_h2g_datasource_fragment, null);
        // Set some custom text for the title textview
        TextView title = (TextView)fragmentView.findViewById(R.id.wp_community_datasource_title);
        title.setText(_title);

        // Set up the datasource listings.
        LinearLayout rootLayout = (LinearLayout)fragmentView.findViewById(R.id.wp_community_datasource_listroot);
        // Iterate through the organization info and handle the rendering of the organization names & status
        for (PEOrganizationInfo orgInfo: _orgInfo) {
            // The row is inflated against rootLayout so it gets that parent's layout params, but
            // it is not attached until addView at the end of the loop.
            LinearLayout dataSource = (LinearLayout) getActivity().getLayoutInflater().inflate(R.layout.wp_h2g_datasource_item, rootLayout, false);
            ImageView logoView = (ImageView) dataSource.findViewById(R.id.wp_community_datasource_logo);
            displayOrganizationLogo(orgInfo, logoView);
            TextView label = (TextView) dataSource.findViewById(R.id.wp_community_datasource_name);
            String orgName = orgInfo.getOrganizationName();
            Date lastRefreshDate = orgInfo.getLastRefreshDate();
            // Dedup mode puts the name and a refresh line in the label and leaves the error
            // indicator untouched.
            if (_dedupDataSource) {
                String lastRefreshStr = "";
                // Only Dxr-linked organizations report a refresh state: a formatted long date, or
                // a missing-date message when the date is null. Every other link type reads as up
                // to date. Example: a Dxr organization with a date yields "Name\n" followed by the
                // formatted last-refresh message.
                if (orgInfo.getOrganizationLinkType() == PEOrganizationInfo.OrganizationLinkType.Dxr.getValue()) {
                    if (lastRefreshDate != null) {
                        lastRefreshStr = getString(R.string.wp_community_organization_last_refresh_date,
                            DateUtil.dateToString(getActivity(), lastRefreshDate, DateUtil.DateFormatType.LONG));
                    } else {
                        lastRefreshStr = getString(R.string.wp_community_organization_out_of_date_missing);
                    }
                } else {
                    lastRefreshStr = getString(R.string.wp_community_organization_up_to_date);
                }
                String mainText = orgName + "\n" + lastRefreshStr;
                label.setText(mainText);

            } else {
                ImageView errorIcon = (ImageView) dataSource.findViewById(R.id.wp_community_datasource_error_indicator);
                final String renderedString;
                int errorIconId;
                // Only the inactive-account status (1000) gets the broken-link badge and its
                // message. Every other value, Success included, takes the generic connection-error
                // branch.
                if (orgInfo.getLinkStatus() == CommunityLinkStatus.MissingDataDueToInactiveAccount.getValue()) {
                    errorIconId = R.drawable.wp_brokenlink_badge;
                    renderedString = getString(R.string.wp_community_inactive_account_error, orgName);
                } else {
                    errorIconId = R.drawable.wp_data_loading_error;
                    renderedString = getString(R.string.wp_community_generic_connection_error, orgName);
                    // The generic badge is re-aligned to the logo's top instead of its bottom by
                    // changing its RelativeLayout rules and setting the params back.
                    RelativeLayout.LayoutParams genericIconParams = (RelativeLayout.LayoutParams) errorIcon.getLayoutParams();
                    genericIconParams.addRule(RelativeLayout.ALIGN_TOP, R.id.wp_community_datasource_logo);
                    genericIconParams.removeRule(RelativeLayout.ALIGN_BOTTOM);
                    errorIcon.setLayoutParams(genericIconParams);
                }

                errorIcon.setImageResource(errorIconId);
                errorIcon.setVisibility(View.VISIBLE);
                label.setText(renderedString);
            }
            rootLayout.addView(dataSource);
        }
        // The only button is OK, and it just dismisses the dialog.
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setPositiveButton(R.string.wp_generic_ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) { dialog.dismiss(); }
        });

        builder.setView(fragmentView);
        return builder.create();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Extract any arguments passed into this fragment
        Bundle arguments = getArguments();
        if (arguments != null) {
            // Restores the values packed by newInstance. Because they are read from the arguments,
            // the fragment gets the same list and title back when it is recreated.
            _orgInfo   = arguments.getParcelableArrayList(ARG_ORGINFO);
            _title     = arguments.getString(ARG_TITLE);
            _dedupDataSource = arguments.getBoolean(ARG_DEDUP_DATA_SOURCE);
        }
    }

    @Override
    public void onAttach(Context AppContext) {
        super.onAttach(AppContext);
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    /**
     * Starts an asynchronous load. If the load fails, the row keeps whatever image its layout gave
     * the logo view.
     */
    private void displayOrganizationLogo(PEOrganizationInfo orgInfo, final ImageView imageView) {
        final int backgroundColor = getContext().getResources().getColor(R.color.wp_portrait_default_background);
        ImageLoader.loadImage(getContext(), orgInfo, new IImageLoaderListener() {
            @Override public void onImageLoadFailed(IImageDataSource source) { }

            @Override public void onImageLoaded(BitmapDrawable bitmapDrawable, IImageDataSource source) {
                // A space letter disables the letter fallback, and a 1 dp border in the same color
                // as the background rings the cropped logo.
                CircularBitmapDrawable drawable = new CircularBitmapDrawable(
                    getContext(), bitmapDrawable.getBitmap(), ' ', backgroundColor,
                    backgroundColor, 1);
                imageView.setImageDrawable(drawable);
            }
        });
    }

    /**
     * Link-status codes compared against PEOrganizationInfo.getLinkStatus() through getValue().
     * The codes are not contiguous: inactive account is 1000.
     */
    private enum CommunityLinkStatus {
        Blank(0),
        Success(1),
        SessionTokenRequested(2),
        SessionTokenObtained(3),
        SessionTokenFailed(4),
        TicketObtained(5),
        TicketFailed(6),
        DataRequestFailed(7),
        MissingDataDueToInactiveAccount(1000);

        private int _value;

        CommunityLinkStatus(int value) {
            _value = value;
        }

        public int getValue() {
            return _value;
        }

        /**
         * Linear search over all constants; any value without a match maps to Blank.
         */
        public static CommunityLinkStatus getEnum(int value){
            for (CommunityLinkStatus status:values()) {
                if (status._value == value){
                    return status;
                }
            }
            return Blank;
        }
    }

}
