// Stand-in for the it.jrc.geocoder library (not served by any registry):
// finds gazetteer names in an item's description.
package it.jrc.geocoder;

import it.jrc.rss.RSSItem;
import it.jrc.rss.SimpleElement;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Finds the gazetteer names, case-sensitive whole words, in an item's description. Longer
 * names win over names they contain ("New York" over "York"). Read-only once built.
 */
public final class ProcessRSS {

	/** Processing class passed by callers; the stand-in ignores it. */
	public static final int CLASS3 = 3;

	private final Map<String, String[]> _places; // name -> lat, lon, adjective
	private final Pattern _pattern; // null when the gazetteer is empty

	ProcessRSS(Map<String, String[]> places) {
		_places = places;
		List<String> names = new ArrayList<>(places.keySet());
		names.sort(Comparator.comparingInt(String::length).reversed());
		StringBuilder sb = new StringBuilder();
		for (String n : names)
			sb.append(sb.length() == 0 ? "" : "|").append(Pattern.quote(n));
		_pattern = names.isEmpty() ? null
				: Pattern.compile("(?<![\\p{L}\\p{N}_])(?:" + sb + ")(?![\\p{L}\\p{N}_])");
	}

	/**
	 * Adds to the item one emm:georss per place found in its description element (value and
	 * "name" the place, "lat", "lon", "pos" its offsets comma-separated, in order of first
	 * occurrence), then one emm:fullgeo per occurrence (value the matched text, "name", "pos",
	 * "adjective" "true"/"false"). Existing elements are kept. The flags and the class are
	 * ignored by the stand-in.
	 */
	public void runOnRSSOSIntWay(RSSItem item, boolean flag1, int cls, boolean flag2, boolean flag3) {
		List<SimpleElement> ld = item.getElements("description");
		String text = ld == null || ld.isEmpty() ? null : ld.get(0).getValue();
		if (text == null || _pattern == null)
			return;
		Map<String, StringBuilder> found = new LinkedHashMap<>();
		List<SimpleElement> full = new ArrayList<>();
		Matcher m = _pattern.matcher(text);
		while (m.find()) {
			String name = m.group();
			StringBuilder pos = found.get(name);
			if (pos == null)
				found.put(name, new StringBuilder().append(m.start()));
			else
				pos.append(',').append(m.start());
			SimpleElement se = new SimpleElement("emm:fullgeo", name);
			se.addAttribute("name", name);
			se.addAttribute("pos", String.valueOf(m.start()));
			se.addAttribute("adjective", _places.get(name)[2]);
			full.add(se);
		}
		for (Map.Entry<String, StringBuilder> e : found.entrySet()) {
			String[] p = _places.get(e.getKey());
			SimpleElement se = new SimpleElement("emm:georss", e.getKey());
			se.addAttribute("name", e.getKey());
			se.addAttribute("lat", p[0]);
			se.addAttribute("lon", p[1]);
			se.addAttribute("pos", e.getValue().toString());
			item.addElement(se);
		}
		for (SimpleElement se : full)
			item.addElement(se);
	}
}
