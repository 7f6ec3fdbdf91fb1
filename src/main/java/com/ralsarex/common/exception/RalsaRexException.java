/*
 * Checked base exception whose message and cause constructors the exception subtypes in this
 * package reuse.
 */
package com.ralsarex.common.exception;

public class RalsaRexException extends Exception {
    public RalsaRexException(String message) {
        super(message);
    }

    public RalsaRexException(String message, Throwable cause) {
        super(message, cause);
    }
}
