// Stand-in for the it.jrc.rss library, which no registry serves: an attribute of a SimpleElement.
package it.jrc.rss;

/** A name and value pair of a SimpleElement; a null value is left out when written. */
public class SimpleAttribute {

	public String name;
	public String value;

	public SimpleAttribute(String name, String value) {
		this.name = name;
		this.value = value;
	}
}
