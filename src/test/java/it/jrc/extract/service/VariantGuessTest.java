/*
 * Tests VariantGuess, which runs grammar rules from a folder of .grm files over an RSS item, adds
 * an emm:guess per new name with merged positions, slot attributes and rule labels, and on request
 * emm:extractg evidence for every match. Names already known as emm:entity are not guessed but
 * pass their functions to the entity, matches inside the title are skipped, location rules apply
 * only after doLocations(), and matches spanning a blank line are dropped. The grammar helper
 * builds an engine from given rule lines so slot handling can be checked exactly.
 */
package it.jrc.extract.service;

import static org.junit.Assert.*;

import it.jrc.rss.RSSItem;
import it.jrc.rss.RSSParser;
import it.jrc.rss.SimpleElement;

import java.io.File;
import java.io.StringReader;
import java.nio.file.Files;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class VariantGuessTest {

	@Rule public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * The English grammar folder from the web application's resources.
	 */
	static final String EN = "src/main/webapp/WEB-INF/resources/named_entities_grammars/en";

	static RSSItem item(String title, String text, String extra) throws Exception {
		return new RSSParser().parse(new StringReader("<rss><channel><item><title>" + title + "</title><description>"
				+ text + "</description>" + extra + "</item></channel></rss>")).getItems().get(0);
	}

	/** The item's elements of this name as XML, one a line. */
	static String all(RSSItem i, String name) {
		List<SimpleElement> l = i.getElements(name);
		// getElements may return null when the item has none, which gives an empty string.
		return l == null ? "" : l.stream().map(Object::toString).collect(Collectors.joining("\n"));
	}

	/** An engine over a grammar of these lines, in a folder of its own. */
	VariantGuess grammar(String... lines) throws Exception {
		File d = tmp.newFolder();
		// Each rule line holds name, confidence, type and regex separated by tabs; a # line and a
		// blank line load without error.
		Files.write(new File(d, "g.grm").toPath(), String.join("\n", lines).getBytes("UTF-8"));
		return new VariantGuess(d.getPath(), false);
	}

	@Test
	public void processAddsOneGuessPerSurfaceAndType() throws Exception {
		RSSItem i = item("", "President John Smith met Mary Jones, chief executive of Acme Corp in Paris. President John Smith left.", "");
		new VariantGuess(EN, false).process(i, false);
		// Both "President John Smith" matches merge into one guess with positions 0 and 76 and one
		// title per match; rules joins confidence and rule name, and Paris yields nothing because
		// locations are off.
		assertEquals("<emm:guess type=\"p\" name=\"John Smith\" titles=\"President,President\" pos=\"0,76\" rules=\"0.9_person_title\">President John Smith</emm:guess>\n"
				+ "<emm:guess type=\"p\" name=\"Mary Jones\" functions=\"chief executive\" pos=\"25\" rules=\"0.8_person_function\">Mary Jones</emm:guess>\n"
				+ "<emm:guess type=\"o\" name=\"Acme Corp\" pos=\"56\" rules=\"0.8_org_company\">Acme Corp</emm:guess>", all(i, "emm:guess"));
	}

	@Test
	public void matchesInTheTitleAreNotGuessed() throws Exception {
		RSSItem i = item("Acme Corp buys Beta Bank", "Acme Corp grew.", "");
		new VariantGuess(EN, false).process(i, false);
		// The title match is skipped; the text match is at 26 because positions include "Acme Corp
		// buys Beta Bank. ", and Beta Bank, only in the title, gives no guess.
		assertEquals("<emm:guess type=\"o\" name=\"Acme Corp\" pos=\"26\" rules=\"0.8_org_company\">Acme Corp</emm:guess>", all(i, "emm:guess"));
	}

	@Test
	public void knownEntitiesAreNotGuessedButGetTheirFunctions() throws Exception {
		RSSItem i = item("", "Mary Jones, chief executive of Acme Corp. Later Mary Jones, founder of Beta Bank. Ann Lee, director of Beta Bank.",
				"<emm:entity id=\"1\" type=\"p\" name=\"Mary Jones\">Mary Jones</emm:entity>"
				+ "<emm:entity id=\"2\" type=\"p\" name=\"Ann Lee\" functions=\"mayor\">A. Lee</emm:entity>"
				+ "<emm:entity id=\"3\" type=\"o\" name=\"Beta\">Beta Bank</emm:entity>");
		new VariantGuess(EN, false).process(i, false);
		// Only Acme Corp is guessed: Mary Jones and Ann Lee are known by entity name even where
		// the entity text is "A. Lee", and Beta Bank is the text of entity 3.
		assertEquals("<emm:guess type=\"o\" name=\"Acme Corp\" pos=\"31\" rules=\"0.8_org_company\">Acme Corp</emm:guess>", all(i, "emm:guess"));
		List<SimpleElement> e = i.getElements("emm:entity");
		assertEquals("chief executive,founder", e.get(0).getAttributeValue("functions"));
		// Functions from each match are appended in text order after any the entity already had,
		// joined by commas, and the Beta Bank entity gets none.
		assertEquals("mayor,director", e.get(1).getAttributeValue("functions"));
		assertNull(e.get(2).getAttributeValue("functions"));
	}

	@Test
	public void evidenceListsEveryMatchAndLocationsComeAfterDoLocations() throws Exception {
		VariantGuess vg = new VariantGuess(EN, false);
		RSSItem i = item("Dr. Ann Lee", "Mary Jones, founder of Acme Corp in Paris.", "<emm:entity id=\"1\" type=\"p\" name=\"Mary Jones\">Mary Jones</emm:entity>");
		// With true, every match, including the title match and the known Mary Jones, becomes
		// emm:extractg evidence flagged by intitlex and knownx, while only Acme Corp becomes a
		// guess.
		vg.process(i, true);
		assertEquals("<emm:extractg rule=\"person_title\" confidence=\"0.9\" pos=\"0\" type=\"Person\" typex=\"p\" name=\"Ann Lee\" knownx=\"false\" title=\"Dr.\" intitlex=\"true\" newlinex=\"false\">Dr. Ann Lee</emm:extractg>\n"
				+ "<emm:extractg rule=\"person_function\" confidence=\"0.8\" pos=\"13\" type=\"Person\" typex=\"p\" name=\"Mary Jones\" knownx=\"true\" func=\"founder\" funcx=\"founder\" intitlex=\"false\" newlinex=\"false\">Mary Jones</emm:extractg>\n"
				+ "<emm:extractg rule=\"org_company\" confidence=\"0.8\" pos=\"36\" type=\"Org\" typex=\"o\" name=\"Acme Corp\" knownx=\"false\" intitlex=\"false\" newlinex=\"false\">Acme Corp</emm:extractg>", all(i, "emm:extractg"));
		assertEquals(1, i.getElements("emm:guess").size());
		i = item("Riots in Rome", "Acme Corp in Paris.", "");
		// From here on location rules apply, so Paris becomes a type l guess at 28, counted after
		// "Riots in Rome. ".
		vg.doLocations();
		vg.process(i, false);
		assertEquals("<emm:guess type=\"o\" name=\"Acme Corp\" pos=\"15\" rules=\"0.8_org_company\">Acme Corp</emm:guess>\n"
				+ "<emm:guess type=\"l\" name=\"Paris\" pos=\"28\" rules=\"0.6_location_in\">Paris</emm:guess>", all(i, "emm:guess"));
	}

	@Test
	public void slotsFillNamesTitlesNationalitiesAndBlankLinesStopGuesses() throws Exception {
		// Named groups s3, s4, s5, s12, s13 and s15 fill name, bnames, inames, titles, functions
		// and nationalities, and the functions text "CEO, founder" comes out as "CEO founder".
		VariantGuess vg = grammar("# test grammar", "",
				"person_a\t0.7\tPerson\t(?<s15>French) (?<s12>minister) (?<s3>\\p{Lu}\\p{Ll}+\\s+\\p{Lu}\\p{Ll}+) \\((?<s4>[^/]*)/(?<s5>[^)]*)\\)(?:, (?<s13>[^.]+))?",
				"org_a\t0.5\tOrg\t\\p{Lu}+\\s+Ltd");
		RSSItem i = item("", "French minister Anne Roy (A Roy/Roy), CEO, founder. French minister Anne Roy (Anne Roy/Annie). "
				+ "French minister Ann\n\nRoy (A/B). ACME\n\nLtd. BETA\nLtd.", "");
		vg.process(i, false);
		// The second match omits bnames because "Anne Roy" equals the name, and starts at 52,
		// after the 50-character first match and ". "; "Ann\n\nRoy" and "ACME\n\nLtd" span blank
		// lines and are dropped, while "BETA\nLtd" keeps its single line break, escaped in the
		// name attribute.
		assertEquals("<emm:guess type=\"p\" name=\"Anne Roy\" bnames=\"A Roy\" inames=\"Roy\" titles=\"minister\" functions=\"CEO founder\" nationalities=\"French\" pos=\"0\" rules=\"0.7_person_a\">French minister Anne Roy (A Roy/Roy), CEO, founder</emm:guess>\n"
				+ "<emm:guess type=\"p\" name=\"Anne Roy\" inames=\"Annie\" titles=\"minister\" nationalities=\"French\" pos=\"52\" rules=\"0.7_person_a\">French minister Anne Roy (Anne Roy/Annie)</emm:guess>\n"
				+ "<emm:guess type=\"o\" name=\"BETA&#10;Ltd\" pos=\"138\" rules=\"0.5_org_a\">BETA\nLtd</emm:guess>", all(i, "emm:guess"));
	}

	@Test
	public void blankLinesAfterAnotherLineBreakStopGuesses() throws Exception {
		RSSItem i = item("", "President\nAnn\n\nLee met.", "");
		grammar("person_b\t0.5\tPerson\tPresident\\s+Ann\\s+Lee").process(i, false);
		// A blank line inside the match stops the guess even when a single line break comes before
		// it.
		assertEquals("", all(i, "emm:guess"));
	}

	@Test
	public void badGrammarFoldersAreRefused() throws Exception {
		// A folder with no grammar, with two grammar files, or with one whose regex cannot compile
		// must each make the constructor throw VariantException.
		for (String grm : new String[] { null, "a.grm b.grm", "a.grm" }) {
			File d = tmp.newFolder();
			if (grm != null)
				for (String f : grm.split(" "))
					Files.write(new File(d, f).toPath(), "person_x\t1\tPerson\t(".getBytes());
			try {
				new VariantGuess(d.getPath(), false);
				fail(grm);
			} catch (VariantException expected) {
			}
		}
	}
}
