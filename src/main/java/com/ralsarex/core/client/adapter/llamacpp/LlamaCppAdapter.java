/*
 * Sends chat requests to an OpenAI-style chat completions HTTP endpoint and turns the JSON replies
 * into Response objects. Both generate and streamGenerate check the config first. They then build
 * the same JSON body from the system prompt and message history, post it with an optional bearer
 * key, and share the instance's single OkHttpClient and ObjectMapper. generate reads the whole
 * body and closes the connection itself. streamGenerate returns a lazy Stream over the still-open
 * body, and the caller must close that Stream to release the connection.
 */
package com.ralsarex.core.client.adapter.llamacpp;

import com.ralsarex.api.AiClient;
import com.ralsarex.common.exception.RalsaRexException;
import com.ralsarex.core.client.config.AiClientConfig;
import com.ralsarex.core.client.model.Message;
import com.ralsarex.core.client.model.PromptContext;
import com.ralsarex.core.client.model.Response;
import com.ralsarex.core.client.model.Role;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.Objects;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;

/**
 * Implementation of the {@link AiClient} interface for Llama.cpp (llama-server),
 * using its OpenAI-compatible chat completions endpoint.
 */
public class LlamaCppAdapter implements AiClient {

    /**
     * Used only when config.endpoint() is null; any non-null endpoint value is passed to the
     * request builder unchanged.
     */
    private static final String DEFAULT_ENDPOINT = "http://localhost:8080/v1/chat/completions";
    private static final String CONTENT_TYPE_JSON = "application/json";
    private static final String HEADER_AUTHORIZATION = "Authorization";
    private static final String HEADER_CONTENT_TYPE = "Content-Type";

    /**
     * Shared by every call on this instance; the 120 second read timeout applies to each read, so
     * while streaming it limits the wait between chunks rather than the whole reply.
     */
    private final OkHttpClient httpClient;
    /**
     * Builds the request trees and parses replies, including inside the stream's parsing lambdas.
     */
    private final ObjectMapper mapper;

    /**
     * Constructs a new LlamaCppAdapter with a default OkHttpClient and Jackson ObjectMapper.
     */
    public LlamaCppAdapter() {
        // 120 second read timeout for local inference
        this.httpClient = new OkHttpClient.Builder()
                .readTimeout(120, TimeUnit.SECONDS)
                .build();
        this.mapper = new ObjectMapper();
    }

