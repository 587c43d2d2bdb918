package unnamed;

import java.util.Vector;

// Vector with an add function that also returns the index of the new
// element.
public final class IndexedList extends Vector {
	/**
	 * addElement appends at the end, so size() - 1 is its index.
	 */
	public final int addAndGetIndex(Object source) {
		addElement(source);

		return size() - 1;
	}

}
