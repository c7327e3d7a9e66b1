/*
 * Checked exception whose two-argument constructor also records its cause in rootCause.
 */
package com.welvitix.base.exception;

/**
 * 应用异常(受检)
 *
 */
public class AppException extends Exception {

	private static final long serialVersionUID = 1L;

	/** 根原因异常 */
	protected Throwable rootCause;

	public AppException() {
		super();
	}

	public AppException(String msg) {
		super(msg);
	}

	public AppException(String msg, Throwable cause) {
		super(msg, cause);
		// The other constructors leave rootCause null.
		this.rootCause = cause;
	}
}
