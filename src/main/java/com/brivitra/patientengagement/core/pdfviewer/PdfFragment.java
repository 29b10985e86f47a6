/*
 * Shows a PDF read from a local file path and forwards its load and page events to the host
 * screen. newInstance puts the path and an overlay flag in the arguments. onCreate builds a
 * PdfFile only if that file exists and restores the saved page index, and onViewCreated finds the
 * views and hands the file to PdfView. The view then calls onLoaded, onError and atPage on this
 * fragment, which restores the saved page, shows a fading page label and passes each event on to
 * the listeners picked in onAttach.
 */
package com.brivitra.patientengagement.core.pdfviewer;

import android.content.Context;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.brivitra.patientengagement.core.R;
import com.brivitra.patientengagement.core.utilities.StringUtils;
import com.brivitra.patientengagement.pdfviewer.pdf.IOnPdfLoadListener;
import com.brivitra.patientengagement.pdfviewer.pdf.IOnPdfPageChangeListener;
import com.brivitra.patientengagement.pdfviewer.pdf.PdfFile;
import com.brivitra.patientengagement.pdfviewer.view.PdfView;

import java.io.File;

/**
 * Fragment that manage Pdf rendering and related user interactions
 */
public class PdfFragment extends Fragment implements IOnPdfLoadListener, IOnPdfPageChangeListener {

    private static final String KEY_PDF_FILE =
            "com.brivitra.patientengagement.core.pdf.PdfFragment#KEY_PDF_FILE";
    private static final String KEY_PDF_CURRENT_PAGE_NUMBER =
            "com.brivitra.patientengagement.core.pdf.PdfFragment#KEY_PDF_CURRENT_PAGE_NUMBER";
    private static final String KEY_PDF_SHOW_PAGE_NUMBER =
            "com.brivitra.patientengagement.core.pdf.PdfFragment#KEY_PDF_SHOW_PAGE_NUMBER";

    /**
     * Zero-based page index from the last atPage call; it is saved in onSaveInstanceState and
     * re-applied by onLoaded after recreation.
     */
    private int _currentPage = 0;
    private PdfView _pdfView;
    private TextView _pdfPageNumberView;
    /**
     * Fade currently running on the page label, kept so the next page change can cancel it before
     * starting a new one.
     */
    private AlphaAnimation _pdfPageNumberAnimator;
    /**
     * Stays null if no existing file was given; then the view gets no file and getPageCount
     * returns 0.
     */
    private PdfFile _pdfFile;
    private boolean _showPageNumber;
    /**
     * Set in onAttach; when no host implements the interface it stays null and the events are not
     * passed on.
     */
    private IOnPdfLoadListener _onPdfLoadListener;
    private IOnPdfPageChangeListener _onPdfPageChangeListener;

