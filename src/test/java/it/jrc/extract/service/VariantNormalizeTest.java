/*
 * Tests the VariantNormalize singleton, which maps names to variant ids in a VariantDatabase: an
 * unknown name is stored under a new id, and a known or close name reuses an id found by exact
 * match or, for types that allow it, by string distance over candidates picked in several
 * signature rounds. Each test starts the service on a fresh database in @Before and stops both in
 * @After, because init on the running singleton is ignored until term(). The s helper reads the
 * result's match symbol by reflection and joins it with the id, so "+1" is a new id 1 and "%1" a
 * distance match to id 1.
 */
package it.jrc.extract.service;

import static org.junit.Assert.*;

import it.jrc.extract.data.NormalizeStore;
import it.jrc.extract.data.VariantDatabase;
import it.jrc.extract.service.VariantNormalize.NormalizeResult;
import it.jrc.rss.RSS;
import it.jrc.rss.RSSItem;
import it.jrc.rss.RSSParser;
import it.jrc.rss.SimpleElement;

import java.io.StringReader;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class VariantNormalizeTest {
	static final String PP = "src/test/resources/ponderation";
	static final String KT = "Karl Theodor Freiherr zu ";

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	VariantDatabase db = new VariantDatabase();
	VariantNormalize vn = VariantNormalize.getInstance();

	@Before
	public void init() throws Exception {
		// The database lives in the test's own temporary folder, so each test starts with no
		// stored variants and ids begin at 1.
		db.init(tmp.getRoot() + "/v", PP);
		db.create();
		vn.init(PP, db);
	}

	@After
	public void term() throws Exception {
		// The service is stopped before the database it writes to.
		vn.term();
		db.term();
	}

	/** The match symbol, which the service only logs, and the id. */
	static String s(NormalizeResult r) throws Exception {
		Method m = r.getClass().getDeclaredMethod("getSymbol");
		m.setAccessible(true);
		return "" + m.invoke(r) + r.getVariant().getId();
	}

	String n(String type, String... names) throws Exception {
		char[] sources = new char[names.length];
		// Every name gets source g, which process also records for emm:guess names.
		Arrays.fill(sources, 'g');
		return s(vn.normalize(names, sources, type));
	}

	static RSS rss(String items) throws Exception {
		// The channel language fr applies to items that give none of their own.
		return new RSSParser().parse(new StringReader("<rss><channel><language>fr</language>" + items + "</channel></rss>"));
	}

	@Test
	public void normalizeStoresAnUnknownNameThenMatchesIt() throws Exception {
		NormalizeResult r = vn.normalize("Angela Merkel");
		assertEquals("+1", s(r));
		assertEquals(r.getVariant().getKey(), db.hasVariant("Angela Merkel", "u").getKey());
		// The stored name is now found exactly, under the same id.
		assertEquals("=1", s(vn.normalize("Angela Merkel")));
	}

	@Test
	public void normalizeNamesStoresThemUnderOneIdAndSearchesOnlyDistanceTypes() throws Exception {
		// Both names of one call are stored under id 1.
		assertEquals("+1", n("p", KT + "Guttenberg", "Karl Guttenberg"));
		assertEquals(1, db.hasVariant("Karl Guttenberg", "p").getId());
		assertEquals("=1", n("p", "Karl Guttenberg"));
		assertEquals("~1", n("p", KT + "Güttenberg"));
		assertEquals("%1", n("p", KT + "Guttenberk"));
		// The umlaut and misspelled forms matched to id 1 are stored as well, giving four
		// variants.
		assertEquals(4, db.getVariantsById(1).size());
		// t (toponym) wants no distance
		assertEquals("+2", n("t", KT + "Guttenbergg"));
	}

	@Test
	public void distanceThresholdsDependOnTheUnicodeBlocks() throws Exception {
		// Only names that start a new id count the ids up, so Merkel gets 3, Путин 4 and Ельцин 6,
		// while distance matches add none.
		n("p", "Mark Rutte");
		assertEquals("%1", n("p", "Mirk Rotte")); // 0.8, the latin threshold
		assertEquals("+2", n("p", "Mork Ritto")); // 0.7
		n("p", "Angela Merkel");
		assertEquals("%3", n("p", "Angela Merrkell")); // 0.87
		n("p", "Владимир Путин");
		assertEquals("+5", n("p", "Владимир Путтинн")); // 0.875, below the default threshold 0.9
		n("p", "Борис Ельцин");
		assertEquals("%6", n("p", "Борис Ельцинн")); // 0.92
	}

	@Test
	public void selectorRoundsFindVariantsWithOtherSignatures() throws Exception {
		n("p", KT + "Guttenberg");
		String[] names = { KT + "Guttenber", KT + "Guttenberk", KT + "Guttenbergs", KT + "Uttenberg", KT + "Buttenberg",
				KT + "Kguttenberg", "Karl Theodor Maria Freiherr zu Guttenberg", "Karl Theodor Freiherr Guttenberg",
				"Karl Teodor Freiherr zu Guttenberg" };
		// Each altered name must be matched by distance to id 1.
		for (String name : names)
			assertEquals(name, "%1", n("p", name));
		List<String> ls = vn.getStatistics();
		// Every listed selector round must have been decisive exactly once, so each altered name
		// reached its match through a different round.
		for (String round : new String[] { "char wildcard appended after last char", "char wildcard replacing last char",
				"remove last char", "char wildcard prepended before first char", "char wildcard substituting first char",
				"remove first char", "some signatures", "string wildcard at the end", "string wildcard in the middle" })
			assertTrue(round, ls.stream().anyMatch(l -> l.startsWith("- " + round + ": decisive #<b>1</b>")));
	}

	@Test
	public void processAddsKeyAndId() throws Exception {
		RSS rss = rss("<item><emm:guess type='p' name='Karl Marx' bname='Karl Heinrich Marx' iname='K. Marx'>Marx</emm:guess>"
				+ "<emm:custom type='o' name='World Bank'>WB</emm:custom><emm:guess type='p' name='X' id='7'/></item>");
		// The guess gets key 1 and id 1 and the custom element id 2; the third element already has
		// an id and is left as it was.
		vn.process(rss.getItems().get(0));
		assertEquals("[<emm:guess type=\"p\" name=\"Karl Marx\" bname=\"Karl Heinrich Marx\" iname=\"K. Marx\" ke=\"1\" id=\"1\">Marx</emm:guess>, "
				+ "<emm:custom type=\"o\" name=\"World Bank\" ke=\"3\" id=\"2\">WB</emm:custom>, <emm:guess type=\"p\" name=\"X\" id=\"7\"/>]",
				rss.getItems().get(0).getElements().toString());
		assertEquals("g", db.hasVariant("Karl Marx", "p").getSource());
		assertEquals(1, db.hasVariant("Karl Marx", "p").getId());
		assertNull(db.hasVariant("K. Marx", null));
		// Guess names are stored with source g and custom names with e, and the iname K. Marx is
		// not stored.
		assertEquals("e", db.hasVariant("World Bank", "o").getSource());
	}

	@Test
	public void processGivesIdZeroWhereTheVariantIsInvalid() throws Exception {
		String[] names = { "Angela Merkel", "Barack Obama", "Mario Draghi", "Boris Johnson" };
		// -fr, makes a name invalid in French, -u, invalid everywhere, +it, valid only in Italian,
		// and null sets no rule; the names take ids 1 to 4 in order.
		String[] languages = { "-fr,", "-u,", "+it,", null };
		String items = "";
		for (int i = 0; i < names.length; i++) {
			n("p", names[i]);
			db.updateVariantLanguages(i + 1, languages[i]);
			items += "<emm:guess type='p' name='" + names[i] + "'/>";
		}
		RSS rss = rss("<item>" + items + "</item><item><language>de</language>" + items + "</item><item><language>it</language>" + items + "</item>");
		String ids = "";
		for (RSSItem item : rss.getItems()) {
			vn.process(item);
			for (SimpleElement se : item.getElements("emm:guess"))
				ids += se.getAttributeValue("id") + " ";
		}
		// The first item takes fr from the channel: Merkel 0, Obama 0, Draghi no id, Johnson 4;
		// the de item gives Merkel 1, and only the it item gives Draghi 3.
		assertEquals("0 0 null 4 1 0 null 4 1 0 3 4 ", ids);
	}

	@Test
	public void statisticsAndExplainListTheRounds() throws Exception {
		vn.normalize("Angela Merkel");
		vn.normalize("Angela Merkel");
		vn.process(rss("<item><emm:guess type='p' name='Angela Merkell'/></item>").getItems().get(0));
		List<String> ls = vn.getStatistics();
		// Of three normalize calls the first stores Merkel, the second matches it exactly and
		// "Angela Merkell" from process is decided by the all-signatures round, so each is
		// decisive once, 1 of 3 or 0.333333.
		assertTrue(ls.containsAll(Arrays.asList("- rssitem: #<b>1</b>", "- match: decisive #<b>1</b> times, <b>0.333333</b>",
				"- all signatures: decisive #<b>1</b> times, <b>0.333333</b>; used #<b>2</b> times; selected #<b>1</b> items",
				"- original: decisive #<b>1</b> times, <b>0.333333</b>", "- total: <b>3</b>")));

		// explain lists how the rounds handle the name, with candidates and scores, without
		// storing it.
		ls = vn.explain("Angela Merkl");
		assertTrue(ls.containsAll(Arrays.asList("- match: <i>none</i>", "- signature: <b>[ngl, mrkl]</b>",
				"- <i>all signatures</i>: [<b>ngl mrkl</b>] selects <b>2</b> more variants (was <b>2</b>)",
				"<tr><td><b>*</b> Angela Merkel</td><td>[1]</td><td>0.9230769</td><td>latin.matrix_false</td></tr>",
				"<tr><td>Angela Merkell</td><td>[1]</td><td>0.85714287</td><td>latin.matrix_false</td></tr>")));
		assertEquals("- original:", ls.get(ls.size() - 1));
		assertNull(db.hasVariant("Angela Merkl", null));
		ls = vn.explain("Olaf Scholz");
		assertEquals("- original: <b>*</b>", ls.get(ls.size() - 1));
	}

	@Test
	public void collidingNamesWaitUnlessSite() throws Exception {
		Semaphore in = new Semaphore(0), go = new Semaphore(0);
		// The proxy forwards each call to db, but a store call first releases in and then blocks
		// on go, so the test sees which normalize calls reach the store at the same time.
		NormalizeStore s = (NormalizeStore) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] { NormalizeStore.class },
				(p, m, a) -> {
					if (m.getName().equals("store")) {
						in.release();
						go.acquire();
					}
					return m.invoke(db, a);
				});
		vn.term();
		// The service must be stopped before it can be started on the proxy store.
		vn.init(PP, s);
		ExecutorService ex = Executors.newCachedThreadPool();
		for (boolean site : new boolean[] { false, true }) {
			if (site)
				vn.setSite();
			String name = site ? "Olaf Scholz" : "Angela Merkel";
			Future<NormalizeResult> a = ex.submit(() -> vn.normalize(name));
			in.acquire();
			// The second name is the first with one letter appended, close enough for a distance
			// match.
			Future<NormalizeResult> b = ex.submit(() -> vn.normalize(name + "l"));
			// the second reaches the store while the first stores only in site mode
			assertEquals(site, in.tryAcquire(500, TimeUnit.MILLISECONDS));
			// Two permits cover both store calls, letting a finish and b go on.
			go.release(2);
			// Without site mode b waits for a and then matches it by distance, sharing its id; in
			// site mode b stores its name under a new id.
			assertEquals(site ? '+' : '%', s(b.get()).charAt(0));
			assertEquals(site, a.get().getVariant().getId() != b.get().getVariant().getId());
			// Permits left by store calls after the check are dropped so the next round counts
			// from zero.
			in.drainPermits();
		}
		ex.shutdown();
	}

	@Test
	public void lifecycle() throws Exception {
		assertSame(vn, VariantNormalize.getInstance());
		VariantDatabase other = new VariantDatabase();
		other.init(tmp.getRoot() + "/o", PP);
		other.create();
		vn.init(PP, other); // ignored: call term() first
		vn.normalize("Angela Merkel");
		// The name went to db, the store given in @Before.
		assertNotNull(db.hasVariant("Angela Merkel", "u"));
		vn.term();
		// A second term() is accepted.
		vn.term();
		// After term() normalize returns null.
		assertNull(vn.normalize("Angela Merkel"));
		vn.init(PP, other);
		// Started again on other, which holds nothing yet, so the name becomes id 1 there.
		assertEquals("+1", s(vn.normalize("Angela Merkel")));
		assertNotNull(other.hasVariant("Angela Merkel", "u"));
		other.term();
	}
}
