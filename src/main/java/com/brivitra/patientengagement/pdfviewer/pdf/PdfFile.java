package com.brivitra.patientengagement.pdfviewer.pdf;

import android.graphics.Bitmap;
import android.graphics.pdf.PdfRenderer;
import android.os.AsyncTask;
import android.os.ParcelFileDescriptor;

import androidx.annotation.NonNull;

import com.brivitra.patientengagement.pdfviewer.util.BitmapCache;
import com.brivitra.patientengagement.pdfviewer.util.FileUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * All logic associated with an individual PDF document.  This includes keeping a temporary
 * copy of it on storage, and being able to extract a {@link Bitmap} from all
 * {@link PdfRenderer.Page}s.
 *
 */
public class PdfFile {

    private BitmapCache bitmapCache;
    private File tempFile;

    private int pageCount;

    public PdfFile(@NonNull File cacheFile) {
        // Render from a temporary copy of the given file
        try {
            // Errors are swallowed here. If the copy cannot be opened as a PDF, loadPageCount sets
            // pageCount to 0 and isValid returns false.
            this.tempFile = File.createTempFile("PDF", null);
            FileUtils.copyFile(cacheFile, tempFile);
        } catch (IOException ioe) {
        }

        if (tempFile != null) {
            loadPageCount();
        }

        this.bitmapCache = new BitmapCache();
    }

    private PdfRenderer openRenderer(ParcelFileDescriptor descriptor) throws IOException {
        return new PdfRenderer(descriptor);
    }

    private String pageKey(int pageNumber) {
        // Page numbers are padded to four digits, so page 7 becomes "PdfPage0007".
        return String.format("PdfPage%04d", pageNumber);
    }

    /**
     * Loads the page count for the {@link PdfFile}.
     */
    private void loadPageCount() {
        // Don't use the synchronized version here, this is for the count only
        ParcelFileDescriptor fileDescriptor = null;
        PdfRenderer renderer = null;

        // Make sure to catch any IOExceptions.  Could be a corrupt file/etc.
        try {
            // Opens its own descriptor and renderer and closes them immediately, so it does not
            // conflict with rendering.
            fileDescriptor = openDescriptor();
            renderer = openRenderer(fileDescriptor);
            pageCount = renderer.getPageCount();
        } catch (IOException | SecurityException ioe) {
            pageCount = 0;
        } finally {
            // closeQuietly ignores nulls, so a failure at either open step is still cleaned up.
            FileUtils.closeQuietly(fileDescriptor);
            FileUtils.closeQuietly(renderer);
        }
    }

    private ParcelFileDescriptor openDescriptor() throws FileNotFoundException {
        return ParcelFileDescriptor.open(tempFile, ParcelFileDescriptor.MODE_READ_ONLY);
    }

    /**
     * Handles fetching a page {@link Bitmap} from the cache, if present.  If not present and
     * lazyLoad is set, the page is rendered synchronously.
     */
    public Bitmap getPage(int pageNumber, boolean lazyLoad) {
        String key = pageKey(pageNumber);
        Bitmap bitmap = bitmapCache.get(key);

        // With lazyLoad false, only the cached page is returned, which may be null.
        if (bitmap == null && lazyLoad) {
            Bitmap[] bitmaps = getPages(pageNumber, pageNumber + 1);
            if (bitmaps == null) {
                return null;
            }
            // This slot is null if rendering failed.
            return bitmaps[0];
        } else {
            return bitmap;
        }
    }

    public int getPageCount() {
        return pageCount;
    }

    /**
     * Load multiple pages for the PDF on a background {@link AsyncTask}.
     */
    @SuppressWarnings("unchecked")
    public AsyncTask getPages(int start, int end, final OnPagesLoadedListener listener) {
        if (start == end) {
            return null;
        }

        if (start > end) {
            // Swap the start and end so we don't attempt to load in a backwards fashion
            return getPages(end, start, listener);
        }

        // The end is exclusive. With pageCount 5, (0, 5) is accepted and (4, 6) returns null.
        if (start < 0 || start >= pageCount || end > pageCount || !tempFile.exists()) {
            return null;
        }

        // doInBackground runs on a worker thread. onPostExecute runs on the main thread, so the
        // listener is called there.
        AsyncTask task = new AsyncTask<Integer, Void, Bitmap[]>() {

            @Override
            protected Bitmap[] doInBackground(Integer... bounds) {
                return renderPages(bounds[0], bounds[1]);
            }

            @Override
            protected void onPostExecute(Bitmap[] bitmaps) {
                // Deliver the results via the listeners method
                deliverResult(bitmaps);
            }

            protected Bitmap[] renderPages(Integer... bounds) {
                // Calls the synchronized overload, so background renders run one at a time
                // alongside other calls.
                return PdfFile.this.getPages(bounds[0], bounds[1]);
            }

            protected void deliverResult(Bitmap[] result) {
                if (listener != null) {
                    listener.onPagesLoaded(result);
                }
            }
        };

        //noinspection unchecked
        task.execute(start, end);
        return task;
    }

    /**
     * Handles fetching an array of pages.  This is done synchronously and will run
     * on whatever thread we call it from.
     *
     * @param start the start index of the pages including this index
     * @param end   the end index of the pages excluding this index
     * @return an array of bitmaps with all the requested pages
     */
    public synchronized Bitmap[] getPages(int start, int end) {
        if (start == end) {
            return null;
        }

        if (start > end) {
            // Swap the ranges so that we load in correct order
            return getPages(end, start);
        }

        if (start < 0 || start >= pageCount || end > pageCount) {
            return null;
        }

        // For example, (2, 5) gives an array of three slots holding pages 2, 3 and 4.
        Bitmap[] bitmaps = new Bitmap[end - start];

        ParcelFileDescriptor fileDescriptor = null;
        PdfRenderer renderer = null;

        // Wrap all this stuff in try/catch so we close resources after dealing with the PDF file
        try {
            fileDescriptor = openDescriptor();
            renderer = openRenderer(fileDescriptor);

            // Iterate from the lower bound to the upper bound.
            for (int index = 0; index < bitmaps.length; index++) {
                int pageNumber = index + start;
                String cacheKey = pageKey(pageNumber);
                Bitmap bitmap = bitmapCache.get(cacheKey);

                if (bitmap == null) {
                    PdfRenderer.Page page = renderer.openPage(pageNumber);
                    int mode = PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY;
                    // Each page is rendered at 4× its size in points. A 612 × 792 page becomes
                    // 2448 × 3168 ARGB_8888, about 31 MB.
                    bitmap = Bitmap.createBitmap(Math.round(page.getWidth() * 4.0f),
                            Math.round(page.getHeight() * 4.0f), Bitmap.Config.ARGB_8888);
                    // With a null clip and transform, the whole page is scaled to fill the bitmap.
                    page.render(bitmap, null, null, mode);
                    page.close();

                    bitmapCache.put(cacheKey, bitmap);
                }

                bitmaps[index] = bitmap;
            }
        } catch (Throwable t) {
            // Return whatever pages were rendered before the failure
        } finally {
            FileUtils.closeQuietly(fileDescriptor);
            FileUtils.closeQuietly(renderer);
        }

        // After a failure, later slots stay null, so callers must check each entry.
        return bitmaps;
    }

    public boolean isValid() {
        // False for PDFs that are empty or could not be opened.
        return pageCount > 0;
    }
}
