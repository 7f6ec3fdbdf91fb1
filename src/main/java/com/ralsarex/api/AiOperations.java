package com.ralsarex.api;

import com.ralsarex.common.exception.RalsaRexException;
import com.ralsarex.core.client.model.PromptContext;
import com.ralsarex.core.client.model.Response;

import java.util.stream.Stream;

/**
 * The model operations handed to agents. A null or empty model applies the operations' own model.
 */
public interface AiOperations {

    Response prompt(String model, String agentName, PromptContext context) throws RalsaRexException;

    Stream<Response> promptStream(String model, String agentName, PromptContext context) throws RalsaRexException;

    AiClient getClient();

    /**
     * Passes no model, so the operations' own model applies.
     */
    default Response prompt(String agentName, PromptContext context) throws RalsaRexException {
        return prompt(null, agentName, context);
    }
}
