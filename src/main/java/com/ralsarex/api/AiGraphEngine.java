package com.ralsarex.api;

import com.ralsarex.common.exception.AiAgentExecutionException;

import java.util.Map;

/**
 * Picks the next node of a graph agent.
 */
public interface AiGraphEngine {

    /**
     * Returns the name of the node to run next, or null to end the graph.
     */
    String determineNextNode(Object currentState, Map<String, ?> availableNodes, AiInvocationContext<?> context)
            throws AiAgentExecutionException;
}
