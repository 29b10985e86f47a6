/*
 * Models an outpatient lab result alert that stores the lab name, a date built from the alert, and
 * a lab id taken from the alert info's KEY value. The display text uses a detailed plural resource
 * with the name and date only when both exist, and a count-only resource otherwise; each has a
 * variant prefixed with the patient nickname. Navigation tries three steps in order: the result
 * detail screen for a single result, then the test results component if the patient context is
 * granted access, and finally an error dialog with a null intent.
 */
package epic.mychart.android.library.alerts.models;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.brivitra.patientengagement.core.component.ComponentAPIKey;
import com.brivitra.patientengagement.core.component.ComponentAPIProvider;
import com.brivitra.patientengagement.core.component.ComponentAccessResult;
import com.brivitra.patientengagement.core.component.ITestResultsComponentAPI;
import com.brivitra.patientengagement.core.session.ContextProvider;
import com.brivitra.patientengagement.core.session.PatientContext;
import com.brivitra.patientengagement.core.utilities.StringUtils;

import epic.mychart.android.library.R;
import epic.mychart.android.library.alerts.AlertDate;
import epic.mychart.android.library.alerts.AlertInfo;
import epic.mychart.android.library.api.alerts.IWPFormattedDate;
import epic.mychart.android.library.api.alerts.IWPOutpatientLabsAlert;
import epic.mychart.android.library.components.ComponentActivity;
import epic.mychart.android.library.dialogs.AlertDialogHelper;
import epic.mychart.android.library.springboard.SpringboardFeature;
import epic.mychart.android.library.testresults.TestResultDetailActivity;
import epic.mychart.android.library.utilities.SessionStore;
import epic.mychart.android.library.utilities.TextUtil;
import epic.mychart.android.library.utilities.TextViewUtils;

/**
 * An IAlert for outpatient lab results.
 */

public class OutpatientLabsAlert extends BaseAlert implements IWPOutpatientLabsAlert {

    /**
     * A null or whitespace-only name makes getDisplayString fall back to the count-only wording.
     */
    private String labName;
    /**
     * Built by AlertDate.fromAlert with a third argument of true. A null date also selects the
     * count-only wording.
     */
    private AlertDate labDate;
    private String labId;


    /**
     * Constructs a new OutpatientLabsAlert from a DummyAlert.
     */
    public OutpatientLabsAlert(@NonNull final Context context, @NonNull final DummyAlert dA) {
        super(dA);

        labName = dA.getAlertInfo().getValue(AlertInfo.AlertInfoKey.NAME);
        // This call needs the Context passed to the constructor, which is why this constructor
        // takes one.
        labDate = AlertDate.fromAlert(context, dA, true);

        String labNameAndId = dA.getAlertInfo().getValue(AlertInfo.AlertInfoKey.KEY);
        if (!TextUtil.isEmpty((CharSequence) labNameAndId)) {
            // The KEY value is split on '^', and only the first piece is kept. The caret is
            // escaped because split takes a regular expression. For example, "A^B" gives the lab
            // id "A", and a value with no caret becomes the whole id.
            String[] splitIds = labNameAndId.split("\\^");
            // Needed because a value made only of carets, such as "^", splits into an empty array
            // once trailing empty strings are dropped. In that case labId stays null, as it also
            // does when the KEY value is empty.
            if (splitIds.length > 0) {
                labId = splitIds[0];
            }
        }
    }

    @Nullable
    @Override
    public String getLabName() {
        return labName;
    }

    @Nullable
    @Override
    public IWPFormattedDate getLabDate() {
        return labDate;
    }

    @Nullable
    @Override
    public String getLabId() {
        return labId;
    }

    @NonNull
    @Override
    public String getDisplayString(@NonNull Context context) {
        String message;
        int count = getCount();
        // Both the name and the date are needed for the detailed wording; if either is missing,
        // only the count is shown.
        if (StringUtils.isNullOrWhiteSpace(getLabName()) || getLabDate() == null) {
            //There was no lab name or date provided.
            if (TextViewUtils.shouldShowPatientName(getPatientAccess())) {
                message =  context.getResources().getQuantityString(R.plurals.wp_alert_labs_pt_2010, count, getPatientAccess().getNickname(), count);
            } else {
                message =  context.getResources().getQuantityString(R.plurals.wp_alert_labs_2010, count, count);
            }
        } else {
            if (TextViewUtils.shouldShowPatientName(getPatientAccess())) {
                // The date object itself is passed as a format argument, not its getFormattedDate
                // text.
                message =  context.getResources().getQuantityString(R.plurals.wp_alert_labs_pt, count, getPatientAccess().getNickname(), getLabName(), getLabDate(), count);
            } else {
                message =  context.getResources().getQuantityString(R.plurals.wp_alert_labs, count, getLabName(), getLabDate(), count);
            }
        }
        return message;
    }

    @Override
    protected boolean isEnabled() {
        return false;
    }

    @Override
    public Intent getIntent(@NonNull Context context) {
        Intent intent = null;
        // Jump to the test result if there is only one.
        if (getCount() == 1) {
            // The lab id may be null here. If the factory returns null, the component route below
            // is tried.
            intent = TestResultDetailActivity.createIntent(context, this.getPatientIndex(), this.getLabId());
        }

        // If there are multiple (or if we couldn't get a specific test result), see if we have access to the test
        // results component and use that.
        if (intent == null) {
            // The test results component API is looked up by key and interface type. A null result
            // skips straight to the error dialog.
            ITestResultsComponentAPI componentAPI = ComponentAPIProvider.getComponentAPIProvider()
                    .get(ComponentAPIKey.TestResults, ITestResultsComponentAPI.class);
            if (componentAPI != null) {
                // The patient context is built from the session's server and user and this alert's
                // patient access. Only ACCESS_ALLOWED yields the component screen; any other
                // access result leaves the intent null.
                PatientContext context1 = ContextProvider.get().
                        getContext(SessionStore.getServer(), SessionStore.getUser(), getPatientAccess());
                if (context1 != null &&
                        componentAPI.hasAccessForOutpatientTestResults(context1) == ComponentAccessResult.ACCESS_ALLOWED) {
                    intent = ComponentActivity.createIntent(context,
                            componentAPI.getTestResultsFragment(context1));

                }
            }

            // If we still don't have an intent, tell the user they can't view results.
            if (intent == null) {
                // The dialog is shown as a side effect of getIntent, and the caller then receives
                // null, so it has nothing to start.
                AlertDialogHelper.showAlert(context, context.getString(R.string.wp_messagebody_unavailable_alert_title),
                        context.getString(R.string.wp_deeplink_notsupported));
            }
        }
        return intent;
    }

    @Override
    public int getIconResId() {
        // The drawable resource is the test results icon, while getIcon asks the test results
        // springboard feature for a bitmap.
        return R.drawable.branding_springboard_testresults;
    }

    @Nullable
    @Override
    public Bitmap getIcon() {
        return SpringboardFeature.TEST_RESULTS_LIST.getBitmap();
    }

    @Override
    public boolean isPersistent() {
        return false;
    }

    @Override
    public boolean isNavigable() {
       return false;
    }
}
