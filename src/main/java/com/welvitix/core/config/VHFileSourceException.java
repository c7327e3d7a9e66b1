package com.welvitix.core.config;

/**
 * A file met in a VHFileSource walk could not be handled.
 */
public class VHFileSourceException extends Exception {

    public VHFileSourceException(String message, Throwable cause) {
        super(message, cause);
    }
}
