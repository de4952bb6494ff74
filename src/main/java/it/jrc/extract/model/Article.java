/*
 * Wraps an RSS item, gathering its elements of four evidence names into one deduplicated list. It
 * renders the title plus the text as HTML, with span markers around each evidence occurrence. The
 * constructor fills the evidence list once. getText then asks getMarkers for opening and closing
 * spans at character positions, sorted in descending order, and splices them into the raw text
 * from the end backwards so earlier positions stay valid; only the text slices are escaped.
 */
package it.jrc.extract.model;

import it.jrc.rss.RSSItem;
import it.jrc.rss.SimpleElement;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

/**
 * Article.
 * 
 */
public final class Article {

	private RSSItem _rssi;
	private List<Evidence> _evidences;

	/**
	 * Construct a new Article.
	 * 
	 * @param rssitem
	 *            RSS Item.
	 */
	public Article(RSSItem rssitem) {
		_rssi = rssitem;

		_evidences = new ArrayList<Evidence>();
		String names[] = { "emm:entity", "emm:georss", "emm:guess",
				"emm:extractg" };
		// An element equal to one already collected, as found by indexOf, is merged into it rather
		// than added again.
		for (String name : names) {
			for (SimpleElement se : getElements(name)) {
				Evidence evidence = new Evidence(se);
				int i = _evidences.indexOf(evidence);
				if (i == -1) {
					_evidences.add(evidence);
				} else {
					_evidences.get(i).merge(se);
				}
			}
		}
	}

	/**
	 * Get Article GUID.
	 * 
	 * @return Article GUID.
	 */
	public String getGuid() {
		return _rssi.getGuid();
	}

	/**
	 * Get Article publication date.
	 * <p>
	 * Year, month, day, hour and minute digits, with no seconds.
	 * 
	 * @return Article publication date.
	 */
	public String getPubDate() {
		// Takes characters 0-3, 5-6, 8-9, 11-12 and 14-15, so a value shaped YYYY-MM-DDTHH:MM
		// becomes YYYYMMDDHHMM. A value shorter than 16 characters throws
		// StringIndexOutOfBoundsException.
		return _rssi.getPubDate().substring(0, 4)
				+ _rssi.getPubDate().substring(5, 7)
				+ _rssi.getPubDate().substring(8, 10)
				+ _rssi.getPubDate().substring(11, 13)
				+ _rssi.getPubDate().substring(14, 16);
	}

	/**
	 * Get Article language.
	 * 
	 * @return Article language.
	 */
	public String getLanguage() {
		return _rssi.getLanguage();
	}

	private Collection<SimpleElement> getElements(String name) {
		// A null result from the item becomes an empty list, so callers can loop without a null
		// check.
		Collection<SimpleElement> result = new ArrayList<SimpleElement>();
		Collection<SimpleElement> found = _rssi.getElements(name);
		if (found != null) {
			for (SimpleElement se : found) {
				result.add(se);
			}
		}
		return result;
	}

	/**
	 * Get Evidences.
	 * 
	 * @return Evidences.
	 */
	public Collection<Evidence> getEvidences() {
		return _evidences;
	}

	/**
	 * Get Evidences that start with <code>flavor</code>.
	 * 
	 * @param flavor
	 *            Flavor.
	 * @return Evidences.
	 */
	public Collection<Evidence> getEvidences(String flavor) {
		Collection<Evidence> result = new ArrayList<Evidence>();
		for (Evidence e : _evidences) {
			if (e.getUid().startsWith(flavor)) {
				result.add(e);
			}
		}
		return result;
	}

	/**
	 * Article Marker.
	 * 
	 */
	public final class Marker {

		private int _pos;
		private String _att;

		private Marker(int pos, String att) {
			_pos = pos;
			_att = att;
		}

		/**
		 * Get marker position.
		 * 
		 * @return Marker position.
		 */
		public int getPos() {
			return _pos;
		}

		/**
		 * Get marker attribute.
		 * 
		 * @return Marker attribute.
		 */
		public String getAtt() {
			return _att;
		}

	}

