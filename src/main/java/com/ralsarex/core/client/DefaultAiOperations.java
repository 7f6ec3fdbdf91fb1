/*
 * Sends prompts through one AiClient with one stored AiClientConfig, swapping in a per-call model
 * when one is given. Both prompt and promptStream go through configFor, so they pick the model the
 * same way; the agent name is not used by either.
 */
package com.ralsarex.core.client;

import com.ralsarex.api.AiClient;
import com.ralsarex.api.AiOperations;
import com.ralsarex.common.exception.RalsaRexException;
import com.ralsarex.core.client.config.AiClientConfig;
import com.ralsarex.core.client.model.PromptContext;
import com.ralsarex.core.client.model.Response;

import java.util.stream.Stream;

/**
 * Default implementation of {@link AiOperations}: prompts one AI client with its configuration.
 */
public class DefaultAiOperations implements AiOperations {
    private final AiClient client;
    private final AiClientConfig config;

    public DefaultAiOperations(AiClient client, AiClientConfig config) {
        this.client = client;
        this.config = config;
    }

    @Override
    public Response prompt(String model, String agentName, PromptContext context) throws RalsaRexException {
        return client.generate(context, configFor(model));
    }

    @Override
    public Stream<Response> promptStream(String model, String agentName, PromptContext context) throws RalsaRexException {
        return client.streamGenerate(context, configFor(model));
    }

    @Override
    public AiClient getClient() {
        return client;
    }

    /**
     * The configuration with its model replaced by a non-empty per-call model.
     */
    private AiClientConfig configFor(String model) {
        // A null or empty model returns the stored config itself. Any other model, say
        // "agent-model", gets a new config that keeps the same endpoint, key, temperature and
        // token limit.
        if (model == null || model.isEmpty()) {
            return config;
        }
        return new AiClientConfig(config.endpoint(), config.apiKey(), model, config.temperature(), config.maxTokens());
    }
}
