package epic.mychart.android.library.fragments;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentManager;

import com.brivitra.patientengagement.core.pdfviewer.PdfFragment;
import com.brivitra.patientengagement.pdfviewer.pdf.IOnPdfLoadListener;
import com.google.android.material.snackbar.Snackbar;

import epic.mychart.android.library.R;
import epic.mychart.android.library.utilities.TextViewUtils;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Represents a fragment that displays binary PDF files
 */
public abstract class PdfBaseFragment extends MyChartFragment implements IOnPdfLoadListener
{
    /**
     * Optional. It stays null when the host does not implement ContentReadyListener.
     */
    private ContentReadyListener listener;

    /**
     * pdfLoaded is saved in the instance state but tempFile is not. After the fragment is
     * recreated tempFile is null, so onViewCreated fetches the PDF again.
     */
    private boolean pdfLoaded;
    private boolean viewerAttached;

    private File tempFile;  // The file where the PDF is actually stored
    private View loadingView;

    @Override
    public void onAttach(Context context)
    {
        super.onAttach(context);

        if (context instanceof ContentReadyListener)
        {
            listener = (ContentReadyListener)context;
        }
    }

    /**
     * Spawns the view which houses the Fragment which displays the PDF data, and a loading
     * indicator/error message
     */
    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState)
    {
        return inflater.inflate(R.layout.wp_pdf_viewer, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);
        // saveBytes hides this view, so loadPdf must not deliver bytes before onViewCreated has
        // set it.
        loadingView = view.findViewById(R.id.wp_pdf_display_loading);

        initViews();

        if (savedInstanceState != null)
        {
            pdfLoaded = savedInstanceState.getBoolean("epic.mychart.loaded_pdf", false);
        }

        // Retrieve the PDF document
        if (!pdfLoaded)
        {
            // Fetch it from the service
            loadPdf();
        }
        else
        {
            // tempFile is still set only when this same instance gets a new view, for example when
            // it returns from the back stack.
            if (tempFile == null)
            {
                // The file is gone; fetch it from the service again
                loadPdf();
            }
            else
            {
                displayPdf();
            }
        }
    }

    /**
     * Loads the PDF. This method should acquire the PDF's contents and pass them
     * to this class either synchronously or asynchronously with the
     * {@link #saveBytes(byte[])} method. How the PDF is retrieved,
     * and where it is retrieved from, is up to the implementations of this
     * class. To load asynchronously, implementations can use an
     * {@link android.os.AsyncTask}, and the last method invoked by the
     * AsyncTask's onPost method should be {@link #saveBytes(byte[])}.
     */
    protected abstract void loadPdf();

    /**
     * Initializes any resources and views needed by the implementation fragment
     * to load data
     */
    protected abstract void initViews();

    /**
     * Provides the message ID to display if an error occurs while saving the PDF
     * contents
     *
     * @return the message ID to display
     */
    protected abstract int getErrorMessageId();

    /**
     * Provides the message ID to display if the device runs out of memory while saving
     * the PDF contents
     *
     * @return the message ID to display.
     */
    protected abstract int getOutOfMemoryMessageId();

    /**
     * Saves the retrieved PDF bytes to a temporary file and displays it.
     *
     * @param bytes the bytes of the PDF
     */
    protected void saveBytes(byte[] bytes)
    {
        // This is set before the write, so a failed write still counts as loaded. The indicator is
        // hidden in either outcome.
        pdfLoaded = true;
        loadingView.setVisibility(View.GONE);

        FileOutputStream os = null;

        try
        {
            // Create the temporary file the PDF is stored to
            if (tempFile == null)
            {
                tempFile = createTempFile();
            }

            // Write the PDF data to the file
            os = new FileOutputStream(tempFile);
            os.write(bytes);
            os.flush();

            displayPdf();
        }
        // Inform the user an error has occurred
        catch (OutOfMemoryError err)
        {
            displayOkAlertForFragment(getOutOfMemoryMessageId(), 0, true, new Object[0]);
        }
        catch (Exception err)
        {
            displayOkAlertForFragment(getErrorMessageId(), 0, true, new Object[0]);
        }
        finally
        {
            // Close the stream
            TextViewUtils.closeQuietly(os);
        }
    }

    /**
     * The listener is told on every display, but the viewer is attached only once per instance.
     */
    private void displayPdf()
    {
        // Tell interested parties the content is ready
        if (listener != null)
        {
            listener.onContentReady();
        }

        if (!isViewerAttached())
        {
            // Display the temporary file on screen
            attachViewer();

            viewerAttached = true;
        }
    }

    /**
     * Indicates whether or not the view which is responsible for displaying a PDF file to the
     * screen has been rendered
     *
     * @return true if the pdf viewer has been rendered, else false
     */
    protected boolean isViewerAttached()
    {
        return viewerAttached;
    }

    private void attachViewer()
    {
        // Attach the PdfView fragment as a child of this fragment. Don't create the fragment object if
        // it already exists (happens during configuration changes)
        FragmentManager manager = getChildFragmentManager();
        // After a configuration change the child FragmentManager restores the viewer under this
        // tag, so it is looked up before a new one is created.
        PdfFragment frag = (PdfFragment)manager.findFragmentByTag("PdfViewerFragment#PDFVIEWER");

        // We need to create the PDF Viewer fragment
        if (frag == null)
        {
            frag = PdfFragment.newInstance(Uri.fromFile(tempFile), true);
        }

        if (!frag.isAdded())
        {
            manager
                    .beginTransaction()
                    .add(R.id.wp_pdf_viewer, frag, "PdfViewerFragment#PDFVIEWER")
                    .commit();
        }
        else
        {
            // Tell the PDF Viewer to reload the file
            frag.reloadPdfFile(Uri.fromFile(tempFile));
        }
    }

    /**
     * Deletes the given {@link File}, if it exists
     */
    private void deleteFile(File file)
    {
        // The result of delete is ignored. A file that cannot be deleted stays on disk.
        if (file != null && file.exists())
        {
            file.delete();
        }
    }

    @Override
    public void onDestroy()
    {
        // Destroy the temporary file, if possible
        deleteFile(tempFile);

        super.onDestroy();
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState)
    {
        super.onSaveInstanceState(outState);
        outState.putBoolean("epic.mychart.loaded_pdf", pdfLoaded);
    }

    /**
     * Creates a temporary file to contain any downloaded or otherwise pulled PDF data
     *
     * @return the temporary file
     * @throws java.io.IOException if the file could not be created
     */
    public static File createTempFile() throws IOException
    {
        // A null suffix gives the default ".tmp" suffix. The file is created in the system
        // temporary directory.
        return File.createTempFile("PDF_", null);
    }

    /**
     * Creates a new {@link Uri} corresponding to the file the PDF is saved in
     */
    public static Uri uriFromBytes(byte[] bytes)
    {
        if (bytes == null)
        {
            return null;
        }

        // Null bytes give a null Uri, while an empty array gives a Uri to an empty file.
        return uriFromStream(new ByteArrayInputStream(bytes));
    }

    /**
     * Copies the stream into a new temporary file and returns its {@link Uri}, or null on error
     */
    public static Uri uriFromStream(InputStream is)
    {
        FileOutputStream os = null;

        try
        {
            int numBytes;
            byte[] buffer = new byte[16384];

            // Create a temporary file to hold the PDF
            File out = createTempFile();
            os = new FileOutputStream(out);

            // Copy the stream into the file
            while ((numBytes = is.read(buffer)) != -1)
            {
                os.write(buffer, 0, numBytes);
            }

            os.flush();
            return Uri.fromFile(out);
        }
        catch (Exception err)
        {
            return null;
        }
        finally
        {
            TextViewUtils.closeQuietly(os);
        }
    }

    /**
     * Called once the viewer has read the file. The tempFile field keeps the path, and a later
     * saveBytes writes it again.
     */
    @Override
    public void onLoaded()
    {
        // We can safely delete the temp file now, and save space
        deleteFile(tempFile);
    }

    @Override
    public void onError()
    {
        // getView is null once the view is destroyed. In that case the error is not shown.
        View v = getView();

        if (v != null)
        {
            // Inform the user of the load error
            Snackbar.make(v, R.string.wp_pdf_viewer_load_error, Snackbar.LENGTH_INDEFINITE).show();
        }
    }

    /**
     * Represents a class that holds a listener for when the PDF Viewer portion is done loading
     * Custom errors for loading the web service should be done through the fragment that manages
     * network operations.
     */
    public interface ContentReadyListener
    {
        /**
         * Lets the fragment know that the underlying {@link PdfFragment} is ready to be displayed and
         * interacted with by the user
         */
        void onContentReady();
    }
}
