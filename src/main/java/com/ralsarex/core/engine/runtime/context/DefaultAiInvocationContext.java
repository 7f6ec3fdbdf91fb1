/*
 * Carries the state of one intercepted method call: the target, method, arguments, environment map
 * and agent metadata are fixed at construction, while the proceed result and error are mutable
 * slots set through their setters. proceed runs the supplied callable and returns its value.
 * getAiOperations applies the configured model name as a default by wrapping the given operations.
 */
package com.ralsarex.core.engine.runtime.context;

import com.ralsarex.api.AiInvocationContext;
import com.ralsarex.api.AiOperations;

import java.lang.reflect.Method;
import java.util.Map;
import java.util.concurrent.Callable;

public class DefaultAiInvocationContext<T> implements AiInvocationContext<T> {
    private final Object target;
    private final Method method;
    private final Object[] args;
    private final Map<String, Object> env;
    /**
     * Called again on every proceed; its result is not cached, so calling proceed twice runs it
     * twice.
     */
    private final Callable<T> proceedCallable;
    private final AiOperations aiOperations;
    private final String agentName;
    private final String agentDescription;
    private final String agentFallback;
    private final String modelName;

    /**
     * Null until setProceedResult is called; the value returned by proceed is not stored here
     * automatically.
     */
    private Object proceedResult;
    /**
     * Null until setError is called; nothing in this class sets it on a failing proceed.
     */
    private Throwable error;

    public DefaultAiInvocationContext(Object target, Method method, Object[] args, Map<String, Object> env, Callable<T> proceedCallable,
                                      AiOperations aiOperations, String agentName, String agentDescription, String agentFallback, String modelName) {
        this.target = target;
        this.method = method;
        this.args = args;
        this.env = env;
        this.proceedCallable = proceedCallable;
        this.aiOperations = aiOperations;
        this.agentName = agentName;
        this.agentDescription = agentDescription;
        this.agentFallback = agentFallback;
        this.modelName = modelName;
    }

    @Override
    public Object getTarget() {
        return target;
    }

    @Override
    public Method getMethod() {
        return method;
    }

    @Override
    public Object[] getArgs() {
        // Returns the array itself, not a copy, so element changes made through it are seen by
        // every holder of this context.
        return args;
    }

    @Override
    public Map<String, Object> getEnv() {
        return env;
    }

    @Override
    public Object getEnv(String key) {
        // A null env map yields null for every key instead of throwing.
        return env != null ? env.get(key) : null;
    }

    @Override
    public T proceed() throws Exception {
        return proceedCallable.call();
    }

    @Override
    public Object getProceedResult() {
        return proceedResult;
    }

    @Override
    public void setProceedResult(Object result) {
        this.proceedResult = result;
    }

    @Override
    public Throwable getError() {
        return error;
    }

    @Override
    public void setError(Throwable error) {
        this.error = error;
    }

    @Override
    public AiOperations getAiOperations() {
        // A new wrapper is built on each call when a model name is set; with a null or empty name
        // the raw operations are returned and no default model applies.
        if (modelName != null && !modelName.isEmpty()) {
            return new AiOperationsWrapper(aiOperations, modelName);
        }
        return aiOperations;
    }

    @Override
    public String getAgentName() {
        return agentName;
    }

    @Override
    public String getAgentDescription() {
        return agentDescription;
    }

    @Override
    public String getAgentFallback() {
        return agentFallback;
    }

    @Override
    public String getModelName() {
        return modelName;
    }
}
