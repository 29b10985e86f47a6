/*
 * Fills a curated springboard list for the patient given to setPatient, in two passes that share
 * state. addCustomFeatures clears and then records, in addedFeatures or skippedFeatures, each
 * SpringboardFeature that a STANDARD custom feature maps to. addStandardFeatures then skips the
 * recorded features, so each appears at most once. If it runs first, nothing has been recorded
 * yet, and every unfiltered feature is added. Both passes filter by the patient, so setPatient
 * must be called beforehand.
 */
package epic.mychart.android.library.springboard;

import android.content.Context;

import epic.mychart.android.library.api.patient.IWPPatient;
import epic.mychart.android.library.customobjects.MyChartManager;
import epic.mychart.android.library.utilities.TextUtil;

import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class FeatureListBuilder {
	/**
	 * EnumSets keyed by SpringboardFeature; they are cleared at the start of each custom pass and
	 * read by isHandled during the standard pass.
	 */
	private final Set<SpringboardFeature> addedFeatures = EnumSet.noneOf(SpringboardFeature.class);
	private final Set<SpringboardFeature> skippedFeatures = EnumSet.noneOf(SpringboardFeature.class);

	private IWPPatient patient;

	void addCustomFeatures(Context context, List<SpringboardItem> curatedItemList, Map<String, Integer> badgeMap,
	                       List<? extends FeatureDescriptor> customFeatures, List<String> hiddenFeatureNames) {
		addedFeatures.clear();
		skippedFeatures.clear();

		Set<SpringboardFeature> enabledFeatures =
				SpringboardFeature.filterEnabledFeatures(patient, SpringboardFeature.getFeatureSet());

		for (FeatureDescriptor featureDescriptor : customFeatures) {
			// Internal custom features are skipped outside of branded apps.
			if (featureDescriptor instanceof CustomFeature) {
				CustomFeature feature = (CustomFeature) featureDescriptor;
				// INTERNAL custom features are dropped entirely outside branded apps; they are
				// neither added nor recorded.
				if (feature.getType() == CustomFeature.LaunchType.INTERNAL && !MyChartManager.isBrandedApp()) {
					continue;
				}

				// A hidden or filtered STANDARD feature is recorded as skipped, so the standard
				// pass will not bring it back under its default name.
				if (feature.getType() == CustomFeature.LaunchType.STANDARD) {
					boolean filtered = false;
					SpringboardFeature updatedFeature = feature.getActivity();
					if (updatedFeature != null) {
						filtered = SpringboardFeature.isFeatureFiltered(updatedFeature, hiddenFeatureNames);
					}
					if (!feature.isHidden() && !filtered) {
						addCustomFeature(context, curatedItemList, badgeMap, enabledFeatures, feature);
						if (updatedFeature != null) {
							addedFeatures.add(feature.getActivity());
						}
					} else if (updatedFeature != null) {
						skippedFeatures.add(feature.getActivity());
					}
					// STANDARD features never reach the accessibility check below.
					continue;
				}
			}

			// Everything else is added if the patient can access it.
			if (featureDescriptor.isAccessibleTo(patient)) {
				// The descriptor itself becomes the list item.
				curatedItemList.add(featureDescriptor);
			}
		}
	}

	void addStandardFeatures(Context context, List<SpringboardItem> curatedItemList, Map<String, Integer> badgeMap,
	                         List<String> hiddenFeatureNames) {
		// grab the data
		Set<SpringboardFeature> featureSet = SpringboardFeature.getFeatureSet();
		Set<SpringboardFeature> enabledFeatures = SpringboardFeature.filterEnabledFeatures(patient, featureSet);

		// create and add the items
		for (SpringboardFeature feature : SpringboardFeature.getAllTypesInOrder()) {
			// Add features not already handled as custom features and not filtered out.
			if (!isHandled(feature) && !SpringboardFeature.isFeatureFiltered(feature, hiddenFeatureNames)) {
				String name = feature.getName(context);
				feature.addToSpringboard(name, curatedItemList, badgeMap, enabledFeatures);
			}
		}
	}

	private boolean isHandled(SpringboardFeature feature) {
		return addedFeatures.contains(feature) || skippedFeatures.contains(feature);
	}

	private void addCustomFeature(Context context, List<SpringboardItem> curatedItemList, Map<String, Integer>
			badgeNumberMap, Set<SpringboardFeature> enabledFeatures, CustomFeature feature) {
		SpringboardFeature updatedFeature = feature.getActivity();
		// A custom feature with no mapped activity adds nothing.
		if (updatedFeature != null) {
			String name = feature.getName();
			// A non-empty server name is stored on the shared enum constant through setName; an
			// empty one falls back to the feature's own localized name.
			if (!TextUtil.isEmpty(name)) {
				updatedFeature.setName(name);
			} else {
				name = updatedFeature.getName(context);
			}
			updatedFeature.addToSpringboard(name, curatedItemList, badgeNumberMap, enabledFeatures);
		}
	}

	/**
	 * Hook for adding extra items to the list; does nothing by default.
	 * @param context An android context.
	 * @param curatedItemList A list of curated springboard items.
	 * @param badgeNumberMap A map of badge numbers.
	 */
	public void addExtraFeatures(Context context, List<SpringboardItem> curatedItemList, Map<String, Integer> badgeNumberMap){

	}

	public void setPatient(IWPPatient patient) {
		this.patient = patient;
	}
}
