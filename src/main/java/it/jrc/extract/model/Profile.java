package it.jrc.extract.model;

import java.util.List;

/**
 * Modeling an Entity or a Topic.
 * 
 */
public final class Profile {

	private List<Variant> _variants = null;

	// no instances can be created without using the parametrized constructor
	private Profile() {
	}

	/**
	 * Construct a new Profile.
	 * 
	 * @param variants
	 *            Variants.
	 */
	public Profile(List<Variant> variants) {
		this();
		// The list is stored as given and is not copied.
		_variants = variants;
	}

	/**
	 * Get Profile id.
	 * 
	 * @return Id.
	 */
	public long getId() {
		// the first variant holds the entire Profile id information
		return getCanonicalVariant().getId();
	}

	/**
	 * Get Profile type.
	 * 
	 * @return Type.
	 */
	public String getType() {
		// the first variant holds the entire Profile type information
		return getCanonicalVariant().getType();
	}

	/**
	 * Get the Profile Canonical Variant: the first Variant.
	 * 
	 * @return Canonical Variant.
	 */
	public Variant getCanonicalVariant() {
		// An empty list throws IndexOutOfBoundsException here, and so do getId and getType.
		return _variants.get(0);
	}

	/**
	 * Get the Variants of the Profile.
	 * 
	 * @return Variants.
	 */
	public List<Variant> getVariants() {
		return _variants;
	}

}
