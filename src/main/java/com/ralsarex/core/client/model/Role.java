/*
 * Enumerates four message roles: system, user, assistant and tool.
 */
package com.ralsarex.core.client.model;

public enum Role {
    SYSTEM,
    USER,
    ASSISTANT,
    TOOL
}
