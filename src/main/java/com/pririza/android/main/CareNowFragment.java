/*
 * Care Line screen. On create it locks the activity's orientation; on view creation it wires the
 * back button, a 911 text link and one call-now image button to a single click handler. It logs a
 * screen view on start. A tap on either call target opens a CallPhoneDialog with a title and
 * number, and back is passed to the activity.
 */
package com.pririza.android.main;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import butterknife.BindView;
import butterknife.BindViews;
import butterknife.ButterKnife;

import com.pririza.android.R;
import com.pririza.android.main.dialogs.CallPhoneDialog;
import com.pririza.android.maps.LocationClient;
import com.pririza.android.ws.CareNowEntry;

import java.util.List;

public class CareNowFragment extends Fragment implements View.OnClickListener {
	
	private Context mContext = null;
	private static final String TAG = "CareNowFragment";

	@BindView(R.id.title_back_button)
	ImageView		mBackButton;

	@BindView(R.id.title_text)
	TextView				mTitleText;

	@BindView(R.id.care_now_call_911_textview)
	TextView 				mCall911TexView;
	
	@BindViews({R.id.care_line_call_now_button})
	List<ImageView>    	mCareNowButtons;

	/**
	 * Holds the drawable for each entry of mCareNowButtons, matched by index; both hold one item.
	 */
	private int[] 						mButtonImages = new int[] {
		R.drawable.care_line_call_now_button
	};

	private View 						mTopView;
	private List<CareNowEntry> 			mCareNowEntries;

	private AsyncProgressDialog			mAsyncProcessDialog;
	
	private LocationClient				mLocationClient;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		mContext = getActivity();
		// NOSENSOR makes the activity ignore device rotation from this point on.
		getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_NOSENSOR);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View topView = null;
		
		topView = inflater.inflate(R.layout.fragment_care_line_new, container, false);
		ButterKnife.bind(this, topView);
		mTopView = topView;
		
		mTitleText.setText("Care Line");
		mBackButton.setOnClickListener(this);


		

		mCall911TexView.setOnClickListener(this);

		// Index 0 is the only button bound through @BindViews, matching mButtonImages[0].
		mCareNowButtons.get(0).setImageResource(mButtonImages[0]);
		mCareNowButtons.get(0).setVisibility(View.VISIBLE);
		mCareNowButtons.get(0).setOnClickListener(this);
        
		return topView;
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
	}

	@Override
	public void onStart() {
		super.onStart();
        ((AnalyticsApplication)getActivity().getApplicationContext()).sendTrackerInfo("CareNow");
	}
	
	@Override
	public void onClick(View v) {
		// Both stay null for the back button, so no call dialog opens after a back tap.
		String phoneNumber = null;
		String title = null;

		switch(v.getId()) {
			case R.id.care_now_call_911_textview: {
                phoneNumber = "911";
                title = "911";
				break;
			}
			case R.id.care_line_call_now_button: {
				phoneNumber = "888-555-0100";
                title = "Care Line";
				break;
			}

			case R.id.title_back_button: {
				getActivity().onBackPressed();
				break;
			}
		}

        // Only the call targets set a number. For example, the 911 link opens a dialog titled
        // "911" that dials "911".
        if (phoneNumber != null) {
            CallPhoneDialog callDialog = CallPhoneDialog.newInstance (title, phoneNumber);
            // The dialog is shown through the child fragment manager, which ties it to this
            // fragment.
            callDialog.show(getChildFragmentManager(), "callDialog");
        }
	}
}
