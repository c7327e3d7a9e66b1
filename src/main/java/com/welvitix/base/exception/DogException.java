/*
 * Exception built with a message, which its constructor also prints to standard output.
 */
package com.welvitix.base.exception;

/**
 * 加密锁(DOG)认证异常
 *
 */
public class DogException extends AppException {

	private static final long serialVersionUID = 1L;
	
	/**
	 * 带消息的构造方法
	 * @param msg 异常信息
	 */
	public DogException(String msg){
		super(msg);
		System.out.println(msg);
	}
}
