/*
 * Loads a tab-separated variant file, either gzip-compressed or plain UTF-8, into an in-memory
 * list and answers key, canonical and type lookups from it. init must run before any lookup,
 * because every other method reads the list it builds. term drops the list, so later lookups fail
 * with a NullPointerException. Each stored variant's key equals its index in the list, so a lookup
 * by key is a direct get plus a consistency check.
 */
package it.jrc.extract.data;

import it.jrc.extract.model.Variant;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPInputStream;

/**
 * File connector.
 * 
 */
public final class VariantGzip implements MatchStore {

	private List<Variant> _lvariant;

	public void init(String gzipfile, boolean plain) throws DatabaseException {
		_lvariant = new ArrayList<Variant>();

		BufferedReader br = null;
		try {
			if (plain) {
				br = new BufferedReader(new InputStreamReader(
						new FileInputStream(gzipfile), "UTF-8"));
			} else {
				br = new BufferedReader(new InputStreamReader(
						new GZIPInputStream(new FileInputStream(gzipfile)),
						"UTF-8"));
			}
			// The first line is read and discarded as a header, so the loop starts at the first
			// group header.
			String line = br.readLine();

			// Keys run from 0 across all groups in the order names are first seen, so a variant's
			// key is also its list index.
			long key = 0;
			String[] lsline;
			while ((line = br.readLine()) != null) {
				// variant counter line
				lsline = line.split("\t");
				// # \t num \t gid
				if (!"#".equals(lsline[0])) {
					throw new DatabaseException("file format not as expected");
				}
				// A non-numeric count or group id is not caught here and surfaces as a
				// NumberFormatException rather than a DatabaseException.
				int count = Integer.parseInt(lsline[1]);
				String groupId = lsline[2];
				// variant lines
				List<String> lines = new ArrayList<String>();
				for (int i = 0; i < count; i++) {
					lines.add(br.readLine());
				}
				// variant map (variant name associated to variant object)
				Map<String, Variant> variantsByName = new LinkedHashMap<String, Variant>();
				for (String entryLine : lines) {
					lsline = entryLine.split("\t");
					// id \t type \t lang \t name
					// lang = u means the global valid or invalid
					String id = lsline[0];
					String type = lsline[1];
					String language = lsline[2];
					String variant = lsline[3];
					// global value
					if ("u".equals(language)) {
						// A second 'u' line for a name already seen in this group is rejected.
						if (variantsByName.get(variant) != null) {
							throw new DatabaseException(
									"file format not as expected");
						}
						Variant v = new Variant(-1, Integer.parseInt(groupId),
								type.toLowerCase(), "z", variant, null);
						variantsByName.put(variant, v);
						if ("0".equals(id)) {
							v.setInvalid();
						} else {
							v.setValid();
						}
					} else {
						Variant v = variantsByName.get(variant);
						if (v == null) {
							v = new Variant(-1, Integer.parseInt(groupId),
									type.toLowerCase(), "z", variant, null);
							variantsByName.put(variant, v);
						}
						// A per-language line appends its language to the array already held for
						// the name, then rewrites the whole list with this line's sign: minus when
						// the id is 0, plus otherwise.
						String[] languages = new String[v.getLanguagesAsArray().length + 1];
						System.arraycopy(v.getLanguagesAsArray(), 0, languages,
								0, v.getLanguagesAsArray().length);
						languages[languages.length - 1] = language;
						if ("0".equals(id)) {
							v.setInvalidIn(languages);
						} else {
							v.setValidIn(languages);
						}
					}
				}
				// store the variants and assign the keys
				for (Variant v : variantsByName.values()) {
					// Each distinct name is copied with the next key, and its id is the group id,
					// so all names in a group share one id.
					_lvariant.add(new Variant(key++, v.getId(), v.getType(), v
							.getSource(), v.getVariant(), v.getLanguages()));
				}
			}
			br.close();
		} catch (IOException ioex) {
			throw new DatabaseException(ioex);
		} finally {
			// Also closes the file when a malformed line or a read error ends the loading.
			if (br != null) {
				try { br.close(); } catch (IOException ioex) { }
			}
		}
	}

	public void term() throws DatabaseException {
		_lvariant = null;
	}

	public int numVariants() throws DatabaseException {
		return _lvariant.size();
	}

	public Variant getVariantByKey(long key) throws DatabaseException {
		int i = (int) key;

		if (i < 0 || i >= _lvariant.size()) {
			return null;
		}

		Variant result = _lvariant.get(i);
		if (result == null) {
			return null;
		}
		if (result.getKey() != key) {
			// should not happen..
			throw new AssertionError();
		}

		return result;
	}

	@Override
	public Variant getCanonicalVariantByKey(long key) throws DatabaseException {
		int i = (int) key;

		if (i < 0 || i >= _lvariant.size()) {
			return null;
		}

		Variant variant = _lvariant.get(i);
		if (variant == null) {
			return null;
		}
		if (variant.getKey() != key) {
			// should not happen..
			throw new AssertionError();
		}

		// walk back to the first variant with the same id, skipping id 0
		Variant result = variant;
		// Walks backwards while ids match and steps over entries with id 0. For example, keys 2 to
		// 5 with ids 6, 7, 7, 7 make key 5 resolve to key 3, because the walk stops at id 6.
		while (i > 0) {
			i--;
			Variant other = _lvariant.get(i);
			if (variant.getId() == other.getId()) {
				result = other;
			} else {
				if (0L != other.getId()) {
					break;
				}
			}
		}

		// The returned copy has '+' turned into spaces and carries no languages.
		return new Variant(result.getKey(), result.getId(), result.getType(), result.getSource(),
				result.getVariant().replace('+', ' '), null);
	}

	@Override
	public List<Variant> getVariantsByType(String type)
			throws DatabaseException {
		List<Variant> result = new ArrayList<Variant>();

		// init stores types lowercased, so a query in uppercase matches nothing.
		for (Variant v : _lvariant) {
			if (type.equals(v.getType())) {
				result.add(v);
			}
		}

		return result;
	}

}
