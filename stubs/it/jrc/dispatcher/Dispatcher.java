// Stand-in for the it.jrc.dispatcher library, which no registry serves: output queues on folders.
package it.jrc.dispatcher;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * Writes each sent RSS as a file into every queue folder. The queues are named in a definition
 * file such as <code>&lt;queues&gt;&lt;queue name="out"/&gt;&lt;/queues&gt;</code>.
 */
public class Dispatcher {

	private volatile Map<String, File> _queues = Collections.emptyMap();
	private volatile int _limit;
	private volatile QAlert _alert;
	private final AtomicLong _counter = new AtomicLong();

	/** Make the folder qsdir/name of each queue; throws if the file is missing, unreadable or names none. */
	public void initQs(String definitionfile, String qsdir) throws IOException {
		NodeList nl;
		try {
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			dbf.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
			dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			nl = dbf.newDocumentBuilder().parse(new File(definitionfile)).getElementsByTagName("queue");
		} catch (ParserConfigurationException | SAXException ex) {
			throw new IOException("cannot read [" + definitionfile + "]: " + ex.getMessage(), ex);
		}
		Map<String, File> queues = new LinkedHashMap<String, File>();
		for (int i = 0; i < nl.getLength(); i++) {
			String name = ((Element) nl.item(i)).getAttribute("name");
			if (!name.matches("[A-Za-z0-9._-]+") || name.matches("\\.+")) {
				throw new IOException("queue name [" + name + "] in [" + definitionfile + "] is not a folder name");
			}
			File dir = new File(qsdir, name);
			Files.createDirectories(dir.toPath());
			queues.put(name, dir);
		}
		if (queues.isEmpty()) { throw new IOException("[" + definitionfile + "] defines no queue"); }
		_queues = queues;
	}

	/** Make send call alert when a queue holds limit files or more. */
	public void setQAlert(int limit, QAlert alert) {
		_limit = limit;
		_alert = alert;
	}

	/**
	 * Write xml (UTF-8) into every queue as a new file guid-time-counter.xml, where a null guid is
	 * "rss" and characters other than letters, digits, '.', '-', '_' become '_'.
	 */
	public void send(String guid, String xml) throws IOException {
		Map<String, File> queues = _queues;
		if (queues.isEmpty()) { throw new IOException("no queue: initQs not done or destroyed"); }
		String base = guid == null ? "rss" : guid.replaceAll("[^A-Za-z0-9._-]", "_");
		String name = base.substring(0, Math.min(100, base.length())) + "-" + System.currentTimeMillis()
				+ "-" + _counter.incrementAndGet() + ".xml";
		byte[] bytes = xml.getBytes(StandardCharsets.UTF_8);
		QAlert alert = _alert;
		for (Map.Entry<String, File> q : queues.entrySet()) {
			// Written under a temporary name first, so readers of the queue never see half a file.
			File tmp = new File(q.getValue(), "." + name + ".tmp");
			Files.write(tmp.toPath(), bytes);
			Files.move(tmp.toPath(), new File(q.getValue(), name).toPath(), StandardCopyOption.ATOMIC_MOVE);
			String[] files = alert == null ? null : q.getValue().list((dir, n) -> n.endsWith(".xml"));
			if (files != null && files.length >= _limit) { alert.qSize(q.getKey(), files.length); }
		}
	}

	/** Forget the queues, so later sends throw; the folders and files stay. */
	public void destroy() { _queues = Collections.emptyMap(); }
}
