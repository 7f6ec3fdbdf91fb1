package com.ralsarex.core.client.model;

import java.util.List;

/**
 * Represents the context of a prompt to be sent to the AI client.
 * This includes the system prompt, conversation history, and any tools available.
 *
 * @param systemPrompt The system-level instruction for the AI.
 * @param messages The list of messages in the conversation history.
 * @param tools Optional list of tools that the AI can use (Function Calling).
 */
public record PromptContext(
    String systemPrompt,
    List<Message> messages,
    List<Object> tools
) {
    // Constructor for prompts without tools
    public PromptContext(String systemPrompt, List<Message> messages) {
        // Passes null, not an empty list, for tools, so readers of tools must treat null as no
        // tools.
        this(systemPrompt, messages, null);
    }
}
