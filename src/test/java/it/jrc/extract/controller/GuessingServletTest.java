/*
 * Runs one GuessingServlet for the whole class in Jetty on a free local port with two worker
 * threads, then drives it over HTTP. POSTs carrying an id become jobs whose guessed RSS lands in
 * the Qs/out queue; requests without an id get the pool status page, or the evidence page when xml
 * is given. The server, connection and last response body are shared static state, and only the
 * out folder is emptied before each test, so sent() can count exactly one new file. When the class
 * ends, stopping the server must end the workers and leave the pool phased out.
 */
package it.jrc.extract.controller;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.*;

import java.io.File;
import java.io.FilenameFilter;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.function.BooleanSupplier;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** GuessingServlet hosted in Jetty with two workers; destroy is checked when the class ends. */
public class GuessingServletTest {

	/**
	 * A class rule keeps one temporary folder for every test, because the server, its job folder
	 * and its queues live across all of them.
	 */
	@ClassRule public static TemporaryFolder tmp = new TemporaryFolder();
	static Server server;
	/**
	 * body holds the response text of the most recent call(); sample is the sample RSS that feed()
	 * rewrites per test.
	 */
	static String url, body, sample;
	static HttpURLConnection con;
	static File jobs, out, errors;
	/**
	 * Only names ending in .xml count as RSS sent to the out queue.
	 */
	static FilenameFilter xml = (d, n) -> n.endsWith(".xml");

	@BeforeClass public static void start() throws Exception {
		File t = tmp.getRoot();
		jobs = new File(t, "jobs");
		out = new File(t, "Qs/out");
		errors = new File(t, "errors");
		sample = new String(Files.readAllBytes(Paths.get("src/test/resources/sample.rss")), UTF_8);
		// Port 0 lets the system pick a free port, which is read back from the first connector to
		// build url.
		server = new Server(new InetSocketAddress("127.0.0.1", 0));
		ServletContextHandler ctx = new ServletContextHandler();
		ServletHolder h = ctx.addServlet(GuessingServlet.class, "/");
		// Init order 1 makes the servlet initialize inside server.start(), so queues, engines and
		// workers exist before the first test runs.
		h.setInitOrder(1);
		h.setInitParameter("jobQ", jobs.getPath());
		h.setInitParameter("qDef", new File("src/main/webapp/WEB-INF/queues.xml").getAbsolutePath());
		h.setInitParameter("threadNum", "2");
		h.setInitParameter("Qs", t + "/Qs");
		h.setInitParameter("errorsPath", errors.getPath());
		h.setInitParameter("resourcesPath", new File("src/main/webapp/WEB-INF/resources").getAbsolutePath());
		server.setHandler(ctx);
		server.start();
		url = "http://127.0.0.1:" + ((ServerConnector) server.getConnectors()[0]).getLocalPort() + "/";
	}

	/**
	 * server.stop() destroys the servlet; afterwards no thread whose name starts with entgue-t may
	 * be left, and the pool must report PHASEOUT and refuse acquire().
	 */
	@AfterClass public static void stopEndsAll() throws Exception {
		server.stop();
		assertFalse(Thread.getAllStackTraces().keySet().stream().anyMatch(th -> th.getName().startsWith("entgue-t")));
		assertTrue(VariantGuessPool.getInstance().getStatus().contains("pool status: PHASEOUT"));
		assertFalse(VariantGuessPool.getInstance().acquire());
	}

	/**
	 * Emptying the out queue before every test lets sent() wait for exactly one file.
	 */
	@Before public void clearOut() {
		for (File f : out.listFiles()) { f.delete(); }
	}

	/**
	 * GET puts params in the query string; any other method writes them as the request body, which
	 * needs setDoOutput(true) before getOutputStream(). For status 400 and above the error stream
	 * is read instead, and it may be null, hence the null check in the loop.
	 */
	static int call(String method, String params) throws Exception {
		boolean get = method.equals("GET");
		con = (HttpURLConnection) new URL(url + (get && params != null ? "?" + params : "")).openConnection();
		con.setRequestMethod(method);
		if (!get) {
			con.setDoOutput(true);
			con.getOutputStream().write(params.getBytes(UTF_8));
		}
		int code = con.getResponseCode();
		InputStream in = code < 400 ? con.getInputStream() : con.getErrorStream();
		// The whole body goes into one buffer of 1 << 16 = 65536 bytes; the loop stops at end of
		// stream or when the buffer is full, so anything longer is cut.
		byte[] b = new byte[1 << 16];
		int n = 0;
		for (int r; in != null && (r = in.read(b, n, b.length - n)) > 0; n += r) { }
		body = new String(b, 0, n, UTF_8);
		return code;
	}

	/**
	 * With a null id only xml is sent, which the servlet answers with the evidence page; with an
	 * id the request is a job. Both values are URL-encoded as form data.
	 */
	static int post(String id, String xml) throws Exception {
		return call("POST", (id == null ? "" : "id=" + URLEncoder.encode(id, "UTF-8") + "&") + "xml=" + URLEncoder.encode(xml, "UTF-8"));
	}

	static void await(BooleanSupplier done) throws InterruptedException {
		// Polls up to 100 times every 100 ms, about 10 seconds, then asserts the condition once
		// more so a timeout fails the test.
		for (int i = 0; i < 100 && !done.getAsBoolean(); i++) { Thread.sleep(100); }
		assertTrue(done.getAsBoolean());
	}

	/** Waits until exactly one RSS was sent and it is complete in the queue, then returns it. */
	static String sent() throws Exception {
		await(() -> out.listFiles(xml).length == 1);
		return new String(Files.readAllBytes(out.listFiles(xml)[0].toPath()), UTF_8);
	}