    /**
     * Create a new instance of {@link PdfFragment}
     *
     * @param fileUri                the Uri for the Pdf file
     * @param showPageNumberOverlay true to show the Page Number overlay on top of the Pdf
     * @return ({@link PdfFragment}) a Pdf fragment
     */
    public static PdfFragment newInstance(@NonNull Uri fileUri, boolean showPageNumberOverlay) {
        PdfFragment pdfFragment = new PdfFragment();
        Bundle args = new Bundle();
        // Only the Uri's path is stored, and onCreate opens that path as a local file, so a
        // document is shown only when the path names an existing file.
        args.putString(KEY_PDF_FILE, fileUri.getPath());
        args.putBoolean(KEY_PDF_SHOW_PAGE_NUMBER, showPageNumberOverlay);
        pdfFragment.setArguments(args);
        return pdfFragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // The activity is checked before the parent fragment, so if both implement a listener the
        // activity receives the events.
        if (context instanceof IOnPdfLoadListener) {
            this._onPdfLoadListener = (IOnPdfLoadListener) context;
        } else if (getParentFragment() instanceof IOnPdfLoadListener) {
            this._onPdfLoadListener = (IOnPdfLoadListener) getParentFragment();
        }

        if (context instanceof IOnPdfPageChangeListener) {
            this._onPdfPageChangeListener = (IOnPdfPageChangeListener) context;
        } else if (getParentFragment() instanceof IOnPdfPageChangeListener) {
            this._onPdfPageChangeListener = (IOnPdfPageChangeListener) getParentFragment();
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle args = getArguments();
        if (args != null) {
            Uri pdfFileUri = Uri.parse(args.getString(KEY_PDF_FILE));
            // A blank path or a file that does not exist leaves _pdfFile null without reporting an
            // error.
            if (pdfFileUri != null && !StringUtils.isNullOrWhiteSpace(pdfFileUri.getPath())) {
                File pdfFile = new File(pdfFileUri.getPath());
                if (pdfFile.exists()) {
                    this._pdfFile = new PdfFile(pdfFile);
                }
            }
            _showPageNumber = args.getBoolean(KEY_PDF_SHOW_PAGE_NUMBER, false);
        }

        if (savedInstanceState != null) {
            // On recreation the saved page replaces the default 0.
            _currentPage = savedInstanceState.getInt(KEY_PDF_CURRENT_PAGE_NUMBER, 0);
        }
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.wp_pdf_fragment, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        this._pdfView = view.findViewById(R.id.wp_pdf_view);
        this._pdfPageNumberView = view.findViewById(R.id.wp_pdf_page_number);
        // The views must be found first because loadPdfFile hands the file and listeners to
        // _pdfView.
        this.loadPdfFile();
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt(KEY_PDF_CURRENT_PAGE_NUMBER, _currentPage);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        _pdfView.refresh();
    }

    /**
     * Reload the Pdf file
     *
     * @param pdfFileUri the Uri for the new pdf file
     */
    public void reloadPdfFile(@NonNull Uri pdfFileUri) {
        // A path that does not exist leaves the current document in place. _currentPage is not
        // reset, so when the new file loads, onLoaded jumps to the same page index if it is not 0.
        File pdfFile = new File(pdfFileUri.getPath());
        if (pdfFile.exists()) {
            this._pdfFile = new PdfFile(pdfFile);
            this.loadPdfFile();
        }
    }

    private void loadPdfFile() {
        this.setPdfFile();
        this._pdfView.setOnPdfLoadListener(this);
        // Page changes are reported only when the overlay was requested; with it off, this
        // fragment does not receive them, so _currentPage and the host's page listener are not
        // updated.
        if (_showPageNumber) {
            this._pdfView.setOnPdfPageChangeListener(this);
        }
    }

    private void setPdfFile() {
        if (_pdfFile != null) {
            _pdfView.setPdfFile(_pdfFile);
        }
    }

    /**
     * Get the number of pages
     *
     * @return the total number of pages in the pdf file
     */
    public int getPageCount() {
        return _pdfFile == null ? 0 : _pdfFile.getPageCount();
    }

    /**
     * Jump to a page inside the Pdf file
     *
     * @param pageNumber the page number to jump to
     * @return true if jumped to the target page otherwise false
     */
    public boolean jumpTo(int pageNumber) {
        // Indexes are zero-based: with 5 pages, 0 to 4 jump and return true while -1 or 5 return
        // false; with no file every call returns false.
        if (pageNumber < 0 || pageNumber >= getPageCount()) return false;
        _pdfView.jumpToPage(pageNumber);
        return true;
    }

    @Override
    public void onLoaded() {
        // Restore the saved page, e.g. after rotating the screen
        if (_currentPage != 0) {
            _pdfView.jumpToPage(_currentPage);
        }

        // The host hears of the load only after the saved page has been restored.
        if (_onPdfLoadListener != null) {
            _onPdfLoadListener.onLoaded();
        }
    }

    @Override
    public void onError() {
        if (_onPdfLoadListener != null) {
            _onPdfLoadListener.onError();
        }
    }


    @Override
    public void atPage(int pageIndex, int pageCount) {
        // Stop the previous animation
        if (_pdfPageNumberAnimator != null) {
            _pdfPageNumberAnimator.cancel();
            _pdfPageNumberAnimator = null;
        }

        // Stored before the context check, so the saved page stays current even while detached.
        _currentPage = pageIndex;

        Context context = getContext();
        // Without a context the label is not updated and the host listener is not called.
        if (context == null) return;

        // The label is one-based: pageIndex 2 with pageCount 10 fills the string with "3" and
        // "10".
        String pdfPageNumber = context.getString(R.string.wp_pdf_viewer_page_number,
                String.valueOf(_currentPage + 1), String.valueOf(pageCount));

        _pdfPageNumberView.setVisibility(View.VISIBLE);
        _pdfPageNumberView.setText(pdfPageNumber);
        // Fades the label from fully visible to invisible over three seconds; fill-after keeps it
        // invisible until the next page change shows it again.
        _pdfPageNumberAnimator = new AlphaAnimation(1.0f, 0.0f);
        _pdfPageNumberAnimator.setDuration(3000L);
        _pdfPageNumberAnimator.setFillAfter(true);
        _pdfPageNumberView.startAnimation(_pdfPageNumberAnimator);

        if (_onPdfPageChangeListener != null) {
            _onPdfPageChangeListener.atPage(pageIndex, pageCount);
        }
    }
}
