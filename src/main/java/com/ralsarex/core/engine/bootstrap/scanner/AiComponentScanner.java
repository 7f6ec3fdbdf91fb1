package com.ralsarex.core.engine.bootstrap.scanner;

import com.ralsarex.agent.annotation.AiGraphAgent;
import com.ralsarex.agent.annotation.AiNode;
import com.ralsarex.agent.annotation.AiUnitAgent;
import com.ralsarex.agent.core.AbstractGraphAgent;
import com.ralsarex.agent.core.AbstractUnitAgent;
import com.ralsarex.agent.enumeration.AiExecutePhase;
import com.ralsarex.api.AiGraphBehaviorOrchestrator;
import com.ralsarex.api.AiScanResult;
import com.ralsarex.api.AiUnitAgentHandler;
import com.ralsarex.common.exception.RalsaRexException;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Scans methods within an AI service interface for agent-related annotations.
 * It identifies methods annotated with {@link AiNode} for graph-based agents
 * and {@link AiUnitAgent} for unit-based agents.
 *
 * A graph agent is registered for every method of the interface in the {@code ALL}
 * execution phase; unit agents are registered for their configured execution phase.
 *
 * If any invalid agent configuration is found (e.g., usage of
 * {@code @AiNode} on a non-@AiGraphAgent class), all errors are collected in
 * a {@link ScanResult} object.
 */
public class AiComponentScanner {

