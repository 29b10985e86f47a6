/*
 * Hosts one WebView that fills the width and wraps its content's height, with a transparent
 * background and no vertical scroll bar, so the HTML reads as part of the surrounding layout.
 */
package epic.mychart.android.library.customviews;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebView;
import android.widget.FrameLayout;

import androidx.annotation.Nullable;

/**
 * Shows a piece of HTML inline, sized to its content.
 */
public class InlineWebViewContainer extends FrameLayout
{
    private final WebView webView;

    public InlineWebViewContainer(Context context)
    {
        this(context, null);
    }

    public InlineWebViewContainer(Context context, @Nullable AttributeSet attrs)
    {
        super(context, attrs);
        webView = new WebView(context);
        webView.setVerticalScrollBarEnabled(false);
        // Color 0 is fully transparent, so the container's background shows through.
        webView.setBackgroundColor(0);
        addView(webView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }

    /**
     * Shows the given HTML.
     */
    public void loadHtml(String html)
    {
        // Null HTML loads as an empty page; the base URL and the history URL are both null.
        webView.loadDataWithBaseURL(null, html == null ? "" : html, "text/html", "UTF-8", null);
    }
}
