package it.jrc.extract.tools;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Computing Variant signatures: one signature per word, e.g.
 * <code>Karl Theodor Freiherr zu Guttenberg</code> gives
 * <code>krl thdr frhr z gtnbrg</code>.
 * <p>
 * Words are split at every character that is neither a letter nor a digit. A
 * word's signature is the word lower cased, with the replacements of the
 * <b>signature</b> file applied, each run of the same letter kept once and the
 * vowels a, e, i, o, u dropped. A word left empty gives no signature.
 * 
 */
public final class SignatureHelper {

	/**
	 * Replacements as {from, to} pairs, applied in the order of the file.
	 */
	private List<String[]> _replacements = new ArrayList<String[]>();

	// no instances can be created without using the parametrized constructor
	private SignatureHelper() {
	}

	/**
	 * Construct a new SignatureHelper.
	 * 
	 * @param ponderationpath
	 *            Ponderation folder, holding the <b>signature</b> file:
	 *            <code>from=to</code> lines in UTF-8 (e.g. <code>ü=u</code>),
	 *            blank and # lines skipped.
	 * @throws IOException
	 *             If the file cannot be read or has a line without '='.
	 */
	public SignatureHelper(String ponderationpath) throws IOException {
		this();

		File file = new File(ponderationpath, "signature");
		BufferedReader br = new BufferedReader(new InputStreamReader(
				new FileInputStream(file), "UTF-8"));
		try {
			String line;
			int number = 0;
			while ((line = br.readLine()) != null) {
				number++;
				// words hold no white space, so trimming loses nothing
				line = line.trim();
				if (line.isEmpty() || line.startsWith("#")) {
					continue;
				}
				int i = line.indexOf('=');
				if (i < 1) {
					throw new IOException("[" + file + "] line #[" + number
							+ "] is not from=to");
				}
				// words are lower cased before the replacements
				_replacements.add(new String[] {
						line.substring(0, i).toLowerCase(Locale.ROOT),
						line.substring(i + 1) });
			}
		} finally {
			br.close();
		}
	}

	/**
	 * Get the signatures of <code>variant</code>, one per word.
	 * 
	 * @param variant
	 *            Variant.
	 * @return Signatures, empty if no word gives one.
	 */
	public List<String> getSignatures(String variant) {
		List<String> result = new ArrayList<String>();

		int begin = 0;
		for (int i = 0; i <= variant.length(); i++) {
			if (i == variant.length()
					|| !Character.isLetterOrDigit(variant.charAt(i))) {
				if (i > begin) {
					String signature = toSignature(variant.substring(begin, i));
					if (!signature.isEmpty()) {
						result.add(signature);
					}
				}
				begin = i + 1;
			}
		}

		return result;
	}

	/**
	 * Get the signature of <code>variant</code>: its signatures in plain form.
	 * 
	 * @param variant
	 *            Variant.
	 * @return Signature, empty if no word gives one.
	 */
	public String getSignature(String variant) {
		return toPlain(getSignatures(variant));
	}

	/**
	 * Get the plain form of <code>signatures</code>: joined by single spaces.
	 * 
	 * @param signatures
	 *            Signatures.
	 * @return Plain signature.
	 */
	public static String toPlain(List<String> signatures) {
		return String.join(" ", signatures);
	}

	private String toSignature(String word) {
		String s = word.toLowerCase(Locale.ROOT);
		for (String[] r : _replacements) {
			s = s.replace(r[0], r[1]);
		}

		// Runs of a letter collapse before the vowels go, so "lola" gives
		// "ll", not "l". Runs of a digit are kept: "1100" stays "1100".
		StringBuilder sb = new StringBuilder(s.length());
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			if (i > 0 && c == s.charAt(i - 1) && Character.isLetter(c)) {
				continue;
			}
			if ("aeiou".indexOf(c) == -1) {
				sb.append(c);
			}
		}

		return sb.toString();
	}

}
