/*
 * Loads the detail of one test result from the server and lays it out as titled text sections.
 * makeIntent packs the patient index, the local id, the external id and the external flag.
 * prepareData reuses a detail that is already held, and otherwise requests labs/details by the
 * chosen id. On reply the detail is kept in mDetail, and onDataLoaded rebuilds every section from
 * it, skipping empty ones. isLoading, hasData, getRetainedData, saveState and loadState expose
 * mLoading and mDetail, so a detail that was already loaded can be shown again without a new
 * request.
 */
package epic.mychart.android.library.testresults;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.TextView;

import epic.mychart.android.library.R;
import epic.mychart.android.library.customactivities.TitledMyChartActivity;
import epic.mychart.android.library.customobjects.ServiceResponse;
import epic.mychart.android.library.general.PatientAccess;
import epic.mychart.android.library.sharedmodel.OrganizationInfo;
import epic.mychart.android.library.springboard.SpringboardFeature;
import epic.mychart.android.library.utilities.DateFormatUtils;
import epic.mychart.android.library.utilities.ResponseCallback;
import epic.mychart.android.library.utilities.ServiceRequest;
import epic.mychart.android.library.utilities.TextUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * Shows the details of one test result: its components with their values and ranges, the
 * provider's comments, and the result's notes, narrative, impression, transcriptions, addenda and
 * specimens. The detail is loaded from the server.
 */
public class TestResultDetailActivity extends TitledMyChartActivity
{
    /**
     * Extra keys are fully qualified so they do not clash with other extras on the intent.
     */
    private static final String EXTRA_PATIENT_INDEX = "epic.mychart.android.library.testresults.TestResultDetailActivity#patientIndex";
    private static final String EXTRA_RESULT_ID = "epic.mychart.android.library.testresults.TestResultDetailActivity#resultId";
    private static final String EXTRA_EXTERNAL_ID = "epic.mychart.android.library.testresults.TestResultDetailActivity#externalId";
    private static final String EXTRA_IS_EXTERNAL = "epic.mychart.android.library.testresults.TestResultDetailActivity#isExternal";
    /**
     * Bundle key under which saveState stores the loaded detail.
     */
    private static final String STATE_DETAIL = "epic.mychart.android.library.testresults.TestResultDetailActivity#detail";

    /**
     * Null until a request succeeds or loadState restores a saved detail.
     */
    private TestResultDetail mDetail;
    /**
     * True from the moment the request is sent until either callback runs.
     */
    private boolean mLoading;
    /**
     * Holds the sections; null until setupViews runs, and onDataLoaded does nothing while it is
     * null.
     */
    private ViewGroup mContainer;

    /**
     * Opens a test result of a patient.
     *
     * @param patientIndex The patient's index.
     * @param testResultId The result's id.
     */
    public static Intent makeIntent(Context context, int patientIndex, String testResultId)
    {
        // A result of this organization: no external id, and the external flag is false.
        return makeIntent(context, patientIndex, testResultId, null, false);
    }

    /**
     * Same as {@link #makeIntent(Context, int, String)}.
     */
    public static Intent createIntent(Context context, int patientIndex, String testResultId)
    {
        // Another name for the three-argument makeIntent, with the same extras.
        return makeIntent(context, patientIndex, testResultId);
    }

    /**
     * Opens a test result of a patient.
     *
     * @param patient      The patient.
     * @param testResultId The result's id.
     */
    public static Intent makeIntent(Context context, PatientAccess patient, String testResultId)
    {
        // The patient must not be null, because its index is read at once.
        return makeIntent(context, patient.getPatientIndex(), testResultId);
    }

    /**
     * Opens a test result of a patient, which may come from another organization.
     *
     * @param patientIndex         The patient's index.
     * @param testResultId         The result's id.
     * @param testResultExternalId The result's id in the other organization. May be null.
     * @param isExternalResult     Whether the result comes from another organization; it is then
     *                             loaded by its external id.
     */
    public static Intent makeIntent(Context context, int patientIndex, String testResultId, String testResultExternalId, boolean isExternalResult)
    {
        Intent intent = new Intent(context, TestResultDetailActivity.class);
        intent.putExtra(EXTRA_PATIENT_INDEX, patientIndex);
        intent.putExtra(EXTRA_RESULT_ID, testResultId);
        // May be null; it is used only when isExternalResult is true.
        intent.putExtra(EXTRA_EXTERNAL_ID, testResultExternalId);
        intent.putExtra(EXTRA_IS_EXTERNAL, isExternalResult);
        return intent;
    }

    @Override
    protected int getLayoutId()
    {
        return R.layout.wp_test_result_detail;
    }

