/*
 * Pairs a model reply message with its prompt, completion and total token counts.
 */
package com.ralsarex.core.client.model;

public record Response(
    Message message,
    Usage usage
) {
    public record Usage(int promptTokens, int completionTokens, int totalTokens) {}
}
