/*
 * A plain holder of the type, name and value of one context entry, all set once by the constructor
 * and never changed.
 */
package epic.mychart.android.library.springboard;

/**
 * One entry of the context dictionary sent with a GetExtensibleLink request.
 */
public class ContextItem {
	private final String type;
	private final String name;
	private final String value;

	/**
	 * @param type  The entry's type, as the server expects it.
	 * @param name  The entry's name, such as CSN.
	 * @param value The entry's value.
	 */
	public ContextItem(String type, String name, String value) {
		this.type = type;
		this.name = name;
		this.value = value;
	}

	public String getType() {
		return type;
	}

	public String getName() {
		return name;
	}

	public String getValue() {
		return value;
	}
}
