/*
 * Shows a doctor's summary above an embedded scheduling page in a WebView. onCreate reads the
 * Doctor stored under "doctorDetails", fills the header rows and loads the page with the doctor's
 * schedule query appended. Without a doctor it shows only a toast and leaves the views empty. The
 * back button leaves through onBackPressed, and onStart reports the screen name.
 */
package com.pririza.android.main;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.pririza.android.R;
import com.pririza.android.model.Doctor;

public class ScheduleDoctorAppointmentActivity extends Activity implements View.OnClickListener{

    /**
     * Null when the intent has no extras or no "doctorDetails" entry.
     */
    private Doctor mDoctor;

    @BindView(R.id.schedule_doctor_appointment_web_view) WebView mScheduleWebView;

    // Custom Actionbar
    @BindView(R.id.title_text) TextView mTitleText;
    @BindView(R.id.title_back_button) ImageView mBackButton;

    // Doctor details
    @BindView(R.id.schedule_doctor_appointment_novant_icon) ImageView mNovantIcon;
    @BindView(R.id.schedule_doctor_appointment_name_text_view) TextView mNameTextView;
    @BindView(R.id.schedule_doctor_appointment_office_text_view) TextView mOfficeTextView;
    @BindView(R.id.schedule_doctor_appointment_distance_text_view) TextView mDistanceTextView;
    @BindView(R.id.schedule_doctor_appointment_address_text_view) TextView mAddressTextView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_doctor_schedule_webview);

        // bind butterknife
        ButterKnife.bind(this);

        // The key "doctorDetails" must match the one the launching code uses.
        if(getIntent().getExtras() != null){
            mDoctor = (Doctor) getIntent().getExtras().getParcelable("doctorDetails");
        }

        mBackButton.setOnClickListener(this);

        if(mDoctor != null) {

            // top options
            if ((mDoctor.getIsNMG() != null) && (mDoctor.getIsNMG().equals("1"))) {
                mNovantIcon.setVisibility(View.VISIBLE);
            } else {
                mNovantIcon.setVisibility(View.GONE);
            }
            mTitleText.setText("Schedule Appointment");

            mNameTextView.setText(mDoctor.getName());
            mOfficeTextView.setText(mDoctor.getPrimaryOfficeGroupName1());
            // The cast truncates the distance to whole miles, for example 3.8 becomes "3mi".
            mDistanceTextView.setText((int) mDoctor.getDistance() + "mi");
            mAddressTextView.setText(mDoctor.getAddress());

            mScheduleWebView.setWebViewClient(new DoctorScheduleBrowser());
            mScheduleWebView.getSettings().setLoadsImagesAutomatically(true);
            mScheduleWebView.getSettings().setJavaScriptEnabled(true);
            mScheduleWebView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);

            // The doctor's schedule value is appended as-is after "public=1&", so it is read as
            // further query parameters.
            mScheduleWebView.loadUrl("https://www.portal.example/mychart/SignupAndSchedule/EmbeddedSchedule?public=1&" + mDoctor.getOpenScheduleURL());
        }else{

            Toast.makeText(ScheduleDoctorAppointmentActivity.this, "Could not load data, please try again.", Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        // set google analytics screen name
        ((AnalyticsApplication) getApplicationContext()).sendTrackerInfo("ScheduleDoctorAppointmentActivity");

    }

    @Override
    public void onClick(View view) {

        // The label only names the switch; break swtich leaves it just as a plain break would.
        // Only the back button has a case.
        swtich:
        switch (view.getId()) {

            case R.id.title_back_button:
                onBackPressed();
                break swtich;
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Keeps link navigation inside the embedded WebView instead of handing it to another app.
     */
    private class DoctorScheduleBrowser extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            return super.shouldOverrideUrlLoading(view, request);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Loads the clicked URL in the same view and returns true to mark the navigation as
            // handled.
            view.loadUrl(url);
            return true;
        }

    }
}
