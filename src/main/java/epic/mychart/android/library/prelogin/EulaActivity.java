/*
 * Shows the licence text from a resource as HTML in a scrolling TextView and reports the user's
 * choice as the activity result. Accept stores true under PREF_EULA_ACCEPTED through
 * PreferenceStore and then returns RESULT_OK. Decline and back both return RESULT_CANCELED and
 * store nothing.
 */
package epic.mychart.android.library.prelogin;

import android.os.Bundle;
import android.text.method.ScrollingMovementMethod;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.core.text.HtmlCompat;

import epic.mychart.android.library.R;
import epic.mychart.android.library.customactivities.PreLoginMyChartActivity;
import epic.mychart.android.library.utilities.PreferenceStore;

/**
 * The end-user licence agreement, shown on first run. Accepting it is saved and returns RESULT_OK;
 * declining returns RESULT_CANCELED, and the login screen closes the app.
 */
public class EulaActivity extends PreLoginMyChartActivity
{
    /**
     * The preference that records the acceptance; the login screen reads the same key.
     */
    static final String PREF_EULA_ACCEPTED = "Preference_EULAAccepted_01";

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.wp_eula);
        setTitle(R.string.wp_eula_title);
    }

    @Override
    protected void setupViews()
    {
        TextView text = findViewById(R.id.wp_eula_text);
        // Legacy mode separates block elements such as paragraphs with blank lines.
        text.setText(HtmlCompat.fromHtml(getString(R.string.wp_eula_text), HtmlCompat.FROM_HTML_MODE_LEGACY));
        // The movement method lets the TextView scroll its own text without a ScrollView around
        // it.
        text.setMovementMethod(new ScrollingMovementMethod());

        Button accept = findViewById(R.id.wp_eula_accept_button);
        accept.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Stored before the result is set and the screen finishes, so the caller finds it
                // saved when it gets the result.
                PreferenceStore.putBoolean(PREF_EULA_ACCEPTED, true);
                setResult(RESULT_OK);
                finish();
            }
        });

        Button decline = findViewById(R.id.wp_eula_decline_button);
        decline.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                setResult(RESULT_CANCELED);
                finish();
            }
        });
    }

    @Override
    public void onBackPressed()
    {
        // Leaving without an answer declines.
        setResult(RESULT_CANCELED);
        super.onBackPressed();
    }
}