    /**
     * Scans the interface (and the target's class) for agent annotations, registers the agents
     * in the invocation cache and collects all validation errors in the returned result.
     */
    public AiScanResult scan(Object target, Class<?> interfaceClass) {
        ScanResult result = new ScanResult();
        // Set before the orchestrator is built, so it stays true even if construction fails and
        // step 2 then reports no @AiNode misuse.
        boolean hasGraphAgent = false;

        try {
            // 1. Scan @AiGraphAgent (class-level)
            AiGraphAgent[] aiGraphAgents = interfaceClass.getAnnotationsByType(AiGraphAgent.class);
            // The interface's annotation takes precedence; the target's class is consulted only
            // when the interface has none.
            if (aiGraphAgents.length == 0 && target != null) {
                aiGraphAgents = target.getClass().getAnnotationsByType(AiGraphAgent.class);
            }
            if (aiGraphAgents.length > 0) {
                hasGraphAgent = true;
                // With repeated annotations, only the last one is used.
                AiGraphAgent annotation = aiGraphAgents[aiGraphAgents.length - 1];
                Class<? extends AiGraphBehaviorOrchestrator<?>> agentClass = annotation.value();
                // One orchestrator instance is shared by every method of the interface; the class
                // needs a no-arg constructor.
                AbstractGraphAgent<Object, Object, Object> orchestrator = (AbstractGraphAgent<Object, Object, Object>) agentClass.getDeclaredConstructor().newInstance();
                for (Method method : interfaceClass.getMethods()) {
                    // Methods of one signature, such as one inherited from two interfaces, share a
                    // cache key, so the entry is removed first to keep put from throwing.
                    result.getInvocationCache().remove(method, AiExecutePhase.ALL);
                    result.getInvocationCache().put(method, AiExecutePhase.ALL, orchestrator);
                }
            }
        } catch (ReflectiveOperationException | SecurityException | RalsaRexException e) {
            // A failure here skips graph registration for the whole interface, but step 2 still
            // runs.
            result.addError("Failed to initialize Graph Agents for class '" + interfaceClass.getName() + "': " + e.getMessage());
        }

        // 2. Scan methods for @AiNode and @AiUnitAgent errors
        for (Method method : interfaceClass.getMethods()) {
            // The try is per method, so a failure is recorded and scanning moves on to the next
            // method.
            try {
                // 2.1 Scan @AiNode
                List<AiNode> aiNodes = new ArrayList<>();
                Collections.addAll(aiNodes, method.getAnnotationsByType(AiNode.class));
                if (!aiNodes.isEmpty()) {
                    // The error is recorded but the phase checks still run, so one method can
                    // yield several errors.
                    if (!hasGraphAgent) {
                        result.addError("Invalid @AiNode usage on method '" + interfaceClass.getName() + "#" + method.getName()
                                + "'. @AiNode can only be used in a class annotated with @AiGraphAgent.");
                    }
                    boolean hasAll = false;
                    Set<AiExecutePhase> phases = new HashSet<>();
                    boolean conflict = false;
                    for (AiNode node : aiNodes) {
                        AiExecutePhase phase = node.executePhase();
                        if (phase == AiExecutePhase.ALL) hasAll = true;
                        // add returns false when the same phase appears twice, which is a
                        // conflict.
                        if (!phases.add(phase)) {
                            conflict = true;
                        }
                    }
                    // ALL may only appear alone: ALL together with any other node is a conflict.
                    if (hasAll && aiNodes.size() > 1) {
                        conflict = true;
                    }
                    if (conflict) {
                        result.addError("Conflicting @AiNode phases on method '" + interfaceClass.getName() + "#" + method.getName()
                                + "'. Multiple nodes on the same method must have distinct phases (and cannot mix with the ALL phase).");
                    }
                }

                // 2.2 Scan @AiUnitAgent
                List<AiUnitAgent> unitAgents = declaredUnitAgents(method, interfaceClass, target);
                if (!unitAgents.isEmpty()) {
                    boolean hasAll = false;
                    Set<AiExecutePhase> phases = new HashSet<>();
                    boolean conflict = false;
                    for (AiUnitAgent agent : unitAgents) {
                        AiExecutePhase phase = agent.executePhase();
                        if (phase == AiExecutePhase.ALL) hasAll = true;
                        if (!phases.add(phase)) {
                            conflict = true;
                        }
                    }
                    if (hasAll && unitAgents.size() > 1) {
                        conflict = true;
                    }
                    // The conflict is only reported; the agents are still registered below, and
                    // with a repeated phase the later agent replaces the earlier.
                    if (conflict) {
                        result.addError("Conflicting @AiUnitAgent phases on method '" + interfaceClass.getName() + "#" + method.getName()
                                + "'. Multiple agents on the same method must have distinct phases (and cannot mix with the ALL phase).");
                    }

                    for (AiUnitAgent aiUnitAgent : unitAgents) {
                        Class<? extends AiUnitAgentHandler<?, ?>> agentClass = aiUnitAgent.value();
                        AiUnitAgentHandler<?, ?> handler = agentClass.getDeclaredConstructor().newInstance();
                        if (handler instanceof AbstractUnitAgent<?, ?> unitAgent) {
                            unitAgent.setExecutePhase(aiUnitAgent.executePhase());
                        }
                        // Store in the cache
                        result.getInvocationCache().remove(method, aiUnitAgent.executePhase());
                        result.getInvocationCache().put(method, aiUnitAgent.executePhase(), handler);
                    }
                }
            } catch (ReflectiveOperationException | SecurityException | RalsaRexException e) {
                // An instantiation failure stops registering the remaining unit agents for this
                // method only.
                result.addError("Failed to initialize Unit agents for method '" + method.getName() + "': " + e.getMessage());
            }
        }

        return result;
    }

    /**
     * The unit agents declared for a method of the proxied interface, in declaration order. The
     * interceptor reads them the same way when it runs the agents.
     */
    public static List<AiUnitAgent> declaredUnitAgents(Method method, Class<?> interfaceClass, Object target) {
        List<AiUnitAgent> unitAgents = new ArrayList<>();
        Collections.addAll(unitAgents, method.getAnnotationsByType(AiUnitAgent.class));
        // Method-level agents replace class-level ones entirely, and interface annotations
        // beat the target class's; lists are never merged.
        if (unitAgents.isEmpty()) {
            AiUnitAgent[] classUnitAgents = interfaceClass.getAnnotationsByType(AiUnitAgent.class);
            if (classUnitAgents.length > 0) {
                Collections.addAll(unitAgents, classUnitAgents);
            } else if (target != null) {
                Collections.addAll(unitAgents, target.getClass().getAnnotationsByType(AiUnitAgent.class));
            }
        }
        return unitAgents;
    }
}
