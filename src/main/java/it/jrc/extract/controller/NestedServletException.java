package it.jrc.extract.controller;

import javax.servlet.ServletException;

/**
 * A ServletException carrying the HTTP status to answer with.
 * 
 */
public final class NestedServletException extends ServletException {

	private int _statuscode;

	/**
	 * @param statuscode HTTP status sent to the client
	 * @param message message sent to the client
	 * @param cause cause, may be null
	 */
	public NestedServletException(int statuscode, String message, Throwable cause) {
		super(message, cause);
		_statuscode = statuscode;
	}

	/**
	 * @return HTTP status sent to the client
	 */
	public int getStatusCode() {
		return _statuscode;
	}

	private static final long serialVersionUID = 1L;

}
