/*
 * Parses the reply into three lists, of Provider, Department and Category, each held in a Section
 * whose getItems returns the live list. Each list is filled from its own element, and "centers"
 * and "categories" both fill the category list. Other tags are passed over, and a list whose
 * element is missing stays empty.
 */
package epic.mychart.android.library.scheduling;

import epic.mychart.android.library.custominterfaces.XmlParsable;
import epic.mychart.android.library.customobjects.Category;
import epic.mychart.android.library.sharedmodel.Department;
import epic.mychart.android.library.sharedmodel.Provider;
import epic.mychart.android.library.utilities.XmlUtils;

import java.io.IOException;
import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * The reply of scheduling/providers: the providers a reason for a visit can be scheduled with,
 * their departments and the centers the departments belong to.
 */
public class SchedulingProvidersInformation implements XmlParsable {

    /**
     * One list of the reply.
     */
    public static class Section<T> {
        /**
         * Final and returned directly, so every caller shares and can change the same list.
         */
        private final ArrayList<T> items = new ArrayList<>();

        public ArrayList<T> getItems() {
            return items;
        }
    }

    private final Section<Provider> providerSection = new Section<>();
    private final Section<Department> departmentSection = new Section<>();
    private final Section<Category> categorySection = new Section<>();

    @Override
    public void readFromXml(XmlPullParser xpp, String endTag) throws XmlPullParserException, IOException {
        XmlUtils.readChildren(xpp, endTag, tag -> {
            switch (tag) {
                case "providers":
                    // Clearing before adding means a repeated element replaces the earlier items
                    // rather than adding to them.
                    providerSection.items.clear();
                    // Only children named "Provider" are parsed, and the "providers" tag marks
                    // where the list ends; the other two sections work the same way with their own
                    // names.
                    providerSection.items.addAll(XmlUtils.parseList(xpp, "Provider", tag, Provider.class).getItems());
                    break;
                case "departments":
                    departmentSection.items.clear();
                    departmentSection.items.addAll(XmlUtils.parseList(xpp, "Department", tag, Department.class).getItems());
                    break;
                case "centers":
                // Both names fill the same section; if a reply has both, whichever comes last is
                // kept.
                case "categories":
                    categorySection.items.clear();
                    categorySection.items.addAll(XmlUtils.parseList(xpp, "Category", tag, Category.class).getItems());
                    break;
                default:
                    break;
            }
        });
    }

    public Section<Provider> getProviderSection() {
        return providerSection;
    }

    public Section<Department> getDepartmentSection() {
        return departmentSection;
    }

    /**
     * @return The centers, which group the providers in the location list.
     */
    public Section<Category> getCategorySection() {
        return categorySection;
    }
}