	private List<Marker> getMarkers() {
		final class ShadowMeta {
			private String _key;
			private int _start;
			private int _stop;

			/**
			 * Each occurrence runs from its parsed position to that position plus the length of
			 * the matched text, which is the positions map key. The key gets a trailing comma so
			 * that concatenated keys stay separable.
			 */
			ShadowMeta(String key, String pos, String originaltext) {
				_key = key.concat(",");
				_start = Integer.parseInt(pos);
				_stop = _start + originaltext.length();
			}
		}

		List<ShadowMeta> shadowMetas = new ArrayList<ShadowMeta>();
		for (Evidence ev : getEvidences()) {
			for (Map.Entry<String, List<String>> e : ev.getPositions().entrySet()) {
				for (String p : e.getValue()) {
					shadowMetas.add(new ShadowMeta(ev.getUid(), p, e.getKey()));
				}
			}
		}

		List<Marker> result = new ArrayList<Marker>();
		result.add(new Marker(0,
				"<span id=\"articletitle\" class=\"articletitle\">"));
		// getText lays out a space, the title and '. ', so 3 plus the title length is the first
		// body character.
		result.add(new Marker(3 + _rssi.getTitle().length(), "</span><br>"));

		Set<Integer> sortedOffsets = new TreeSet<Integer>();
		for (ShadowMeta sm : shadowMetas) {
			sortedOffsets.add(sm._start);
			sortedOffsets.add(sm._stop);
		}

		// At each distinct boundary, a span is closed if an occurrence ends at it or continues
		// across it, then reopened with the sorted keys of all occurrences that start at or cover
		// it. For example, A at 5 with length 4 and B at 7 with length 5 give an open at 6,
		// close-and-reopen with A and B at 8, close-and-reopen with B at 10, and a close at 13.
		for (Integer i : sortedOffsets) {
			List<String> startKeys = new ArrayList<String>();
			boolean inside = false;
			boolean stopping = false;
			for (ShadowMeta sm : shadowMetas) {
				if (i == sm._start) {
					startKeys.add(sm._key);
				}
				if (i > sm._start && i < sm._stop) {
					startKeys.add(sm._key);
					inside = true;
				}
				if (i == sm._stop) {
					stopping = true;
				}
			}
			if (stopping || inside) {
				// Marker positions are shifted by one to allow for the leading space that getText
				// prepends.
				result.add(new Marker(i + 1, "</span>"));
			}
			if (!startKeys.isEmpty()) {
				Collections.sort(startKeys);
				StringBuilder keysText = new StringBuilder(256);
				for (String k : startKeys) {
					keysText.append(k);
				}
				result.add(new Marker(i + 1,
						"<span id=\"articleshadow\" keys=\""
								+ escapeText(keysText.toString()) + "\">"));
			}
		}

		// At equal positions "</span>" sorts before "<span", because '/' precedes 's'. After the
		// reversal and the front insertion in getText, this places the closing span before the
		// opening one at the same spot.
		Collections.sort(result, new Comparator<Marker>() {
			@Override
			public int compare(Marker obj1, Marker obj2) {
				int result = obj1._pos - obj2._pos;
				if (result == 0) {
					result = obj1._att.compareTo(obj2._att);
				}
				return result;
			}
		});
		// markers are inserted from the end so earlier positions stay valid
		Collections.reverse(result);

		return result;
	}

	/**
	 * Get the markered Text: the title, '. ' and the text, surrounded by
	 * spaces.
	 * 
	 * @return The markered Text, with HTML span markers.
	 */
	public String getText() {
		String text = " " + _rssi.getTitle() + ". " + _rssi.getText() + " ";

		StringBuilder result = new StringBuilder(text.length() * 2);
		int end = text.length();
		// Markers arrive in descending position, so each one prepends the escaped slice from its
		// position to the previous cut, then its own HTML, which is left unescaped.
		for (Marker marker : getMarkers()) {
			result.insert(0, escapeText(text.substring(marker.getPos(), end)));
			result.insert(0, marker.getAtt());
			end = marker.getPos();
		}
		result.insert(0, escapeText(text.substring(0, end)));

		return result.toString();
	}

	private static String escapeText(String s) {
		StringBuilder sb = new StringBuilder(s.length() + 16);
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			switch (c) {
			case '&':
				sb.append("&amp;");
				break;
			case '<':
				sb.append("&lt;");
				break;
			case '>':
				sb.append("&gt;");
				break;
			case '"':
				sb.append("&quot;");
				break;
			case '\'':
				sb.append("&#39;");
				break;
			case '\n':
				sb.append(' ');
				break;
			default:
				sb.append(c);
			}
		}
		return sb.toString();
	}

}
