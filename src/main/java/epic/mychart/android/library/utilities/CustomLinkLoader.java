package epic.mychart.android.library.utilities;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;

import epic.mychart.android.library.images.ImageLoadListener;
import epic.mychart.android.library.images.ImageLoader;
import epic.mychart.android.library.images.ImageSource;
import epic.mychart.android.library.springboard.CustomFeature;

import java.util.List;

/**
 * Loads the icons of custom links (for example the links shown with upcoming appointments) and
 * tells its callback once all have loaded or failed.
 */
public class CustomLinkLoader
{
    /**
     * Told when the icons are loaded.
     */
    public interface Callback
    {
        /** @return True if the screen is closing, so the result is dropped. */
        boolean isFinishing();

        /** Every icon has loaded or failed. */
        void onComplete();
    }

    private final Callback mCallback;
    private int mPending;

    /**
     * @param callback Told when the icons are loaded.
     */
    public CustomLinkLoader(Callback callback) {
        mCallback = callback;
    }

    /**
     * Loads the icon of every link that has one; links without an image URL count as loaded.
     */
    public void load(Context context, List<CustomFeature> links) {
        mPending = 0;
        for (CustomFeature link : links) {
            if (link.getIcon() == null && !TextUtil.isEmpty(link.getImageUrl())) {
                mPending++;
            }
        }
        if (mPending == 0) {
            finish();
            return;
        }
        for (final CustomFeature link : links) {
            if (link.getIcon() != null || TextUtil.isEmpty(link.getImageUrl())) {
                continue;
            }
            ImageLoader.load(context, link, new ImageLoadListener() {
                @Override
                public void onImageLoaded(BitmapDrawable image, ImageSource source) {
                    link.setIcon(image.getBitmap());
                    onOneDone();
                }

                @Override
                public void onImageLoadFailed(ImageSource source) {
                    onOneDone();
                }
            });
        }
    }

    private void onOneDone() {
        mPending--;
        if (mPending == 0) {
            finish();
        }
    }

    private void finish() {
        if (!mCallback.isFinishing()) {
            mCallback.onComplete();
        }
    }
}
