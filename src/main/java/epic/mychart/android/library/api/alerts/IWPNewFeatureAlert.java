/*
 * Alert announcing a new feature, whose nullable key names the feature; each key holds a fixed
 * integer code.
 */
package epic.mychart.android.library.api.alerts;

import androidx.annotation.Nullable;

public interface IWPNewFeatureAlert extends IWPAlert {
    @Nullable WPNewFeatureKey getNewFeatureKey();

    /**
     * Codes are set at construction: NewFeatureKeyHappyTogether is 0 and NewFeatureKeyFamilyAccess
     * is 1.
     */
    enum WPNewFeatureKey {
        NewFeatureKeyHappyTogether(0),
        NewFeatureKeyFamilyAccess(1);

        private int _value;
        WPNewFeatureKey(int value) {
            _value = value;
        }
    }
}
