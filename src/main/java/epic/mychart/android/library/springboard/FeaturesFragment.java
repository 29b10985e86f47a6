/*
 * Keeps the custom features of the springboard and reports each reload to the attached host.
 * onResume starts a load when none has finished or when refreshing is required. The load either
 * reports at once, for servers without the feature, or runs through FeatureService. Success and
 * error both end in onFeaturesLoaded, which filters the list, stores it and tells the listener.
 */
package epic.mychart.android.library.springboard;

import android.content.Context;
import android.os.Bundle;

import androidx.fragment.app.Fragment;

import epic.mychart.android.library.customobjects.PagedResult;
import epic.mychart.android.library.customobjects.ServiceResponse;
import epic.mychart.android.library.general.AuthenticateResponse;
import epic.mychart.android.library.utilities.SessionStore;

import java.util.ArrayList;
import java.util.List;

/**
 * A fragment without a view that loads the server-defined (custom) features of the springboard
 * and tells the host when the list changes. The host must implement
 * {@link OnFeaturesChangedListener}. It is retained across configuration changes, so the list is
 * loaded once unless a refresh is required.
 */
public class FeaturesFragment extends Fragment {

	/**
	 * Told when the features list has been (re)loaded.
	 */
	public interface OnFeaturesChangedListener {
		void onFeaturesChanged(List<? extends FeatureDescriptor> featuresList);
	}

	/**
	 * Holds only the features that passed CustomFeature.filterForDisplay; it is replaced as a
	 * whole on each load.
	 */
	private final List<CustomFeature> featureList = new ArrayList<>();
	private boolean loaded;
	/**
	 * True while a fetch is in flight, so a resume during that time starts no second fetch.
	 */
	private boolean loading;
	private boolean refreshRequired;
	private OnFeaturesChangedListener listener;

	public static FeaturesFragment newInstance() {
		return new FeaturesFragment();
	}

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		if (!(context instanceof OnFeaturesChangedListener)) {
			// Fails fast when the host cannot receive updates.
			throw new ClassCastException(context.toString() + " must implement " + OnFeaturesChangedListener.class.getName());
		}
		listener = (OnFeaturesChangedListener) context;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Retention keeps the list and flags across a rotation, so onResume after it does not
		// fetch again unless a refresh is required.
		setRetainInstance(true);
	}

	@Override
	public void onResume() {
		super.onResume();
		// Loaded once; reloaded on each return when the host requires it.
		if (!loaded || refreshRequired) {
			loadFeatures();
		}
	}

	@Override
	public void onDetach() {
		super.onDetach();
		listener = null;
	}

	/**
	 * @param refreshRequired True to reload the list every time the springboard comes back.
	 */
	public void setRefreshRequired(boolean refreshRequired) {
		this.refreshRequired = refreshRequired;
	}

	/**
	 * @return True once the list has been loaded (or failed to load) at least once.
	 */
	public boolean isLoaded() {
		return loaded;
	}

	/**
	 * @return The custom features to show; empty before loading or without custom features.
	 */
	public List<? extends FeatureDescriptor> getFeatureList() {
		// Returns a copy, so the listener and other callers cannot change the stored list.
		return new ArrayList<>(featureList);
	}

	private void loadFeatures() {
		if (loading) {
			return;
		}
		// Servers without custom features have none to fetch.
		if (!SessionStore.hasFeatures2014(AuthenticateResponse.AccessFeature.CustomFeatures)) {
			// Goes through the same completion path, so loaded becomes true and the host still
			// gets an empty list.
			onFeaturesLoaded(new ArrayList<CustomFeature>());
			return;
		}

		loading = true;
		FeatureService.fetchCustomFeatures(new FeatureService.CustomFeaturesCallback() {
			@Override
			public void onFeaturesLoaded(PagedResult<CustomFeature> result) {
				// Only the items of the paged result are used; its paging data is dropped.
				FeaturesFragment.this.onFeaturesLoaded(result.getItems());
			}

			@Override
			public void onError(ServiceResponse response) {
				// The standard tiles are still shown without the custom ones.
				FeaturesFragment.this.onFeaturesLoaded(new ArrayList<CustomFeature>());
			}
		});
	}

	private void onFeaturesLoaded(List<CustomFeature> features) {
		// Clears the in-flight flag before anything else, so a later resume may start another
		// load.
		loading = false;
		loaded = true;
		featureList.clear();
		featureList.addAll(CustomFeature.filterForDisplay(features));
		// No host is attached between onDetach and the next onAttach; the list is still stored and
		// can be read through getFeatureList.
		if (listener != null) {
			listener.onFeaturesChanged(getFeatureList());
		}
	}
}
