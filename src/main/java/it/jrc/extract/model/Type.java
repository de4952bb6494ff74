package it.jrc.extract.model;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamAsAttribute;
import com.thoughtworks.xstream.annotations.XStreamOmitField;

/**
 * Modeling a Variant type, e.g. person, organization or toponym.
 * <p>
 * Expression files hold it as <code>&lt;type id="p" description="person"/&gt;</code>.
 * 
 */
@XStreamAlias("type")
public final class Type {

	@XStreamAsAttribute
	@XStreamAlias("id")
	private String _id = null;
	@XStreamAsAttribute
	@XStreamAlias("description")
	private String _description = null;
	/**
	 * How variants of this type are normalized: 'd' through distance calculation. Not part of
	 * the expression files, so a Type read from them does not want distance.
	 */
	@XStreamOmitField
	private char _normalizing = '\0';

	// no instances can be created without using the parametrized constructor
	private Type() {
	}

	/**
	 * Construct a new Type that does not want distance.
	 * 
	 * @param id
	 *            Type id.
	 * @param description
	 *            Type description.
	 */
	public Type(String id, String description) {
		this();

		_id = id;
		_description = description;
	}

	/**
	 * Construct a new Type.
	 * 
	 * @param id
	 *            Type id.
	 * @param description
	 *            Type description.
	 * @param normalizing
	 *            Normalizing: 'd' for distance calculation, another character
	 *            (e.g. 'm') otherwise.
	 */
	public Type(String id, String description, char normalizing) {
		this(id, description);

		_normalizing = normalizing;
	}

	/**
	 * Get Type id.
	 * 
	 * @return Id.
	 */
	public String getId() {
		return _id;
	}

	/**
	 * Get Type description.
	 * 
	 * @return Description.
	 */
	public String getDescription() {
		return _description;
	}

	/**
	 * Are variants of this Type normalized through distance calculation ?
	 * 
	 * @return true if normalizing is 'd', otherwise false.
	 */
	public boolean wantsDistance() {
		return _normalizing == 'd';
	}

	/**
	 * Compare by id.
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
		if (!(obj instanceof Type)) {
			return false;
		}
		// only the id is compared, so new Type(id, null) finds a Type in a List
		Type other = (Type) obj;
		return _id == null ? other._id == null : _id.equals(other._id);
	}

	/**
	 * Return the hash code established by the id.
	 * 
	 * @return The hash code.
	 */
	@Override
	public int hashCode() {
		int result = 7;
		result = 31 * result + (_id == null ? 0 : _id.hashCode());
		return result;
	}

}
