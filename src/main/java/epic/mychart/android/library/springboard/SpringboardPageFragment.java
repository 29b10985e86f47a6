/*
 * Shows one patient's springboard tiles in a grid and keeps their alert badges current.
 * newInstance stores the patient index in the arguments, onCreate reads it back, and onCreateView
 * puts a TileAdapter over the shared items list. While the page is resumed, it listens to
 * AlertManager and rebuilds the tiles on resume and on each alert update for its own patient.
 * buildTiles fills items through FeatureListBuilder and then starts icon downloads for custom
 * features, each of which redraws the grid when it arrives. Taps launch custom features through
 * the feature itself, and all other tiles through the fragment.
 */
package epic.mychart.android.library.springboard;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import epic.mychart.android.library.R;
import epic.mychart.android.library.alerts.AlertManager;
import epic.mychart.android.library.alerts.models.BaseAlert;
import epic.mychart.android.library.general.PatientAccess;
import epic.mychart.android.library.images.ImageLoadListener;
import epic.mychart.android.library.images.ImageLoader;
import epic.mychart.android.library.images.ImageSource;
import epic.mychart.android.library.utilities.SessionStore;
import epic.mychart.android.library.utilities.TextUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * One page of the springboard: the tiles of one patient, built by {@link FeatureListBuilder} from
 * the host's custom features and the standard features, with alert badges.
 */
public class SpringboardPageFragment extends Fragment implements AdapterView.OnItemClickListener, AlertManager.AlertsListener {
	/**
	 * Key of the patient index in the arguments bundle; newInstance writes it and onCreate reads
	 * it.
	 */
	private static final String ARG_PATIENT_INDEX = ".springboard.SpringboardPageFragment#patientIndex";

	private int patientIndex;
	/**
	 * Shared by the adapter, buildTiles and onItemClick, so a tapped position indexes the same
	 * list the grid draws from; each rebuild replaces its whole content.
	 */
	private final List<SpringboardItem> items = new ArrayList<>();
	/**
	 * Null until onCreateView; buildTiles and the icon callback both check for null before using
	 * it.
	 */
	private TileAdapter adapter;

