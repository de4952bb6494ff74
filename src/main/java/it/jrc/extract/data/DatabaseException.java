package it.jrc.extract.data;

/**
 * Checked exception of the variant data stores.
 * 
 */
public final class DatabaseException extends Exception {

	/**
	 * Construct a new DatabaseException.
	 * 
	 * @param message
	 *            Message.
	 */
	public DatabaseException(String message) {
		super(message);
	}

	/**
	 * Construct a new DatabaseException.
	 * 
	 * @param cause
	 *            Cause.
	 */
	public DatabaseException(Throwable cause) {
		super(cause);
	}

	/**
	 * Construct a new DatabaseException.
	 * 
	 * @param message
	 *            Message.
	 * @param cause
	 *            Cause.
	 */
	public DatabaseException(String message, Throwable cause) {
		super(message, cause);
	}

	private static final long serialVersionUID = 1L;

}
