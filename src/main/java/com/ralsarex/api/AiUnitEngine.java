package com.ralsarex.api;

import java.lang.reflect.Method;

/**
 * Runs the unit agents of one method call.
 */
public interface AiUnitEngine {

    /**
     * Runs the first handler that accepts the args, or the method itself when none does.
     */
    Object executeUnitAgents(AiUnitAgentHandler<?, ?>[] handlers, Object target, Method method, Object[] args,
                             AiInvocationContext<Object> ctx) throws Throwable;
}
