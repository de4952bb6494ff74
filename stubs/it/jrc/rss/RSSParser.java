// Stand-in for the it.jrc.rss library, which no registry serves: parses RSS XML into an RSS.
package it.jrc.rss;

import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import javax.xml.XMLConstants;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Parses RSS XML namespace-unaware, so names keep their prefix (e.g. "emm:entity"). SAX is
 * used because it keeps attributes in document order. No DTD or external entity is loaded.
 */
public class RSSParser {

	/** @throws IOException if the input is not well-formed XML or has no rss and channel elements */
	public RSS parse(Reader reader) throws IOException {
		RSS rss = new RSS();
		Handler handler = new Handler(rss);
		try {
			SAXParserFactory spf = SAXParserFactory.newInstance();
			spf.setNamespaceAware(false);
			spf.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
			spf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			spf.newSAXParser().parse(new InputSource(reader), handler);
		} catch (ParserConfigurationException | SAXException ex) {
			throw new IOException("not an rss: " + ex.getMessage(), ex);
		}
		if (!handler._channel) { throw new IOException("not an rss: no channel element"); }
		return rss;
	}

	/** Depth 1 is rss, 2 channel, 3 channel elements and items, 4 item elements. */
	private static final class Handler extends DefaultHandler {

		private final RSS _rss;
		private int _depth;
		private boolean _channel;
		private boolean _inchannel;
		private RSSItem _item;
		private String _name;
		private final List<SimpleAttribute> _attributes = new ArrayList<SimpleAttribute>();
		private final StringBuilder _text = new StringBuilder();

		Handler(RSS rss) { _rss = rss; }

		@Override
		public void startElement(String uri, String localname, String qname, Attributes atts) throws SAXException {
			_depth++;
			if (_depth == 1) {
				if (!"rss".equals(qname)) { throw new SAXException("root element is <" + qname + ">, not <rss>"); }
				copy(atts, _rss.getAttributes());
			} else if (_depth == 2) {
				// Only the first channel is read.
				_inchannel = !_channel && "channel".equals(qname);
				_channel |= _inchannel;
			} else if (_inchannel && _depth == 3 && "item".equals(qname)) {
				_item = new RSSItem();
				_rss.addItem(_item);
			} else if (_inchannel && _name == null && (_depth == 3 || (_depth == 4 && _item != null))) {
				_name = qname;
				_attributes.clear();
				copy(atts, _attributes);
				_text.setLength(0);
			}
		}

		@Override
		public void characters(char[] ch, int start, int length) {
			// The text of nested elements goes into the enclosing element's value.
			if (_name != null) { _text.append(ch, start, length); }
		}

		@Override
		public void endElement(String uri, String localname, String qname) {
			if (_name != null && _depth == (_item != null ? 4 : 3)) {
				SimpleElement se = new SimpleElement(_name, _text.toString());
				se.getAttributes().addAll(_attributes);
				if (_item != null) { _item.addElement(se); } else { _rss.addElement(se); }
				_name = null;
			} else if (_depth == 3) {
				_item = null;
			} else if (_depth == 2) {
				_inchannel = false;
			}
			_depth--;
		}

		/** Nothing external is ever read. */
		@Override
		public InputSource resolveEntity(String publicid, String systemid) {
			return new InputSource(new StringReader(""));
		}

		private static void copy(Attributes atts, List<SimpleAttribute> to) {
			for (int i = 0; i < atts.getLength(); i++) {
				to.add(new SimpleAttribute(atts.getQName(i), atts.getValue(i)));
			}
		}
	}
}
