package com.ralsarex.api;

import java.util.List;

/**
 * What a scan of a proxied interface found: the agents and the errors.
 */
public interface AiScanResult {

    AgentInvocationCache<AiAgentFilter> getInvocationCache();

    boolean hasErrors();

    List<String> getErrors();
}
