/*
 * Decorates another AiOperations so that calls passing no model name use a fixed default model,
 * while a non-empty override still wins; client access goes straight to the delegate.
 */
package com.ralsarex.core.engine.runtime.context;

import com.ralsarex.api.AiClient;
import com.ralsarex.api.AiOperations;
import com.ralsarex.common.exception.RalsaRexException;
import com.ralsarex.core.client.model.PromptContext;
import com.ralsarex.core.client.model.Response;

import java.util.stream.Stream;

/**
 * A wrapper for AiOperations that allows overriding the default model name.
 */
public class AiOperationsWrapper implements AiOperations {
    private final AiOperations delegate;
    /**
     * Default model used when the caller passes null or an empty string; if it is itself null,
     * null is forwarded to the delegate.
     */
    private final String modelName;

    public AiOperationsWrapper(AiOperations delegate, String modelName) {
        this.delegate = delegate;
        this.modelName = modelName;
    }

    @Override
    public Response prompt(String overrideModel, String agentName, PromptContext context) throws RalsaRexException {
        // An empty string counts as no override: with modelName "m1", prompt("", ...) sends "m1",
        // while prompt("m2", ...) sends "m2".
        String actualModel = (overrideModel != null && !overrideModel.isEmpty()) ? overrideModel : modelName;
        return delegate.prompt(actualModel, agentName, context);
    }

    @Override
    public Stream<Response> promptStream(String overrideModel, String agentName, PromptContext context) throws RalsaRexException {
        // Same rule as prompt, so blocking and streaming calls pick the model the same way.
        String actualModel = (overrideModel != null && !overrideModel.isEmpty()) ? overrideModel : modelName;
        return delegate.promptStream(actualModel, agentName, context);
    }

    @Override
    public AiClient getClient() {
        // Not wrapped, so calls made on the client directly do not get the default model.
        return delegate.getClient();
    }
}
