/*
 * Callback pair that reports whether a PDF load finished or failed.
 */
package com.brivitra.patientengagement.pdfviewer.pdf;

public interface IOnPdfLoadListener {

    void onLoaded();

    void onError();

}
