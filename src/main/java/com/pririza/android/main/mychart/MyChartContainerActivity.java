/*
 * Hosts the MyChart springboard inside a single tab and sends the user back out when the library
 * reports a logout or an idle timeout. onStart builds the tab and registers both session
 * listeners, but only while the tab widget is still empty. onDestroy removes the idle listener
 * again. Both listeners end in routeToHomeActivity, which finishes this screen when it has no
 * parent activity and otherwise only sets a result on the parent.
 */
package com.pririza.android.main.mychart;

import android.app.Activity;
import android.app.TabActivity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.TabHost;
import android.widget.TextView;

import com.pririza.android.R;

import epic.mychart.android.library.api.authentication.WPAPIAuthentication;
import epic.mychart.android.library.api.springboard.WPAPISpringboard;
import epic.mychart.android.library.api.timer.WPAPIIdleTimer;

public class MyChartContainerActivity extends TabActivity {

  TabHost tabHost;
  private WPAPIIdleTimer.IWPOnIdleTimeoutListener idleTimeoutListener;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_my_chart_container);
  }

  @Override
  protected void onStart() {
    super.onStart();
    tabHost = getTabHost();

    getResources();
    TabHost mTabHost = getTabHost();
    // onStart runs on every return to this screen, so this tab-count check keeps the springboard
    // tab and the listeners from being added a second time.
    if (mTabHost.getTabWidget().getTabCount() > 0) {
      return;
    }

    final Intent tab1Intent = WPAPISpringboard.makeSpringboardIntent(this);

    setMyChartSessionListeners();

    TextView tabOne = new TextView(this);
    tabOne.setText("MyChart");
    tabOne.setTextColor(Color.WHITE);
    // The tab's content is the springboard intent, so the library's screen runs inside this tab.
    mTabHost.addTab(mTabHost.newTabSpec("MyChart").setIndicator("").setContent(tab1Intent));
  }

  // The idle timeout listener is added once, with the tab, so it is removed only when the screen
  // is destroyed.
  @Override
  protected void onDestroy() {
    if (idleTimeoutListener != null) {
      WPAPIIdleTimer.removeTimeoutListener(idleTimeoutListener);
    }
    super.onDestroy();
  }

  // Home button
  public void goHome(View view)
  {
    this.routeToHomeActivity();
  }

  private void setMyChartSessionListeners() {

    WPAPIAuthentication.setOnLogoutListener(new WPAPIAuthentication.IWPOnLogoutListener() {
      @Override
      public void onLogout(Activity logoutActivity) {
        routeToHomeActivity();
      }
    });

    // The listener is kept in a field so that onDestroy can remove this same instance.
    idleTimeoutListener = new WPAPIIdleTimer.IWPOnIdleTimeoutListener() {
      @Override
      public void onIdleTimeout() {
        routeToHomeActivity();
      }

      @Override
      public void onIdleTimeoutComplete() {
      }
    };
    WPAPIIdleTimer.addTimeoutListener(idleTimeoutListener);
  }

  private void routeToHomeActivity() {
    Intent intent = new Intent();
    // Without a parent this screen closes itself; when it is nested, it only sets RESULT_OK on the
    // parent with an empty intent and leaves the closing to the parent.
    if (this.getParent() == null)
      this.finish();
    else
      this.getParent().setResult(RESULT_OK, intent);
  }

}
