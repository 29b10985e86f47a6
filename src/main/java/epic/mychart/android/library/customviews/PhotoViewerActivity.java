/*
 * Displays a local image file, decoded with a sample size that calculateInSampleSize works out
 * against a 2000 by 2000 target, under a title taken from the intent extras. The name and title
 * fall back in a chain: the explicit file name, otherwise the last path segment; then the explicit
 * title, otherwise that name. When download is allowed, the save item copies the file out under
 * that name split into base and extension. For patient documents it also writes audit records
 * after a successful save.
 */
package epic.mychart.android.library.customviews;

import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toast;

import androidx.annotation.Nullable;

import com.brivitra.patientengagement.core.ui.ZoomableImageView;
import com.brivitra.patientengagement.core.utilities.ToastUtil;

import epic.mychart.android.library.R;
import epic.mychart.android.library.customactivities.TitledMyChartActivity;
import epic.mychart.android.library.general.AuditItem;
import epic.mychart.android.library.general.SecureAuditEntry;
import epic.mychart.android.library.utilities.DeviceUtils;
import epic.mychart.android.library.utilities.TextUtil;
import epic.mychart.android.library.utilities.TextViewUtils;

import java.io.File;
import java.io.FileInputStream;

public class PhotoViewerActivity extends TitledMyChartActivity
{
	public static Intent createIntent(Context context, String photoPath)
	{
		Intent intent = new Intent(context, PhotoViewerActivity.class);
		intent.putExtra("keyphotopath", photoPath);
		return intent;
	}
	public static Intent createIntent(Context context, String photoPath, boolean allowDownload, boolean isPatientDocument, String dcsId, String photoName)
	{
		// photoName serves as both the saved file name and the title.
		return createIntent(context, photoPath, allowDownload, isPatientDocument, dcsId, photoName, photoName);
	}
	/**
	 * A null or empty name or title is filled in from the path when the activity starts.
	 */
	public static Intent createIntent(Context context, String photoPath, boolean allowDownload, boolean isPatientDocument, String dcsId, String photoName, String photoTitle)
	{
		Intent intent = createIntent(context, photoPath);
		intent.putExtra("keyallowdownload", allowDownload);
		intent.putExtra("keyispatientdocument", isPatientDocument);
		intent.putExtra("keydcsid", dcsId);
		intent.putExtra("keyphotofilename", photoName);
		intent.putExtra("keyphototitle", photoTitle);
		return intent;
	}
	
	private String filePath;
	private String fileName;
	private String title;

	private boolean allowDownload;
	private boolean isPatientDocument;
	private String dcsId;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		ZoomableImageView photoView = (ZoomableImageView) findViewById(R.id.wp_photo_viewer_imageview);
		filePath = getIntent().getStringExtra("keyphotopath");
		fileName = getIntent().getStringExtra("keyphotofilename");
		title = getIntent().getStringExtra("keyphototitle");

		//If there isn't a filename use the filepath.
		if (TextUtil.isEmpty((CharSequence) fileName))
		{
			// For /cache/scans/knee.jpg the name becomes knee.jpg; a path without a slash is used
			// whole.
			int separatorIndex = filePath.lastIndexOf("/");
			if (separatorIndex < 0)
			{
				fileName = filePath;
			}
			else
			{
				fileName = filePath.substring(separatorIndex + 1);
			}
		}

		//If there isn't a title use the filename
		if (TextUtil.isEmpty((CharSequence) title))
		{
			title = fileName;
		}
		
		allowDownload = getIntent().getBooleanExtra("keyallowdownload", false);
		isPatientDocument = getIntent().getBooleanExtra("keyispatientdocument", false);
		dcsId = getIntent().getStringExtra("keydcsid");
		
		try{
			final File imageFile = new File(filePath);
			final BitmapFactory.Options options = TextViewUtils.getBitmapOptions(filePath);
			// inJustDecodeBounds is cleared so that decodeStream returns a bitmap and not only its
			// dimensions.
			options.inSampleSize = TextViewUtils.calculateInSampleSize(options,2000,2000); 
			options.inJustDecodeBounds = false;
			photoView.setImageBitmap(BitmapFactory.decodeStream(new FileInputStream(imageFile), null, options));
		}catch(Exception e){
			// Any failure while opening or decoding finishes the activity; the title is still set
			// afterwards.
			finish();
		}
		setTitle(title);
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu){
		// The save item is added only when download is allowed and the menu does not already
		// contain it.
		if (allowDownload && menu.findItem(R.id.wp_menu_save) == null)
		{
			getMenuInflater().inflate(R.menu.wp_save_option, menu);
		}
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if(item.getItemId() == R.id.wp_menu_save){
			saveDocument();
		}
		return super.onOptionsItemSelected(item);
	}
	
	@Override
	protected int getLayoutId(){
		return R.layout.wp_photo_viewer;
	}

	protected void saveDocument(){
		File fileToSave = new File(filePath);
		// The saved copy is named from fileName split at its last dot, so the extension comes from
		// the name, not from the image data.
		DeviceUtils.saveFile(PhotoViewerActivity.this, getFileBaseName(),getFileExtension(), fileToSave, new DeviceUtils.FileSaveCallback()
		{
			@Override
			public void onSuccess()
			{
				// Only patient documents are audited, and only after the save succeeded; dcsId
				// goes under the DCS key.
				if (isPatientDocument)
				{
					TextViewUtils.logAuditItem(new AuditItem(AuditItem.AuditType.ViewDocument, AuditItem.AuditAction.Get, ""));

					SecureAuditEntry entry = new SecureAuditEntry(SecureAuditEntry.AuditDefinition.DocumentDetailsDownloaded);
					entry.addNameValuePair("DCS", dcsId);
					TextViewUtils.logAuditEntry(entry);
				}
			}

			@Override
			public void onFailure()
			{
				ToastUtil.makeErrorText(PhotoViewerActivity.this, R.string.wp_file_download_error, Toast.LENGTH_SHORT)
						.show();
			}
		});
	}

	@Override
	protected void setupViews()
	{

	}

	/**
	 * Returns everything before the last dot: knee.jpg gives knee, scan.v2.png gives scan.v2, and
	 * a name with no dot comes back whole.
	 */
	private String getFileBaseName() {
		int lastIndexOf = fileName.lastIndexOf('.');
		if (lastIndexOf < 0) {
			return fileName;
		}
		else {
			return fileName.substring(0, lastIndexOf);
		}
	}

	/**
	 * Returns everything after the last dot: knee.jpg gives jpg, and a name with no dot gets PNG.
	 */
	private String getFileExtension() {
		int lastIndexOf = fileName.lastIndexOf('.');
		if (lastIndexOf < 0) {
			return "PNG";
		}
		else {
			return fileName.substring(lastIndexOf + 1);
		}
	}

	/**
	 * The base class's data hooks do nothing because all content comes from the intent.
	 */
	@Override
	protected boolean accepts(Object item)
	{
		return false;
	}

	@Override
	protected boolean hasData()
	{
		return false;
	}

	@Override
	protected void prepareData()
	{
		// Nothing
	}

	@Override
	protected boolean isLoading()
	{
		return false;
	}

	@Nullable
	@Override
	protected Object getRetainedData()
	{
		return null;
	}

	@Override
	protected void saveState(Bundle bundle)
	{
		// Nothing
	}

	@Override
	protected void loadState(Bundle savedInstanceState)
	{
		// Nothing
	}

	@Override
	protected void onDataLoaded()
	{
		// Nothing
	}
}
