/*
 * Holds one tool call: its id, type and a function name with an arguments string.
 */
package com.ralsarex.core.client.model;

public record ToolCall(
    String id,
    String type,
    FunctionCall function
) {
    public record FunctionCall(String name, String arguments) {}
}
