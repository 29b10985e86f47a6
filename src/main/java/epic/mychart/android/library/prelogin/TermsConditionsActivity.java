/*
 * Shows the terms or proxy disclaimer that must be accepted during login, in a WebView. Declining,
 * pressing Back, or a server reply with no terms ends the login through
 * AuthenticationService.finishActivityWithResult. Accepting disables both buttons, shows progress,
 * and asks the server to record acceptance. Only a confirmed acceptance resets the session and
 * returns RESULT_OK. The loaded _terms is the shared state: it is kept across recreation both as
 * retained data and in the saved bundle, so it is fetched at most once.
 */
package epic.mychart.android.library.prelogin;

import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;

import epic.mychart.android.library.R;
import epic.mychart.android.library.customactivities.PreLoginMyChartActivity;
import epic.mychart.android.library.general.TermsConditionsType;
import epic.mychart.android.library.utilities.SessionStore;

/**
 * Shows the terms and conditions (or, for a proxy-only account, the proxy disclaimer) that the
 * server requires the user to accept during login. Accepting tells the server and finishes the
 * login; declining, or terms that cannot be loaded, end the login with that result.
 */
public class TermsConditionsActivity extends PreLoginMyChartActivity
{
    private TermsConditions _terms;
    private boolean _loading;
    private WebView _webView;
    private Button _acceptButton;
    private Button _declineButton;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.wp_terms_conditions);
        // The session's terms type decides the title here, and the same check picks which text is
        // requested in prepareData.
        setTitle(isProxyDisclaimer() ? R.string.wp_termsconditions_proxy_title : R.string.wp_termsconditions_title);
    }

    private static boolean isProxyDisclaimer()
    {
        return SessionStore.getTermsConditions() == TermsConditionsType.PROXYDISCLAIMERONLY;
    }

    @Override
    protected void setupViews()
    {
        loadingContainer = findViewById(R.id.Loading_Container);
        _webView = findViewById(R.id.wp_termsconditions_webview);
        _acceptButton = findViewById(R.id.wp_termsconditions_accept_button);
        _declineButton = findViewById(R.id.wp_termsconditions_decline_button);

        _acceptButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                accept();
            }
        });
        _declineButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                AuthenticationService.finishActivityWithResult(TermsConditionsActivity.this,
                        AuthenticationService.LoginResult.TermsConditionsDeclined);
            }
        });
    }

    @Override
    protected void prepareData()
    {
        // Terms restored by loadState skip the request.
        if (_terms != null)
        {
            return;
        }
        _loading = true;
        AuthenticationService.getTermsConditions(isProxyDisclaimer(), new AuthenticationService.TermsConditionsListener()
        {
            @Override
            public void onNoTerms()
            {
                // No terms counts as a load failure for the login, not as nothing to accept.
                _loading = false;
                AuthenticationService.finishActivityWithResult(TermsConditionsActivity.this,
                        AuthenticationService.LoginResult.TermsConditionsLoadFailed);
            }

            @Override
            public void onTermsLoaded(TermsConditions termsConditions)
            {
                _loading = false;
                _terms = termsConditions;
                // refreshState comes before onDataLoaded so the loading view changes before the
                // WebView is filled.
                refreshState();
                onDataLoaded();
            }
        });
    }

    @Override
    protected void onDataLoaded()
    {
        // A null base URL loads the HTML as inline data, with no origin for relative links.
        _webView.loadDataWithBaseURL(null, _terms.getContent(), "text/html", "UTF-8", null);
        _acceptButton.setEnabled(true);
    }

    /**
     * Tells the server the terms are accepted; the login then finishes as it would have without
     * terms.
     */
    private void accept()
    {
        // Both buttons are disabled so the user cannot accept twice or decline while the request
        // is in flight. On any response the activity finishes, so they are not re-enabled.
        _acceptButton.setEnabled(false);
        _declineButton.setEnabled(false);
        showProgress(getString(R.string.wp_termsconditions_accepting));
        AuthenticationService.acceptTermsConditions(new AuthenticationService.TermsAcceptanceListener()
        {
            @Override
            public void onAccepted()
            {
                hideProgress();
                // The session is reset before returning, so the login resumes with a session that
                // reflects the accepted terms.
                AuthenticationService.resetSession(TermsConditionsActivity.this);
                setResult(RESULT_OK);
                finish();
            }

            @Override
            public void onNotAccepted()
            {
                hideProgress();
                AuthenticationService.finishActivityWithResult(TermsConditionsActivity.this,
                        AuthenticationService.LoginResult.LoginServerError);
            }
        });
    }

    @Override
    public void onBackPressed()
    {
        // Back is treated exactly like the Decline button.
        AuthenticationService.finishActivityWithResult(this, AuthenticationService.LoginResult.TermsConditionsDeclined);
    }

    @Override
    protected boolean hasData()
    {
        return _terms != null;
    }

    @Override
    protected boolean isLoading()
    {
        return _loading;
    }

    @Override
    protected Object getRetainedData()
    {
        // Handing the loaded terms to the base class lets them be retained across recreation
        // without a new fetch.
        return _terms;
    }

    @Override
    protected void saveState(Bundle outState)
    {
        // The same key is read in loadState; a null _terms is stored as null and leads to a new
        // fetch.
        outState.putParcelable("TermsConditionsActivity#terms", _terms);
    }

    @Override
    protected void loadState(Bundle savedInstanceState)
    {
        _terms = savedInstanceState.getParcelable("TermsConditionsActivity#terms");
    }
}
