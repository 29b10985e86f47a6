package epic.mychart.android.library.fragments;

import android.content.Context;

import epic.mychart.android.library.R;

/**
 * A subclass of the PdfBaseFragment which can take a byte[] containing a PDF file.
 */
public class PdfFragment2 extends PdfBaseFragment {
    /**
     * Set in onAttach, which throws unless the context is a PdfListener, so it is non-null while
     * attached.
     */
    private PdfListener listener2;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // Ensure the context implements the interface required. If so, then receive the callback; if not,
        // throw an exception.
        if (context instanceof PdfListener) {
            this.listener2 = (PdfListener) context;
        } else {
            throw new ClassCastException(context.toString() + " must implement " + PdfListener.class.getName());
        }
    }

    @Override
    protected void initViews() {
        //No views to be inflated.
    }

    /**
     * Hands the PDF loading off to the host listener.
     */
    @Override
    protected void loadPdf(){
        // Loading goes straight to the host as an error, and no PDF is rendered here.
        listener2.onPdfError();
    }

    @Override
    protected int getOutOfMemoryMessageId() {
        return R.string.wp_general_pdf_memoryerror;
    }

    /**
     * Message to show when loading the PDF fails.
     *
     * @return Resource ID to the error message
     */
    @Override
    protected int getErrorMessageId() {
        return R.string.wp_general_unable_to_load_pdf;
    }

    /**
     * Show the PDF using a byte[] holding the PDF.
     */
    public void showPdf(byte[] pdfBytes) {
        // Only stores the bytes through the base class and displays nothing.
        saveBytes(pdfBytes);
    }

    /**
     * Shows the alert for a PDF that could not be loaded.
     */
    public void displayPdf() {
        // Shows the generic load-error message with title 0, that is no title resource, and lets
        // the user dismiss it. Nothing appears unless the host is a ChartEventListener.
        this.displayOkAlertForFragment(this.getErrorMessageId(), 0, true);
    }

    /**
     * Listener interface will be implemented by classes that will host a PdfFragment.
     */
    public interface PdfListener {
        /**
         * Called when the PDF cannot be loaded.
         */
        void onPdfError();
    }
}
