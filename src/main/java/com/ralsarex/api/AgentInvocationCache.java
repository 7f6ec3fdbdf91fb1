package com.ralsarex.api;

import com.ralsarex.agent.enumeration.AiExecutePhase;
import com.ralsarex.common.exception.RalsaRexException;

import java.lang.reflect.Method;

/**
 * The agents registered for the methods of a proxied interface, by method and phase.
 */
public interface AgentInvocationCache<H extends AiAgentFilter> {

    String computeHash(Method method, AiExecutePhase phase);

    void put(Method method, AiExecutePhase phase, H resource) throws RalsaRexException;

    H get(Method method, AiExecutePhase phase);

    boolean remove(Method method, AiExecutePhase phase);

    void clear();
}
