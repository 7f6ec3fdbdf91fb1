package com.ralsarex.api;

/**
 * What the invocation cache holds: unit agent handlers and graph orchestrators alike.
 */
public interface AiAgentFilter {
}
