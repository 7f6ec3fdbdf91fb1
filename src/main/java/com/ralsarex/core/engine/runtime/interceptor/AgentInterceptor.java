package com.ralsarex.core.engine.runtime.interceptor;

import com.ralsarex.agent.annotation.AiGraphAgent;
import com.ralsarex.agent.annotation.AiUnitAgent;
import com.ralsarex.agent.core.AbstractGraphAgent;
import com.ralsarex.agent.enumeration.AiExecutePhase;
import com.ralsarex.api.AgentInvocationCache;
import com.ralsarex.api.AiAgentFilter;
import com.ralsarex.api.AiInvocationContext;
import com.ralsarex.api.AiOperations;
import com.ralsarex.api.AiScanResult;
import com.ralsarex.api.AiUnitAgentHandler;
import com.ralsarex.api.AiUnitEngine;
import com.ralsarex.common.exception.AiScanException;
import com.ralsarex.core.engine.bootstrap.scanner.AiComponentScanner;
import com.ralsarex.core.engine.runtime.context.DefaultAiInvocationContext;
import com.ralsarex.core.engine.runtime.executor.unit.UnitEngine;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 메소드 가로채기를 수행하고 에이전트 로직을 적용하는 클래스.
 */
public class AgentInterceptor implements InvocationHandler {

    private final Object target;
    private final Class<?> interfaceClass;
    private final AiOperations aiOperations;
    private final AiUnitEngine unitEngine;
    private final AgentInvocationCache<AiAgentFilter> invocationCache;

    /**
     * The scan runs once per interceptor. A scan with errors aborts construction, so no
     * interceptor is built from a partial cache.
     */
    public AgentInterceptor(Object target, Class<?> interfaceClass, AiOperations aiOperations) throws AiScanException {
        this.target = target;
        this.interfaceClass = interfaceClass;
        this.aiOperations = aiOperations;
        this.unitEngine = new UnitEngine();

        // Pre-scan components and build cache
        AiComponentScanner scanner = new AiComponentScanner();
        AiScanResult scanResult = scanner.scan(target, interfaceClass);
        this.invocationCache = scanResult.getInvocationCache();

        // Fail fast on scan errors
        if (scanResult.hasErrors()) {
            throw new AiScanException(scanResult.getErrors());
        }
    }

    @Override
    public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {

        // Get pre-scanned agent from cache (populated at construction)
        // A graph agent is registered with the ALL phase
        AiAgentFilter agent = invocationCache.get(method, AiExecutePhase.ALL);

        // Unit agents are read as the scanner read them, each registered under its declared phase.
        List<AiUnitAgent> metas = AiComponentScanner.declaredUnitAgents(method, interfaceClass, target);
        List<AiUnitAgentHandler<?, ?>> unitHandlers = new ArrayList<>();
        for (AiUnitAgent meta : metas) {
            if (invocationCache.get(method, meta.executePhase()) instanceof AiUnitAgentHandler<?, ?> unitHandler) {
                unitHandlers.add(unitHandler);
            }
        }

        if (!unitHandlers.isEmpty()) {
            return processUnitAgent(unitHandlers.toArray(new AiUnitAgentHandler<?, ?>[0]), metas.get(0), method, args);

        } else if (agent instanceof AbstractGraphAgent<?, ?, ?> graphAgent) {
            // Graph metadata comes from the method's declaring type, then from the target class,
            // never from the method itself.
            AiGraphAgent meta = method.getDeclaringClass().getAnnotation(AiGraphAgent.class);
            if (meta == null && target != null) {
                meta = target.getClass().getAnnotation(AiGraphAgent.class);
            }
            return processGraphAgent(graphAgent, meta, method, args);
        }

        // No agent found in pre-scan result
        return UnitEngine.invokeTarget(method, target, args);
    }

    /**
     * Unit Agent 처리
     */
    private Object processUnitAgent(AiUnitAgentHandler<?, ?>[] handlers, AiUnitAgent meta, Method method, Object[] args) throws Throwable {
        // The first declared agent names the context. The agent name is the simple name of
        // value(), e.g. "SupportAgent".
        String agentName = meta.value().getSimpleName();
        String agentDescription = meta.description();
        String agentFallback = meta.fallback();
        String modelName = meta.modelName();

        // The supplier re-invokes the target with the same args each time it is called, and throws
        // the target's own exception.
        AiInvocationContext<Object> ctx = new DefaultAiInvocationContext<>(target, method, args, Collections.emptyMap(), () -> UnitEngine.invokeTarget(method, target, args),
                aiOperations, agentName, agentDescription, agentFallback, modelName);

        // The engine runs the first agent whose shouldProcess is true, else the method itself.
        return unitEngine.executeUnitAgents(
                handlers,
                target,
                method,
                args,
                ctx
        );
    }

    /**
     * Graph Agent 처리
     */
    @SuppressWarnings("unchecked")
    private Object processGraphAgent(AbstractGraphAgent<?, ?, ?> agent, AiGraphAgent meta, Method method, Object[] args) throws Throwable {
        // meta가 없으면 에이전트 클래스 이름과 빈 값을 기본값으로 사용
        String agentName = (meta != null) ? meta.value().getSimpleName() : agent.getClass().getSimpleName();
        // Without metadata the name falls back to the agent class's simple name, and description,
        // fallback and model name become empty strings.
        String agentDescription = (meta != null) ? meta.description() : "";
        String agentFallback = (meta != null) ? meta.fallback() : "";
        String modelName = (meta != null) ? meta.modelName() : "";

        // ConcurrentHashMap rejects null keys and values. When target is null, the map passed to
        // the graph stays empty.
        Map<String, Object> nodeResources = new ConcurrentHashMap<>();
        if (target != null) {
            // The target is registered under its simple class name. Graph nodes must use that name
            // to reach it.
            nodeResources.put(target.getClass().getSimpleName(), target);
        }

        AiInvocationContext<Object> ctx = new DefaultAiInvocationContext<>(target, method, args, Collections.emptyMap(), () -> method.invoke(target, args),
                aiOperations, agentName, agentDescription, agentFallback, modelName);

        return agent.orchestrateGraph(
                nodeResources,
                ctx
        );
    }
}
