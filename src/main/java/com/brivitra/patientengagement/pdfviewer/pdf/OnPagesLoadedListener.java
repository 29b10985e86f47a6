package com.brivitra.patientengagement.pdfviewer.pdf;

import android.graphics.Bitmap;

/**
 * Receives the pages that {@link PdfFile#getPages(int, int, OnPagesLoadedListener)} rendered in
 * the background.
 */
public interface OnPagesLoadedListener {

    /**
     * Called on the main thread with the rendered pages.
     *
     * @param bitmaps The pages in order, or null if none could be rendered. A page that failed is null.
     */
    void onPagesLoaded(Bitmap[] bitmaps);
}
