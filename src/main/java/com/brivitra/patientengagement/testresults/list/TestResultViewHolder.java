/*
 * Fills one test-result row of a RecyclerView: the constructor looks up each child view once, and
 * bind sets them from a TestResult on every rebind. bind sets the row's visibility flags
 * (separator, unread dot, abnormal icon, external-data icon). It decides whether a preview body
 * and provider image appear by combining a component access check with the result's own state.
 * Finally it builds a spoken content description by wrapping successive string resources around a
 * base name-and-date message. Because holders are recycled, each branch in bind sets both the
 * shown and hidden state of the views it touches, so values from an earlier row do not carry over.
 */
package com.brivitra.patientengagement.testresults.list;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

import com.brivitra.patientengagement.core.component.ComponentAPIKey;
import com.brivitra.patientengagement.core.component.ComponentAPIProvider;
import com.brivitra.patientengagement.core.component.ComponentAccessResult;
import com.brivitra.patientengagement.core.component.ITestResultDetailComponentAPI;
import com.brivitra.patientengagement.core.session.PatientContext;
import com.brivitra.patientengagement.core.ui.ProviderImageView;
import com.brivitra.patientengagement.core.utilities.DateUtil;
import com.brivitra.patientengagement.core.utilities.StringUtils;
import com.brivitra.patientengagement.testresults.R;
import com.brivitra.patientengagement.testresults.callback.TestResultsListener;
import com.brivitra.patientengagement.testresults.model.TestResult;

/**
 * View Holder for the ListItem Observation Result layout
 */
public class TestResultViewHolder extends RecyclerView.ViewHolder {
    /**
     * Item root, kept to reach the Context for date formatting and string lookups and to carry the
     * row's content description.
     */
    @NonNull private final View rootView;
    @NonNull private final View separatorView;
    @NonNull private final View readIndicator;
    @NonNull private final TextView titleText;
    @NonNull private final ImageView abnormalIcon;
    @NonNull private final ImageView externalDataIcon;
    @NonNull private final TextView subtitleText;
    @NonNull private final TextView dateText;
    @NonNull private final ProviderImageView providerImage;
    @NonNull private final TextView previewText;

    /**
     * Each findViewById runs once here. The ids must exist in the row layout, since the fields are
     * treated as non-null and bind uses them without checks.
     */
    public TestResultViewHolder(@NonNull View itemView) {
        super(itemView);
        rootView = itemView;
        separatorView = itemView.findViewById(R.id.wp_testresultslistitem_separator);
        readIndicator = itemView.findViewById(R.id.wp_testresultslistitem_read);
        titleText = itemView.findViewById(R.id.wp_testresultslistitem_title);
        abnormalIcon = itemView.findViewById(R.id.wp_testresultslistitem_abnormal);
        externalDataIcon = itemView.findViewById(R.id.wp_external_data_icon);
        subtitleText = itemView.findViewById(R.id.wp_testresultslistitem_subtitle);
        dateText = itemView.findViewById(R.id.wp_testresultslistitem_date);
        providerImage = itemView.findViewById(R.id.wp_testresultslistitem_photo);
        previewText = itemView.findViewById(R.id.wp_testresultslistitem_previewbody);
    }

