package com.ralsarex.agent.core;

import com.ralsarex.api.AiGraphBehaviorOrchestrator;
import com.ralsarex.api.AiGraphEngine;
import com.ralsarex.api.AiInvocationContext;
import com.ralsarex.core.engine.runtime.executor.graph.GraphEngine;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Base class of graph agents. A subclass adds its nodes in its no-arg constructor (the scanner
 * builds it), builds the initial state from the call's input and makes the result of the final
 * state. The model picks each next node from the state; the graph ends when it names no node.
 *
 * @param <S> the state the nodes work on; the model sees it as JSON
 * @param <I> the input, the first argument of the call (null when it has none)
 * @param <R> the result, the proxied method's return value
 */
public abstract class AbstractGraphAgent<S, I, R> implements AiGraphBehaviorOrchestrator<R> {

    /**
     * One step of the graph.
     */
    @FunctionalInterface
    public interface Node<S> {
        /**
         * Runs on the state and returns the next one; the target is in the resources under its
         * simple class name.
         */
        S run(S state, Map<String, Object> nodeResources) throws Exception;
    }

    private final AiGraphEngine graphEngine = new GraphEngine();
    private final Map<String, Node<S>> nodes = new LinkedHashMap<>();

    protected void addNode(String name, Node<S> node) {
        nodes.put(name, node);
    }

    protected abstract S initialState(I input);

    protected abstract R result(S finalState);

    @Override
    @SuppressWarnings("unchecked")
    public R orchestrateGraph(Map<String, Object> nodeResources, AiInvocationContext<Object> ctx) throws Exception {
        Object[] args = ctx.getArgs();
        S state = initialState(args != null && args.length > 0 ? (I) args[0] : null);
        String next;
        while ((next = graphEngine.determineNextNode(state, nodes, ctx)) != null) {
            state = nodes.get(next).run(state, nodeResources);
        }
        return result(state);
    }
}