    /**
     * Blocks until the full reply arrives and returns one assistant Response; any IOException from
     * serializing, sending, reading or parsing is wrapped in a RalsaRexException with the cause
     * kept.
     */
    @Override
    public Response generate(PromptContext ctx, AiClientConfig config) throws RalsaRexException {
        try {
            // This check runs before any work. An RalsaRexException is not an IOException, so it
            // passes the catch below unchanged.
            if (config == null || config.modelName() == null || config.modelName().isEmpty()) {
                throw new RalsaRexException("Model name is required but not configured");
            }

            // Build OpenAI-compatible JSON payload
            ObjectNode payload = mapper.createObjectNode();
            // The check above guarantees a non-empty model name here, so this field is always
            // present.
            payload.put("model", config.modelName());
                
            // Null settings are left out of the JSON entirely, so the server applies its own
            // defaults instead of receiving explicit nulls.
            if (config.temperature() != null) payload.put("temperature", config.temperature());
            if (config.maxTokens() != null) payload.put("max_tokens", config.maxTokens());

            // Message order is fixed: the system prompt, if any, comes first, then the history in
            // list order.
            ArrayNode messagesArray = payload.putArray("messages");

            // An empty system prompt is skipped just like a null one.
            if (ctx.systemPrompt() != null && !ctx.systemPrompt().isEmpty()) {
                ObjectNode sysMsg = messagesArray.addObject();
                sysMsg.put("role", "system");
                sysMsg.put("content", ctx.systemPrompt());
            }

            // A null message list is treated as empty, so the request is still sent, possibly with
            // only the system entry or none at all.
            if (ctx.messages() != null) {
                for (Message msg : ctx.messages()) {
                    ObjectNode msgNode = messagesArray.addObject();
                    // The enum constant name is lowercased with a fixed locale, so Role.ASSISTANT
                    // becomes "assistant" whatever the JVM's default locale is.
                    msgNode.put("role", msg.role().name().toLowerCase(Locale.ROOT));
                    msgNode.put("content", msg.content());
                }
            }

            String jsonPayload = mapper.writeValueAsString(payload);
                
            RequestBody body = RequestBody.create(
                    jsonPayload,
                    MediaType.parse(CONTENT_TYPE_JSON)
            );

            // Configured endpoint, or the default one
            String endpoint = (config.endpoint() != null) ? config.endpoint() : DEFAULT_ENDPOINT;

            Request.Builder requestBuilder = new Request.Builder()
                    .url(endpoint)
                    .addHeader(HEADER_CONTENT_TYPE, CONTENT_TYPE_JSON)
                    .post(body);

            // Add the API key only if provided
            if (config.apiKey() != null && !config.apiKey().isEmpty()) {
                // The header is added only for a non-empty key; a key abc yields "Bearer abc", and
                // servers run without a key get no Authorization header.
                requestBuilder.addHeader(HEADER_AUTHORIZATION, "Bearer " + config.apiKey());
            }

            // try-with-resources closes the response, and with it the connection, on every exit
            // path, including the exceptions thrown below.
            try (okhttp3.Response httpResponse = httpClient.newCall(requestBuilder.build()).execute()) {
                ResponseBody responseBodyObj = httpResponse.body();

                if (!httpResponse.isSuccessful()) {
                    // For a non-2xx status the body text goes into the error; a 500 with body oops
                    // gives "Llama.cpp API call failed with code 500: oops".
                    String errorBody = responseBodyObj != null ? responseBodyObj.string() : "No Response Body";
                    throw new RalsaRexException("Llama.cpp API call failed with code " + httpResponse.code() + ": " + errorBody);
                }

                if (responseBodyObj == null) {
                    throw new RalsaRexException("No Response Body from Llama.cpp API");
                }
                // string() reads the entire body into memory and can be called only once, so the
                // parse below works from this copy.
                String responseBody = responseBodyObj.string();

                JsonNode rootNode = mapper.readTree(responseBody);
                
                // path() never returns null: if choices is absent or empty, the chain yields a
                // missing node and content becomes the empty string instead of throwing.
                JsonNode choice = rootNode.path("choices").path(0);
                JsonNode messageNode = choice.path("message");
                
                String content = messageNode.path("content").asText();

                // Token counts from the OpenAI-style "usage" object
                JsonNode usageNode = rootNode.path("usage");
                // Absent usage fields read as 0, so a reply without usage gives Usage(0, 0, 0);
                // total_tokens is taken from the server, not computed.
                Response.Usage usage = new Response.Usage(
                        usageNode.path("prompt_tokens").asInt(),
                        usageNode.path("completion_tokens").asInt(),
                        usageNode.path("total_tokens").asInt()
                );

                Message resultMessage = new Message(Role.ASSISTANT, content);
                return new Response(resultMessage, usage);
            }

        } catch (IOException e) {
            // Connection failures, timeouts and malformed JSON (Jackson's parse exceptions are
            // IOExceptions) all end up here.
            throw new RalsaRexException("Network error during Llama.cpp AI call", e);
        }
    }

