/*
 * A stand-in for the org.wipo.stringSim library, which no package registry
 * serves here. Written from its callers (VariantNormalize): only the members
 * they use.
 */
package org.wipo.stringSim;

import info.debatty.java.stringsimilarity.CharacterSubstitutionInterface;
import info.debatty.java.stringsimilarity.WeightedLevenshtein;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.util.HashMap;
import java.util.Map;

/**
 * String similarity from a weighted Levenshtein distance.
 * <p>
 * Substituting a character with another costs what the matrix file says, 1
 * for a pair it does not list; inserting or deleting a character costs 1.
 * 
 */
public final class Distance {

	/**
	 * Substitution costs keyed by the pair "ab", meaning a replaced by b.
	 */
	private Map<String, Double> _costs = new HashMap<String, Double>();
	private WeightedLevenshtein _levenshtein;

	/**
	 * Construct a new Distance.
	 * 
	 * @param matrixfile
	 *            Matrix file: <code>a&lt;TAB&gt;b&lt;TAB&gt;cost</code> lines in
	 *            UTF-8, blank lines skipped. A line gives the cost of
	 *            replacing a by b only, so a matrix may be asymmetric.
	 * @throws UncheckedIOException
	 *             If the file cannot be read.
	 * @throws IllegalArgumentException
	 *             If a line is not a character, a character and a cost.
	 */
	public Distance(String matrixfile) {
		try {
			BufferedReader br = new BufferedReader(new InputStreamReader(
					new FileInputStream(matrixfile), "UTF-8"));
			try {
				String line;
				int number = 0;
				while ((line = br.readLine()) != null) {
					number++;
					if (line.trim().isEmpty()) {
						continue;
					}
					String[] a = line.split("\t");
					if (a.length != 3 || a[0].length() != 1 || a[1].length() != 1) {
						throw new IllegalArgumentException("[" + matrixfile
								+ "] line #[" + number + "] is not a<TAB>b<TAB>cost");
					}
					_costs.put(a[0] + a[1], Double.valueOf(a[2].trim()));
				}
			} finally {
				br.close();
			}
		} catch (IOException ioex) {
			throw new UncheckedIOException("cannot read [" + matrixfile + "]", ioex);
		}

		_levenshtein = new WeightedLevenshtein(new CharacterSubstitutionInterface() {
			@Override
			public double cost(char c1, char c2) {
				Double result = _costs.get(new String(new char[] { c1, c2 }));
				return result == null ? 1d : result;
			}
		});
	}

	/**
	 * Similarity of <code>a</code> to <code>b</code>: 1 - distance / the
	 * longer length, within [0, 1]; 1 for equal strings.
	 * 
	 * @param a
	 *            String whose characters are replaced.
	 * @param b
	 *            String whose characters replace them.
	 * @return Similarity.
	 */
	public float LDsimpbp(String a, String b) {
		int length = Math.max(a.length(), b.length());
		if (length == 0) {
			return 1f;
		}
		double result = 1d - _levenshtein.distance(a, b) / length;

		// costs above 1 could make the distance exceed the longer length
		return (float) Math.min(1d, Math.max(0d, result));
	}

}
