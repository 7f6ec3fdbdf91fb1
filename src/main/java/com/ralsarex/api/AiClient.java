package com.ralsarex.api;

import com.ralsarex.common.exception.RalsaRexException;
import com.ralsarex.core.client.config.AiClientConfig;
import com.ralsarex.core.client.model.PromptContext;
import com.ralsarex.core.client.model.Response;

import java.util.stream.Stream;

/**
 * A client for one kind of AI model server (Gemini, Ollama, llama.cpp).
 */
public interface AiClient {

    /**
     * Sends the prompt and blocks until the whole reply arrives.
     */
    Response generate(PromptContext ctx, AiClientConfig config) throws RalsaRexException;

    /**
     * Sends the prompt and returns the reply as it streams in. The caller closes the stream.
     */
    Stream<Response> streamGenerate(PromptContext ctx, AiClientConfig config) throws RalsaRexException;
}
