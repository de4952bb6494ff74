package it.jrc.extract.data;

import it.jrc.extract.model.Variant;

import java.util.List;

/**
 * Match Data Store.
 * 
 */
public interface MatchStore {

	/**
	 * Get the canonical variant of the profile holding the variant with
	 * <code>key</code>.
	 * 
	 * @param key
	 *            Key.
	 * @return Canonical Variant, or null if there is no variant with this key.
	 * @throws DatabaseException
	 */
	Variant getCanonicalVariantByKey(long key) throws DatabaseException;

	/**
	 * Get variants of <code>type</code>.
	 * 
	 * @param type
	 *            Type.
	 * @return Variants.
	 * @throws DatabaseException
	 */
	List<Variant> getVariantsByType(String type) throws DatabaseException;

}
