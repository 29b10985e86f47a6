package com.brivitra.patientengagement.core.ui;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.brivitra.patientengagement.core.R;
import com.brivitra.patientengagement.core.utilities.UiUtil;

/**
 * A view that can be used for the H2G banner, error banner, etc. It inflates the layout 'wp_community_datasource_refresh',
 * which holds a View 'wp_h2g_refresh_banner', an ImageView 'wp_h2g_refresh_icon' and a TextView 'wp_h2g_refresh_banner_text'.
 */

public class CommunityDataSourceRefreshView extends FrameLayout {

    /**
     * True only after setupBanner has run at least once.
     */
    private boolean _isSetup;
    private View _bannerView;
    private ImageView _iconView;
    private TextView _textLabel;
    private IOnRefreshBannerTappedDelegate _delegate;

    public enum CommunityDataRefreshStatus {
        NORMAL,
        LOADING,
        ERROR
    }

    public interface IOnRefreshBannerTappedDelegate {
        /**
         * Callback method for when the refresh banner is tapped
         */
        void launchRefreshView();
    }

    public CommunityDataSourceRefreshView(Context context) {
        super(context);
        createView();
    }

    public CommunityDataSourceRefreshView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        createView();
    }

    public CommunityDataSourceRefreshView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        createView();
    }

    public boolean isBannerSetup() {
        return _isSetup;
    }

    /**
     * Sets up the refresh view
     * @param delegate the callback when it's clicked
     * @param backgroundColor the background color of the banner
     * @param iconTintColor the icon tint color of the banner
     */
    public void setupBanner(IOnRefreshBannerTappedDelegate delegate, int backgroundColor, int iconTintColor) {
        _delegate = delegate;
        // The click target is this whole FrameLayout, not just the banner view. _delegate is read
        // at tap time, so a later setupBanner replaces it, and a null delegate makes a tap do
        // nothing.
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                if (_delegate == null) {
                    return;
                }
                _delegate.launchRefreshView();
            }
        });
        _bannerView.setBackgroundColor(backgroundColor);
        Drawable refreshIcon = _iconView.getDrawable();
        // Tints the drawable currently in the icon view; an image set on it afterwards does not
        // get this tint.
        UiUtil.colorifyDrawable(refreshIcon, iconTintColor);
        _isSetup = true;
    }

    /**
     * Updates the rendered string for the text label
     * @param text the text to format into the banner string
     * @param refreshStatus whether it is normal/loading/error
     */
    public void updateBannerText(String text, CommunityDataRefreshStatus refreshStatus) {
        updateBannerText(text, R.string.wp_community_organization_out_of_date_warning, refreshStatus);
    }

    /**
     * stringResourceId must be a format string with one argument and is used only for NORMAL.
     * LOADING and ERROR ignore both text and stringResourceId. A null refreshStatus throws when
     * switched on.
     */
    public void updateBannerText(String text, int stringResourceId, CommunityDataRefreshStatus refreshStatus) {
        // Reset on every call so red text from an earlier ERROR does not carry over.
        _textLabel.setTextColor(getResources().getColor(R.color.wp_Black));
        String newText;
        switch (refreshStatus) {
            case NORMAL:
                newText = getContext().getString(stringResourceId, text);
                break;
            case LOADING:
                newText = getContext().getString(R.string.wp_community_data_is_updating);
                break;
            case ERROR:
                newText = getContext().getString(R.string.wp_community_data_has_error);
                _textLabel.setTextColor(getResources().getColor(R.color.wp_WarningRed));
                break;
            default:
                newText = getContext().getString(stringResourceId, text);
        }
        _textLabel.setText(newText);
    }

    private void createView() {
        // The layout's root must be a LinearLayout or the cast throws. It is inflated without a
        // parent and then added to this view.
        LinearLayout baseLayout = (LinearLayout) inflate(getContext(), R.layout.wp_community_datasource_refresh, null);
        addView(baseLayout);
        _bannerView = baseLayout.findViewById(R.id.wp_h2g_refresh_banner);
        _iconView = (ImageView)baseLayout.findViewById(R.id.wp_h2g_refresh_icon);
        _textLabel = (TextView)baseLayout.findViewById(R.id.wp_h2g_refresh_banner_text);
    }
}
