package com.welvitix.core.web;

/**
 * An operate or job failed; its message is what the request's error output shows.
 */
public class OperateException extends RuntimeException {

    public OperateException(String message) {
        super(message);
    }

    public OperateException(String message, Throwable cause) {
        super(message, cause);
    }
}
