package com.ralsarex.core.client.model;

import java.util.List;

/**
 * One message of a conversation.
 *
 * @param role       who sent it
 * @param content    its text, or null
 * @param toolCalls  the tools the model asked to call, or null
 * @param toolCallId the id of the tool call a TOOL message answers, or null
 * @param inlineData binary data such as an image or audio, or null
 * @param mimeType   the mime type of inlineData
 */
public record Message(
    Role role,
    String content,
    List<ToolCall> toolCalls,
    String toolCallId,
    byte[] inlineData,
    String mimeType
) {
    // Constructor for plain text messages
    public Message(Role role, String content) {
        this(role, content, null, null, null, null);
    }
}
