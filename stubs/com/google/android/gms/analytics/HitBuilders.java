package com.google.android.gms.analytics;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the analytics hit builders: each builds the parameter map of one hit.
 */
public class HitBuilders {

	/**
	 * Common part of the builders: the hit's parameters.
	 */
	protected static class HitBuilder<T extends HitBuilder<T>> {

		private final Map<String, String> mParams = new HashMap<>();

		HitBuilder(String hitType) {
			mParams.put("&t", hitType);
		}

		@SuppressWarnings("unchecked")
		T set(String key, String value) {
			mParams.put(key, value);
			return (T) this;
		}

		/**
		 * The hit's parameters, for {@link Tracker#send}.
		 */
		public Map<String, String> build() {
			return new HashMap<>(mParams);
		}
	}

	/**
	 * A screen-view hit.
	 */
	public static class AppViewBuilder extends HitBuilder<AppViewBuilder> {
		public AppViewBuilder() {
			super("screenview");
		}
	}

	/**
	 * An event hit: category, action and label.
	 */
	public static class EventBuilder extends HitBuilder<EventBuilder> {
		public EventBuilder() {
			super("event");
		}

		public EventBuilder setCategory(String category) {
			return set("&ec", category);
		}

		public EventBuilder setAction(String action) {
			return set("&ea", action);
		}

		public EventBuilder setLabel(String label) {
			return set("&el", label);
		}
	}
}
