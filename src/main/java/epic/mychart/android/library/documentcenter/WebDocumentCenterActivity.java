/*
 * Hosts the document center web app in a JavaScript web view and intercepts links that carry a DCS
 * id so the document is fetched and opened natively. handleIntent sets the inherited page fields
 * and loads the web app, and handleCustomUrl picks out document links. loadDocument shows a
 * cancellable loading dialog, fetches through DocumentLoader and records audit entries. It opens
 * the document or reports the failure only while that loading dialog is still showing.
 */
package epic.mychart.android.library.documentcenter;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import androidx.fragment.app.FragmentManager;

import com.brivitra.patientengagement.core.ui.LoadingDialog;
import com.brivitra.patientengagement.core.webservice.WebServiceFailedException;

import epic.mychart.android.library.R;
import epic.mychart.android.library.dialogs.AlertDialogHelper;
import epic.mychart.android.library.customactivities.JavaScriptWebViewActivity;
import epic.mychart.android.library.general.AuditItem;
import epic.mychart.android.library.general.SecureAuditEntry;
import epic.mychart.android.library.messages.Attachment;
import epic.mychart.android.library.messages.AttachmentOpener;
import epic.mychart.android.library.springboard.SpringboardFeature;
import epic.mychart.android.library.utilities.SessionStore;
import epic.mychart.android.library.utilities.TextUtil;
import epic.mychart.android.library.utilities.TextViewUtils;

import java.util.Set;

/**
 * Activity class for handling misc document types coming from document center.
 */
public class WebDocumentCenterActivity extends JavaScriptWebViewActivity {
    /**
     * Kept so the anonymous DocumentListener can pass this activity to the attachment opener and
     * the alert helper.
     */
    private Context activityContext;

    @Override
    protected void handleIntent(Intent intent) {
        // buttonType, pageTitle and loadingContainer are inherited fields that are set here before
        // the web app loads.
        buttonType = 1;
        pageTitle = SpringboardFeature.DOCUMENT_CENTER.getName(this);
        loadingContainer = findViewById(R.id.Loading_Container);
        activityContext = this;
        loadWebApp("documentcenter", null, true);
    }

    @Override
    protected void updateTitle() {
        setTitle(pageTitle);
    }

    @Override
    protected boolean handleCustomUrl(Uri uri) {
        // For example, a URL with the query "dcsid=42&docExt=pdf" loads document 42 with the
        // fallback extension pdf and returns true to mark it handled. A URL without dcsid returns
        // false.
        Set<String> set = uri.getQueryParameterNames();
        String dcsId = uri.getQueryParameter("dcsid");
        String docExt = uri.getQueryParameter("docExt");
        if (dcsId != null && set.contains("dcsid")) {
            loadDocument(dcsId, docExt);
            return true;
        }
        return false;
    }

    @Override
    protected boolean isCustomBehaviorEnabled() {
        // Returning false turns off the base class's custom behavior for this activity.
        return false;
    }

    private void loadDocument(String dcsId, final String docExt) {
        final FragmentManager fragmentManager = getSupportFragmentManager();
        // The dialog has a cancel button. The callbacks below act only while it is showing, so a
        // result that arrives after it is gone is ignored.
        LoadingDialog.showLoadingDialog(true, getString(R.string.wp_document_loading_title), null, getString(R.string.wp_generic_cancel), fragmentManager);

        //Fetch Document.
        DocumentLoader documentLoader = new DocumentLoader();
        documentLoader.fetchDocument(dcsId, new DocumentLoader.DocumentListener() {

            @Override
            public void onSuccess(Attachment attachment) {
                // Both audit records are written on every successful fetch, even if the loading
                // dialog was already dismissed.
                TextViewUtils.recordAuditItem(new AuditItem(AuditItem.AuditType.ViewDocument, AuditItem.AuditAction.Get, ""));
                SecureAuditEntry entry = new SecureAuditEntry(SecureAuditEntry.AuditDefinition.DocumentDetailsViewed);
                entry.addNameValuePair("DCS", attachment.getDcsId());
                // The docExt from the link is used only when the fetched attachment has no
                // extension of its own.
                if (TextUtil.isEmpty(attachment.getFileExtension()) && !TextUtil.isEmpty(docExt)) {
                    attachment.setFileExtension(docExt);
                }
                TextViewUtils.recordSecureAuditEntry(entry);

                if (LoadingDialog.isShowing(fragmentManager)) {
                    // The attachment is saved to the cache directory before the opener receives
                    // it, and the loading dialog is dismissed only after opening.
                    attachment.saveToCacheDir(getApplicationContext());
                    AttachmentOpener.openAttachment(attachment, activityContext);
                    LoadingDialog.dismissLoadingDialog(fragmentManager);
                }
            }

            @Override
            public void onFailure(WebServiceFailedException e) {
                if (LoadingDialog.isShowing(fragmentManager)) {
                    // The failure message is formatted with the brand name. This path covers both
                    // web service errors and a response with no content.
                    AlertDialogHelper.showAlert(activityContext, null, getString(R.string.wp_document_center_load_Failed, SessionStore.getBrandName()));
                    LoadingDialog.dismissLoadingDialog(fragmentManager);
                }
            }
        });
    }
}
