/*
 * Unchecked exception built from a message, a message and cause, or a cause alone; in the last
 * case the message comes from the cause.
 */
package com.welvitix.base.exception;

/**
 * 系统异常(非受检)
 *
 */
public class SysException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public SysException(String msg) {
		super(msg);
	}

	public SysException(String msg, Throwable cause) {
		super(msg, cause);
	}

	public SysException(Throwable cause) {
		super(cause);
	}
}
