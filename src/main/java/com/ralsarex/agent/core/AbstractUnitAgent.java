package com.ralsarex.agent.core;

import com.ralsarex.agent.enumeration.AiExecutePhase;
import com.ralsarex.api.AiInvocationContext;
import com.ralsarex.api.AiUnitAgentHandler;

/**
 * Base class of unit agents. A subclass overrides only what its phase uses; the others leave the
 * call as it would be without the agent. It needs a no-arg constructor, as the scanner builds it.
 *
 * @param <T> the type the method returns, as {@code proceed()} gives it
 * @param <R> the type the agent returns in place of the method's result
 */
public abstract class AbstractUnitAgent<T, R> implements AiUnitAgentHandler<T, R> {

    /**
     * The phase the agent was declared with; the scanner sets it when it registers the agent.
     */
    private AiExecutePhase executePhase = AiExecutePhase.ALL;

    public AiExecutePhase getExecutePhase() {
        return executePhase;
    }

    public void setExecutePhase(AiExecutePhase executePhase) {
        this.executePhase = executePhase;
    }

    /**
     * Whether the agent runs for these args; when false the method runs as if there were no agent.
     */
    public boolean shouldProcess(Object[] args) {
        return true;
    }

    /**
     * BEFORE: runs before the method.
     */
    public void preExecute(AiInvocationContext<T> ctx) throws Exception {
    }

    /**
     * AFTER: runs on the method's result; what it returns is the call's result.
     */
    @SuppressWarnings("unchecked")
    public R postExecute(AiInvocationContext<T> ctx, T result) throws Exception {
        return (R) result;
    }

    /**
     * EXCEPTION: runs when the method throws; what it returns is the call's result.
     */
    public R onException(AiInvocationContext<T> ctx, Throwable cause) throws Throwable {
        throw cause;
    }

    /**
     * ALL: runs in place of the method; what it returns is the call's result.
     */
    @SuppressWarnings("unchecked")
    public R execute(AiInvocationContext<T> ctx) throws Exception {
        return (R) ctx.proceed();
    }
}