    /**
     * Returns as soon as the response headers arrive; the body is read lazily as the caller
     * consumes the stream, one Response per server-sent data event carrying only that event's text
     * fragment.
     */
    @Override
    public Stream<Response> streamGenerate(PromptContext ctx, AiClientConfig config) throws RalsaRexException {
        try {
            if (config == null || config.modelName() == null || config.modelName().isEmpty()) {
                throw new RalsaRexException("Model name is required but not configured");
            }

            ObjectNode payload = mapper.createObjectNode();
            payload.put("model", config.modelName());
            // Asks the server for server-sent events instead of a single JSON document.
            payload.put("stream", true);
                
            if (config.temperature() != null) payload.put("temperature", config.temperature());
            if (config.maxTokens() != null) payload.put("max_tokens", config.maxTokens());

            ArrayNode messagesArray = payload.putArray("messages");

            if (ctx.systemPrompt() != null && !ctx.systemPrompt().isEmpty()) {
                ObjectNode sysMsg = messagesArray.addObject();
                sysMsg.put("role", "system");
                sysMsg.put("content", ctx.systemPrompt());
            }

            if (ctx.messages() != null) {
                for (Message msg : ctx.messages()) {
                    ObjectNode msgNode = messagesArray.addObject();
                    msgNode.put("role", msg.role().name().toLowerCase(Locale.ROOT));
                    msgNode.put("content", msg.content());
                }
            }

            String jsonPayload = mapper.writeValueAsString(payload);
                
            RequestBody body = RequestBody.create(
                    jsonPayload,
                    MediaType.parse(CONTENT_TYPE_JSON)
            );

            String endpoint = (config != null && config.endpoint() != null) ? config.endpoint() : DEFAULT_ENDPOINT;

            Request.Builder requestBuilder = new Request.Builder()
                    .url(endpoint)
                    .addHeader(HEADER_CONTENT_TYPE, CONTENT_TYPE_JSON)
                    .post(body);

            if (config != null && config.apiKey() != null && !config.apiKey().isEmpty()) {
                requestBuilder.addHeader(HEADER_AUTHORIZATION, "Bearer " + config.apiKey());
            }

            // Deliberately outside try-with-resources because the response has to stay open after
            // this method returns; it is closed on the error paths below or by the stream's
            // onClose handler.
            okhttp3.Response httpResponse = httpClient.newCall(requestBuilder.build()).execute();
            ResponseBody responseBodyObj = httpResponse.body();

            if (!httpResponse.isSuccessful()) {
                String errorBody = responseBodyObj != null ? responseBodyObj.string() : "No Response Body";
                // Closed here before throwing, because no stream is returned on this path to close
                // it later.
                httpResponse.close();
                throw new RalsaRexException("Llama.cpp API stream call failed with code " + httpResponse.code() + ": " + errorBody);
            }

            if (responseBodyObj == null) {
                httpResponse.close();
                throw new RalsaRexException("No Response Body from Llama.cpp API");
            }
            // Decodes explicitly as UTF-8 rather than with the platform default charset.
            BufferedReader reader = new BufferedReader(new InputStreamReader(responseBodyObj.byteStream(), StandardCharsets.UTF_8));

            // Only lines beginning with "data: " carry event payloads; blank separator lines and
            // any other event fields are dropped.
            return reader.lines()
                    .filter(line -> line.startsWith("data: "))
                    .map(line -> {
                        String data = line.substring("data: ".length()).trim();
                        // Empty payloads and the end marker "[DONE]" become null and are removed
                        // by the nonNull filter below, so the caller never receives a Response for
                        // them.
                        if (data.isEmpty() || "[DONE]".equals(data)) {
                            return null; 
                        }

                        try {
                            JsonNode rootNode = mapper.readTree(data);
                            
                            JsonNode choice = rootNode.path("choices").path(0);
                            String content = "";
                            
                            // A chunk with no choices, or whose delta has no content (for example
                            // a role-only first delta), still yields a Response with empty text.
                            if (!choice.isMissingNode()) {
                                JsonNode deltaNode = choice.path("delta");
                                if (!deltaNode.isMissingNode() && deltaNode.has("content")) {
                                    content = deltaNode.path("content").asText("");
                                }
                            }

                            JsonNode usageNode = rootNode.path("usage");
                            Response.Usage usage = null;
                            // Usage is read only when a chunk carries a non-null usage object;
                            // every other chunk reports Usage(0, 0, 0), so a sum over all chunks
                            // equals the counts in those chunks alone.
                            if (!usageNode.isMissingNode() && !usageNode.isNull()) {
                                usage = new Response.Usage(
                                        usageNode.path("prompt_tokens").asInt(0),
                                        usageNode.path("completion_tokens").asInt(0),
                                        usageNode.path("total_tokens").asInt(0)
                                );
                            }

                            Message resultMessage = new Message(Role.ASSISTANT, content);
                            return new Response(resultMessage, usage != null ? usage : new Response.Usage(0, 0, 0));

                        } catch (IOException e) {
                            // A lambda cannot throw checked exceptions, so a bad chunk surfaces as
                            // an unchecked RuntimeException while the caller consumes the stream,
                            // not as RalsaRexException.
                            throw new RuntimeException("Error parsing stream data", e);
                        }
                    })
                    .filter(Objects::nonNull)
                    .onClose(() -> {
                        // Runs only when the caller closes the returned stream, for example
                        // through try-with-resources; closing the response releases the HTTP
                        // connection.
                        try {
                            reader.close();
                            httpResponse.close();
                        } catch (IOException ignored) {}
                    });

        } catch (IOException e) {
            // Covers failures up to the initial execute and body check; errors while the stream is
            // consumed are thrown from the stream operations instead.
            throw new RalsaRexException("Network error during Llama.cpp stream call", e);
        }
    }
}
