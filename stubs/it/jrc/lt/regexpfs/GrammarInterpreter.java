// Stand-in for the it.jrc.lt.regexpfs grammar engine library (not served by any registry):
// a plain regex engine over a one-rule-a-line grammar file.
package it.jrc.lt.regexpfs;

import java.io.BufferedReader;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Properties;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Runs the rules of a grammar file over a text. The file holds one rule a line,
 * <code>rule&lt;TAB&gt;confidence&lt;TAB&gt;type&lt;TAB&gt;java regex</code>; lines starting with
 * '#' and blank lines are skipped. Rules compile with UNICODE_CHARACTER_CLASS, so \b and \w
 * follow Unicode letters. Each match of each rule gives one InputFeatureStructure.
 * Once launched, the interpreter is read-only and can be shared by threads.
 */
public final class GrammarInterpreter {

	private static final Logger LOGGER = LogManager.getLogger(GrammarInterpreter.class);

	/** Finds the named groups s&lt;n&gt; in a rule's regex. */
	private static final Pattern SLOT = Pattern.compile("\\(\\?<s(\\d+)>");

	private List<Rule> _rules = Collections.emptyList();

	public GrammarInterpreter() {
	}

	/**
	 * Loads the grammar named by the property CascadedGrammarFile, read in the CharacterSet
	 * encoding (UTF-8 when not set).
	 *
	 * @return false when the file is missing or unreadable, or a rule is malformed or does
	 *         not compile (any grammar loaded before is then kept)
	 */
	public boolean launch(Properties properties) {
		String file = properties.getProperty("CascadedGrammarFile");
		if (file == null)
			return false;
		List<Rule> rules = new ArrayList<>();
		try (BufferedReader br = Files.newBufferedReader(Paths.get(file),
				Charset.forName(properties.getProperty("CharacterSet", "UTF-8")))) {
			String line;
			while ((line = br.readLine()) != null) {
				if (line.trim().isEmpty() || line.trim().startsWith("#"))
					continue;
				String[] f = line.split("\t", 4);
				if (f.length < 4 || f[0].isEmpty() || f[3].isEmpty()) {
					LOGGER.warn("malformed rule [{}] in [{}]", line, file);
					return false;
				}
				Pattern p = Pattern.compile(f[3], Pattern.UNICODE_CHARACTER_CLASS);
				rules.add(new Rule(f[0], f[1], f[2], p));
			}
		} catch (Exception ex) { // IOException, bad charset, PatternSyntaxException
			LOGGER.warn("cannot launch grammar [{}]: {}", file, ex.toString());
			return false;
		}
		_rules = rules;
		return true;
	}

	/**
	 * @return every non-empty match of every rule, ordered by start offset (rule order on ties)
	 */
	public InputFSDArrayList applyOnText(char[] text) {
		String s = new String(text);
		List<InputFeatureStructure> result = new ArrayList<>();
		for (Rule r : _rules) {
			Matcher m = r._pattern.matcher(s);
			while (m.find())
				if (m.end() > m.start())
					result.add(r.toFS(m));
		}
		Collections.sort(result, Comparator.comparingInt(InputFeatureStructure::getStart));
		return new InputFSDArrayList(result);
	}

	/**
	 * Same as applyOnText, and logs each match.
	 */
	public InputFSDArrayList applyToTextDebug(char[] text) {
		InputFSDArrayList result = applyOnText(text);
		InputFSArrayList flat = result.convertToFlatList();
		for (int i = 0; i < flat.size(); i++)
			LOGGER.info("match {}", flat.get(i));
		return result;
	}

	/** One compiled grammar line. */
	private static final class Rule {

		private final String[] _fixed;
		private final Pattern _pattern;
		private final Integer[] _slots; // n of each group s<n> found in the regex
		private final int _size;

		private Rule(String name, String confidence, String type, Pattern pattern) {
			_fixed = new String[] { name, confidence, type };
			_pattern = pattern;
			TreeSet<Integer> slots = new TreeSet<>();
			Matcher m = SLOT.matcher(pattern.pattern());
			while (m.find())
				slots.add(Integer.valueOf(m.group(1)));
			_slots = slots.toArray(new Integer[0]);
			_size = Math.max(4, slots.isEmpty() ? 0 : slots.last() + 1);
		}

		/** Slot 3 falls back to the whole match when s3 is absent or did not participate. */
		private InputFeatureStructure toFS(Matcher m) {
			String[] values = new String[_size];
			System.arraycopy(_fixed, 0, values, 0, 3);
			for (Integer n : _slots) {
				if (n < 3)
					continue;
				try {
					values[n] = m.group("s" + n);
				} catch (IllegalArgumentException ex) { // found by the scan but not a group
				}
			}
			if (values[3] == null)
				values[3] = m.group();
			return new InputFeatureStructure(m.start(), m.end() - 1, values);
		}
	}
}
