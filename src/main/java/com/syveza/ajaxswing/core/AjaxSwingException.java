package com.syveza.ajaxswing.core;

/**
 * The unchecked exception of AjaxSwing; it also crosses RMI from agent JVMs to the router.
 */
public class AjaxSwingException extends RuntimeException {
	private static final long serialVersionUID = 1L;

	/** False for expected conditions such as a reached client or application limit. */
	private boolean internalError = true;

	public AjaxSwingException(String message) {
		super(message);
	}

	public AjaxSwingException(String message, Throwable cause) {
		super(message, cause);
	}

	/**
	 * The message-only and cause constructors leave internalError true; only this one can mark an
	 * expected condition.
	 */
	public AjaxSwingException(String message, boolean internalError) {
		super(message);
		this.internalError = internalError;
	}
}
