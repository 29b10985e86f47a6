/*
 * Declares the callback a host activity implements so a springboard page can read the custom
 * features loaded for it, and has no instances of its own.
 */
package epic.mychart.android.library.springboard;

import java.util.List;

/**
 * Callbacks between the springboard screen and the pages that show its tiles.
 */
public final class SpringboardListeners {
	private SpringboardListeners() {
	}

	/**
	 * Implemented by the screen that hosts the springboard pages.
	 */
	public interface Listener {
		/**
		 * @return The server-defined (custom) features loaded for the springboard; empty until loaded.
		 */
		List<? extends FeatureDescriptor> getFeatures();
	}
}
