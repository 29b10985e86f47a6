/*
 * Compares two Category entries first by name, ignoring case, then by code, case-sensitively, with
 * null names and codes treated as empty.
 */
package epic.mychart.android.library.scheduling;

import epic.mychart.android.library.customobjects.Category;
import epic.mychart.android.library.utilities.TextUtil;

import java.util.Comparator;

/**
 * Orders the centers of the location list by name, then by code, so centers with the same name
 * stay apart.
 */
public class ProviderComparator implements Comparator<Category> {

    @Override
    public int compare(Category left, Category right) {
        int byName = TextUtil.nullToEmpty(left.getName()).compareToIgnoreCase(TextUtil.nullToEmpty(right.getName()));
        if (byName != 0) {
            return byName;
        }
        // Codes compare as strings, not numbers: for centers named "Main" and "MAIN" with codes
        // "10" and "2", "10" sorts first because '1' precedes '2'.
        return TextUtil.nullToEmpty(left.getCode()).compareTo(TextUtil.nullToEmpty(right.getCode()));
    }
}
