package com.ralsarex.common.exception;

/**
 * Checked subtype of RalsaRexException that adds no state beyond message and cause.
 */
public class AiGraphValidationException extends RalsaRexException {
    public AiGraphValidationException(String message) {
        super(message);
    }
    public AiGraphValidationException(String message, Throwable cause) {
        super(message, cause);
    }
}
