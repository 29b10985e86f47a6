package epic.mychart.android.library.appointments;

import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

import com.brivitra.patientengagement.core.utilities.StringUtils;

import epic.mychart.android.library.R;
import epic.mychart.android.library.customactivities.JavaScriptWebViewActivity;
import epic.mychart.android.library.sharedmodel.OrganizationInfo;
import epic.mychart.android.library.webapp.Parameter;

import java.util.ArrayList;
import java.util.List;

/**
 * WebPostCheckInOnlineActivity shows the additional steps of an appointment after online check-in.
 *
 */

public class WebPostCheckInOnlineActivity extends JavaScriptWebViewActivity
{
    private static final String APPT_CSN_KEY = "epic.mychart.android.library.appointments.WebPostCheckInOnlineActivity#apptcsnkey";
    private static final String APPT_ORG_KEY = "epic.mychart.android.library.appointments.WebPostCheckInOnlineActivity#apptorgkey";

    /**
     * Returns an intent to start a WebPostCheckInOnlineActivity.
     * @param context The context that the intent will be called from.
     * @param csn The individual appointment identifier to post check-in.
     * @param orgInfo Organization info.
     * @return The intent to start the activity, or null if no context was provided or csn wasn't
     * provided.
     */
    public static Intent buildPostCheckInIntent(Context context, String csn, OrganizationInfo orgInfo){
        // Returns null without a context or with a blank csn. A null orgInfo is allowed and
        // replaced with a default in handleIntent.
        if(context != null && !StringUtils.isNullOrWhiteSpace(csn)){
            Intent retVal = new Intent(context, WebPostCheckInOnlineActivity.class);
            retVal.putExtra(APPT_CSN_KEY, csn);
            retVal.putExtra(APPT_ORG_KEY, orgInfo);
            return retVal;
        }
        return null;
    }

    /**
     * Sets the title for this activity.
     */
    @Override
    protected void updateTitle(){
        setTitle(pageTitle);
    }

    @Override
    protected void handleIntent(Intent intent){

        buttonType = 0;

        pageTitle = getString(R.string.wp_futureappointment_additionalstep_title);
        loadingContainer = findViewById(R.id.Loading_Container);

        String csn = intent.getStringExtra(APPT_CSN_KEY);
        organization = intent.getParcelableExtra(APPT_ORG_KEY);
        if(organization == null) {
            organization = new OrganizationInfo(false);
        }

        // Unlike check-in, a blank csn shows a toast and closes instead of showing an error page.
        if(StringUtils.isNullOrWhiteSpace(csn)) {
            Toast.makeText(this, R.string.wp_generic_servererror, Toast.LENGTH_SHORT).show();
            finish();
        } else {
            List<Parameter> params = new ArrayList<>();
            params.add(new Parameter("csn", csn));

            loadWorkflow("ApptDetails", params, true, organization.getExternal(), organization.getId());
        }
    }

    /**
     * Takes a url and then performs based on that.
     * @param url A url loaded on the page.
     */
    @Override
    protected void handleUrl(String url){

        // Every URL only shows the loading state. super.handleUrl is not called, so the base class
        // URL handling never runs here.
        setLoading(true);
    }

    /**
     * Called when the user presses the device back button; closes the workflow.
     */
    @Override
    public void onBackPressed() {
        // Back always closes the whole workflow; it never steps back within the page or asks to
        // cancel.
        super.closeActivity();
    }
}
