/*
 * Web view screen that shows questionnaires from either a full web address or a visit's CSN.
 * createIntent packs the link and organization into extras and refuses blank links. handleIntent
 * later reads them back and chooses how to load. A missing organization is replaced by a default
 * OrganizationInfo before any load uses it.
 */
package epic.mychart.android.library.appointments;

import android.content.Context;
import android.content.Intent;
import android.webkit.URLUtil;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.brivitra.patientengagement.core.utilities.StringUtils;

import epic.mychart.android.library.R;
import epic.mychart.android.library.customactivities.JavaScriptWebViewActivity;
import epic.mychart.android.library.sharedmodel.OrganizationInfo;
import epic.mychart.android.library.webapp.Parameter;

import java.util.ArrayList;
import java.util.List;

/**
 * Shows the questionnaires of an appointment (its CSN, in the questionnaires workflow) or of a
 * surgical case (its web link). When the patient has submitted them the screen returns RESULT_OK
 * so the details refresh.
 */
public class WebAppointmentQuestionnairesActivity extends JavaScriptWebViewActivity
{
    /**
     * Extra keys private to this class. Only createIntent writes them, so intents built elsewhere
     * will not carry the link.
     */
    private static final String LINK_KEY = "epic.mychart.android.library.appointments.WebAppointmentQuestionnairesActivity#link";
    private static final String ORG_KEY = "epic.mychart.android.library.appointments.WebAppointmentQuestionnairesActivity#org";

    /**
     * @param context          The launching context.
     * @param link             The questionnaires' web link, or the appointment's CSN.
     * @param organizationInfo The appointment's organization, or null for the user's own.
     * @return The intent, or null when there is no link.
     */
    @Nullable
    public static Intent createIntent(@NonNull Context context, @Nullable String link, @Nullable OrganizationInfo organizationInfo)
    {
        // Returns null for a null or whitespace-only link, so callers must check the result before
        // starting the activity.
        if (StringUtils.isNullOrWhiteSpace(link))
        {
            return null;
        }
        Intent intent = new Intent(context, WebAppointmentQuestionnairesActivity.class);
        intent.putExtra(LINK_KEY, link);
        intent.putExtra(ORG_KEY, organizationInfo);
        return intent;
    }

    @Override
    protected void handleIntent(Intent intent)
    {
        // The inherited display fields are set before any loading starts. The loading container is
        // looked up in the layout, so this must run after the content view exists.
        buttonType = 2;
        pageTitle = getString(R.string.wp_appointment_questionnaires_activity_title);
        loadingContainer = findViewById(R.id.Loading_Container);

        organization = intent.getParcelableExtra(ORG_KEY);
        if (organization == null)
        {
            organization = new OrganizationInfo(false);
        }

        String link = intent.getStringExtra(LINK_KEY);
        // A blank link can still arrive through an intent not built by createIntent. It shows the
        // server error instead of loading.
        if (StringUtils.isNullOrWhiteSpace(link))
        {
            showServerError();
        }
        else if (URLUtil.isNetworkUrl(link))
        {
            // URLUtil.isNetworkUrl accepts only http and https addresses, and those are loaded
            // directly as a page.
            loadWebPage(link, null, true, "");
        }
        else
        {
            // A visit's link is its CSN: its questionnaires open in the questionnaires workflow.
            List<Parameter> params = new ArrayList<>();
            params.add(new Parameter("csn", link));
            // The workflow runs in the organization read above, using its external flag and id.
            // When no organization extra was given, these come from new OrganizationInfo(false).
            loadWorkflow("Questionnaires", params, true, organization.getExternal(), organization.getId());
        }
    }

    @Override
    protected boolean isCancelWorkflowEnabled()
    {
        return true;
    }
}
