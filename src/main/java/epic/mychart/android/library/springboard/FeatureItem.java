package epic.mychart.android.library.springboard;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;

import com.brivitra.patientengagement.core.session.ContextProvider;

import epic.mychart.android.library.utilities.SessionStore;

import java.util.Map;

/**
 * Springboard item displaying a feature
 */
public class FeatureItem extends BaseSpringboardItem {
	private final SpringboardFeature feature;

	/**
	 * Create an intent for a feature item
	 * @param context An android context.
	 * @param feature A feature item
	 */
	public static Intent createFeatureIntent(Context context, SpringboardFeature feature) {
		Intent intent;
		// Component features get a context built from the current server, user and account. Other
		// features launch their activity class, with any changes the feature makes to the intent.
		if (feature.isComponentFeature()) {
			intent = feature.getComponentIntent(context, ContextProvider.get()
					.getContext(SessionStore.getServer(), SessionStore.getUser(), SessionStore.getCurrentAccount()));
		} else {
			intent = new Intent(context, feature.getActivityClass());
			feature.modifyIntent(intent);
		}
		return intent;
	}

	FeatureItem(String name, SpringboardFeature feature, Map<String, Integer> badgeMap) {
		// The badge count comes from the badge map, as chosen by the feature itself.
		super(name, feature.makeBadgeNum(badgeMap));
		this.feature = feature;
	}

	@Override
	public Intent createIntent(Context context) {
		return createFeatureIntent(context, feature);
	}

	@Override
	public Drawable loadDrawable(Context context) {
		return feature.getIcon(context);
	}

	/**
	 * Get the feature the item is displaying
	 * @return A feature
	 */
	SpringboardFeature getFeature() {
		return feature;
	}
}
