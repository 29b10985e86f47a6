package epic.mychart.android.library.fragments;

import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Utility fragment which handles retrieving a {@link Uri} for the displayable representation of
 * a PDF. This utility handles invoking the call to retrieve the PDF, and object holding its
 * URI should be retained through configuration changes with setRetainInstance(true).
 * Create a new instance with the PdfLoaderFragment#newInstance method, and invoke
 * PdfLoaderFragment#refresh() to reinitiate the fetch after a configuration change.
 * <p/>
 * Once the retrieval has been completed, PdfLoaderFragment#getPdfUri() will return a Uri to the
 * PDF downloaded, or the arguments passed to it on creation will be returned (if this was
 * instantiated with a Uri).
 */
public class PdfLoaderFragment extends Fragment
{
    /**
     * Argument keys. createArguments stores a key only for a non-null value, so a missing key
     * means that value was not given.
     */
    private static final String FRAG_ARG_URL = "PdfView.Args.URL";
    private static final String FRAG_ARG_URI = "PdfView.Args.URI";

    private PdfLoadListener listener;
    private AsyncTask<Object, Void, Uri> loadTask;

    private Uri pdfUri;
    private String pdfUrl;

    /**
     * Creates a new instance of PdfLoaderFragment using the provided {@link Uri} and URL.
     * If a Uri is given, no download is started.
     *
     * @param pdfUri The link to the PDF. If this is null, pdfUrl should not be null
     * @param pdfUrl The URL string
     */
    public static Fragment newInstance(Uri pdfUri, String pdfUrl)
    {
        PdfLoaderFragment f = new PdfLoaderFragment();

        f.setArguments(createArguments(pdfUri, pdfUrl));
        return f;
    }

    /**
     * A null Uri or URL leaves its key out. If both are null the bundle is empty, and needsLoad
     * then stays false, so nothing is ever fetched.
     */
    private static Bundle createArguments(Uri pdfUri, String pdfUrl)
    {
        Bundle args = new Bundle();

        if (pdfUri != null)
        {
            args.putParcelable(FRAG_ARG_URI, pdfUri);
        }

        if (pdfUrl != null)
        {
            args.putString(FRAG_ARG_URL, pdfUrl);
        }

        return args;
    }

    /**
     * Only values that are present overwrite the fields. A null bundle leaves pdfUri and pdfUrl
     * unchanged.
     */
    private void restoreArguments(Bundle args)
    {
        if (args != null)
        {
            if (args.getString(FRAG_ARG_URL) != null)
            {
                pdfUrl = args.getString(FRAG_ARG_URL);
            }

            if (args.getParcelable(FRAG_ARG_URI) != null)
            {
                pdfUri = args.getParcelable(FRAG_ARG_URI);
            }
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Retaining the instance keeps loadTask and pdfUri across activity recreation. A retained
        // fragment is not created again, so the download starts at most once.
        setRetainInstance(true);
        restoreArguments(getArguments());

        // If the load task hasn't yet started, and no Uri has been provided, begin loading the
        // resource from the service.
        if (needsLoad())
        {
            loadFromUrl();
        }
    }

    /**
     * A load is needed only when there is no Uri yet, no task has been created and a URL exists.
     * loadTask is never set back to null, so after any task has been created, even one that
     * failed, this stays false.
     */
    private boolean needsLoad()
    {
        return pdfUri == null && loadTask == null && pdfUrl != null;
    }

    /**
     * Downloads the file located at {@link #pdfUrl} and stores it to a {@link Uri}
     */
    private void loadFromUrl()
    {
        startAsyncLoad(this, pdfUrl);
    }

    /**
     * A null u means fetchUri failed. While no listener is attached, a success is only kept in
     * pdfUri for refresh to redeliver, and a failure is reported to no one.
     */
    private void handleLoadResult(Uri u)
    {
        // We retrieved the URI; pass it along!
        if (u != null)
        {
            pdfUri = u;

            if (listener != null)
            {
                listener.onPdfLoaded(pdfUri);
            }
        }
        else
        {
            // An error occurred!
            if (listener != null)
            {
                listener.onPdfLoadFailed();
            }
        }
    }

    /**
     * Downloads the PDF at the given URL into a temporary file and returns its {@link Uri}.
     * Returns null if an error was thrown.
     */
    private static Uri fetchUri(String urlString)
    {
        try
        {
            URL url = new URL(urlString);
            HttpURLConnection conn = (HttpURLConnection)url.openConnection();

            conn.setRequestMethod("GET");
            conn.connect();

            Uri ret = PdfBaseFragment.uriFromStream(conn.getInputStream());

            conn.disconnect();
            return ret;
        }
        catch (Exception err)
        {
            return null;
        }
    }

    /**
     * Starts an {@link AsyncTask} that downloads the PDF and delivers the result to the fragment.
     *
     * @param fragment  The fragment that holds the task and receives the result.
     * @param urlString The URL to download the PDF from.
     */
    private static void startAsyncLoad(
            @NonNull final PdfLoaderFragment fragment,
            final String urlString
    )
    {
        // onPostExecute runs on the main thread, so handleLoadResult updates fields and calls the
        // listener there. The task keeps a reference to the fragment until it finishes.
        fragment.loadTask = new AsyncTask<Object, Void, Uri>()
        {
            @Override
            protected Uri doInBackground(Object... params)
            {
                return load(params);
            }

            @Override
            protected void onPostExecute(Uri param)
            {
                deliver(param);
            }

            protected Uri load(Object[] params)
            {
                return fetchUri(urlString);
            }

            protected void deliver(Uri uri)
            {
                fragment.handleLoadResult(uri);
            }
        };

        // Start the task
        fragment.loadTask.execute();
    }

    @Override
    public void onAttach(Context ctx)
    {
        super.onAttach(ctx);

        try
        {
            // The listener is reassigned on every attach, so after a configuration change results
            // go to the new activity.
            listener = (PdfLoadListener)ctx;
        }
        catch (ClassCastException err)
        {
            throw new ClassCastException(ctx.toString() + " must implement " + PdfLoadListener.class.getName());
        }
    }

    /**
     * Refreshes the state of this fragment, and delivers any items that have
     * already been acquired to the parent fragment/activity. This should be
     * called by any instances which retain this as an retained fragment, as
     * this fragment cannot nest in a fragment handle onCreate/onCreateView/
     * onActivityResult/etc. logic.
     */
    public void refresh()
    {
        // An existing Uri is delivered on every call, so the listener may receive onPdfLoaded more
        // than once.
        if (pdfUri != null)
        {
            // We already retrieved the URI; pass it down regardless!
            if (listener != null)
            {
                listener.onPdfLoaded(pdfUri);
            }
        }
        else if (needsLoad())
        {
            // Start the load if it has not been started yet
            loadFromUrl();
        }
    }

    /**
     * Retrieves the Uri retrieved in the retrieval process.
     *
     * @return the Uri retrieved by the fragment. If no Uri was retrieved, this will return null.
     */
    public Uri getPdfUri()
    {
        return pdfUri;
    }

    /**
     * Represents a class that holds a listener for when the retrieval of the PDF
     * file is complete.
     */
    public interface PdfLoadListener
    {
        /**
         * Called when the contents of the PDF are displayable
         *
         * @param uri the Uri to the storage location the PDF can be found
         */
        void onPdfLoaded(Uri uri);

        /**
         * Called when retrieving the PDF encountered errors
         */
        void onPdfLoadFailed();
    }
}
