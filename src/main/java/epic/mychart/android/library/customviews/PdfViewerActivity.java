/*
 * Shows a PDF through two fragments: a headless PdfLoaderFragment that is given either a URI built
 * from bytes or a URL, and a PdfFragment2 in wp_frame that renders it. The loader reports through
 * onPdfLoaded or onPdfLoadFailed, and the viewer reports render problems through onPdfError, which
 * asks the loader to refresh. On success the activity reads the whole file behind the loader's URI
 * into memory and hands the bytes to the viewer. When download is allowed, a save item copies that
 * file out and, for patient documents, writes audit records; the file is deleted once the activity
 * finishes.
 */
package epic.mychart.android.library.customviews;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.brivitra.patientengagement.core.utilities.StringUtils;
import com.brivitra.patientengagement.core.utilities.ToastUtil;

import epic.mychart.android.library.R;
import epic.mychart.android.library.customactivities.TitledMyChartActivity;
import epic.mychart.android.library.fragments.PdfBaseFragment;
import epic.mychart.android.library.fragments.PdfFragment2;
import epic.mychart.android.library.fragments.PdfLoaderFragment;
import epic.mychart.android.library.general.AuditItem;
import epic.mychart.android.library.general.SecureAuditEntry;
import epic.mychart.android.library.utilities.DeviceUtils;
import epic.mychart.android.library.utilities.StreamUtil;
import epic.mychart.android.library.utilities.TextViewUtils;

import java.io.File;
import java.io.InputStream;

