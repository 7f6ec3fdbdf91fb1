package com.ralsarex.api;

import java.util.Map;

/**
 * A graph agent that runs its nodes in the order a model picks.
 *
 * @param <R> the type of the graph's result
 */
public interface AiGraphBehaviorOrchestrator<R> extends AiAgentFilter {

    /**
     * Runs the graph for one call of a proxied method and returns the method's result.
     *
     * @param nodeResources what the nodes may use, the target under its simple class name
     * @param ctx           the call's context
     */
    R orchestrateGraph(Map<String, Object> nodeResources, AiInvocationContext<Object> ctx) throws Exception;
}
