/*
 * Shows a one-time popup tip anchored below the switch-organization button and keeps the login
 * page's server state off until the tip goes away. show and hasBeenShown share the static sShowing
 * flag and a stored preference. Every exit path calls activity.setServerState(true): the immediate
 * skip, dismissal by button or outside touch, and a failed attempt to show.
 */
package epic.mychart.android.library.prelogin;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.PopupWindow;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;

import epic.mychart.android.library.R;
import epic.mychart.android.library.utilities.PreferenceStore;

/**
 * The one-time tip on the login screen that points at the "Switch organizations" button.
 */
final class SwitchOrganizationOnboardingView {

    private static final String PREF_SHOWN = "SwitchOrganizationOnboardingView#shown";

    /**
     * Set while a popup is up, so a second call to show during that time is skipped.
     */
    private static boolean sShowing;

    private SwitchOrganizationOnboardingView() {
    }

    /**
     * @return True once the tip has been shown on this device (or is showing now).
     */
    static boolean hasBeenShown() {
        // Checking the in-memory flag as well means a showing tip counts as shown before the
        // preference is written.
        return sShowing || PreferenceStore.getBoolean(PREF_SHOWN, false);
    }

    /**
     * Shows the tip below the switch button. Until the user dismisses it, the login page is
     * disabled; afterwards it is enabled again.
     */
    static void show(@NonNull Context context, @NonNull final LoginActivity activity, @Nullable View switchOrgButton,
                     @Nullable ActionBar actionBar) {
        // If there is no button or action bar to anchor to, the tip is skipped without being
        // recorded as shown, and the page is enabled at once.
        if (hasBeenShown() || switchOrgButton == null || actionBar == null) {
            activity.setServerState(true);
            return;
        }
        sShowing = true;
        View content = LayoutInflater.from(context).inflate(R.layout.wp_switch_organization_onboarding, null);
        final PopupWindow popup = new PopupWindow(content, ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, true);
        popup.setBackgroundDrawable(new ColorDrawable(context.getResources().getColor(R.color.wp_onboarding_background)));
        popup.setOutsideTouchable(true);
        // All dismissals go through this listener, including the one in the post below when the
        // anchor is unusable. That case also stores the tip as shown.
        popup.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                sShowing = false;
                PreferenceStore.putBoolean(PREF_SHOWN, true);
                activity.setServerState(true);
            }
        });
        Button gotIt = content.findViewById(R.id.wp_switch_organization_onboarding_button);
        gotIt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                popup.dismiss();
            }
        });
        final View anchor = switchOrgButton;
        // Posting defers the show until the anchor's view is attached and has a window token.
        anchor.post(new Runnable() {
            @Override
            public void run() {
                // Showing a popup for a finishing activity or a detached anchor would fail, so the
                // popup is dismissed instead, which still re-enables the page.
                if (!activity.isFinishing() && anchor.getWindowToken() != null) {
                    popup.showAsDropDown(anchor);
                } else {
                    popup.dismiss();
                }
            }
        });
    }
}
