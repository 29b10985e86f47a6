/*
 * Renders instruction HTML inline by wrapping a WebView in a LinearLayout. setHtml creates the
 * inner WebView on first use, has HtmlUtil adjust the markup for the current layout direction, and
 * then loads it. The installed WebViewClient swallows every link tap.
 */
package com.brivitra.patientengagement.happeningsoon.holder;

import android.content.Context;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;

import com.brivitra.patientengagement.core.session.EncounterContext;
import com.brivitra.patientengagement.core.utilities.HtmlUtil;

public class InstructionsWebView extends LinearLayout {
    WebView webView;
    EncounterContext encounterContext;

    public InstructionsWebView(Context context) {
        super(context);
    }

    /**
     * Builds the inner WebView at full width and content height, with scroll bars and zoom turned
     * off, so it sits in a list as static content.
     */
    private void initWebView() {
        WebView view = new WebView(getContext());
        addView(view);
        webView = view;

        LayoutParams layoutParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        view.setLayoutParams(layoutParams);
        view.setHorizontalScrollBarEnabled(false);
        view.setVerticalScrollBarEnabled(false);
        view.getSettings().setSupportZoom(false);
        view.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView webView, String url) {
                //Links are not followed; the url is reported as handled
                return true;
            }
        });
    }

    public void setHtml(String html, EncounterContext encounterContext) {
        this.encounterContext = encounterContext;
        // Because the inner view is created lazily, repeated calls on one instance reuse the same
        // WebView and replace its content.
        if(this.webView == null) {
            initWebView();
        }

        // Falls back to left-to-right when resources are unavailable.
        boolean isRtl = getResources() != null ? getResources().getConfiguration().getLayoutDirection() == View.LAYOUT_DIRECTION_RTL : false;
        html = HtmlUtil.prepareHtmlForInlineWebView(getContext(), html, isRtl);

        webView.loadData(html, "text/html", null);
    }
}
