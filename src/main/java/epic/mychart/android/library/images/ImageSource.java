package epic.mychart.android.library.images;

/**
 * Something whose image can be loaded from a URL.
 */
public interface ImageSource
{
    /**
     * Returns the URL of the image, or null if there is none.
     */
    String getImageUrl();
}
