// Stand-in for the it.jrc.geocoder library (not served by any registry):
// builds a ProcessRSS from a gazetteer file.
package it.jrc.geocoder;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Loads a gazetteer: UTF-8 lines <code>name&lt;TAB&gt;latitude&lt;TAB&gt;longitude&lt;TAB&gt;adjective</code>,
 * adjective "true" for forms such as "French" (false when left out). Blank lines and lines
 * starting with '#' are skipped; the first line of a repeated name wins.
 */
public final class GeocodeMatcher {

	public GeocodeMatcher() {
	}

	/**
	 * @param path the gazetteer file
	 * @param second ignored by the stand-in (callers pass null)
	 * @throws UncheckedIOException when the file cannot be read
	 * @throws IllegalArgumentException on a malformed line
	 */
	public ProcessRSS init(String path, Object second) {
		Map<String, String[]> places = new LinkedHashMap<>();
		try (BufferedReader br = Files.newBufferedReader(Paths.get(path), StandardCharsets.UTF_8)) {
			String line;
			for (int n = 1; (line = br.readLine()) != null; n++) {
				if (line.trim().isEmpty() || line.startsWith("#"))
					continue;
				String[] f = line.split("\t");
				if (f.length < 3 || f[0].trim().isEmpty())
					throw new IllegalArgumentException("malformed gazetteer line " + n + " in [" + path + "]");
				Double.parseDouble(f[1]);
				Double.parseDouble(f[2]);
				places.putIfAbsent(f[0].trim(), new String[] { f[1].trim(), f[2].trim(),
						String.valueOf(f.length > 3 && Boolean.parseBoolean(f[3].trim())) });
			}
		} catch (IOException ex) {
			throw new UncheckedIOException("cannot read gazetteer [" + path + "]", ex);
		}
		return new ProcessRSS(places);
	}
}
