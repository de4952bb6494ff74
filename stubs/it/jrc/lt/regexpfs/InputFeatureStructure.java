// Stand-in for the it.jrc.lt.regexpfs grammar engine library (not served by any registry):
// one grammar match with its offsets and slot values.
package it.jrc.lt.regexpfs;

/**
 * One grammar match. Slot 0 is the rule name, 1 the confidence, 2 the type, 3 the name and
 * any other slot n the rule's capture group named s&lt;n&gt;.
 */
public final class InputFeatureStructure {

	private final int _start;
	private final int _end;
	private final String[] _values;

	/**
	 * @param start offset of the first matched character
	 * @param end offset of the last matched character (inclusive)
	 * @param values slot values, index = slot; missing slots are null
	 */
	public InputFeatureStructure(int start, int end, String[] values) {
		_start = start;
		_end = end;
		_values = values.clone();
	}

	public int getStart() {
		return _start;
	}

	/**
	 * @return offset of the last matched character (inclusive)
	 */
	public int getEnd() {
		return _end;
	}

	/**
	 * @return the slot value, or null when the slot is absent
	 */
	public String getValue(int slot) {
		return slot >= 0 && slot < _values.length ? _values[slot] : null;
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder(64).append('[').append(_start).append('-').append(_end);
		for (int i = 0; i < _values.length; i++)
			if (_values[i] != null)
				sb.append(' ').append(i).append('=').append(_values[i]);
		return sb.append(']').toString();
	}
}
