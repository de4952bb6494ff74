// Stand-in for the it.jrc.lt.regexpfs grammar engine library (not served by any registry):
// the flat list of matches.
package it.jrc.lt.regexpfs;

import java.util.ArrayList;
import java.util.List;

/**
 * Flat, read-only list of matches ordered by start offset.
 */
public final class InputFSArrayList {

	private final List<InputFeatureStructure> _list;

	InputFSArrayList(List<InputFeatureStructure> list) {
		_list = new ArrayList<>(list);
	}

	public int size() {
		return _list.size();
	}

	public InputFeatureStructure get(int i) {
		return _list.get(i);
	}
}
