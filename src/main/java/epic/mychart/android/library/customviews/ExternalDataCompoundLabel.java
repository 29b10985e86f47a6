/*
 * Lays out a horizontal row of three children in a fixed order: an organization icon, a text label
 * and the external-data badge, all centered vertically. Both images start hidden, so a new label
 * shows only its text until a caller turns the badge on or sets an icon. The label always keeps a
 * half general margin on each side. Callers size the icon, style the text and toggle the two
 * images independently, in any order.
 */
package epic.mychart.android.library.customviews;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.core.widget.TextViewCompat;

import epic.mychart.android.library.R;
import epic.mychart.android.library.sharedmodel.OrganizationInfo;
import epic.mychart.android.library.utilities.CommunityUtils;

/**
 * A label for data from another organization: the organization's icon, a text and the
 * external-data badge.
 */
public class ExternalDataCompoundLabel extends LinearLayout
{
    private final ImageView iconView;
    private final TextView labelView;
    private final ImageView externalIconView;

    public ExternalDataCompoundLabel(Context context)
    {
        this(context, null);
    }

    public ExternalDataCompoundLabel(Context context, @Nullable AttributeSet attrs)
    {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);

        // The same margin goes on both sides of the label, so the text keeps its gap from a
        // neighbor whether the icon, the badge, both or neither are showing.
        int margin = getResources().getDimensionPixelSize(R.dimen.wp_general_margin_half);

        iconView = new ImageView(context);
        // Hidden until setIcon runs; GONE also removes its space, so the label starts at the row's
        // start edge.
        iconView.setVisibility(GONE);
        addView(iconView);

        labelView = new TextView(context);
        LayoutParams labelParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        labelParams.setMarginStart(margin);
        labelParams.setMarginEnd(margin);
        addView(labelView, labelParams);

        externalIconView = new ImageView(context);
        externalIconView.setImageResource(R.drawable.wp_external_data_badge);
        externalIconView.setVisibility(GONE);
        addView(externalIconView);
    }

    /**
     * Sets the size of the organization's icon.
     *
     * @param dimenId A dimension resource.
     */
    public void setImageSizeResource(int dimenId)
    {
        // Replaces the icon's layout params with a square of that dimension in pixels, e.g. a 24dp
        // resource gives a 24 by 24 dp icon.
        int size = getResources().getDimensionPixelSize(dimenId);
        iconView.setLayoutParams(new LayoutParams(size, size));
    }

    /**
     * Sets the label's text and text appearance.
     *
     * @param text    The text. May be null.
     * @param styleId A text appearance style.
     */
    public void setLabelText(@Nullable String text, int styleId)
    {
        // Each call sets the label's look to styleId again before the text; a null text leaves the
        // label empty.
        TextViewCompat.setTextAppearance(labelView, styleId);
        labelView.setText(text);
    }

    /**
     * Shows or hides the external-data badge.
     */
    public void setShowExternalIcon(boolean show)
    {
        externalIconView.setVisibility(show ? VISIBLE : GONE);
    }

    /**
     * Shows the organization's icon.
     */
    public void setIcon(OrganizationInfo organization)
    {
        // Nothing here hides the icon again, so once set it stays visible; CommunityUtils loads
        // the image into iconView.
        iconView.setVisibility(VISIBLE);
        CommunityUtils.loadOrganizationImage(getContext(), organization, iconView);
    }
}
