/*
 * Feeds a list view with the active activations whose content type is URL_CONTENT.
 * FetchContentTask loads them off the main thread and swaps them in on the main thread, then calls
 * notifyDataSetChanged. getView first lets the SignalUI client supply a row; only when it returns
 * null does it inflate a row layout looked up by resource name, caching the child views in a
 * ContentViewHolder tag for reuse. Each row's colors, texts, background image and title visibility
 * come from string fields of the activation, with fixed fallback colors. deleteItem removes an
 * entry from the local list and deactivates it through Signal.
 */
package com.aldavio.sdk.ui.internal.adapters;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.AsyncTask;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.aldavio.sdk.core.Signal;
import com.aldavio.sdk.core.internal.util.Log;
import com.aldavio.sdk.core.objects.SignalActivation;
import com.aldavio.sdk.ui.SignalUI;
import com.aldavio.sdk.ui.internal.SignalResources;
import com.aldavio.sdk.ui.internal.SignalUIInternal;
import com.aldavio.sdk.ui.internal.util.ColorUtil;
import com.aldavio.sdk.ui.views.SignalCacheImageView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class ContentListAdapter extends BaseAdapter {

	private static final String LAYOUT_LIST_ROW = "signal_content_list_item_layout";
	private static final String ID_TITLE = "signal_content_list_title";
	private static final String ID_DESCRIPTION = "signal_content_list_description";
	private static final String ID_BACKGROUND_IMAGE = "signal_content_list_background_image";
	private static final String ID_DESCRIPTION_BG = "signal_content_list_description_bg";

	private static final String TAG = "ContentListAdapter";
	/**
	 * Starts empty, so getCount returns 0 until the first fetch completes; onPostExecute replaces
	 * it wholesale rather than editing it.
	 */
	private List<SignalActivation> mContents = new ArrayList<SignalActivation>();
	private Context mContext;

	/**
	 * Starts the asynchronous fetch; the row count stays zero until onPostExecute runs on the main
	 * thread.
	 */
	public ContentListAdapter(Context context) {
		reload();
		mContext = context;
	}

	private static final String PREF_FILE_NAME = "signal_user_deleted_contents";

	/**
	 * Opens a private preferences file by a fixed name while holding this adapter's lock.
	 */
	private SharedPreferences getPreferences() {
		synchronized (this) {
			return mContext.getSharedPreferences(PREF_FILE_NAME, Context.MODE_PRIVATE);
		}
	}

	/**
	 * Deactivates the activation at pos, then drops it from the list, so later positions shift
	 * down by one; pos must lie within 0..getCount()-1. This method does not call
	 * notifyDataSetChanged, so callers refresh the list view themselves.
	 */
	public void deleteItem(int pos) {
		SignalActivation content = mContents.get(pos);
		Signal.get().deactivateActivation(content);
		mContents.remove(pos);
	}

	@Override
	public int getCount() {
		return mContents.size();
	}

	@Override
	public Object getItem(int position) {
		// Positions at or past the end give null instead of throwing.
		if (position >= getCount()) {
			return null;
		}

		return mContents.get(position);
	}

	@Override
	public long getItemId(int position) {
		SignalActivation content = (SignalActivation) getItem(position);

		// An out-of-range position maps to id 0.
		if (content == null) {
			return 0;
		}
		// The activation id narrowed to int is the row id, which hasStableIds declares stays with
		// the same item.
		return content.getId().intValue();
	}

	/**
	 * Holds a row's child views; it is stored as the row's tag so a recycled convertView skips
	 * findViewById.
	 */
	public static class ContentViewHolder {
		public TextView titleView;
		public TextView subTitleView;
		public SignalCacheImageView bgImageView;
		public View subTitleBgView;
		public long contentID;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		SignalActivation content = (SignalActivation) getItem(position);
		View view = null;

		// A client hook can replace the whole row; any non-null view it returns is used as is, and
		// none of the styling below applies to it.
		if (SignalUI.get().getClient() != null) {
			view = SignalUI.get().getClient().getContentNavigatorRowView(convertView, parent, content);
		}
		if (view != null) {
			return view;
		}

		SignalResources res = SignalUIInternal.getInternal().getResources();
		// Checks that the named layout and view ids exist before they are looked up.
		res.confirmResourcesExist(LAYOUT_LIST_ROW, ID_TITLE, ID_DESCRIPTION, ID_BACKGROUND_IMAGE);

		ContentViewHolder viewHolder;

		// A null convertView means no recycled row is available, so a new one is inflated and
		// given a holder; otherwise the holder stored on the recycled row is reused.
		if (convertView == null) {
			int resourceId = res.getResourceLayout(LAYOUT_LIST_ROW);
			view = View.inflate(mContext, resourceId, null);
			SignalCacheImageView bgImageView = (SignalCacheImageView) view.findViewById(res.getResourceId(ID_BACKGROUND_IMAGE));
			TextView titleView = (TextView) view.findViewById(res.getResourceId(ID_TITLE));
			TextView subTitleView = (TextView) view.findViewById(res.getResourceId(ID_DESCRIPTION));
			View subTitleBgView = view.findViewById(res.getResourceId(ID_DESCRIPTION_BG));

			viewHolder = new ContentViewHolder();
			viewHolder.titleView = titleView;
			viewHolder.subTitleView = subTitleView;
			viewHolder.bgImageView = bgImageView;
			viewHolder.subTitleBgView = subTitleBgView;
			view.setTag(viewHolder);
		} else {
			view = convertView;
			// Relies on every recycled row having been built by the branch above, with a
			// ContentViewHolder as its tag.
			viewHolder = (ContentViewHolder) view.getTag();
		}

		String bgImage = content.getField("BG_IMAGE");
		String bgColor = content.getField("BG_COLOR");
		String subTitleTextColor = content.getField("SUBTITLE_TEXT_COLOR");
		String subTitleBgColor = content.getField("SUBTITLE_BG_COLOR");
		String subTitle = content.getField("SUBTITLE");

		String titleTextColor = content.getField("TITLE_TEXT_COLOR");
		String titleBgColor = content.getField("TITLE_BG_COLOR");
		String title = content.getField("TITLE");

		// parseBoolean yields true only for the text "true", ignoring case; any other value gives
		// false, so titles show by default.
		Boolean hideTitles = Boolean.parseBoolean(content.getField("HIDE_TITLES"));

		// ColorUtil converts each color string, with the second argument as the fallback: black
		// for the row background, dark gray for the title and subtitle backgrounds, and white for
		// both text colors.
		int bgColorCode = ColorUtil.getColorFromCustomString(bgColor, Color.BLACK);
		int titleBgColorCode = ColorUtil.getColorFromCustomString(titleBgColor, Color.DKGRAY);
		int titleTextColorCode = ColorUtil.getColorFromCustomString(titleTextColor, Color.WHITE);
		int subTitleBgColorCode = ColorUtil.getColorFromCustomString(subTitleBgColor, Color.DKGRAY);
		int subTitleTextColorCode = ColorUtil.getColorFromCustomString(subTitleTextColor, Color.WHITE);

		// A placeholder id of 0 means no placeholder image is set while the background image is
		// unavailable.
		viewHolder.bgImageView.configure(bgImage, 0, mContext);
		view.setBackgroundColor(bgColorCode);

		viewHolder.titleView.setBackgroundColor(titleBgColorCode);
		viewHolder.titleView.setTextColor(titleTextColorCode);
		viewHolder.titleView.setText(title);

		viewHolder.subTitleBgView.setBackgroundColor(subTitleBgColorCode);
		viewHolder.subTitleView.setTextColor(subTitleTextColorCode);
		viewHolder.subTitleView.setText(subTitle);
		// Every property above is set on each call, recycled or not, so a reused row never keeps
		// the previous item's colors or text.
		viewHolder.contentID = content.getId().intValue();

		Log.v(TAG, "Setting content " + content.getId() + " title: " + title + " hide=" + hideTitles);

		// GONE makes the text views take no space. Both branches set visibility explicitly because
		// a recycled row may carry the other state.
		if (hideTitles != null && hideTitles) {
			Log.v(TAG, "Titles are hidden for content " + content.getId());
			viewHolder.titleView.setVisibility(View.GONE);
			viewHolder.subTitleView.setVisibility(View.GONE);
		} else {
			viewHolder.titleView.setVisibility(View.VISIBLE);
			viewHolder.subTitleView.setVisibility(View.VISIBLE);
		}

		return view;
	}

	@Override
	public boolean hasStableIds() {
		return true;
	}

	/**
	 * Each call starts a new fetch; whichever onPostExecute runs last decides the list contents.
	 */
	public void reload() {
		new FetchContentTask().execute();
	}

	private class FetchContentTask extends AsyncTask<Void, Void, List<SignalActivation>> {

		@Override
		protected List<SignalActivation> doInBackground(Void... params) {
			// Runs on a background thread and keeps only activations whose content type equals
			// URL_CONTENT.
			List<SignalActivation> activeContents = Signal.get().getAllActiveContent();
			List<SignalActivation> displayContents = new ArrayList<SignalActivation>();

			for (SignalActivation content : activeContents) {
				if (content.getContentType().equals("URL_CONTENT")) {
					displayContents.add(content);
				}
			}

			return displayContents;
		}

		@Override
		protected void onPostExecute(List<SignalActivation> contents) {
			// On the main thread, the client may rewrite each activation's fields before display;
			// a null result leaves the existing fields untouched.
			for (SignalActivation content : contents) {
				if (SignalUI.get().getClient() != null) {
					JSONObject fields = SignalUI.get().getClient().decorateCard(content.getFieldsDictionary());
					if (fields != null) {
						content.setFieldsDictionary(fields);
					}
				}

			}
			// The list is swapped only here, on the main thread, and then the view is told to
			// rebind.
			mContents = contents;

			ContentListAdapter.this.notifyDataSetChanged();
		}

	}
}
