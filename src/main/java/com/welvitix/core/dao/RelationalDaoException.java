package com.welvitix.core.dao;

/**
 * A relational call failed; unchecked, so operates and jobs pass it on to the request's error
 * output.
 */
public class RelationalDaoException extends RuntimeException {

    public RelationalDaoException(String message, Throwable cause) {
        super(message, cause);
    }
}
