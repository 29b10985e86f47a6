package com.brivitra.patientengagement.mychartnow.views;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.DrawableRes;
import androidx.annotation.StringRes;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.brivitra.patientengagement.core.component.IMyChartNowComponentAPI;
import com.brivitra.patientengagement.core.session.ContextProvider;
import com.brivitra.patientengagement.core.session.IPETheme;
import com.brivitra.patientengagement.core.session.OrganizationContext;
import com.brivitra.patientengagement.mychartnow.R;

/**
 * A button inside the switcher view.  Displays an image, label text, and a badge with a
 * count.  The badge text is hidden if the count is zero.
 *
 */
public class NowSwitcherItemView extends ConstraintLayout {

    private final TextView labelView;
    private final TextView badgeView;
    private final ImageView iconView;
    private final View underlineView;

    private int selectedColor;
    private final int unselectedColor;

    private IMyChartNowComponentAPI.MyChartNowSwitcherContext switcherContext;

    public NowSwitcherItemView(Context context) {
        // Uses no attributes and no default style.
        this(context, null, 0);
    }

    public NowSwitcherItemView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        LayoutInflater inflater = LayoutInflater.from(context);
        View contentView = inflater.inflate(R.layout.wp_mychart_now_switcher_item, this, true);
        labelView = contentView.findViewById(R.id.buttonLabel);
        badgeView = contentView.findViewById(R.id.buttonBadge);
        iconView = contentView.findViewById(R.id.buttonImage);
        underlineView = contentView.findViewById(R.id.underlineView);

        // Default to black and grey in case no theme is available
        selectedColor = Color.BLACK;
        unselectedColor = Color.GRAY;

        // We change the selected color based on the organization theme's primary header text color.
        OrganizationContext organizationContext = ContextProvider.get().getContext();
        if (organizationContext != null && organizationContext.getOrganization() != null) {
            IPETheme theme = organizationContext.getOrganization().getTheme();

            if (theme != null) {
                selectedColor = theme.getPrimaryHeaderTextColor();
            }
        }

        // By default, initialize as unselected
        underlineView.setAlpha(0.0f);
        // The underline always uses the selected color. Selection only fades its alpha in or out.
        underlineView.setBackgroundColor(selectedColor);
        labelView.setTextColor(unselectedColor);
        iconView.setColorFilter(unselectedColor);

        // Update the content description so that announcing the badge can have the correct label
        updateContentDescription();
    }

    private void updateContentDescription() {
        // This reads the label text and the badge visibility, so it must run after either changes.
        // Every setter that touches them calls it.
        String label = labelView.getText().toString();
        String accessibilityLabel = label;

        Context context = getContext();
        // A GONE badge is left out of the description. setBadgeCount hides it for counts of zero
        // or less.
        if (badgeView.getVisibility() != View.GONE && context != null) {
            // Combine the actual text of the label and badge if we have a badge
            accessibilityLabel = context.getString(R.string.wp_now_tab_acc_label,
                    label, badgeView.getText());
        }

        setContentDescription(accessibilityLabel);
    }

    /**
     * Animations start from the label's current text color, which is applied to the icon as well.
     * An interrupted change therefore continues from its in-between color.
     */
    public void setSelectedAnimated(boolean selected, boolean animated) {
        // Also change the state of the view, if the selector wants to work with that
        super.setSelected(selected);

        // Determine the new visibility of the various components (based on selection)
        float targetAlpha = selected ? 1.0f : 0.0f;
        float currentAlpha = underlineView.getAlpha();

        int targetColor = selected ? selectedColor : unselectedColor;
        int currentColor = labelView.getCurrentTextColor();

        if (animated) {
            // Animate the color changes and the alpha of the underline view
            final AnimatorSet colorAnimatorSet = new AnimatorSet();

            // The property names are resolved by reflection to setColorFilter(int),
            // setTextColor(int) and setAlpha(float). ofArgb blends each ARGB channel, so colors
            // fade without hue jumps.
            colorAnimatorSet.playTogether(
                    ObjectAnimator.ofArgb(iconView, "colorFilter", currentColor, targetColor),
                    ObjectAnimator.ofArgb(labelView, "textColor", currentColor, targetColor),
                    ObjectAnimator.ofFloat(underlineView, "alpha", currentAlpha, targetAlpha)
            );
            colorAnimatorSet.setDuration(500L);
            colorAnimatorSet.setInterpolator(new LinearInterpolator());
            colorAnimatorSet.start();
        } else {
            // No animations, just set the various components
            underlineView.setAlpha(targetAlpha);
            iconView.setColorFilter(targetColor);
            labelView.setTextColor(targetColor);
        }
    }

    public IMyChartNowComponentAPI.MyChartNowSwitcherContext getSwitcherContext() {
        return switcherContext;
    }

    public void setBadgeCount(int count) {
        // Zero or negative counts clear the text and hide the badge entirely.
        if (count > 0) {
            badgeView.setText(String.valueOf(count));
            badgeView.setVisibility(View.VISIBLE);
        } else {
            badgeView.setText("");
            badgeView.setVisibility(View.GONE);
        }

        updateContentDescription();
    }

    public void setImage(@DrawableRes int image) {
        iconView.setImageResource(image);
    }

    public void setLabel(@StringRes int label) {
        labelView.setText(label);
        updateContentDescription();
    }

    public void setLabel(CharSequence label) {
        labelView.setText(label);
        updateContentDescription();
    }

    public void setSwitcherContext(IMyChartNowComponentAPI.MyChartNowSwitcherContext switcherContext) {
        this.switcherContext = switcherContext;
    }
}
