// Stand-in for the it.jrc.rss library, which no registry serves: an <item> of an RSS document.
package it.jrc.rss;

import java.util.ArrayList;
import java.util.List;

/** An RSS item: every child element is kept, in order, as a SimpleElement. */
public class RSSItem {

	private final List<SimpleElement> _elements = new ArrayList<SimpleElement>();
	private RSS _rss;

	/** Set the RSS the item belongs to, whose language is the default of the item's. */
	void adopt(RSS rss) { if (_rss == null) { _rss = rss; } }
	public String getGuid() { return valueOf(_elements, "guid"); }
	public String getTitle() { return valueOf(_elements, "title"); }
	public String getPubDate() { return valueOf(_elements, "pubDate"); }

	/** @return the item's language, else the language of its RSS, else null */
	public String getLanguage() {
		String result = valueOf(_elements, "language");
		return result == null && _rss != null ? _rss.getLanguage() : result;
	}

	/** @return the full text: the emm:text element where present, else the description */
	public String getText() {
		List<SimpleElement> text = getElements("emm:text");
		return text != null ? text.get(0).getValue() : valueOf(_elements, "description");
	}

	/** Replace the first description element, or add one. */
	public void setDescription(String description) {
		SimpleElement se = new SimpleElement("description", description);
		for (int i = 0; i < _elements.size(); i++) {
			if (_elements.get(i).getName().equals("description")) {
				_elements.set(i, se);
				return;
			}
		}
		_elements.add(se);
	}

	/** @return all child elements, in order (the live list) */
	public List<SimpleElement> getElements() { return _elements; }

	/** @return a new list of the elements with this name, or null where there is none */
	public List<SimpleElement> getElements(String name) {
		List<SimpleElement> result = new ArrayList<SimpleElement>();
		for (SimpleElement se : _elements) {
			if (se.getName().equals(name)) { result.add(se); }
		}
		return result.isEmpty() ? null : result;
	}

	public void addElement(SimpleElement element) { _elements.add(element); }
	public void removeElement(SimpleElement element) { _elements.remove(element); }

	/** @return the value of the first element with this name, or null */
	static String valueOf(List<SimpleElement> elements, String name) {
		for (SimpleElement se : elements) {
			if (se.getName().equals(name)) { return se.getValue(); }
		}
		return null;
	}
}
