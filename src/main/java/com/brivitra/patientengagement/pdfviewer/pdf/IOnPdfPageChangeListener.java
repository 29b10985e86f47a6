package com.brivitra.patientengagement.pdfviewer.pdf;

/**
 * Receives the page a PDF is scrolled to.
 */
public interface IOnPdfPageChangeListener {

    /**
     * Called when another page becomes the current one.
     *
     * @param pageIndex The zero-based index of the current page.
     * @param pageCount The number of pages.
     */
    void atPage(int pageIndex, int pageCount);
}
