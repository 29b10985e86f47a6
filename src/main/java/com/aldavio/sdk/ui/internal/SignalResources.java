/*
 * Resolves resource ids by reflection on the nested classes of the app's R, such as R$layout, R$id
 * and R$drawable. confirmResourcesExist checks a set of names up front, and the typed getters
 * return 0 for anything missing, so callers have to treat 0 as absent.
 */
package com.aldavio.sdk.ui.internal;

import com.aldavio.sdk.core.internal.util.Log;

import java.lang.reflect.Field;

/**
 * Finds the UI's resources by name in the app's R class, so the SDK needs no R of its own.
 */
public class SignalResources {
	private static final String TAG = "SignalResources";
	private static final String[] TYPES = { "layout", "id", "drawable" };

	private final Class<?> mResourceClazz;

	public SignalResources(Class<?> resourceClazz) {
		mResourceClazz = resourceClazz;
	}

	public Class<?> getResourceClazz() {
		return mResourceClazz;
	}

	/**
	 * The id of a resource of the type, or 0 if the R class has none of that name.
	 */
	private int getResource(String type, String name) {
		try {
			// The type class is looked up again on every call, in the R class's own loader; any
			// failure, such as a missing type class or field, gives 0.
			Class<?> typeClazz = Class.forName(mResourceClazz.getName() + "$" + type, true, mResourceClazz.getClassLoader());
			Field field = typeClazz.getField(name);
			// Resource fields are static ints, so the field is read with a null instance.
			return field.getInt(null);
		} catch (Exception e) {
			return 0;
		}
	}

	public int getResourceDrawable(String name) {
		return getResource("drawable", name);
	}

	public int getResourceLayout(String name) {
		return getResource("layout", name);
	}

	public int getResourceId(String name) {
		return getResource("id", name);
	}

	/**
	 * Logs an error for each name that the R class lacks under any resource type.
	 *
	 * @return True if all exist
	 */
	public boolean confirmResourcesExist(String... names) {
		boolean allExist = true;
		for (String name : names) {
			boolean found = false;
			// A name counts as present under any of the three types, so this check does not tell
			// which type it was found as.
			for (String type : TYPES) {
				if (getResource(type, name) != 0) {
					found = true;
					break;
				}
			}
			if (!found) {
				Log.e(TAG, "Missing resource " + name + " in " + mResourceClazz.getName());
				allExist = false;
			}
		}
		return allExist;
	}
}
