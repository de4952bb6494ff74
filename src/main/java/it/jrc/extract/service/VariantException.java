package it.jrc.extract.service;

/**
 * Checked exception of the variant services (guessing, normalization, expression matching).
 * 
 */
public final class VariantException extends Exception {

	/**
	 * Construct a new VariantException.
	 * 
	 * @param message
	 *            Message.
	 */
	public VariantException(String message) {
		super(message);
	}

	/**
	 * Construct a new VariantException.
	 * 
	 * @param cause
	 *            Cause.
	 */
	public VariantException(Throwable cause) {
		super(cause);
	}

	/**
	 * Construct a new VariantException.
	 * 
	 * @param message
	 *            Message.
	 * @param cause
	 *            Cause.
	 */
	public VariantException(String message, Throwable cause) {
		super(message, cause);
	}

	private static final long serialVersionUID = 1L;

}
