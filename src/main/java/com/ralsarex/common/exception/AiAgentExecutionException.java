package com.ralsarex.common.exception;

/**
 * Checked subtype of RalsaRexException that adds no state beyond message and cause.
 */
public class AiAgentExecutionException extends RalsaRexException {
    public AiAgentExecutionException(String message) {
        super(message);
    }
    public AiAgentExecutionException(String message, Throwable cause) {
        super(message, cause);
    }
}
