/*
 * Opens one pre-login account page of an organization's server in a WebView. The intent carries
 * the server as a Parcelable and the action by its enum name; onCreate reads both, and getPageUrl
 * appends the action's path to the server URL. The _loading flag is set when a load starts and
 * cleared when a page finishes. hasData and isLoading report that flag to the base activity, and a
 * finished page calls showContent. Back first steps through the WebView's history and leaves the
 * screen only when there is none.
 */
package epic.mychart.android.library.prelogin;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import epic.mychart.android.library.R;
import epic.mychart.android.library.customactivities.PreLoginMyChartActivity;

/**
 * The server's own web pages for the account actions available before login: sign up, recover the
 * password, recover the username.
 */
public class AccountManagementWebViewActivity extends PreLoginMyChartActivity
{
    private static final String EXTRA_SERVER = "AccountManagementWebViewActivity#server";
    private static final String EXTRA_ACTION = "AccountManagementWebViewActivity#action";

    /**
     * The account actions, with the path of their page on the server.
     */
    public enum AccountManagementAction
    {
        /**
         * Each path is appended to the server URL as it stands, so it has to be URL-encoded
         * already.
         */
        SignUp("signup", R.string.wp_account_management_signup_title),
        PasswordRecovery("passwordreset", R.string.wp_account_management_password_title),
        UsernameRecovery("recoverlogin", R.string.wp_account_management_username_title);

        private final String path;
        private final int titleId;

        AccountManagementAction(String path, int titleId)
        {
            this.path = path;
            this.titleId = titleId;
        }
    }

    /**
     * Read from the intent in onCreate; a null server, or one with an empty URL, finishes the
     * activity.
     */
    private WebServer _server;
    private AccountManagementAction _action;
    private WebView _webView;
    /**
     * True from the start of a load until a page finishes; the base class reads it through hasData
     * and isLoading.
     */
    private boolean _loading;

    /**
     * @param server The organization whose page opens.
     * @param action The account action.
     */
    public static Intent createIntent(@NonNull Context context, @Nullable WebServer server, @NonNull AccountManagementAction action)
    {
        Intent intent = new Intent(context, AccountManagementWebViewActivity.class);
        intent.putExtra(EXTRA_SERVER, server);
        // The action is passed by name, so onCreate rebuilds it with valueOf, which throws on a
        // missing or unknown name.
        intent.putExtra(EXTRA_ACTION, action.name());
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.wp_account_management_webview);
        _server = getIntent().getParcelableExtra(EXTRA_SERVER);
        _action = AccountManagementAction.valueOf(getIntent().getStringExtra(EXTRA_ACTION));
        setTitle(_action.titleId);

        // Without an organization there is no page to open.
        if (_server == null || _server.getServerUrl().isEmpty())
        {
            finish();
        }
    }

    /**
     * @return The page of the action on the organization's server.
     */
    String getPageUrl()
    {
        // Example: a server URL ending in /app with SignUp gives a URL ending in /app/signup;
        // appendEncodedPath puts in the slash and does not encode the path again.
        return Uri.parse(_server.getServerUrl()).buildUpon().appendEncodedPath(_action.path).build().toString();
    }

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    protected void setupViews()
    {
        // loadingContainer belongs to the base activity; here it is set to this layout's loading
        // view.
        loadingContainer = findViewById(R.id.Loading_Container);
        _webView = findViewById(R.id.wp_account_management_webview);
        _webView.getSettings().setJavaScriptEnabled(true);
        _webView.getSettings().setDomStorageEnabled(true);
        _webView.setWebViewClient(new WebViewClient()
        {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon)
            {
                // Every navigation, including links followed inside the page, marks the screen as
                // loading again.
                _loading = true;
            }

            @Override
            public void onPageFinished(WebView view, String url)
            {
                _loading = false;
                // The finished page is the content this screen waits for, so it is shown through
                // the inherited showContent.
                showContent();
            }
        });
    }

    @Override
    protected void prepareData()
    {
        // Set before loadUrl, so the base class sees a load in progress even before onPageStarted
        // runs.
        _loading = true;
        _webView.loadUrl(getPageUrl());
    }

    @Override
    protected void onDataLoaded()
    {
        _webView.setVisibility(View.VISIBLE);
    }

    @Override
    public void onBackPressed()
    {
        if (_webView != null && _webView.canGoBack())
        {
            _webView.goBack();
        }
        else
        {
            super.onBackPressed();
        }
    }

    @Override
    protected boolean hasData()
    {
        return !_loading;
    }

    @Override
    protected boolean isLoading()
    {
        return _loading;
    }

    @Override
    protected void saveState(Bundle outState)
    {
        // The WebView writes its own back and forward state into the bundle.
        _webView.saveState(outState);
    }
}
