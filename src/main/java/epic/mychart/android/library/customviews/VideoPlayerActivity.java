/*
 * Plays the local video file named by the path extra in a VideoView with standard media controls,
 * starting as soon as the activity is created. The screen is titled with the file's name without
 * its extension. When download is allowed, a save item copies the file out, and for patient
 * documents it writes audit records after a successful save.
 */
package epic.mychart.android.library.customviews;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.MediaController;
import android.widget.Toast;
import android.widget.VideoView;

import androidx.annotation.Nullable;

import com.brivitra.patientengagement.core.utilities.ToastUtil;

import epic.mychart.android.library.R;
import epic.mychart.android.library.customactivities.TitledMyChartActivity;
import epic.mychart.android.library.general.AuditItem;
import epic.mychart.android.library.general.SecureAuditEntry;
import epic.mychart.android.library.utilities.DeviceUtils;
import epic.mychart.android.library.utilities.TextViewUtils;

import java.io.File;

public class VideoPlayerActivity extends TitledMyChartActivity
{
	public static Intent createIntent(Context context, String videoPath)
	{
		Intent intent = new Intent(context, VideoPlayerActivity.class);
		intent.putExtra("keyvideopath", videoPath);
		return intent;
	}
	
	/**
	 * Adds the download flag and the audit details used after a save to the path-only intent.
	 */
	public static Intent createIntent(Context context, String videoPath, boolean allowDownload, boolean isPatientDocument, String dcsId)
	{
		Intent intent = createIntent(context, videoPath);
		intent.putExtra("keyallowdownload", allowDownload);
		intent.putExtra("keyispatientdocument", isPatientDocument);
		intent.putExtra("keydcsid", dcsId);
		return intent;
	}

	private String videoPath;
	private boolean allowDownload;
	private boolean isPatientDocument;
	private String dcsId;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		VideoView videoView = (VideoView) findViewById(R.id.wp_video_view);
		videoPath = getIntent().getStringExtra("keyvideopath");
		allowDownload = getIntent().getBooleanExtra("keyallowdownload", false);
		isPatientDocument = getIntent().getBooleanExtra("keyispatientdocument", false);
		dcsId = getIntent().getStringExtra("keydcsid");

		
		File videoFile = new File(videoPath);
		
		MediaController mediaController = new MediaController(this);
		videoView.setMediaController(mediaController);
		
		videoView.setVideoPath(videoFile.getAbsolutePath());
		
		videoView.requestFocus();
		// Playback starts right away, and the media controller lets the user pause or seek.
		videoView.start();
		
		// The path needs a slash and a later dot: /sdcard/clips/visit.mp4 first gives /visit.mp4,
		// and characters 1 up to the last dot then give visit.
		String title = videoPath.substring(videoPath.lastIndexOf("/"));
		title = title.substring(1, title.lastIndexOf("."));
		setTitle(title);
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		// The save item is inflated only when download is allowed and the menu does not already
		// contain it.
		if (allowDownload && menu.findItem(R.id.wp_menu_save) == null)
		{
			getMenuInflater().inflate(R.menu.wp_save_option, menu);
		}
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		if(item.getItemId() == R.id.wp_menu_save){
			saveDocument();
		}
		return super.onOptionsItemSelected(item);
	}
	
	@Override
	protected int getLayoutId()
	{
		return R.layout.wp_video_player;
	}

	protected void saveDocument(){
		// Name and extension are cut straight from the path: for /sdcard/clips/visit.mp4 they are
		// /visit and .mp4, each keeping its leading separator character.
		DeviceUtils.saveFile(VideoPlayerActivity.this, videoPath.substring(videoPath.lastIndexOf("/"),videoPath.lastIndexOf(".")), videoPath.substring(videoPath.lastIndexOf(".")), new File(videoPath), new DeviceUtils.FileSaveCallback()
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
				// A failed save shows a short error toast and writes no audit record.
				ToastUtil.makeErrorText(VideoPlayerActivity.this, R.string.wp_file_download_error, Toast.LENGTH_SHORT)
						.show();
			}
		});
	}

	/**
	 * The base class's data hooks are inert because the intent carries everything this screen
	 * needs.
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

	@Override
	protected void setupViews()
	{

	}
}