	/**
	 * Swaps the channel language ">en<" for lang and replaces the description; the regex is
	 * greedy, so everything from the first <description> to the last </description> becomes one
	 * description holding text.
	 */
	static String feed(String lang, String text) {
		return sample.replace(">en<", ">" + lang + "<").replaceAll("<description>.*</description>", "<description>" + text + "</description>");
	}

	@Test public void startMakesQueuesEnginesAndWorkers() throws Exception {
		assertTrue(out.isDirectory());
		assertEquals(200, call("GET", null));
		assertTrue(body.contains("variant guess languages: [en, it] (#2)"));
		assertEquals(2, Thread.getAllStackTraces().keySet().stream().filter(th -> th.getName().startsWith("entgue-t") && th.isAlive()).count());
	}

	/**
	 * A job is answered with 200 at once; once its guessed RSS is sent, the job file must leave
	 * the jobs folder without being moved into jobs/failed.
	 */
	@Test public void submittedJobIsGuessedSentAndDeleted() throws Exception {
		assertEquals(200, post("job1", sample));
		String rss = sent();
		assertTrue(rss, rss.contains("<emm:guess type=\"p\" name=\"John Smith\" titles=\"President\" pos=\"21\" rules=\"0.9_person_title\">President John Smith</emm:guess>"));
		assertTrue(rss, rss.contains("<emm:guess type=\"o\" name=\"Acme Corp\" pos=\"77\" rules=\"0.8_org_company\">Acme Corp</emm:guess>"));
		await(() -> !new File(jobs, "job1").exists());
		assertFalse(new File(jobs, "failed/job1").exists());
	}

	/**
	 * The same text is sent twice: with "it" the Italian engine finds only Mario Rossi, and with
	 * "fr", which has no engine, the English one finds only John Smith.
	 */
	@Test public void feedLanguagePicksEngineWithEnglishFallback() throws Exception {
		String text = "Ieri il presidente Mario Rossi e President John Smith";
		post("it1", feed("it", text));
		String rss = sent();
		assertTrue(rss.contains("name=\"Mario Rossi\""));
		assertFalse(rss.contains("name=\"John Smith\""));
		// Clearing the queue mid-test lets the second sent() see only the French result.
		clearOut();
		post("fr1", feed("fr", text));
		rss = sent();
		assertFalse(rss.contains("name=\"Mario Rossi\""));
		assertTrue(rss.contains("name=\"John Smith\""));
	}

	/**
	 * Even an unparsable job is accepted with 200; the worker then moves it to jobs/failed and
	 * sends nothing.
	 */
	@Test public void unparsableJobFailsAndIsNotSent() throws Exception {
		assertEquals(200, post("bad", "<rss><channel>"));
		await(() -> new File(jobs, "failed/bad").exists());
		assertFalse(new File(jobs, "bad").exists());
		assertEquals(0, out.list().length);
	}

	/**
	 * An id holding "../" is refused with 400 and no file named x appears inside the jobs folder
	 * or above it.
	 */
	@Test public void unsafeIdIsRefused() throws Exception {
		assertEquals(400, post("../x", sample));
		assertFalse(new File(tmp.getRoot(), "x").exists());
		assertFalse(new File(jobs, "x").exists());
	}

	/**
	 * An extra item holding only a guid makes guessing fail for that item; the RSS is still sent
	 * with the other guesses and no error detail, while a dump named after the job id in the
	 * errors folder holds the throwable and the failing item.
	 */
	@Test public void guessErrorIsDumpedAndRssStillSent() throws Exception {
		post("err1", sample.replace("</channel>", "<item><guid>empty</guid></item></channel>"));
		String rss = sent();
		assertTrue(rss.contains("name=\"John Smith\""));
		assertFalse(rss.contains("<throwable>"));
		File dump = new File(errors, "err1");
		await(dump::exists);
		String d = new String(Files.readAllBytes(dump.toPath()), UTF_8);
		assertTrue(d, d.contains("<throwable>") && d.contains("<guid>empty</guid>"));
	}

	@Test public void statusPageListsPool() throws Exception {
		assertEquals(200, call("GET", null));
		// Spaces are stripped and case lowered so the check does not depend on how Jetty formats
		// the Content-Type header.
		assertEquals("text/html;charset=utf-8", con.getContentType().toLowerCase().replace(" ", ""));
		for (String line : VariantGuessPool.getInstance().getStatus()) {
			assertTrue(body, body.contains(line + "<br>"));
		}
		assertTrue(body.contains("pool status: RUNNING"));
	}

	@Test public void evidencePageMarksGuessesAndRefusesBadXml() throws Exception {
		assertEquals(200, post(null, sample));
		// Each guess is marked by a span whose keys attribute lists the evidence uids, kind and
		// name, each followed by a comma.
		assertTrue(body, body.contains("<span id=\"articleshadow\" keys=\"extractg:John Smith,guess:John Smith,\">President John Smith</span>"));
		assertTrue(body, body.contains("<span id=\"articleshadow\" keys=\"extractg:Acme Corp,guess:Acme Corp,\">Acme Corp</span>"));
		// An unparsable xml gives 400 and the guid-only item, which makes guessing fail, gives
		// 500, through NestedServletException.
		assertEquals(400, call("GET", "xml=" + URLEncoder.encode("<rss>", "UTF-8")));
		assertEquals(500, post(null, sample.replace("</channel>", "<item><guid>empty</guid></item></channel>")));
	}
}