    @Override
    protected void setupViews()
    {
        mContainer = findViewById(R.id.wp_test_result_container);
        loadingContainer = findViewById(R.id.wp_test_result_loading);
        // No makeIntent here sets "testResultName"; when a caller leaves it out or empty, the
        // feature name is the title until onDataLoaded can use the detail's own name.
        String name = getIntent().getStringExtra("testResultName");
        setTitle(TextUtil.isEmpty(name) ? SpringboardFeature.TEST_RESULTS_DETAIL.getName(this) : name);
    }

    @Override
    protected void prepareData()
    {
        // A detail kept from earlier is shown straight away, with no request.
        if (mDetail != null)
        {
            onDataLoaded();
            return;
        }

        Intent intent = getIntent();
        boolean isExternal = intent.getBooleanExtra(EXTRA_IS_EXTERNAL, false);
        // An external result is requested by its external id, but falls back to the local id when
        // that is empty. For example, isExternal is true with no external id, so the request uses
        // testResultId.
        String id = isExternal ? intent.getStringExtra(EXTRA_EXTERNAL_ID) : intent.getStringExtra(EXTRA_RESULT_ID);
        if (TextUtil.isEmpty(id))
        {
            id = intent.getStringExtra(EXTRA_RESULT_ID);
        }

        mLoading = true;
        ServiceRequest<TestResultDetail> request = new ServiceRequest<>(new ResponseCallback<TestResultDetail>()
        {
            @Override
            public void onResponse(TestResultDetail detail)
            {
                mLoading = false;
                // mLoading is cleared before the finishing check, so isLoading is false even for a
                // screen that is closing.
                if (isFinishing())
                {
                    return;
                }
                // A null detail is reported like a server error, and mDetail stays null.
                if (detail == null)
                {
                    showResourceAlert(R.string.wp_generic_servererror, 0, true);
                    return;
                }
                // An optional organization passed by the caller is attached to the detail before
                // it is kept.
                OrganizationInfo organization = getIntent().getParcelableExtra("fromOrganization");
                if (organization != null)
                {
                    detail.setOrganization(organization);
                }
                mDetail = detail;
                onDataLoaded();
            }

            @Override
            public void onError(ServiceResponse response)
            {
                mLoading = false;
                if (!isFinishing())
                {
                    showResourceAlert(R.string.wp_generic_servererror, 0, true);
                }
            }
        });
        // When the intent has no patient index, -1 is passed.
        request.executeRequest("labs/details", new String[]{id}, TestResultDetail.class, "TestResultDetail",
                intent.getIntExtra(EXTRA_PATIENT_INDEX, -1));
    }

    @Override
    protected void onDataLoaded()
    {
        // Can be called before the views or the data exist; it then does nothing.
        if (mDetail == null || mContainer == null)
        {
            return;
        }
        showContent();
        // The container is emptied first, so calling this again does not add duplicate sections.
        mContainer.removeAllViews();

        // The detail's own name becomes the title only when the intent passed no name.
        if (TextUtil.isEmpty(getIntent().getStringExtra("testResultName")) && !TextUtil.isEmpty(mDetail.getName()))
        {
            setTitle(mDetail.getName());
        }

        // The header has no title and one line per known item. For example, a detail with only a
        // date and a status gives two lines.
        List<String> header = new ArrayList<>();
        if (mDetail.getResultDate() != null)
        {
            header.add(DateFormatUtils.formatDate(this, mDetail.getResultDate(), DateFormatUtils.DateStyle.DATE));
        }
        if (!TextUtil.isEmpty(mDetail.getStatus()))
        {
            header.add(mDetail.getStatus());
        }
        if (!TextUtil.isEmpty(mDetail.getOrderedBy()))
        {
            header.add(getString(R.string.wp_testresult_orderedby, mDetail.getOrderedBy()));
        }
        addSection(0, TextUtils.join("\n", header));

        List<String> components = new ArrayList<>();
        for (TestComponent component : mDetail.getComponents().getItems())
        {
            components.add(formatComponent(component));
        }
        addSection(R.string.wp_testresult_components, TextUtils.join("\n\n", components));

        List<String> comments = new ArrayList<>();
        for (TestComment comment : mDetail.getComments().getItems())
        {
            // A comment with a provider name reads "name:" followed by the comment text on the
            // next line; without a name, only the text is shown.
            comments.add(TextUtil.isEmpty(comment.getProviderName()) ? comment.getText() : comment.getProviderName() + ":\n" + comment.getText());
        }
        addSection(R.string.wp_testresult_comments, TextUtils.join("\n\n", comments));

        addSection(R.string.wp_testresult_resultnote, mDetail.getResultNote());
        addSection(R.string.wp_testresult_narrative, mDetail.getNarrative());
        addSection(R.string.wp_testresult_impression, mDetail.getImpression());

        if (mDetail.hasHtmlTranscriptionText())
        {
            List<String> texts = new ArrayList<>();
            for (TestTranscription transcription : mDetail.getHtmlTranscriptions().getItems())
            {
                texts.add(transcription.getText());
            }
            // The transcriptions are HTML, joined with two line breaks and converted to styled
            // text before display.
            addSection(R.string.wp_testresult_transcriptions, Html.fromHtml(TextUtils.join("<br/><br/>", texts), Html.FROM_HTML_MODE_LEGACY));
        }

        if (mDetail.hasAddendaText())
        {
            List<String> texts = new ArrayList<>();
            for (TestResultAddenda addendum : mDetail.getAddenda().getItems())
            {
                texts.add(addendum.getText());
            }
            addSection(R.string.wp_testresult_addenda, TextUtils.join("\n\n", texts));
        }

        List<String> specimens = new ArrayList<>();
        for (TestSpecimen specimen : mDetail.getSpecimens().getItems())
        {
            // Each specimen shows its source, followed by the collection date in brackets when a
            // date is known.
            specimens.add(TextUtil.isEmpty(specimen.getCollectionDate()) ? specimen.getSource() : specimen.getSource() + " (" + specimen.getCollectionDate() + ")");
        }
        addSection(R.string.wp_testresult_specimens, TextUtils.join("\n", specimens));
    }

