/*
 * Pairs a string name with any object value, both freely reassignable public fields.
 */
package unnamed;

// Generic name/value pair class
public final class NamedValue {
	public String name;

	public Object value;

	/**
	 * Stores both arguments as given, with no null checks.
	 */
	public NamedValue(String name, Object value) {
		this.name = name;
		this.value = value;
	}

}
