package it.jrc.extract.model;

import it.jrc.rss.SimpleElement;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Evidence: the elements of one kind and name found in an Article, with
 * the positions of their surfaces.
 * 
 */
public final class Evidence {

	private String _uid;
	private Map<String, List<String>> _positions;

	/**
	 * Construct a new Evidence.
	 * 
	 * @param element
	 *            RSS element (emm:entity, emm:georss, emm:guess,
	 *            emm:extractg...).
	 */
	public Evidence(SimpleElement element) {
		String kind = element.getName();
		if (kind.startsWith("emm:")) {
			kind = kind.substring(4);
		}
		String name = element.getAttributeValue("name");
		_uid = kind + ":" + (name != null ? name : element.getValue());
		_positions = new LinkedHashMap<String, List<String>>();
		merge(element);
	}

	/**
	 * Get Evidence uid: the kind, ':' and the name, e.g. "guess:John Smith".
	 * 
	 * @return Uid.
	 */
	public String getUid() {
		return _uid;
	}

	/**
	 * Get the positions of each surface.
	 * 
	 * @return Positions by surface.
	 */
	public Map<String, List<String>> getPositions() {
		return _positions;
	}

	/**
	 * Merge the positions of <code>element</code> into this Evidence.
	 * 
	 * @param element
	 *            RSS element with the same uid.
	 */
	public void merge(SimpleElement element) {
		List<String> positions = _positions.get(element.getValue());
		if (positions == null) {
			positions = new ArrayList<String>();
			_positions.put(element.getValue(), positions);
		}
		String pos = element.getAttributeValue("pos");
		if (pos != null) {
			for (String p : pos.split(",")) {
				if (!p.equals("") && !positions.contains(p)) {
					positions.add(p);
				}
			}
		}
	}

	@Override
	public boolean equals(Object obj) {
		return obj instanceof Evidence && _uid.equals(((Evidence) obj)._uid);
	}

	@Override
	public int hashCode() {
		return _uid.hashCode();
	}

}
