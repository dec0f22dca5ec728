package com.cisco.ctc.core;

/**
 * A download area or future-proofing failure.
 */
public class CoreException extends Exception {
    public CoreException(String message) {
        super(message);
    }
}
