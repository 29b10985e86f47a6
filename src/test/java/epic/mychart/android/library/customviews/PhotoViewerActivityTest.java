/*
 * Checks the photo viewer screen by writing a real, decodable PNG into a per-test temporary
 * folder, building the activity from an intent made by PhotoViewerActivity.createIntent, and then
 * reading its title, options menu and finishing state. setUp initializes PreferenceStore before
 * any activity is built. Two tests differ only in which createIntent overload they use, and the
 * third points the intent at a path that is never created.
 */
package epic.mychart.android.library.customviews;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

import epic.mychart.android.library.R;
import epic.mychart.android.library.utilities.PreferenceStore;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

/**
 * Viewing a photo attachment (job L): the title, the save option, and a missing file.
 */
@RunWith(RobolectricTestRunner.class)
public class PhotoViewerActivityTest
{
    /**
     * JUnit creates a fresh directory before each test and deletes it afterwards, so photo files
     * never carry over between tests.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /** The host app initializes the library's preferences before any screen opens. */
    @Before
    public void setUp()
    {
        PreferenceStore.initialize(RuntimeEnvironment.getApplication());
    }

    /**
     * Writes a 4x4 ARGB bitmap as a PNG under the given name, so the viewer receives a file it can
     * actually decode rather than an empty one.
     */
    private File photo(String name) throws Exception
    {
        File file = folder.newFile(name);
        Bitmap bitmap = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
        try (FileOutputStream out = new FileOutputStream(file))
        {
            // PNG is lossless, so the quality argument of 100 has no effect on the bytes written.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }

    @Test
    public void showsThePhotoUnderItsNameAndOffersSaving() throws Exception
    {
        File file = photo("scan.png");
        Intent intent = PhotoViewerActivity.createIntent(RuntimeEnvironment.getApplication(), file.getPath(), true, true, "DCS1", "scan.png");

        PhotoViewerActivity activity = Robolectric.buildActivity(PhotoViewerActivity.class, intent).setup().get();
        // Runs the work the activity posted to the main thread during setup, such as preparing the
        // options menu, before the assertions read it.
        shadowOf(Looper.getMainLooper()).idle();

        assertFalse(activity.isFinishing());
        assertEquals("scan.png", activity.getTitle().toString());
        ShadowActivity shadow = shadowOf(activity);
        // findItem returns null for an absent item, so a non-null result means the save action is
        // offered.
        assertNotNull(shadow.getOptionsMenu().findItem(R.id.wp_menu_save));
    }

    @Test
    public void withoutANameTheFileNameIsTheTitleAndSavingIsNotOffered() throws Exception
    {
        File file = photo("xray.png");
        // The two-argument overload passes only the path, so the title can come only from the file
        // name, "xray.png".
        Intent intent = PhotoViewerActivity.createIntent(RuntimeEnvironment.getApplication(), file.getPath());

        PhotoViewerActivity activity = Robolectric.buildActivity(PhotoViewerActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("xray.png", activity.getTitle().toString());
        assertNull(shadowOf(activity).getOptionsMenu().findItem(R.id.wp_menu_save));
    }

    @Test
    public void missingFileClosesTheViewer()
    {
        // Nothing is written at this path inside the fresh folder, so the viewer is handed a file
        // that does not exist.
        Intent intent = PhotoViewerActivity.createIntent(RuntimeEnvironment.getApplication(), new File(folder.getRoot(), "gone.png").getPath());

        PhotoViewerActivity activity = Robolectric.buildActivity(PhotoViewerActivity.class, intent).setup().get();

        // No looper idle comes before this check, so finish() must already have run during the
        // create-start-resume pass of setup().
        assertTrue(activity.isFinishing());
    }
}
