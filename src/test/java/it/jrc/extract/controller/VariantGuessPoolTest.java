/*
 * Walks the singleton VariantGuessPool through its whole life in one test: init from a copy of the
 * grammar resources, engine lookup by language with English fallback, phase-out and reload with an
 * added language, a reload that fails, and termination. Working on a temporary copy lets the test
 * add fr and zz grammar folders without touching the project resources.
 */
package it.jrc.extract.controller;

import static org.junit.Assert.*;

import it.jrc.extract.service.VariantException;
import it.jrc.extract.service.VariantGuess;
import it.jrc.rss.RSSItem;
import it.jrc.rss.RSSParser;

import java.io.StringReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The pool is a singleton that stays terminated after term(), hence one test. */
public class VariantGuessPoolTest {

	@Rule public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void lifecycle() throws Exception {
		Path src = Paths.get("src/main/webapp/WEB-INF/resources"), res = tmp.getRoot().toPath();
		try (Stream<Path> s = Files.walk(src.resolve("named_entities_grammars"))) {
			// Files.walk lists each directory before its contents, so every folder is created
			// before the files copied into it.
			for (Path p : (Iterable<Path>) s::iterator)
				Files.copy(p, res.resolve(src.relativize(p).toString()));
		}
		VariantGuessPool pool = VariantGuessPool.getInstance();
		try {
			// A resources path that does not exist makes init fail with VariantException.
			pool.init(res + "/none/");
			fail();
		} catch (VariantException expected) {
		}
		pool.init(res + "/");
		assertArrayEquals(new String[] { "en", "it" }, pool.getVariantGuessLanguages());
		assertTrue(pool.getStatus().contains("variant guess pool languages: [en, it]"));
		VariantGuess en = pool.getVariantGuessFor("en");
		// An unknown language and a null language both get the very same English engine instance.
		assertSame(en, pool.getVariantGuessFor("fr"));
		assertSame(en, pool.getVariantGuessFor(null));
		RSSItem i = new RSSParser().parse(new StringReader("<rss><channel><item><description>Ieri il presidente Mario Rossi.</description></item></channel></rss>")).getItems().get(0);
		pool.getVariantGuessFor("it").process(i, false);
		assertEquals("Mario Rossi", i.getElements("emm:guess").get(0).getAttributeValue("name"));

		// doPhaseOut waits for the release of the engines, then acquire waits for endPhaseOut
		ExecutorService ex = Executors.newCachedThreadPool();
		// One acquired engine keeps doPhaseOut blocked; after 300 ms it must still be running, and
		// only release() lets it finish.
		assertTrue(pool.acquire());
		Future<?> out = ex.submit(() -> { pool.doPhaseOut(); return null; });
		Thread.sleep(300);
		assertFalse(out.isDone());
		pool.release();
		out.get(5, TimeUnit.SECONDS);
		assertEquals(0, pool.getVariantGuessLanguages().length);
		assertTrue(pool.getStatus().contains("pool status: PAUSED"));
		// While the pool is PAUSED, acquire() blocks until endPhaseOut() reloads the engines.
		Future<Boolean> in = ex.submit(pool::acquire);
		Thread.sleep(300);
		assertFalse(in.isDone());
		// The fr grammar is a copy of the English one, so the reload finds three languages and
		// builds new engines, which is why the en instance differs.
		Path fr = Files.createDirectory(res.resolve("named_entities_grammars/fr"));
		Files.copy(res.resolve("named_entities_grammars/en/en.grm"), fr.resolve("fr.grm"));
		pool.endPhaseOut();
		assertTrue(in.get(5, TimeUnit.SECONDS));
		pool.release();
		assertArrayEquals(new String[] { "en", "fr", "it" }, pool.getVariantGuessLanguages());
		assertNotSame(en, pool.getVariantGuessFor("en"));
		assertNotNull(pool.getVariantGuessFor("fr"));

		// a failing reload still wakes the waiting acquire, with the pool RUNNING
		pool.doPhaseOut();
		in = ex.submit(pool::acquire);
		Thread.sleep(300);
		// An empty zz grammar folder makes endPhaseOut fail, yet the blocked acquire still returns
		// true.
		Files.createDirectory(res.resolve("named_entities_grammars/zz"));
		try {
			pool.endPhaseOut();
			fail();
		} catch (VariantException expected) {
		}
		assertTrue(in.get(5, TimeUnit.SECONDS));
		pool.release();

		// After term() acquire returns false at once and the status stays PHASEOUT.
		pool.term();
		assertFalse(pool.acquire());
		assertTrue(pool.getStatus().contains("pool status: PHASEOUT"));
	}
}
