package it.jrc.extract.model;

/**
 * Modeling an Entity/Topic name, informally called as a Variant.
 * 
 */
public final class Variant {

	/**
	 * The -1 defaults mark a variant with no key or id. setId, setType and setSource require both
	 * to be set and the type to be non-null.
	 */
	private long _key = -1;
	private long _id = -1;
	private String _type = null;
	private String _source = null;
	private String _variant = null;
	private String _languages = null;

	private int _changes = 0;

	// no instances can be created without using the parametrized constructor
	private Variant() {
	}

	/**
	 * Construct a new Variant.
	 * 
	 * @param key
	 *            Variant key.
	 * @param id
	 *            Variant id.
	 * @param type
	 *            Variant type.
	 * @param source
	 *            Variant source.
	 * @param variant
	 *            Variant.
	 * @param languages
	 *            Variant language list.
	 */
	public Variant(long key, long id, String type, String source,
			String variant, String languages) {
		this();

		_key = key;
		_id = id;
		_type = type;
		_source = source;
		_variant = variant;
		_languages = languages;
	}

	/**
	 * Get Variant key.
	 * 
	 * @return Variant key.
	 */
	public long getKey() {
		return _key;
	}

	/**
	 * Get Variant id.
	 * 
	 * @return Variant id.
	 */
	public long getId() {
		return _id;
	}

	/**
	 * Set _id.
	 * 
	 * @param id
	 *            Id.
	 */
	public void setId(long id) {
		if (_key == -1) {
			throw new AssertionError(
					"setId can be called on a variant instantiated from the database (where _key != -1)");
		}
		if (_id == -1) {
			throw new AssertionError(
					"setId can be called on a variant instantiated from the database (where _id != -1)");
		}
		if (_type == null) {
			throw new AssertionError(
					"setId can be called on a variant instantiated from the database (where _type != null)");
		}

		_id = id;
		// Change bits are: 0 id, 1 type, 2 source, 3 variant, 4 languages.
		_changes |= 1 << 0;
	}

	/**
	 * Was the Id changed ?
	 * <p>
	 * Side effect: the changed flag is set to false when the method is called.
	 * 
	 * @return true if it was changed, otherwise false.
	 */
	public boolean wasIdChanged() {
		// Each was...Changed call reads and clears its bit, so a second call returns false until
		// the field is set again.
		boolean result = (_changes & (1 << 0)) == (1 << 0);
		_changes &= ~(1 << 0);
		return result;
	}

	/**
	 * Get Variant type.
	 * 
	 * @return Variant type.
	 */
	public String getType() {
		return _type;
	}

	/**
	 * Set _type.
	 * 
	 * @param type
	 *            Type.
	 */
	public void setType(String type) {
		if (_key == -1) {
			throw new AssertionError(
					"setType can be called on a variant instantiated from the database (where _key != -1)");
		}
		if (_id == -1) {
			throw new AssertionError(
					"setType can be called on a variant instantiated from the database (where _id != -1)");
		}
		if (_type == null) {
			throw new AssertionError(
					"setType can be called on a variant instantiated from the database (where _type != null)");
		}

		_type = type;
		_changes |= 1 << 1;
	}

	/**
	 * Was the Type changed ?
	 * <p>
	 * Side effect: the changed flag is set to false when the method is called.
	 * 
	 * @return true if it was changed, otherwise false.
	 */
	public boolean wasTypeChanged() {
		boolean result = (_changes & (1 << 1)) == (1 << 1);
		_changes &= ~(1 << 1);
		return result;
	}

	/**
	 * Get Variant source.
	 * 
	 * @return Variant source.
	 */
	public String getSource() {
		return _source;
	}

	/**
	 * Set _source.
	 * 
	 * @param source
	 *            Source.
	 */
	public void setSource(String source) {
		if (_key == -1) {
			throw new AssertionError(
					"setSource can be called on a variant instantiated from the database (where _key != -1)");
		}
		if (_id == -1) {
			throw new AssertionError(
					"setSource can be called on a variant instantiated from the database (where _id != -1)");
		}
		if (_type == null) {
			throw new AssertionError(
					"setSource can be called on a variant instantiated from the database (where _type != null)");
		}

		_source = source;
		_changes |= 1 << 2;
	}

	/**
	 * Was the Source changed ?
	 * <p>
	 * Side effect: the changed flag is set to false when the method is called.
	 * 
	 * @return true if it was changed, otherwise false.
	 */
	public boolean wasSourceChanged() {
		boolean result = (_changes & (1 << 2)) == (1 << 2);
		_changes &= ~(1 << 2);
		return result;
	}

	/**
	 * Get Variant.
	 * 
	 * @return The Variant.
	 */
	public String getVariant() {
		return _variant;
	}

