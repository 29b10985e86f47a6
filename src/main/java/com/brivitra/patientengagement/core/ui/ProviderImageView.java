package com.brivitra.patientengagement.core.ui;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import androidx.annotation.ColorInt;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.brivitra.patientengagement.core.R;
import com.brivitra.patientengagement.core.images.IImageDataSource;
import com.brivitra.patientengagement.core.images.IImageLoaderListener;
import com.brivitra.patientengagement.core.images.IProviderImageDataSource;
import com.brivitra.patientengagement.core.images.ImageLoader;
import com.brivitra.patientengagement.core.session.PatientContext;
import com.brivitra.patientengagement.core.utilities.StringUtils;

/**
 * A circular provider image.
 */
public class ProviderImageView extends RelativeLayout implements IImageLoaderListener {

    @NonNull
    private final ImageView _imageView;
    @NonNull
    private final ProgressBar _loadingIndicator;
    @Nullable
    private IProviderImageDataSource _source;
    @Nullable
    private String _providerName;
    private int _backgroundColor;
    private int _borderWidth;

    /** Call when the image data source or the PatientContext changes.
     *
     * @param source The source from which to load the image.
     * @param providerName The name to display in place of the image if it fails to load.
     * @param patientContext The current PatientContext.
     * @param backgroundColor The backgroundColor to use in filling the circle borderWidth area.
     * @param borderWidth The borderWidth pixel thickness of the circle.
     */
    public void setProviderImage(@NonNull IProviderImageDataSource source, @NonNull String providerName, @Nullable PatientContext patientContext, @ColorInt int backgroundColor, int borderWidth) {
        // Clears the previous provider's image so it is not shown while the new one loads.
        _imageView.setImageDrawable(null);
        _source = source;
        _providerName = providerName;
        _backgroundColor = backgroundColor;
        _borderWidth = borderWidth;
        showLoadingIndicator();
        // The result comes back through onImageLoaded or onImageLoadFailed. Both ignore any source
        // other than the latest one set.
        ImageLoader.loadImage(getContext(), _source, this, patientContext);
    }

    /** Call when the image data source or the PatientContext changes.
     *
     * @param source The source from which to load the image.
     * @param providerName The name to display in place of the image if it fails to load.
     * @param patientContext The current PatientContext.
     */
    public void setProviderImage(@NonNull IProviderImageDataSource source, @NonNull String providerName, @Nullable PatientContext patientContext) {
        // Defaults to the portrait background color and a 1-pixel border.
        setProviderImage(source, providerName, patientContext, getContext().getResources().getColor(R.color.wp_portrait_default_background), 1);
    }

    /**
     * @param source IProviderImageDataSource to check.
     * @param patientContext Current PatientContext.
     * @return true if ProviderImageDataSource is good for loading its image.
     */
    public boolean canLoadProviderImage(@NonNull IProviderImageDataSource source, @Nullable PatientContext patientContext ) {
        return ImageLoader.canLoadImage(source, patientContext);
    }

    public ProviderImageView(Context context) {
        super(context);
        //Need to do this in all constructors, since the super constructors will not create the views
        //We need to add and access later.
        _imageView = new ImageView(getContext());
        _loadingIndicator = new ProgressBar(getContext());
        setupView();
    }

    public ProviderImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        _imageView = new ImageView(getContext());
        _loadingIndicator = new ProgressBar(getContext());
        setupView();
    }

    public ProviderImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        _imageView = new ImageView(getContext());
        _loadingIndicator = new ProgressBar(getContext());
        setupView();
    }

    public ProviderImageView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        _imageView = new ImageView(getContext());
        _loadingIndicator = new ProgressBar(getContext());
        setupView();
    }

    private void setupView() {

        // Both children share these params and fill the layout, so the indicator sits over the
        // image.
        LayoutParams layoutParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        _imageView.setLayoutParams(layoutParams);
        _imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        addView(_imageView);

        _loadingIndicator.setLayoutParams(layoutParams);
        _loadingIndicator.setIndeterminate(true);
        addView(_loadingIndicator);
        // Starts INVISIBLE; hideLoadingIndicator later sets GONE. Neither state draws the
        // indicator.
        _loadingIndicator.setVisibility(INVISIBLE);
    }

    /**
     * Shows the loading indicator.
     */
    private void showLoadingIndicator() {
        _loadingIndicator.setVisibility(VISIBLE);
    }

    /**
     * Hides the loading indicator.
     */
    private void hideLoadingIndicator() {
        _loadingIndicator.setVisibility(GONE);
    }

    @Override
    public void onImageLoaded(@NonNull BitmapDrawable image, @NonNull IImageDataSource imageDataSource) {
        //If we have already set a new image source return, must check with ==
        if(_source != imageDataSource) {
            return;
        }
        hideLoadingIndicator();
        // A space is passed as the initial because a bitmap is supplied. The fill and border use
        // the same color.
        CircularBitmapDrawable circularImage = new CircularBitmapDrawable(getContext(), image.getBitmap(), ' ', _backgroundColor, _backgroundColor, _borderWidth);
        _imageView.setImageDrawable(circularImage);
    }

    @Override
    public void onImageLoadFailed(@NonNull IImageDataSource imageDataSource) {
        //If we have already set a new image source return, must check with ==
        if(_source != imageDataSource) {
            return;
        }
        hideLoadingIndicator();
        // Stays a space when the name is blank. Otherwise the first character is used unchanged,
        // e.g. "provider" gives 'p'.
        char initial = ' ';
        if (!StringUtils.isNullOrWhiteSpace(_providerName)) {
            initial = _providerName.charAt(0);
        }
        CircularBitmapDrawable circularImage = new CircularBitmapDrawable(getContext(), null, initial, _backgroundColor, _backgroundColor, _borderWidth);
        _imageView.setImageDrawable(circularImage);
    }
}
