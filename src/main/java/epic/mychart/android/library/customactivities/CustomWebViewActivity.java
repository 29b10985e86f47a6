package epic.mychart.android.library.customactivities;

import android.content.Context;
import android.content.Intent;

import epic.mychart.android.library.R;

import java.util.ArrayList;
import java.util.Set;

public class CustomWebViewActivity extends JavaScriptWebViewActivity
{
    /**
     * Static, so every instance shares url and isMyCWebsite, and the most recent handleIntent
     * sets both.
     */
    public static String url = "";
    private static final String STR_URL = "CustomWebViewActivity#URL";
    private static final String STR_ALLOWED_HOSTS = "CustomWebViewActivity#AllowedHosts";
    private static final String STR_IS_MYCHART_PAGE = "CustomWebViewActivity#IsMyCWebsite";
    private static boolean isMyCWebsite;

    @Override
    protected void handleIntent(Intent intent)
    {
        buttonType = 1;
        pageTitle = intent.getStringExtra("epic.mychart.android.library.customactivities.JavaScriptWebViewActivity#title");
        loadingContainer = findViewById(R.id.Loading_Container);

        url = intent.getStringExtra(STR_URL);
        // If the extra is absent, this is false, and shouldOverrideUrl then returns true for every
        // URL.
        isMyCWebsite = intent.getBooleanExtra(STR_IS_MYCHART_PAGE, false);
        ArrayList<String> allowedHosts = intent.getStringArrayListExtra(STR_ALLOWED_HOSTS);
        loadWebPage(url, allowedHosts, false, "");
    }

    @Override
    protected void updateTitle()
    {
        setTitle(pageTitle);
    }

    /**
     * Copies allowedHosts into an ArrayList because intent extras take that type, so a null set
     * throws here. The extra keys written here must match the ones read in handleIntent.
     */
    public static Intent createIntent(Context context, String url, Set<String> allowedHosts, String title, boolean showMyCPageInWebView)
    {
        Intent intent = new Intent(context, CustomWebViewActivity.class);
        intent.putExtra(STR_URL, url);
        intent.putStringArrayListExtra(STR_ALLOWED_HOSTS, new ArrayList<>(allowedHosts));
        intent.putExtra("epic.mychart.android.library.customactivities.JavaScriptWebViewActivity#title", title);
        intent.putExtra(STR_IS_MYCHART_PAGE, showMyCPageInWebView);
        return intent;
    }

    @Override
    protected boolean shouldOverrideUrl(String url)
    {
        // MyChart sites use the default handling; any other site always returns true.
        return isMyCWebsite ? super.shouldOverrideUrl(url) : true;
    }
}
