/*
 * Tests that GeoMatch, loaded once from geo.tsv and shared by both tests, adds emm:georss and
 * emm:fullgeo elements whose comma-separated positions point at the place names, counted in a
 * stream that includes the title only when process is asked to and a title exists.
 */
package it.jrc.extract.service;

import static org.junit.Assert.*;

import it.jrc.rss.RSSItem;
import it.jrc.rss.RSSParser;
import it.jrc.rss.SimpleElement;

import java.io.StringReader;

import org.junit.Test;

public class GeoMatchTest {

	static final String TEXT = "French voters in Paris and France. Paris again.";
	static final GeoMatch GM = new GeoMatch("src/test/resources/geo.tsv");

	static RSSItem item(String title) throws Exception {
		return new RSSParser().parse(new StringReader("<rss><channel><item>" + (title == null ? "" : "<title>" + title + "</title>")
				+ "<description>" + TEXT + "</description></item></channel></rss>")).getItems().get(0);
	}

	/** Asserts each georss and fullgeo position marks its name in stream; returns the georss positions (adjectival places too) and fullgeo count. */
	static String marked(RSSItem it, String stream) {
		// Position counts: index 0 for georss, 1 for fullgeo.
		int[] n = new int[2];
		for (int t = 0; t < 2; t++) {
			for (SimpleElement se : it.getElements(t == 0 ? "emm:georss" : "emm:fullgeo")) {
				assertNotEquals("true", se.getAttributeValue("adjective"));
				for (String p : se.getAttributeValue("pos").split(",")) {
					// Each listed position must be where the element's name starts in the given
					// stream.
					assertTrue(stream + "@" + p, stream.startsWith(se.getAttributeValue("name"), Integer.parseInt(p)));
					n[t]++;
				}
			}
		}
		return n[0] + " " + n[1];
	}

	@Test
	public void withTitlePositionsMarkTitleStream() throws Exception {
		RSSItem it = item("Paris news");
		GM.process(it, true);
		// With the title included the stream is "Paris news. " plus the text, so every position in
		// the text shifts by 12.
		assertEquals("4 3", marked(it, "Paris news. " + TEXT));
	}

	@Test
	public void withoutTitlePositionsMarkText() throws Exception {
		RSSItem a = item("Paris news"), b = item(null);
		// Passing false ignores the title, and an item without a title gives the same positions
		// even when true is passed.
		GM.process(a, false);
		GM.process(b, true);
		assertEquals("4 3", marked(a, TEXT));
		assertEquals("4 3", marked(b, TEXT));
	}
}
