// Stand-in for the it.jrc.rss library, which no registry serves: an element with text and attributes.
package it.jrc.rss;

import java.util.ArrayList;
import java.util.List;

/** An XML element (name with prefix) with a text value and attributes in order. */
public class SimpleElement {

	private final String _name;
	private final String _value;
	private final List<SimpleAttribute> _attributes = new ArrayList<SimpleAttribute>();

	/** @param value text content, may be null */
	public SimpleElement(String name, String value) {
		_name = name;
		_value = value;
	}

	public String getName() { return _name; }
	public String getValue() { return _value; }

	/** Append an attribute, even when one with the same name exists. */
	public void addAttribute(String name, String value) {
		_attributes.add(new SimpleAttribute(name, value));
	}

	/** Replace the value of the first attribute with this name, or append one. */
	public void setAttribute(String name, String value) {
		SimpleAttribute sa = getAttribute(name);
		if (sa == null) { addAttribute(name, value); } else { sa.value = value; }
	}

	/** Remove every attribute with this name. */
	public void removeAttribute(String name) {
		for (int i = _attributes.size() - 1; i >= 0; i--) {
			if (_attributes.get(i).name.equals(name)) { _attributes.remove(i); }
		}
	}

	/** @return the first attribute with this name, or null */
	public SimpleAttribute getAttribute(String name) {
		for (SimpleAttribute sa : _attributes) {
			if (sa.name.equals(name)) { return sa; }
		}
		return null;
	}

	/** @return the value of the first attribute with this name, or null */
	public String getAttributeValue(String name) {
		SimpleAttribute sa = getAttribute(name);
		return sa == null ? null : sa.value;
	}

	/** @return the attributes in order (the live list) */
	public List<SimpleAttribute> getAttributes() { return _attributes; }

	/** @return the element as XML */
	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder(64).append('<').append(_name);
		appendAttributes(sb, _attributes);
		if (_value == null || _value.isEmpty()) { return sb.append("/>").toString(); }
		escape(sb.append('>'), _value, false);
		return sb.append("</").append(_name).append('>').toString();
	}

	/** Append ' name="value"' for each attribute with a non null value. */
	static void appendAttributes(StringBuilder sb, List<SimpleAttribute> attributes) {
		for (SimpleAttribute sa : attributes) {
			if (sa.value != null) {
				escape(sb.append(' ').append(sa.name).append("=\""), sa.value, true);
				sb.append('"');
			}
		}
	}

	/** Append s escaped for XML text or attribute values, dropping chars XML 1.0 forbids. */
	static void escape(StringBuilder sb, String s, boolean attribute) {
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			switch (c) {
			case '&': sb.append("&amp;"); break;
			case '<': sb.append("&lt;"); break;
			case '>': sb.append("&gt;"); break;
			case '\r': sb.append("&#13;"); break;
			case '"': sb.append(attribute ? "&quot;" : "\""); break;
			case '\n': sb.append(attribute ? "&#10;" : "\n"); break;
			case '\t': sb.append(attribute ? "&#9;" : "\t"); break;
			default: if (c >= 0x20 && c < 0xFFFE) { sb.append(c); }
			}
		}
	}
}
