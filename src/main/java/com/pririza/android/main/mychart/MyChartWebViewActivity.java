/*
 * Shows a fixed activation-code web page in a WebView, with a progress bar that follows page
 * loading. onStart finds the views and attaches the client, and onResume, which runs after
 * onStart, loads the page, so each return to the screen loads it again. The inner client shows the
 * bar when a page starts and hides it when the page finishes. It returns false for every URL, so
 * followed links load in this same WebView.
 */
package com.pririza.android.main.mychart;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import androidx.appcompat.app.AppCompatActivity;

import com.pririza.android.R;

public class MyChartWebViewActivity extends AppCompatActivity {

  /**
   * Fixed page opened by this screen; it is loaded again on every onResume.
   */
  private final String URL_ACCESS_CODE = "https://www.patientportal.example/mobile-apps/mychart-app/activation-code.aspx";
  private WebView webView;
  private ProgressBar progressBar;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_my_chart_web_view);
  }

  @Override
  protected void onStart() {
    super.onStart();
    webView = (WebView) findViewById(R.id.webViewActivationCode);
    webView.setWebViewClient(new MyWebViewClient());
    progressBar = (ProgressBar) findViewById(R.id.progressBarWebView);
    progressBar.setVisibility(View.GONE);
  }

  @Override
  protected void onResume() {
    super.onResume();
    webView.loadUrl(URL_ACCESS_CODE);
  }

  private class MyWebViewClient extends WebViewClient {

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
      super.onPageStarted(view, url, favicon);
      progressBar.setVisibility(View.VISIBLE);
    }

    @Override
    public void onPageFinished(WebView view, String url) {
      super.onPageFinished(view, url);
      progressBar.setVisibility(View.GONE);
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
      // Returning false lets the WebView load every URL itself rather than handing it to another
      // app.
      return false;
    }
  }
}