public class PdfViewerActivity extends TitledMyChartActivity implements
		PdfFragment2.PdfListener,
		PdfLoaderFragment.PdfLoadListener,
		PdfBaseFragment.ContentReadyListener {
	/**
	 * With null bytes no URI extra is set, so onInitialize passes a null URI to the loader.
	 */
	public static Intent createIntent(Context context, byte[] pdfBytes) {
		Intent intent = new Intent(context, PdfViewerActivity.class);
		if (pdfBytes != null) {
			intent.putExtra("pdfURIExtra", PdfBaseFragment.uriFromBytes(pdfBytes));
		}
		return intent;
	}

	/**
	 * The URL is handed to the loader fragment in place of a URI.
	 */
	public static Intent createIntent(Context context, String contentUrl) {
		Intent intent = new Intent(context, PdfViewerActivity.class);
		intent.putExtra("pdfURLExtra", contentUrl);
		return intent;
	}

	public static Intent createIntent(Context context, String contentUrl, String actionBarTitle) {
		Intent intent = new Intent(context, PdfViewerActivity.class);
		intent.putExtra("pdfURLExtra", contentUrl);
		intent.putExtra("actionBarTitleExtra", actionBarTitle);
		return intent;
	}

	/**
	 * The name becomes both the title and the saved file's name, and the flag plus dcsId decide
	 * whether an audit entry is written after a successful save.
	 */
	public static Intent createIntent(Context context, byte[] pdfBytes, String fileName, boolean allowDownload, boolean isPatientDocument, String dcsId) {
		Intent intent = createIntent(context, pdfBytes);
		intent.putExtra("pdfNameExtra", fileName);
		intent.putExtra("allowDownloadExtra", allowDownload);
		intent.putExtra("isPatientDocumentExtra", isPatientDocument);
		intent.putExtra("dcsIdExtra", dcsId);
		return intent;
	}

	/**
	 * Lets the headless loader be found again after the activity is recreated, so the existing one
	 * is reused instead of being rebuilt.
	 */
	private static final String PDF_DATA_FRAGMENT_TAG = "PdfView.DataFragment";
	private PdfLoaderFragment    dataFragment;
	private PdfFragment2 viewFragment;

	private String actionBarTitle;
	private String pdfName;

	private boolean allowDownload;
	private boolean isPatientDocument;
	private String  dcsId;


	@SuppressWarnings("ConstantConditions")
	@Override
	protected void onInitialize(@Nullable Bundle savedInstanceState) {
		super.onInitialize(savedInstanceState);
		Intent intent = getIntent();
		Uri pdfUri = null;
		String pdfUrl = null;
		if (intent != null) {
			pdfUri = getIntent().getParcelableExtra("pdfURIExtra");
			pdfUrl = getIntent().getStringExtra("pdfURLExtra");
			pdfName = getIntent().getStringExtra("pdfNameExtra");
			allowDownload = getIntent().getBooleanExtra("allowDownloadExtra", false);
			isPatientDocument = getIntent().getBooleanExtra("isPatientDocumentExtra", false);
			dcsId = getIntent().getStringExtra("dcsIdExtra");
			// Read only when present, so a missing extra leaves actionBarTitle null.
			if (getIntent().getStringExtra("actionBarTitleExtra") != null) {
				actionBarTitle = getIntent().getStringExtra("actionBarTitleExtra");
			}
		}
		loadFragments(pdfUri, pdfUrl);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// The check for an existing save item keeps a second one from being inflated into a menu
		// that already holds it.
		if (allowDownload && menu.findItem(R.id.wp_menu_save) == null) {
			getMenuInflater().inflate(R.menu.wp_save_option, menu);
		}
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.wp_menu_save) {
			saveDocument();
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onDestroy() {
		// Deleting only when finishing keeps the file across configuration changes, where the
		// activity is destroyed but the reused loader still points at the same URI.
		if (isFinishing()) {
			//we delete the temporary File when viewing the Pdf is over
			if (dataFragment != null && dataFragment.getPdfUri() != null) {
				File fileToDelete = new File(dataFragment.getPdfUri().getPath());
				fileToDelete.delete();
			}
		}
		super.onDestroy();
	}
	
	@Override
	protected int getLayoutId() {
		return R.layout.wp_pdf_viewer_activity;
	}

	@Override
	protected void setupViews() {
		// A non-blank file name wins over the action-bar title; with both blank the base class's
		// title is left unchanged.
		if (!StringUtils.isNullOrWhiteSpace(pdfName)) {
			setTitle(pdfName);
		} else if (!StringUtils.isNullOrWhiteSpace(actionBarTitle)) {
			setTitle(actionBarTitle);
		}
	}

	private void loadFragments(Uri pdfUri, String pdfUrl) {
		FragmentManager manager = getSupportFragmentManager();
		FragmentTransaction transaction = manager.beginTransaction();
		// Step one finds or creates the loader and commits it synchronously, so it is attached
		// before the viewer is added in the second transaction.
		dataFragment = (PdfLoaderFragment)manager.findFragmentByTag(PDF_DATA_FRAGMENT_TAG);
		if (dataFragment == null) {
			dataFragment = (PdfLoaderFragment)PdfLoaderFragment.newInstance(pdfUri, pdfUrl);
		}
		if (!dataFragment.isAdded()) {
			transaction.add(dataFragment, PDF_DATA_FRAGMENT_TAG);
		}
		if (!transaction.isEmpty()) {
			transaction.commitNow();
			manager.executePendingTransactions();
		}

		// A fresh transaction is needed because the first was already committed; the viewer is
		// looked up by container id because it is added without a tag.
		transaction = manager.beginTransaction();
		viewFragment = (PdfFragment2)manager.findFragmentById(R.id.wp_frame);
		if (viewFragment == null) {
			viewFragment = new PdfFragment2();
		}
		if (!viewFragment.isAdded()) {
			transaction.add(R.id.wp_frame, viewFragment);
		}
		if (!transaction.isEmpty()) {
			transaction.commitNow();
		}
	}

	/**
	 * Reads everything at the URI through the content resolver; the finally block closes the
	 * stream whether reading succeeds or throws, and any exception reaches the caller.
	 */
	private byte[] readUriBytes(Uri uri) throws Exception {
		InputStream stream = null;
		try {
			stream = getContentResolver().openInputStream(uri);
			return StreamUtil.readAllBytes(stream);
		} finally {
			TextViewUtils.closeQuietly(stream);
		}
	}

	protected void saveDocument() {
		// Nothing happens until the loader has a URI; its path is treated as a local file and
		// saved under pdfName with the pdf extension.
		if (dataFragment != null && dataFragment.getPdfUri() != null) {
			File fileToSave = new File(dataFragment.getPdfUri().getPath());
			DeviceUtils.saveFile(PdfViewerActivity.this, pdfName, "pdf", fileToSave, new DeviceUtils.FileSaveCallback() {
				@Override
				public void onSuccess() {
					// Audit records are written only for patient documents and only after the save
					// succeeded; the secure entry carries dcsId under the DCS key.
					if (isPatientDocument) {
						TextViewUtils.logAuditItem(new AuditItem(AuditItem.AuditType.ViewDocument, AuditItem.AuditAction.Get, ""));

						SecureAuditEntry entry = new SecureAuditEntry(SecureAuditEntry.AuditDefinition.DocumentDetailsDownloaded);
						entry.addNameValuePair("DCS", dcsId);
						TextViewUtils.logAuditEntry(entry);
					}
				}

				@Override
				public void onFailure() {
					ToastUtil.makeErrorText(PdfViewerActivity.this, R.string.wp_file_download_error, Toast.LENGTH_SHORT)
							.show();
				}
			});
		}
	}

	@Override
	public void onPdfError() {
		// Trigger the data fragment to reload the data if there is one.
		if (dataFragment != null) {
			dataFragment.refresh();
		} else {
			// Without a loader, the viewer is asked to display on its own.
			if (viewFragment != null) {
				viewFragment.displayPdf();
			}
		}
	}

	@Override
	public void onPdfLoaded(@NonNull Uri pdfUri) {
		if (viewFragment != null) {
			try {
				// If reading the file fails, the viewer falls back to displayPdf instead of
				// receiving bytes.
				byte[] bytes = readUriBytes(pdfUri);
				viewFragment.showPdf(bytes);
			} catch (Exception ignored) {
				viewFragment.displayPdf();
			}
		}
	}

	@Override
	public void onPdfLoadFailed() {
		// A failed load takes the same displayPdf path as the case with no loader.
		if (viewFragment != null) {
			viewFragment.displayPdf();
		}
	}

	@Override
	public void onContentReady() {
		// Not interested in this event for the PDF viewer case.
	}

	/**
	 * The base class's data hooks are inert here because the loader fragment, not the activity,
	 * owns the document.
	 */
	@Override
	protected boolean accepts(Object item) {
		return false;
	}

	@Override
	protected boolean hasData() {
		return false;
	}

	@Override
	protected void prepareData() {
		// Nothing
	}

	@Override
	protected boolean isLoading() {
		return false;
	}

	@Nullable
	@Override
	protected Object getRetainedData() {
		return null;
	}

	@Override
	protected void saveState(Bundle bundle) {
		// Nothing
	}

	@Override
	protected void loadState(Bundle savedInstanceState) {
		// Nothing
	}

	@Override
	protected void onDataLoaded() {
		// Nothing
	}
}
