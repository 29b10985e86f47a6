package com.brivitra.patientengagement.mychartnow.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Window;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.brivitra.patientengagement.core.session.PatientContext;
import com.brivitra.patientengagement.mychartnow.R;
import com.brivitra.patientengagement.mychartnow.fragments.WelcomeFragment;
import com.brivitra.patientengagement.mychartnow.models.NowInfo;

/**
 * Activity to display the popup welcome message in MyChart NOW. Uses fragments to display welcome message.
 */

public class MyChartNowWelcomePopupActivity extends FragmentActivity implements WelcomeFragment.OnWelcomeDoneListener {
    /**
     * Results are returned by finishing the activity with a result code. Only valid if the activity was started with
     * {@link MyChartNowWelcomePopupActivity#createIntent}
     */
    public static final int WELCOME_DONE_RESULT = 1;
    /**
     * Results are returned by finishing the activity with a result code. Only valid if the activity was started with
     * {@link MyChartNowWelcomePopupActivity#createIntent}
     */
    public static final int WELCOME_BACK_RESULT = 2;

    /**
     * Extra keys written by createIntent; the getters below read the same keys, so a renamed key
     * must change in both places.
     */
    private static final String KEY_PATIENT_CONTEXT = ".mychartnow.activities.MyChartNowWelcomePopupActivity.KEY_PATIENT_CONTEXT";
    private static final String KEY_NOW_INFO = ".mychartnow.activities.MyChartNowWelcomePopupActivity.KEY_NOW_INFO";

    /**
     * Creates an intent to start the {@link MyChartNowWelcomePopupActivity} to display the popup welcome dialog.
     * @param context A context to create the intent with.
     * @param patientContext A non-null instance of {@link PatientContext}.
     * @param nowInfo An instance of {@link NowInfo} used to access the NowEncounter.
     * @return An intent that can be used to start the {@link MyChartNowWelcomePopupActivity}.
     */
    @NonNull
    public static Intent createIntent(Context context, PatientContext patientContext, NowInfo nowInfo) {
        Intent intent = new Intent(context, MyChartNowWelcomePopupActivity.class);
        intent.putExtra(KEY_PATIENT_CONTEXT, patientContext);
        intent.putExtra(KEY_NOW_INFO, nowInfo);
        return intent;
    }

    @Nullable
    private PatientContext getPatientContext() {
        // Returns null when the activity was not started through createIntent; that null is passed
        // on to WelcomeFragment.newInstance unchecked.
        if (getIntent() != null && getIntent().hasExtra(KEY_PATIENT_CONTEXT)) {
            return getIntent().getParcelableExtra(KEY_PATIENT_CONTEXT);
        }
        return null;
    }

    @Nullable
    private NowInfo getNowInfo() {
        if (getIntent() != null && getIntent().hasExtra(KEY_NOW_INFO)) {
            return getIntent().getParcelableExtra(KEY_NOW_INFO);
        }
        return null;
    }

    @Override
    public void onDoneClicked() {
        // The result codes are 1 and 2, not RESULT_OK (-1) or RESULT_CANCELED (0), so callers must
        // compare against WELCOME_DONE_RESULT and WELCOME_BACK_RESULT.
        setResult(WELCOME_DONE_RESULT);
        finish();
    }

    @Override
    public void onBackPressed() {
        // Back closes the popup with its own result code instead of the default cancel, so the
        // caller can tell a dismissal apart from Done.
        setResult(WELCOME_BACK_RESULT);
        finish();
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE); // Needs to be set before setting the contentView
        this.setContentView(R.layout.wp_mychart_now_welcome_activity);
        FragmentManager fragmentManager = this.getSupportFragmentManager();
        if (fragmentManager == null || savedInstanceState != null) {
            return;
        }

        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        if (fragmentTransaction == null) {
            return;
        }
        // The fragment is built from the intent extras, and either one may be null if the intent
        // lacked it.
        Fragment fragment = WelcomeFragment.newInstance(getPatientContext(), getNowInfo());
        fragmentTransaction.add(R.id.welcome_fragment_holder, fragment);
        fragmentTransaction.commit();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The exit uses slide_out with no enter animation. Limiting it to finishing keeps the
        // slide from playing when the activity is only paused, for example when sent to the
        // background.
        if (isFinishing()) // Only animate on leave if finishing the activity
            overridePendingTransition(0, R.anim.slide_out);
    }
}
