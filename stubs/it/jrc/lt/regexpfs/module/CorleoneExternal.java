// Stand-in for the it.jrc.lt.regexpfs grammar engine library (not served by any registry):
// holder of the current item's elements.
package it.jrc.lt.regexpfs.module;

import it.jrc.rss.SimpleElement;

import java.util.List;

/**
 * Holds the elements of the item being processed. The stand-in grammars do not read them.
 */
public final class CorleoneExternal {

	private static volatile List<SimpleElement> _data;

	private CorleoneExternal() {
	}

	/**
	 * @param data the current item's elements (kept by reference)
	 */
	public static void setData(List<SimpleElement> data) {
		_data = data;
	}
}
