package epic.mychart.android.library.documentcenter;

import com.brivitra.patientengagement.core.session.ContextProvider;
import com.brivitra.patientengagement.core.session.PatientContext;
import com.brivitra.patientengagement.core.webservice.IWebService;
import com.brivitra.patientengagement.core.webservice.OnWebServiceCompleteListener;
import com.brivitra.patientengagement.core.webservice.OnWebServiceErrorListener;
import com.brivitra.patientengagement.core.webservice.WebServiceFailedException;

import epic.mychart.android.library.messages.Attachment;
import epic.mychart.android.library.utilities.SessionStore;

/**
 * Fetches a Document specific to document center by making request to Interconnect API
 */
public final class DocumentLoader {

    /**
     * Fetches a document
     * @param dcsId The DCS id of the document
     * @param listener The DocumentListener
     */
    public void fetchDocument(String dcsId, final DocumentListener listener) {
        // The patient context is built from the session values current at call time.
        PatientContext patientContext = ContextProvider.get().getContext(SessionStore.getServer(), SessionStore.getUser(), SessionStore.getCurrentAccount());
        IWebService<DocumentResponse> service = DocumentServiceProvider.getInstance().createService(patientContext, dcsId);

        OnWebServiceCompleteListener<DocumentResponse> serviceCompleteListener = new OnWebServiceCompleteListener<DocumentResponse>() {
            @Override
            public void onWebServiceComplete(DocumentResponse e) {
                handleResponse(e);
            }

            public void handleResponse(DocumentResponse e) {
                // With a null listener the response is dropped.
                if (listener != null) {
                    e.getAttachment().setFileExtension(e.getAttachment().getFileExtension());
                    // A response without data is reported as a failure with a null exception, so
                    // listeners must accept null in onFailure.
                    if (e.getAttachment().getContent() != null) {
                        listener.onSuccess(e.getAttachment());
                    } else {
                        listener.onFailure(null);
                    }
                }
            }
        };
        // The request starts only after both listeners are attached, so no outcome goes
        // unreported.
        service.setCompleteListener(serviceCompleteListener).setErrorListener(new OnWebServiceErrorListener() {
            @Override
            public void onWebServiceError(WebServiceFailedException e) {
                if (listener != null) {
                    listener.onFailure(e);
                }
            }
        }).run();
    }

    /**
     * Callback for document retrieval.
     */
    public interface DocumentListener {
        /**
         * To fire on success of document retrieval.
         * @param attachment the attachment fetched.
         */
        void onSuccess(Attachment attachment);

        /**
         * To fire on failure of document retrieval.
         * @param e the WebServiceFailedException, or null if the document had no data
         */
        void onFailure(WebServiceFailedException e);
    }
}