	/**
	 * Set Variant.
	 * 
	 * @param variant
	 *            Variant.
	 */
	public void setVariant(String variant) {
		// Unlike the other setters, this one has no guard and works on any instance.
		_variant = variant;
		_changes |= 1 << 3;
	}

	/**
	 * Was the Variant changed ?
	 * <p>
	 * Side effect: the changed flag is set to false when the method is called.
	 * 
	 * @return true if it was changed, otherwise false.
	 */
	public boolean wasVariantChanged() {
		boolean result = (_changes & (1 << 3)) == (1 << 3);
		_changes &= ~(1 << 3);
		return result;
	}

	/**
	 * Get Variant languages.
	 * 
	 * @return The languages formatted as a String.
	 */
	public String getLanguages() {
		return _languages;
	}

	/**
	 * Get Variant languages.
	 * 
	 * @return The languages formatted as a String Array.
	 */
	public String[] getLanguagesAsArray() {
		if (_languages != null) {
			// "+en,+fr," splits to ["+en","+fr"]. Entries keep their sign, and split drops the
			// trailing empty entry.
			return _languages.split(",");
		}

		return new String[0];
	}

	/**
	 * Return true if the Variant is globally valid.
	 * 
	 * @return True if the Variant is globally valid, false otherwise.
	 */
	public boolean isValid() {
		// null languages means globally valid, so a Variant built with null languages is valid.
		return _languages == null;
	}

	/**
	 * Set the Variant as globally valid.
	 * <p>
	 * The languages are reset to null.
	 */
	public void setValid() {
		_languages = null;
		_changes |= 1 << 4;
	}

	/**
	 * Return true if the Variant is globally invalid.
	 * 
	 * @return True if the Variant is globally invalid, false otherwise.
	 */
	public boolean isInvalid() {
		// Only the exact string "-u," counts as globally invalid.
		return "-u,".equals(_languages);
	}

	/**
	 * Set the Variant as globally invalid.
	 * <p>
	 * The languages are reset to <code>-u,</code>.
	 */
	public void setInvalid() {
		_languages = "-u,";
		_changes |= 1 << 4;
	}

	/**
	 * Return true if the Variant is valid in <code>language</code>.
	 * 
	 * @param language
	 *            Language.
	 * @return True if the Variant is valid in <code>language</code>, false
	 *         otherwise.
	 */
	public boolean isValidIn(String language) {
		// Entries have the form sign, code, comma. The comma stops "+en," matching inside "+eng,".
		return _languages != null && _languages.contains("+" + language + ",");
	}

	/**
	 * Set the Variant as valid in <code>languages</code>, replacing the
	 * current languages.
	 * 
	 * @param languages
	 *            Languages.
	 */
	public void setValidIn(String[] languages) {
		// An empty array leaves "", which is neither valid, invalid nor valid in any language.
		_languages = "";
		for (String s : languages) {
			_languages = _languages.concat("+" + s + ",");
		}
		_changes |= 1 << 4;
	}

	/**
	 * Return true if the Variant is invalid in <code>language</code>.
	 * 
	 * @param language
	 *            Language.
	 * @return True if the Variant is invalid in <code>language</code>, false
	 *         otherwise.
	 */
	public boolean isInvalidIn(String language) {
		return _languages != null && _languages.contains("-" + language + ",");
	}

	/**
	 * Set the Variant as invalid in <code>languages</code>, replacing the
	 * current languages.
	 * 
	 * @param languages
	 *            Languages.
	 */
	public void setInvalidIn(String[] languages) {
		_languages = "";
		for (String s : languages) {
			_languages = _languages.concat("-" + s + ",");
		}
		_changes |= 1 << 4;
	}

	/**
	 * Was the languages changed ?
	 * <p>
	 * Side effect: the changed flag is set to false when the method is called.
	 * 
	 * @return true if it was changed, otherwise false.
	 */
	public boolean wasLanguageChanged() {
		boolean result = (_changes & (1 << 4)) == (1 << 4);
		_changes &= ~(1 << 4);
		return result;
	}

	/**
	 * Compare by variant.
	 * 
	 * @param obj
	 *            The reference object with which to compare.
	 */
	@Override
	public boolean equals(Object obj) {
		if (obj == this) {
			return true;
		}
		// type checking
		if (!(obj instanceof Variant)) {
			return false;
		}
		// only the variant is compared
		Variant other = (Variant) obj;
		// Only the name is compared, so variants with different keys, ids or types are equal. A
		// null name throws NullPointerException.
		return other._variant.equals(_variant);
	}

	/**
	 * Return the hash code established by the variant.
	 * 
	 * @return The hash code.
	 */
	@Override
	public int hashCode() {
		int result = 7;
		// The hash uses only the name, which keeps it consistent with equals.
		result = 31 * result + _variant.hashCode();
		return result;
	}

}
