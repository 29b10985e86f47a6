/*
 * Shows an after-visit summary PDF using the shared PDF base fragment. Each factory puts exactly
 * one of two arguments in the bundle: the parsed summary or a content URI. loadPdf, the base class
 * hook, takes the bytes from whichever argument is present, reading a URI through the content
 * resolver. It passes them to saveBytes, or shows the base error alert when it finds no bytes.
 */
package epic.mychart.android.library.appointments;

import android.net.Uri;
import android.os.Bundle;

import androidx.annotation.NonNull;

import epic.mychart.android.library.R;
import epic.mychart.android.library.appointments.Models.AvsPdf;
import epic.mychart.android.library.fragments.PdfBaseFragment;
import epic.mychart.android.library.utilities.StreamUtil;
import epic.mychart.android.library.utilities.TextViewUtils;

import java.io.InputStream;

/**
 * Shows an after-visit summary PDF, given as the summary itself or as the file it was written to.
 */
public class AvsPdfFragment extends PdfBaseFragment
{
    /**
     * Both keys carry the class name as a prefix, which keeps them apart from other keys in the
     * same arguments bundle.
     */
    private static final String ARG_AVS_PDF = "epic.mychart.android.library.appointments.AvsPdfFragment#avsPdf";
    private static final String ARG_PDF_URI = "epic.mychart.android.library.appointments.AvsPdfFragment#pdfUri";

    /**
     * @param avsPdf The after-visit summary PDF to show.
     */
    @NonNull
    public static AvsPdfFragment newInstance(@NonNull AvsPdf avsPdf)
    {
        AvsPdfFragment fragment = new AvsPdfFragment();
        Bundle args = new Bundle();
        args.putParcelable(ARG_AVS_PDF, avsPdf);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * @param pdfUri The file the after-visit summary PDF was written to.
     */
    @NonNull
    public static AvsPdfFragment newInstance(@NonNull Uri pdfUri)
    {
        AvsPdfFragment fragment = new AvsPdfFragment();
        Bundle args = new Bundle();
        args.putParcelable(ARG_PDF_URI, pdfUri);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    protected void initViews()
    {
        // The base layout holds everything this fragment shows.
    }

    /**
     * The summary's bytes are on hand, so they are shown at once.
     */
    @Override
    protected void loadPdf()
    {
        Bundle args = getArguments();
        byte[] bytes = null;
        if (args != null)
        {
            AvsPdf avsPdf = args.getParcelable(ARG_AVS_PDF);
            Uri pdfUri = args.getParcelable(ARG_PDF_URI);
            // When both keys are set, the summary object wins. Each factory sets only one key, so
            // this order matters only for arguments built by hand.
            if (avsPdf != null)
            {
                bytes = avsPdf.getPdfData();
            }
            else if (pdfUri != null)
            {
                // The URI is read synchronously on the calling thread; any failure comes back as
                // null and leads to the error alert below.
                bytes = readBytes(pdfUri);
            }
        }
        // An empty array is treated like null, for example a summary whose document element
        // decoded to zero bytes, so saveBytes only ever receives at least one byte.
        if (bytes == null || bytes.length == 0)
        {
            // Uses the same message id that getErrorMessageId gives the base class, then returns
            // so that saveBytes is skipped.
            displayOkAlertForFragment(getErrorMessageId(), 0, true, new Object[0]);
            return;
        }
        saveBytes(bytes);
    }

    private byte[] readBytes(@NonNull Uri pdfUri)
    {
        InputStream stream = null;
        try
        {
            stream = requireContext().getContentResolver().openInputStream(pdfUri);
            // Some content providers return null instead of throwing; that case is mapped to null
            // bytes, just like a failure.
            return stream == null ? null : StreamUtil.readAllBytes(stream);
        }
        catch (Exception ex)
        {
            // Every exception is mapped to null, whether the file is missing, access is denied or
            // the read fails, so the caller shows a single error alert for all of them.
            return null;
        }
        finally
        {
            // Runs on every path, including a failed open, in which case stream is still null when
            // it is passed here.
            TextViewUtils.closeQuietly(stream);
        }
    }

    @Override
    protected int getErrorMessageId()
    {
        // This is also the alert loadPdf shows above when the document is missing or empty.
        return R.string.wp_general_unable_to_load_pdf;
    }

    @Override
    protected int getOutOfMemoryMessageId()
    {
        return R.string.wp_general_pdf_memoryerror;
    }
}
