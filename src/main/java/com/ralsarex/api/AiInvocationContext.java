package com.ralsarex.api;

import java.lang.reflect.Method;
import java.util.Map;

/**
 * Per-invocation state handed to agents.
 *
 * @param <T> the type the proxied method returns
 */
public interface AiInvocationContext<T> {

    Object getTarget();

    Method getMethod();

    Object[] getArgs();

    Map<String, Object> getEnv();

    Object getEnv(String key);

    /**
     * Calls the proxied method on the target.
     */
    T proceed() throws Exception;

    Object getProceedResult();

    void setProceedResult(Object result);

    Throwable getError();

    void setError(Throwable error);

    /**
     * The operations, with the agent's model applied where it names one.
     */
    AiOperations getAiOperations();

    String getAgentName();

    String getAgentDescription();

    String getAgentFallback();

    String getModelName();
}
