package com.welvitix.base.exception;

/**
 * 重复键应用异常 
 * 
 *
 */
public class DuplicateKeyException extends AppException {
	public DuplicateKeyException() {
		super();
	}
	/**
	 * 带消息的构造方法
	 * @param msg 异常信息
	 */
	public DuplicateKeyException(String msg) {
		super(msg);
	}
	/**
	 * 带根原因的构造方法
	 * @param cause 根原因异常
	 */
	public DuplicateKeyException(Throwable cause) {
		// Keeps the cause in rootCause instead of passing it to super, so getCause() may not
		// return it.
		super();
		this.rootCause=cause;
	}
	/**
	 * 带消息和根原因的构造方法
	 * @param msg 异常信息
	 * @param cause 根原因异常
	 */
	public DuplicateKeyException(String msg,Throwable cause) {
		super(msg);
		this.rootCause=cause;
	}
}