    /**
     * Returns one component as "name: value units", the reference range and the abnormal flag.
     */
    private String formatComponent(TestComponent component)
    {
        StringBuilder text = new StringBuilder();
        // A missing value adds nothing after the colon. For example, name Sodium, value 140 and
        // units mmol/L give "Sodium: 140 mmol/L".
        text.append(component.getName()).append(": ").append(TextUtil.isEmpty(component.getValue()) ? "" : component.getValue());
        if (!TextUtil.isEmpty(component.getUnits()))
        {
            text.append(' ').append(component.getUnits());
        }
        if (!TextUtil.isEmpty(component.getReferenceRange()))
        {
            text.append('\n').append(getString(R.string.wp_testresult_range, component.getReferenceRange()));
        }
        // The flag text is shown whenever it is present; a component marked abnormal with no flag
        // shows the generic abnormal string instead.
        if (component.isAbnormal() || !TextUtil.isEmpty(component.getFlag()))
        {
            text.append('\n').append(TextUtil.isEmpty(component.getFlag()) ? getString(R.string.wp_testresult_abnormal) : component.getFlag());
        }
        return text.toString();
    }

    /**
     * Adds a titled section of text; empty text adds nothing.
     *
     * @param titleId The section's title, or 0 for none.
     * @param text    The section's text.
     */
    private void addSection(int titleId, CharSequence text)
    {
        // Null or empty text adds neither a title nor a body, so empty sections leave no heading
        // behind.
        if (TextUtils.isEmpty(text))
        {
            return;
        }
        LayoutInflater inflater = getLayoutInflater();
        if (titleId != 0)
        {
            // Inflated against the container for its layout parameters but not attached, then
            // added explicitly so it comes before the body.
            TextView title = (TextView) inflater.inflate(R.layout.wp_test_result_section_title, mContainer, false);
            title.setText(titleId);
            mContainer.addView(title);
        }
        TextView body = (TextView) inflater.inflate(R.layout.wp_test_result_section_text, mContainer, false);
        body.setText(text);
        mContainer.addView(body);
    }

    @Override
    protected boolean accepts(Object data)
    {
        // Only a TestResultDetail counts as this screen's data.
        return data instanceof TestResultDetail;
    }

    @Override
    protected boolean hasData()
    {
        return mDetail != null;
    }

    @Override
    protected boolean isLoading()
    {
        return mLoading;
    }

    @Override
    protected Object getRetainedData()
    {
        return mDetail;
    }

    @Override
    protected void saveState(Bundle outState)
    {
        // Nothing is stored before a detail has loaded, so a recreated screen then requests it
        // again.
        if (mDetail != null)
        {
            outState.putParcelable(STATE_DETAIL, mDetail);
        }
    }

    @Override
    protected void loadState(Bundle savedInstanceState)
    {
        // A detail that was not saved leaves mDetail as it is.
        TestResultDetail detail = savedInstanceState.getParcelable(STATE_DETAIL);
        if (detail != null)
        {
            mDetail = detail;
        }
    }
}
