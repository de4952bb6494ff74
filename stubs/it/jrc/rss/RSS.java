// Stand-in for the it.jrc.rss library, which no registry serves: an RSS 2.0 document model.
package it.jrc.rss;

import java.io.IOException;
import java.io.StringWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.List;

/** An RSS document: the rss attributes, the channel elements other than items, the items. */
public class RSS {

	private final List<SimpleAttribute> _attributes = new ArrayList<SimpleAttribute>();
	private final List<SimpleElement> _elements = new ArrayList<SimpleElement>();
	private final List<RSSItem> _items = new ArrayList<RSSItem>();

	/** @return the attributes of the rss element, e.g. namespace declarations (the live list) */
	List<SimpleAttribute> getAttributes() { return _attributes; }

	/** @return the items in order (the live list) */
	public List<RSSItem> getItems() { return _items; }

	/** Add an item; an item that belongs to no RSS yet from now on belongs to this one. */
	public void addItem(RSSItem item) {
		item.adopt(this);
		_items.add(item);
	}

	/** @return the channel's guid, or null */
	public String getGuid() { return RSSItem.valueOf(_elements, "guid"); }

	/** @return the channel's language, or null */
	public String getLanguage() { return RSSItem.valueOf(_elements, "language"); }
	public void addElement(SimpleElement element) { _elements.add(element); }
	public void removeElement(SimpleElement element) { _elements.remove(element); }

	/** Write the whole document as XML; the writer is flushed, not closed. */
	public void toXML(Writer writer) throws IOException {
		StringBuilder sb = new StringBuilder(4096).append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<rss");
		boolean versioned = false;
		for (SimpleAttribute sa : _attributes) {
			versioned |= "version".equals(sa.name) && sa.value != null;
		}
		if (!versioned) { sb.append(" version=\"2.0\""); }
		SimpleElement.appendAttributes(sb, _attributes);
		sb.append(">\n<channel>\n");
		for (SimpleElement se : _elements) { sb.append('\t').append(se).append('\n'); }
		for (RSSItem item : _items) {
			sb.append("\t<item>\n");
			for (SimpleElement se : item.getElements()) { sb.append("\t\t").append(se).append('\n'); }
			writer.write(sb.append("\t</item>\n").toString());
			sb.setLength(0);
		}
		writer.write(sb.append("</channel>\n</rss>\n").toString());
		writer.flush();
	}

	/** @return the whole document as XML */
	@Override
	public String toString() {
		StringWriter sw = new StringWriter();
		try {
			toXML(sw);
		} catch (IOException ioex) {
			throw new IllegalStateException(ioex);
		}
		return sw.toString();
	}
}
