/*
 * Shows a provider's circular portrait. setProviderImage draws the first letter of the name at
 * once, then asks ImageLoader to load the photo with this view as listener, but only when photos
 * are enabled and the reference has a URL. The load callbacks replace the letter with the photo,
 * or redraw the letter on failure, only when their source is still the current reference. The
 * stored reference and name are the state those callbacks check.
 */
package epic.mychart.android.library.customviews;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.annotation.Nullable;

import com.brivitra.patientengagement.core.ui.CircularBitmapDrawable;

import epic.mychart.android.library.R;
import epic.mychart.android.library.images.ImageLoadListener;
import epic.mychart.android.library.images.ImageLoader;
import epic.mychart.android.library.images.ImageReference;
import epic.mychart.android.library.images.ImageSettings;
import epic.mychart.android.library.images.ImageSource;
import epic.mychart.android.library.utilities.TextUtil;

/**
 * A provider's photo in a circle. Until the photo loads, and when it can't, the circle shows the
 * first letter of the provider's name.
 */
public class ProviderImageView extends FrameLayout implements ImageLoadListener
{
    private final ImageView imageView;
    /**
     * The reference from the latest setProviderImage call; load results for any other source are
     * ignored.
     */
    private ImageReference reference;
    private String providerName;

    public ProviderImageView(Context context)
    {
        this(context, null);
    }

    public ProviderImageView(Context context, @Nullable AttributeSet attrs)
    {
        super(context, attrs);
        imageView = new ImageView(context);
        imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        addView(imageView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    /**
     * Whether a photo can be shown for the reference: provider photos are on and it has an image.
     */
    public static boolean canShowImage(@Nullable ImageReference reference)
    {
        return reference != null && ImageSettings.isEnabled() && !TextUtil.isEmpty(reference.getImageUrl());
    }

    /**
     * Shows the photo of a provider.
     *
     * @param reference    The provider's image.
     * @param providerName The provider's name, whose first letter shows until the photo loads.
     */
    public void setProviderImage(ImageReference reference, String providerName)
    {
        this.reference = reference;
        this.providerName = providerName;
        setContentDescription(providerName);
        // The letter is drawn first, so the circle is never empty while the photo loads or when it
        // can't load.
        showInitial();
        if (canShowImage(reference))
        {
            ImageLoader.load(getContext(), reference, this);
        }
    }

    @Override
    public void onImageLoaded(BitmapDrawable image, ImageSource source)
    {
        // A photo for a provider that has since been replaced is dropped.
        if (source != reference)
        {
            return;
        }
        int color = getResources().getColor(R.color.wp_portrait_default_background);
        imageView.setImageDrawable(new CircularBitmapDrawable(getContext(), image.getBitmap(), ' ', color, color, 1));
    }

    @Override
    public void onImageLoadFailed(ImageSource source)
    {
        // The same identity check applies here; a failure for the current photo brings the letter
        // back.
        if (source == reference)
        {
            showInitial();
        }
    }

    private void showInitial()
    {
        // Takes the first character after trimming, e.g. "  abc" gives 'a'; a null, empty or
        // all-blank name gives a space.
        char initial = TextUtil.isEmpty(providerName) ? ' ' : providerName.trim().isEmpty() ? ' ' : providerName.trim().charAt(0);
        int color = getResources().getColor(R.color.wp_portrait_default_background);
        imageView.setImageDrawable(new CircularBitmapDrawable(getContext(), null, initial, color, color, 1));
    }
}
