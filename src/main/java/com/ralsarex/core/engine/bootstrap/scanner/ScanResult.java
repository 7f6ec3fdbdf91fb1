package com.ralsarex.core.engine.bootstrap.scanner;

import com.ralsarex.api.AgentInvocationCache;
import com.ralsarex.api.AiAgentFilter;
import com.ralsarex.api.AiScanResult;
import com.ralsarex.core.engine.bootstrap.registry.AgentInvocationCacheImpl;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A data class that stores the result of the scanning and validation process,
 * containing both the invocation cache and a list of error messages.
 */
public class ScanResult implements AiScanResult {
    /**
     * Typed to AiAgentFilter so graph orchestrators and unit handlers share one cache.
     */
    private final AgentInvocationCacheImpl<AiAgentFilter> invocationCache;
    private final List<String> errors;

    public ScanResult() {
        this.invocationCache = new AgentInvocationCacheImpl<>();
        this.errors = new ArrayList<>();
    }

    @Override
    public AgentInvocationCache<AiAgentFilter> getInvocationCache() {
        return invocationCache;
    }

    /**
     * Package-private so only code in this package, such as the scanner, adds errors.
     */
    void addError(String message) {
        this.errors.add(message);
    }

    @Override
    public boolean hasErrors() {
        return !errors.isEmpty();
    }

    @Override
    public List<String> getErrors() {
        // A read-only view: callers cannot add errors, but they do see ones added later.
        return Collections.unmodifiableList(errors);
    }
}
