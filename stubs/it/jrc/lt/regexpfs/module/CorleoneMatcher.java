// Stand-in for the it.jrc.lt.regexpfs grammar engine library (not served by any registry):
// holder of the shared matcher configuration.
package it.jrc.lt.regexpfs.module;

import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Properties;

/**
 * Singleton holding the shared configuration, a key=value file read as UTF-8. The stand-in
 * only keeps it; the grammars do not use it.
 */
public final class CorleoneMatcher {

	private static final CorleoneMatcher _instance = new CorleoneMatcher();

	private Properties _configuration = new Properties();

	private CorleoneMatcher() {
	}

	public static CorleoneMatcher getInstance() {
		return _instance;
	}

	/**
	 * Reads the shared configuration file, replacing any held one.
	 *
	 * @throws IOException when the file is missing or unreadable
	 */
	public synchronized void initialize(String path) throws IOException {
		Properties p = new Properties();
		try (Reader r = Files.newBufferedReader(Paths.get(path), StandardCharsets.UTF_8)) {
			p.load(r);
		}
		_configuration = p;
	}

	/**
	 * Releases the held configuration.
	 */
	public static void term() {
		synchronized (_instance) {
			_instance._configuration = new Properties();
		}
	}
}
