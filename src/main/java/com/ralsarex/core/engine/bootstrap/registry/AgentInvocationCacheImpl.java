/*
 * Stores agent filters in a concurrent map under a string key built from the execution phase,
 * method name and parameter types, so one method and phase always resolve to the same entry. put
 * refuses a second registration for a key, so a caller that re-registers must remove first, as the
 * scanner does, and get returns null when nothing is stored.
 */
package com.ralsarex.core.engine.bootstrap.registry;

import com.ralsarex.agent.enumeration.AiExecutePhase;
import com.ralsarex.api.AgentInvocationCache;
import com.ralsarex.api.AiAgentFilter;
import com.ralsarex.common.exception.RalsaRexException;

import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.concurrent.ConcurrentHashMap;

public class AgentInvocationCacheImpl<H extends AiAgentFilter> implements AgentInvocationCache<H> {

    /**
     * Keys are always produced by computeHash, and values are the registered filters.
     */
    private final ConcurrentHashMap<String, H> cache = new ConcurrentHashMap<>();

    @Override
    public String computeHash(Method method, AiExecutePhase phase) {
        // The key holds the method name and parameter types, so each overload has its own entry,
        // e.g. ALL@ask[class java.lang.String].
        return phase.name() + "@" + method.getName() + Arrays.toString(method.getParameterTypes());
    }

    @Override
    public void put(Method method, AiExecutePhase phase, H resource) throws RalsaRexException {
        if (cache.get(computeHash(method, phase)) != null) {
            throw new RalsaRexException("Agent already exists: " + method.getName() + " in phase " + phase);
        }
        cache.put(computeHash(method, phase), resource);
    }

    @Override
    public H get(Method method, AiExecutePhase phase) {
        return cache.get(computeHash(method, phase));
    }

    @Override
    public boolean remove(Method method, AiExecutePhase phase) {
        // Returns true only when an entry existed, so removing an absent key simply returns false.
        return cache.remove(computeHash(method, phase)) != null;
    }

    @Override
    public void clear() {
        cache.clear();
    }
}
