// Stand-in for the it.jrc.lt.regexpfs grammar engine library (not served by any registry):
// the result of one grammar run.
package it.jrc.lt.regexpfs;

import java.util.List;

/**
 * Result of one grammar run. The stand-in keeps no structure beyond the flat list.
 */
public final class InputFSDArrayList {

	private final List<InputFeatureStructure> _list;

	InputFSDArrayList(List<InputFeatureStructure> list) {
		_list = list;
	}

	/**
	 * @return the matches as a flat list ordered by start offset
	 */
	public InputFSArrayList convertToFlatList() {
		return new InputFSArrayList(_list);
	}
}