    /**
     * position only controls the separator. listener may be null, in which case tapping the
     * external-data icon does nothing.
     */
    public void bind(@NonNull final TestResult testResult,
              @NonNull final PatientContext patientContext,
              int position,
              @Nullable final TestResultsListener listener) {
        // A result counts as external only when it has organization info and that info says
        // external; null organization info means not external.
        final boolean isExternalResult = testResult.getOrganizationInfo() != null && testResult.getOrganizationInfo().isExternal();
        final boolean isResultRead = testResult.getRead();
        // The first row (position 0) has no separator above it; every later row shows one.
        separatorView.setVisibility(position > 0 ? View.VISIBLE : View.GONE);
        // INVISIBLE rather than GONE keeps the indicator's space, so row text stays aligned
        // whether the result is read or unread; the abnormal icon below works the same way.
        readIndicator.setVisibility(!isResultRead ? View.VISIBLE : View.INVISIBLE);

        abnormalIcon.setVisibility(testResult.isAbnormal() ? View.VISIBLE : View.INVISIBLE);
        titleText.setText(testResult.getName());

        // A blank or whitespace-only ordering provider falls back to a fixed resource string.
        if (!StringUtils.isNullOrWhiteSpace(testResult.getOrderedBy())) {
            subtitleText.setText(testResult.getOrderedBy());
        } else {
            subtitleText.setText(R.string.wp_test_results_no_ordering_provider);
        }

        dateText.setText(DateUtil.dateToString(rootView.getContext(), testResult.getResultDate(), DateUtil.DateFormatType.DATE));

        String previewBodyText = testResult.getPreviewBody();
        // The detail component may not be registered; a null api is treated as no access.
        ITestResultDetailComponentAPI api = ComponentAPIProvider.getComponentAPIProvider().get(
                ComponentAPIKey.TestResultDetail, ITestResultDetailComponentAPI.class);
        boolean hasAccessToTestDetails = (api != null
                && api.hasAccessToTestResultDetails(patientContext, testResult.getOrganizationInfo()) == ComponentAccessResult.ACCESS_ALLOWED);

        // The preview appears only when all five conditions hold: access allowed, non-blank body,
        // details not hidden, result still unread, and not external. For example, an unread
        // internal result with body text shows its preview, but the same result loses it once
        // marked read.
        if (hasAccessToTestDetails && !StringUtils.isNullOrWhiteSpace(previewBodyText) && !testResult.isHideDetails()
                && !isResultRead && !isExternalResult) {
            previewText.setText(previewBodyText);
            previewText.setVisibility(View.VISIBLE);
            // The provider image needs a non-blank preview name; otherwise it is removed while the
            // preview text stays.
            if (!StringUtils.isNullOrWhiteSpace(testResult.getPreviewName())) {
                providerImage.setVisibility(View.VISIBLE);
                providerImage.setProviderImage(testResult, testResult.getPreviewName(), patientContext);
            } else {
                providerImage.setVisibility(View.GONE);
            }
        } else {
            // Clearing the text matters beyond hiding it, because the accessibility step below
            // checks previewText's content to decide whether to mention a preview.
            previewText.setText("");
            previewText.setVisibility(View.GONE);
            providerImage.setVisibility(View.GONE);
        }

        if (isExternalResult) {
            externalDataIcon.setVisibility(View.VISIBLE);
            // A new listener is attached on every bind, so the click reports the result currently
            // bound rather than one from an earlier row.
            externalDataIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) {
                        listener.onResultSelected(testResult);
                    }
                }
            });
        } else {
            externalDataIcon.setVisibility(View.GONE);
        }

        Context context = rootView.getContext();
        // The base message is the name plus the formatted date. Each following step wraps the
        // current message inside a larger resource string, so the order abnormal, unread, ordering
        // provider, external, preview decides how the parts nest.
        String accessibilityMsg = context.getString(R.string.wp_test_results_accessibility_name_date,
                testResult.getName(), DateUtil.dateToString(rootView.getContext(), testResult.getResultDate(), DateUtil.DateFormatType.DATE));

        if (testResult.isAbnormal()) {
            accessibilityMsg = context.getString(R.string.wp_test_results_accessibility_abnormal, accessibilityMsg);
        }

        if (!testResult.getRead()) {
            accessibilityMsg = context.getString(R.string.wp_test_results_accessibility_unread, accessibilityMsg);
        }

        if (!StringUtils.isNullOrWhiteSpace(testResult.getOrderedBy())) {
            accessibilityMsg = context.getString(R.string.wp_test_results_accessibility_ordering_provider,
                    accessibilityMsg, testResult.getOrderedBy());
        }

        if (isExternalResult) {
            accessibilityMsg = context.getString(R.string.wp_test_results_accessibility_cell_external, accessibilityMsg, testResult.
                    getOrganizationInfo().getOrganizationName());
        }

        // This reads the text set above instead of recomputing the preview conditions, so a
        // preview is announced only when it was actually shown.
        if (!StringUtils.isNullOrWhiteSpace(previewText.getText())) {
            accessibilityMsg = context.getString(R.string.wp_test_results_accessibility_preview_text, accessibilityMsg, testResult.getPreviewBody());
        }
        rootView.setContentDescription(accessibilityMsg);
    }
}
