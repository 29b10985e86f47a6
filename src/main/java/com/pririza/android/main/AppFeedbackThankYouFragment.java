/*
 * Confirmation screen shown after feedback has been posted. It inflates the thank-you layout,
 * binds the title and back views, sets the title, reports a screen view to analytics on start, and
 * passes a back tap to the activity's back handling.
 */
package com.pririza.android.main;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.pririza.android.R;

public class AppFeedbackThankYouFragment extends Fragment implements View.OnClickListener {
	
	private View mAppFeedbackView;

	@BindView(R.id.title_back_button)
	ImageView		mBackButton;
	@BindView(R.id.title_text)
	TextView		mTitleText;

	static final String TAG = "AppFeedbackThankYouFragment";

	/**
	 * Factory that takes no arguments, since the screen needs no state from its caller.
	 */
	public static AppFeedbackThankYouFragment newInstance() {
        AppFeedbackThankYouFragment fragment = new AppFeedbackThankYouFragment();
        
        return fragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		mAppFeedbackView = inflater.inflate(R.layout.fragment_app_feedback_thank_you, container,false);
        ButterKnife.bind(this, mAppFeedbackView);
		
		mBackButton.setOnClickListener(this);

		mTitleText.setText("App feedback");

		return mAppFeedbackView;
	}

	@Override
	public void onDestroyView() {
		
		super.onDestroyView();
	}
	
	@Override
	public void onClick(View v) {
		// Only the back button is registered with this listener, so a tap on it is the only case
		// handled.
		switch(v.getId()) {
			case R.id.title_back_button:
				getActivity().onBackPressed();
				break;
		}
	}

	@Override
	public void onStart() {
		super.onStart();
        ((AnalyticsApplication)getActivity().getApplicationContext()).sendTrackerInfo("AppFeedbackThankYouFragment");
	}
	
}
