/*
 * Checks that Article.getText turns an RSS item into HTML, with the title first and every span of
 * text covered by entity, guess or extractg evidence wrapped in an articleshadow element that
 * lists the keys of all evidence covering it.
 */
package it.jrc.extract.model;

import static org.junit.Assert.assertEquals;

import java.io.StringReader;

import it.jrc.rss.RSSParser;
import org.junit.Test;

public class ArticleTest {

	/** Offsets count in "title. text": "President John Smith" is at 6, "John Smith" at 16, "Acme Corp" at 30. */
	@Test public void textMarksOverlappingEvidence() throws Exception {
		String rss = "<rss xmlns:emm=\"http://example.org/emm\"><channel><item><title>News</title>"
				+ "<description>President John Smith of Acme Corp spoke.</description>"
				+ "<emm:entity id=\"7\" type=\"o\" pos=\"30,30\">Acme Corp</emm:entity>"
				+ "<emm:guess type=\"p\" name=\"John Smith\" pos=\"16\">John Smith</emm:guess>"
				+ "<emm:extractg name=\"John Smith\" pos=\"6\">President John Smith</emm:extractg>"
				+ "</item></channel></rss>";
		Article a = new Article(new RSSParser().parse(new StringReader(rss)).getItems().get(0));
		// The extractg covers 6 to 26 and the guess 16 to 26, so the text splits at 16: "President
		// " has only the extractg key, "John Smith" both, and the entity's repeated position 30
		// still gives one span.
		assertEquals("<span id=\"articletitle\" class=\"articletitle\"> News. </span><br>"
				+ "<span id=\"articleshadow\" keys=\"extractg:John Smith,\">President </span>"
				+ "<span id=\"articleshadow\" keys=\"extractg:John Smith,guess:John Smith,\">John Smith</span> of "
				+ "<span id=\"articleshadow\" keys=\"entity:Acme Corp,\">Acme Corp</span> spoke. ", a.getText());
	}
}
