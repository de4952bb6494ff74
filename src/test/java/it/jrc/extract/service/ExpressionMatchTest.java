/*
 * Tests ExpressionMatch, which loads lists of types and named expressions from XML files or
 * in-memory lists, matches each expression's regex against an RSS item's title and text, and adds
 * one emm:custom element per match carrying its outputs. Lists can be written with saveTo and read
 * back, and a later init merges into what is already loaded, so later lists must not reuse type
 * ids or expression names. The process helper returns the added elements one per line, which the
 * tests compare as whole strings.
 */
package it.jrc.extract.service;

import static org.junit.Assert.*;

import it.jrc.extract.model.Type;
import it.jrc.extract.service.ExpressionMatch.Expression;
import it.jrc.extract.service.ExpressionMatch.ExpressionsList;
import it.jrc.extract.service.ExpressionMatch.Output;
import it.jrc.extract.service.ExpressionMatch.Regex;
import it.jrc.rss.RSSItem;
import it.jrc.rss.RSSParser;
import it.jrc.rss.SimpleElement;

import java.io.StringReader;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ExpressionMatchTest {

	/**
	 * Holds sample.xml and the files its expressions name; passed as the second init argument, it
	 * is the base for file regexes.
	 */
	static final String DIR = "src/test/resources/expr/";

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	static String process(ExpressionMatch em, String title, String text, String... types) throws Exception {
		RSSItem it = new RSSParser().parse(new StringReader("<rss><channel><item><title>" + title + "</title><description>"
				+ text + "</description></item></channel></rss>")).getItems().get(0);
		// With no types given null is passed, so no type filter applies; otherwise only matches of
		// the listed type ids are reported.
		em.process(it, types.length == 0 ? null : types);
		StringBuilder sb = new StringBuilder();
		for (SimpleElement se : it.getElements("emm:custom")) {
			sb.append(se).append('\n');
		}
		return sb.toString();
	}

	/**
	 * Builds an expression from a plain regex with the given name and outputs, leaving the
	 * plain-text and validation-script arguments null.
	 */
	static Expression expr(String name, String regex, Output... outs) {
		return new Expression(new Regex(null, regex), name, null, null, outs);
	}

	@Test
	public void processAddsCustomForGroupsScriptValidateAndOutputs() throws Exception {
		ExpressionMatch em = new ExpressionMatch(null);
		em.init(DIR + "sample.xml");
		// Positions count in the title, ". " and then the text, so in "Pay. 5 euro, ..." the
		// amount starts at 5 and gray at 39, while grey yields no element.
		assertEquals("<emm:custom type=\"m\" unit=\"EUR\" value=\"5\" pos=\"5\" name=\"5 euro\">5 euro</emm:custom>\n"
				+ "<emm:custom type=\"m\" unit=\"USD\" value=\"7\" pos=\"13\" name=\"7 dollars\">7 dollars</emm:custom>\n"
				+ "<emm:custom type=\"c\" name=\"RED\" pos=\"24\">red</emm:custom>\n"
				+ "<emm:custom type=\"c\" name=\"GRAY\" pos=\"39\">gray</emm:custom>\n",
				process(em, "Pay", "5 euro, 7 dollars: red, not grey, gray"));
	}

	@Test
	public void savedListIsReadBackMergedWithResourcesAndFilteredByTypes() throws Exception {
		// The year expression uses the numeric interval <1900-2099>, and its old output is a
		// script over the matched term, so 2021 gives n.
		ExpressionsList l = new ExpressionsList(null, new Type[] { new Type("w", "weekday"), new Type("y", "year") },
				new Expression[] {
						new Expression(new Regex("file", "days.txt"), "weekday", null, null, new Output[] { new Output("type", "w", null) }),
						expr("year", "<1900-2099>", new Output("type", "y", null), new Output("old", null, "term < '2000' ? 'y' : 'n'")) });
		String f = tmp.newFile("more.xml").getPath();
		ExpressionMatch.saveTo(l, f);
		ExpressionMatch em = new ExpressionMatch(null);
		em.init(DIR + "sample.xml");
		// The saved list is merged on top of sample.xml with DIR resolving days.txt, and the y and
		// w filter drops the 5 euro and red matches of sample's types.
		em.init(f, DIR);
		assertEquals("<emm:custom type=\"w\" pos=\"3\" name=\"Monday\">Monday</emm:custom>\n"
				+ "<emm:custom type=\"w\" pos=\"11\" name=\"Tue.\">Tue.</emm:custom>\n"
				+ "<emm:custom type=\"y\" old=\"n\" pos=\"31\" name=\"2021\">2021</emm:custom>\n",
				process(em, "", "On Monday, Tue. and Tuesday of 2021: 5 euro red", "y", "w"));
	}

	@Test
	public void savedPlainTextIsEscaped() throws Exception {
		String f = tmp.newFile("esc.xml").getPath();
		// The plain text holds & and <, which saveTo must escape for the file to load again.
		ExpressionMatch.saveTo(new ExpressionsList(null, new Type[] { new Type("r", "research") }, new Expression[] {
				new Expression(new Regex(null, "labs"), "labs", "R&D <labs> list", null, new Output[] { new Output("type", "r", null) }) }), f);
		ExpressionMatch em = new ExpressionMatch(null);
		em.init(f);
		// The description "R&amp;D labs" parses to "R&D labs", putting labs at 4.
		assertEquals("<emm:custom type=\"r\" pos=\"4\" name=\"labs\">labs</emm:custom>\n", process(em, "", "R&amp;D labs"));
	}

	@Test
	public void validateRewritesNameAtTheStartOfTheScript() throws Exception {
		ExpressionMatch em = new ExpressionMatch(null);
		// The validation script overwrites name before returning true, so the name output returns
		// "red" while the element text keeps the matched "Red".
		em.init(new ExpressionsList(null, new Type[] { new Type("c", "colour") }, new Expression[] { new Expression(new Regex(null, "Red"), "red", null,
				"name = term.toLowerCase(); return true", new Output[] { new Output("type", "c", null), new Output("name", null, "return name") }) }), DIR);
		assertEquals("<emm:custom type=\"c\" name=\"red\" pos=\"0\">Red</emm:custom>\n", process(em, "", "Red"));
	}

	@Test
	public void fileLinesMatchAsLiteralTextWithQuotesAndBackslashes() throws Exception {
		// The lines hold a double quote and a backslash, and each must match as literal text, with
		// the temporary folder as the base for firms.txt.
		Files.write(tmp.newFile("firms.txt").toPath(), "O\"Neil Ltd\nA\\B Corp\n".getBytes("UTF-8"));
		ExpressionMatch em = new ExpressionMatch(null);
		em.init(new ExpressionsList(null, new Type[] { new Type("f", "firm") }, new Expression[] { new Expression(new Regex("file", "firms.txt"), "firm", null, null,
				new Output[] { new Output("type", "f", null) }) }), tmp.getRoot().getPath());
		// "AB Corp" is not matched, so the backslash is kept as a character, and the quote comes
		// out as &quot; in the name attribute.
		assertEquals("<emm:custom type=\"f\" pos=\"0\" name=\"O&quot;Neil Ltd\">O\"Neil Ltd</emm:custom>\n"
				+ "<emm:custom type=\"f\" pos=\"21\" name=\"A\\B Corp\">A\\B Corp</emm:custom>\n", process(em, "", "O\"Neil Ltd, AB Corp, A\\B Corp"));
	}

	@Test
	public void untypedExpressionOfTheNoArgumentMatcherIsAddedWithoutTypesFilter() throws Exception {
		// Uses the no-argument constructor; an expression without outputs gives an element with no
		// type attribute.
		ExpressionMatch em = new ExpressionMatch();
		em.init(new ExpressionsList(null, new Type[0], new Expression[] { expr("greeting", "hello") }), DIR);
		assertEquals("<emm:custom pos=\"0\" name=\"hello\">hello</emm:custom>\n", process(em, "", "hello"));
	}

	@Test
	public void mergeErrorsNameTheListOrExpression() throws Exception {
		ExpressionMatch em = new ExpressionMatch(null);
		em.init(DIR + "sample.xml");
		Type[] none = new Type[0];
		// Each call loads one bad list over sample.xml: a type id m already loaded, the expression
		// name amount already loaded, a type with no description or an empty id, an output with no
		// key or value, a regex brics cannot parse, and an output script that is not valid code.
		fails(em, "dupType", new Type[] { new Type("m", "more money") }, null, "[m]");
		fails(em, "dupName", none, expr("amount", "x", new Output("type", "m", null)), "[amount]");
		fails(em, "noDescription", new Type[] { new Type("d", null) }, null, "description");
		fails(em, "noId", new Type[] { new Type("", "d") }, null, "id");
		fails(em, "noKey", none, expr("k", "k", new Output(null, "v", null)), "key");
		fails(em, "noValue", none, expr("v", "v", new Output("type", null, null)), "value");
		fails(em, "badRegex", none, expr("open", "(ab"), "[open]", "brics");
		fails(em, "badOutput", none, expr("badOutput", "x", new Output("k", null, "return (")), "[badOutput]", "output");
	}

	/**
	 * Wraps the types and optional expression in a list with this name and expects init to throw
	 * VariantException whose message holds every given word and, except for badRegex, the list
	 * name in brackets.
	 */
	static void fails(ExpressionMatch em, String list, Type[] types, Expression e, String... words) {
		ExpressionsList l = new ExpressionsList(null, types, e == null ? new Expression[0] : new Expression[] { e });
		l.setName(list);
		try {
			em.init(l, DIR);
			fail(list);
		} catch (VariantException vex) {
			for (String w : words) {
				assertTrue(vex.getMessage(), vex.getMessage().contains(w) && (list.equals("badRegex") || vex.getMessage().contains("[" + list + "]")));
			}
		}
	}
}
