package epic.mychart.android.library.springboard;

import epic.mychart.android.library.api.patient.IWPPatient;

/**
 * A tile that the server describes (a custom feature), shown only to the patients it is meant for.
 */
public interface FeatureDescriptor extends SpringboardItem {
	/**
	 * @param patient The patient whose springboard is built.
	 * @return True if the patient may see the tile.
	 */
	boolean isAccessibleTo(IWPPatient patient);
}