	/**
	 * @param patientIndex The account index of the patient whose tiles the page shows.
	 */
	public static SpringboardPageFragment newInstance(int patientIndex) {
		SpringboardPageFragment fragment = new SpringboardPageFragment();
		Bundle args = new Bundle();
		args.putInt(ARG_PATIENT_INDEX, patientIndex);
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// A page created without arguments falls back to patient index 0.
		patientIndex = getArguments() != null ? getArguments().getInt(ARG_PATIENT_INDEX) : 0;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.wp_spr_page, container, false);
		GridView grid = (GridView) rootView.findViewById(R.id.wp_spr_page_grid);
		adapter = new TileAdapter();
		grid.setAdapter(adapter);
		grid.setOnItemClickListener(this);
		return rootView;
	}

	@Override
	public void onResume() {
		super.onResume();
		// Alert updates are listened to only between onResume and onPause, so a page that is not
		// showing is not rebuilt; the rebuild here picks up alerts that changed while it was
		// paused.
		AlertManager.getInstance().addListener(this);
		buildTiles();
	}

	@Override
	public void onPause() {
		super.onPause();
		AlertManager.getInstance().removeListener(this);
	}

	@Override
	public void onAlertsUpdated(PatientAccess patientAccess, List<BaseAlert> alerts) {
		// Updates come for any account; only those whose PatientAccess equals this page's patient
		// cause a rebuild.
		if (patientAccess != null && patientAccess.equals(getPatient())) {
			buildTiles();
		}
	}

	@Override
	public void onAlertsFailed(PatientAccess patientAccess) {
		// The tiles keep the badges they have.
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		Activity activity = getActivity();
		// A tap that arrives after the fragment has left its activity is ignored, because every
		// launch path below needs the activity.
		if (activity == null) {
			return;
		}
		SpringboardItem item = items.get(position);
		if (item instanceof CustomFeature) {
			CustomFeature feature = (CustomFeature) item;
			// FDI tiles fetch their live link first.
			if (feature.getType() == CustomFeature.LaunchType.FDI || feature.getType() == CustomFeature.LaunchType.CONTEXTUAL_FDI) {
				feature.launch(activity, null, null);
				return;
			}
			// Non-FDI custom features build their intent and start it through the feature rather
			// than through the fragment; a null intent starts nothing.
			Intent intent = feature.createIntent(activity);
			if (intent != null) {
				feature.startActivity(activity, intent);
			}
			return;
		}
		// Standard and extra tiles are started by the fragment itself.
		Intent intent = item.createIntent(activity);
		if (intent != null) {
			startActivity(intent);
		}
	}

	/**
	 * Can be null, and buildTiles then builds nothing.
	 */
	private PatientAccess getPatient() {
		return SessionStore.getAccount(patientIndex);
	}

	/**
	 * Builds the tiles: custom features first, then the standard ones, then any extra ones.
	 */
	private void buildTiles() {
		Context context = getContext();
		PatientAccess patient = getPatient();
		// Nothing can be built before the grid exists, after the fragment is detached, or when no
		// account has this index.
		if (context == null || patient == null || adapter == null) {
			return;
		}

		// Sums the counts per alert type string; for example, two alerts of one type with counts 2
		// and 3 give that type a badge of 5. Alerts without a type are skipped.
		Map<String, Integer> badgeMap = new HashMap<>();
		for (BaseAlert alert : AlertManager.getInstance().getAlerts(patient)) {
			if (alert.getAlertType() != null) {
				String type = alert.getAlertType().getTypeString();
				Integer count = badgeMap.get(type);
				badgeMap.put(type, (count == null ? 0 : count) + alert.getCount());
			}
		}

		// Starts as an empty list, so when the activity is not a Listener only the standard and
		// extra tiles appear.
		List<? extends FeatureDescriptor> customFeatures = new ArrayList<>();
		if (getActivity() instanceof SpringboardListeners.Listener) {
			customFeatures = ((SpringboardListeners.Listener) getActivity()).getFeatures();
		}

		List<SpringboardItem> newItems = new ArrayList<>();
		// The patient is set once before the add calls, and the order of the three add calls sets
		// the tile order. The tiles are built into a separate list and swapped into items
		// afterwards.
		FeatureListBuilder builder = new FeatureListBuilder();
		builder.setPatient(patient);
		builder.addCustomFeatures(context, newItems, badgeMap, customFeatures, null);
		builder.addStandardFeatures(context, newItems, badgeMap, null);
		builder.addExtraFeatures(context, newItems, badgeMap);

		items.clear();
		items.addAll(newItems);
		adapter.notifyDataSetChanged();
		// Runs after every rebuild; features that already have an icon are skipped, so an icon is
		// fetched again only while it is still missing.
		loadCustomIcons();
	}

	/**
	 * Downloads the icons of custom features that have none yet.
	 */
	private void loadCustomIcons() {
		for (SpringboardItem item : items) {
			// Only custom features with no icon yet and a non-empty image URL are fetched.
			if (item instanceof CustomFeature && ((CustomFeature) item).getIcon() == null
					&& !TextUtil.isEmpty(((CustomFeature) item).getImageUrl())) {
				final CustomFeature feature = (CustomFeature) item;
				ImageLoader.load(getContext(), feature, new ImageLoadListener() {
					@Override
					public void onImageLoaded(BitmapDrawable image, ImageSource source) {
						// Stores the bitmap on the feature and redraws the grid, so the next
						// getView can draw the tile with its icon.
						feature.setIcon(image.getBitmap());
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}

					@Override
					public void onImageLoadFailed(ImageSource source) {
						// The tile is shown without an icon.
					}
				});
			}
		}
	}

	/**
	 * Reads the fragment's items list directly and uses each position as its id.
	 */
	private class TileAdapter extends BaseAdapter {
		@Override
		public int getCount() {
			return items.size();
		}

		@Override
		public Object getItem(int position) {
			return items.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Reuses a recycled tile view when the grid offers one, and otherwise inflates a new
			// tile.
			View view = convertView != null ? convertView
					: LayoutInflater.from(parent.getContext()).inflate(R.layout.wp_spr_tile, parent, false);
			SpringboardItem item = items.get(position);

			ImageView icon = (ImageView) view.findViewById(R.id.wp_spr_tile_icon);
			TextView name = (TextView) view.findViewById(R.id.wp_spr_tile_name);
			TextView badge = (TextView) view.findViewById(R.id.wp_spr_tile_badge);

			Drawable drawable = item.loadDrawable(parent.getContext());
			icon.setImageDrawable(drawable);
			name.setText(item.getName());
			// A negative count marks a tile that has news without a number.
			int badgeNum = item.getBadgeNum();
			// A positive count shows the number, a negative count shows the pending text, and zero
			// hides the badge.
			if (badgeNum > 0) {
				badge.setText(String.valueOf(badgeNum));
				badge.setVisibility(View.VISIBLE);
			} else if (badgeNum < 0) {
				badge.setText(R.string.wp_spr_badge_pending);
				badge.setVisibility(View.VISIBLE);
			} else {
				badge.setVisibility(View.GONE);
			}
			// The tile's name doubles as its content description for screen readers.
			view.setContentDescription(item.getName());
			return view;
		}
	}
}
