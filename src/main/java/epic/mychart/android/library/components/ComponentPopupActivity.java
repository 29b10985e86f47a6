package epic.mychart.android.library.components;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.brivitra.patientengagement.core.component.NavigationType;
import com.brivitra.patientengagement.core.session.ContextProvider;
import com.brivitra.patientengagement.core.session.IPEOrganization;
import com.brivitra.patientengagement.core.session.IPETheme;
import com.brivitra.patientengagement.core.session.OrganizationContext;

import epic.mychart.android.library.R;
import epic.mychart.android.library.customobjects.AvatarDrawable;
import epic.mychart.android.library.general.PatientAccess;
import epic.mychart.android.library.utilities.ViewUtil;

/**
 * A special activity that hosts Fragments. It hosts a fragment for the user the interact with.
 * The fragment will most likely have the tag of "fragmentTag".
 */
public class ComponentPopupActivity extends ComponentActivity {
    private TextView actionBarTitle;
    private ImageView actionBarIcon;
    private View popupActionBar;

    /**
     * Creates a new intent that can launch this activity, for a specific class.
     * @param fragment The fragment to host.
     * @return The intent to start the new activity.
     */
    public static Intent createPopupIntent(Context context, Fragment fragment) {
        Intent intent = new Intent(context, ComponentPopupActivity.class);
        // The keys must match those read by createFragmentFromIntent. No showProfileImage extra is
        // written, so shouldShowProfileImage returns false here.
        intent.putExtra("fragmentArguments", fragment.getArguments());
        intent.putExtra("fragmentClassName", fragment.getClass());
        return intent;
    }

    @Override
    protected int getLayoutId() {
        return R.layout.wp_com_component_popup_activity;
    }

    @Override
    protected void setIcon(PatientAccess currentUserAccess) {
        // Fill in the profile picture in the actionbar.
        if (actionBarIcon == null) {
            // If for some reason there isn't an actionBarIcon, get it here.
            actionBarIcon = (ImageView)this.findViewById(R.id.wp_actionbar_icon);

            // If the actionbar icon still isn't here, don't bother filling it in.
            if (actionBarIcon == null) {
                return;
            }
        }
        actionBarIcon.setVisibility(View.VISIBLE);

        // Add padding to keep the avatar from hitting the edge between the background
        // color and the edge of the screen.
        int padding = getResources().getDimensionPixelSize(R.dimen.wp_general_margin_half);
        actionBarIcon.setPadding(padding, padding, padding, padding);
        // With no user access, the app launcher icon is shown instead of an avatar.
        if (currentUserAccess == null) {
            // Fill in the app icon
            actionBarIcon.setImageResource(R.mipmap.branding_launcher_icon);
        } else {
            // Fill in user avatar
            AvatarDrawable avatar = ViewUtil.createPatientAvatar(this, currentUserAccess);
            actionBarIcon.setImageDrawable(avatar);
        }
    }

    @Override
    public void setTitle(CharSequence title) {
        // Titles set before onCreate assigns actionBarTitle are dropped, not stored.
        // super.setTitle is not called, so only the popup's own bar shows the title.
        if (actionBarTitle != null) {
            actionBarTitle.setText(title);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // These lookups follow super.onCreate. styleActionBar uses popupActionBar and
        // actionBarTitle without null checks, so the popup layout must contain both ids.
        popupActionBar = findViewById(R.id.wp_component_popup_action_bar);
        actionBarIcon = (ImageView)this.findViewById(R.id.wp_actionbar_icon);
        actionBarTitle = (TextView)findViewById(R.id.wp_actionbar_title);

        styleActionBar();
        updateActionBar();
    }

    /**
     * Colors the popup action bar with the organization's theme, if any.
     */
    private void styleActionBar() {
        // Style the popup action bar
        IPETheme currentTheme = null;
        // Falls back to wp_actionBarTint when there is no context, organization or theme.
        OrganizationContext context = ContextProvider.get().getContext();
        if (context != null) {
            IPEOrganization organization = context.getOrganization();
            if (organization != null) {
                currentTheme = organization.getTheme();
            }
        }

        if (currentTheme != null) {
            popupActionBar.setBackgroundColor(currentTheme.getTintColor());
        } else {
            popupActionBar.setBackgroundColor(getResources().getColor(R.color.wp_actionBarTint));
        }

        // The title text is always white, whatever the theme tint.
        actionBarTitle.setTextColor(getResources().getColor(R.color.wp_White));
    }

    /**
     * Launches a new fragment as specified by the mode. The frame layout
     * with id "wp_component_frame" will be where it goes.
     *
     * @param fragment The fragment class to launch.
     * @param mode     The mode of what actions will take place.
     */
    @Override
    public void launchComponentFragment(Fragment fragment, NavigationType mode) {
        switch (mode) {
            case NEW_WORKFLOW:
                // Leaves the popup and opens a full ComponentActivity.
                startActivity(createIntent(this, fragment));
                break;
            case REPLACEMENT: {
                // Clear the back stack.
                getSupportFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);

                // Perform the transaction to replace the existing fragment with the new one.
                FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
                transaction.replace(R.id.wp_component_frame, fragment, "fragmentTag");
                transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
                transaction.commit();
                break;
            }
            case INFORMATION_POPOVER:
            // Unlike ComponentActivity, a popover inside the popup becomes a drilldown in this
            // window, so Back returns to the previous fragment.
            case DRILLDOWN: {
                // Perform the transaction to replace the existing fragment with the new one.
                FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
                transaction.replace(R.id.wp_component_frame, fragment, "fragmentTag");
                transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
                transaction.addToBackStack(null);
                transaction.commit();
                break;
            }
            case ALERT:
                if (fragment instanceof DialogFragment) {
                    ((DialogFragment) fragment).show(getSupportFragmentManager(), "fragmentTag");
                }
                break;
        }
    }

    /**
     * Sets the title of the component.
     * @param title The new title to set.
     */
    @Override
    public void setComponentTitle(String title) {
        setTitle(title);
    }
}
