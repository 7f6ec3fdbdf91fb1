package com.ralsarex.common.exception;

import java.util.List;

/**
 * Checked subtype of RalsaRexException for agents declared wrongly; the message lists every error
 * the scan found.
 */
public class AiScanException extends RalsaRexException {
    public AiScanException(List<String> errors) {
        super("Agent scan failed with " + errors.size() + " error(s):\n - " + String.join("\n - ", errors));
    }
}
