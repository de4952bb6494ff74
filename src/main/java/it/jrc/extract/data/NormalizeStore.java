package it.jrc.extract.data;

import it.jrc.extract.model.Type;
import it.jrc.extract.model.Variant;

import java.util.List;

/**
 * Normalization Data Store.
 * 
 */
public interface NormalizeStore {

	/**
	 * Get wildcard single operator.
	 * 
	 * @return Wildcard single operator.
	 */
	String getWildcardSingleOperator();

	/**
	 * Get wildcard multiple operator.
	 * 
	 * @return Wildcard multiple operator.
	 */
	String getWildcardMultipleOperator();

	/**
	 * Get fuzzy operator.
	 * 
	 * @return Fuzzy operator.
	 */
	String getFuzzyOperator();

	/**
	 * Get signatures.
	 * 
	 * @param variant
	 *            Variant.
	 * @return Signatures.
	 */
	List<String> getSignatures(String variant);

	/**
	 * Get variants of the variant signature.
	 * 
	 * @param signature
	 *            Signature.
	 * @return Variants.
	 * @throws DatabaseException
	 */
	List<Variant> getVariantsByVariantSignature(String signature)
			throws DatabaseException;

	/**
	 * Look up <code>type</code>, <code>variant</code> in the database.
	 * 
	 * @param type
	 *            Type.
	 * @param variant
	 *            Variant.
	 * @return The variant, or null if the variant does not exists.
	 * @throws DatabaseException
	 */
	Variant hasVariant(String type, String variant) throws DatabaseException;

	/**
	 * Store <code>variant</code>.
	 * 
	 * @param id
	 *            Id.
	 * @param type
	 *            Type.
	 * @param source
	 *            Source.
	 * @param variant
	 *            Variant.
	 * @return A Long Array containing (key, gid).
	 * @throws DatabaseException
	 */
	long[] store(long id, String type, String source, String variant)
			throws DatabaseException;

	/**
	 * Get types in the Database Store.
	 * 
	 * @return Types.
	 * @throws DatabaseException
	 */
	List<Type> getTypes() throws DatabaseException;

}
