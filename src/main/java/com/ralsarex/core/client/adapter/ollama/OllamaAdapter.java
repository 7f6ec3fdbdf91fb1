/*
 * Talks to Ollama's HTTP chat API. It sends the system prompt followed by the message history and
 * puts the temperature and token limit into a nested options object. generate sends stream false,
 * parses one JSON reply and closes the connection itself. streamGenerate sends stream true and
 * maps each newline-delimited JSON line of the still-open body to a Response, keeping the
 * connection open until the caller closes the returned Stream. Both methods share the instance's
 * OkHttpClient and ObjectMapper, and neither sends an authorization header.
 */
package com.ralsarex.core.client.adapter.ollama;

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
 * Implementation of the {@link AiClient} interface for Ollama.
 * Generates responses in one shot or streams them over Ollama's HTTP chat API.
 */
public class OllamaAdapter implements AiClient {

    /**
     * Used only when config.endpoint() is null; any non-null endpoint is used unchanged.
     */
    private static final String DEFAULT_ENDPOINT = "http://localhost:11434/api/chat";
    private static final String CONTENT_TYPE_JSON = "application/json";
    private static final String HEADER_CONTENT_TYPE = "Content-Type";

    /**
     * Shared by all calls; the 120 second read timeout applies per read, so when streaming it
     * limits the wait between lines rather than the whole generation.
     */
    private final OkHttpClient httpClient;
    private final ObjectMapper mapper;

    /**
     * Constructs a new OllamaAdapter with a default OkHttpClient and Jackson ObjectMapper.
     */
    public OllamaAdapter() {
        // 120 second read timeout for local inference
        this.httpClient = new OkHttpClient.Builder()
                .readTimeout(120, TimeUnit.SECONDS)
                .build();
        this.mapper = new ObjectMapper();
    }

    /**
     * Blocks for the whole reply and returns one assistant Response; IOExceptions from building,
     * sending or parsing are wrapped in RalsaRexException with the cause kept.
     */
    @Override
    public Response generate(PromptContext ctx, AiClientConfig config) throws RalsaRexException {
        try {
            if (config == null || config.modelName() == null || config.modelName().isEmpty()) {
                throw new RalsaRexException("Model name is required but not configured");
            }

            // Build JSON payload (Ollama format)
            ObjectNode payload = mapper.createObjectNode();
            payload.put("model", config.modelName());
            // false asks for a single JSON object, which is the shape the parsing below expects.
            payload.put("stream", false); // One shot
                
            // options is attached only when at least one value was set, so an empty object is
            // never sent; temperature 0.2 and maxTokens 256 give options {temperature: 0.2,
            // num_predict: 256}.
            ObjectNode options = mapper.createObjectNode();
            boolean hasOptions = false;
            if (config != null) {
                if (config.temperature() != null) {
                    options.put("temperature", config.temperature());
                    hasOptions = true;
                }
                if (config.maxTokens() != null) {
                    options.put("num_predict", config.maxTokens());
                    hasOptions = true;
                }
            }
            if (hasOptions) {
                payload.set("options", options);
            }

            ArrayNode messagesArray = payload.putArray("messages");

            // The system prompt goes first and is left out when it is null or empty.
            if (ctx.systemPrompt() != null && !ctx.systemPrompt().isEmpty()) {
                ObjectNode sysMsg = messagesArray.addObject();
                sysMsg.put("role", "system");
                sysMsg.put("content", ctx.systemPrompt());
            }

            // A null history adds no entries, and the request is still sent.
            if (ctx.messages() != null) {
                for (Message msg : ctx.messages()) {
                    ObjectNode msgNode = messagesArray.addObject();
                    // The lowercased enum constant name is the role string, so Role.ASSISTANT
                    // becomes "assistant" in any default locale.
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

            Request request = new Request.Builder()
                    .url(endpoint)
                    .addHeader(HEADER_CONTENT_TYPE, CONTENT_TYPE_JSON)
                    .post(body)
                    .build();

            // try-with-resources closes the response on every exit, including the exceptions
            // thrown below.
            try (okhttp3.Response httpResponse = httpClient.newCall(request).execute()) {
                ResponseBody responseBodyObj = httpResponse.body();

                if (!httpResponse.isSuccessful()) {
                    // For a non-2xx status the body text goes into the error; a 404 with body
                    // "model not found" gives "Ollama API call failed with code 404: model not
                    // found".
                    String errorBody = responseBodyObj != null ? responseBodyObj.string() : "No Response Body";
                    throw new RalsaRexException("Ollama API call failed with code " + httpResponse.code() + ": " + errorBody);
                }

                if (responseBodyObj == null) {
                    throw new RalsaRexException("No Response Body from Ollama API");
                }
                String responseBody = responseBodyObj.string();

                JsonNode rootNode = mapper.readTree(responseBody);
                
                // The reply is under the key "message"
                JsonNode messageNode = rootNode.path("message");
                // A missing message or content resolves through missing nodes to the empty string
                // rather than throwing.
                String content = messageNode.path("content").asText();

                // Token counts come from prompt_eval_count and eval_count
                int promptTokens = rootNode.path("prompt_eval_count").asInt();
                int completionTokens = rootNode.path("eval_count").asInt();

                // The total is computed here as the sum of the two counts: prompt_eval_count 12
                // and eval_count 30 give 42, and either count reads as 0 when absent.
                Response.Usage usage = new Response.Usage(
                        promptTokens, 
                        completionTokens,
                        promptTokens + completionTokens
                );

                Message resultMessage = new Message(Role.ASSISTANT, content);
                return new Response(resultMessage, usage);
            }

        } catch (IOException e) {
            throw new RalsaRexException("Network error during Ollama AI call", e);
        }
    }

    /**
     * Returns once the headers arrive; each later body line becomes one Response holding that
     * line's text fragment, read only as the caller consumes the stream.
     */
    @Override
    public Stream<Response> streamGenerate(PromptContext ctx, AiClientConfig config) throws RalsaRexException {
        try {
            if (config == null || config.modelName() == null || config.modelName().isEmpty()) {
                throw new RalsaRexException("Model name is required but not configured");
            }

            ObjectNode payload = mapper.createObjectNode();
            payload.put("model", config.modelName());
            payload.put("stream", true);
                
            ObjectNode options = mapper.createObjectNode();
            boolean hasOptions = false;
            if (config != null) {
                if (config.temperature() != null) {
                    options.put("temperature", config.temperature());
                    hasOptions = true;
                }
                if (config.maxTokens() != null) {
                    options.put("num_predict", config.maxTokens());
                    hasOptions = true;
                }
            }
            if (hasOptions) {
                payload.set("options", options);
            }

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

            Request request = new Request.Builder()
                    .url(endpoint)
                    .addHeader(HEADER_CONTENT_TYPE, CONTENT_TYPE_JSON)
                    .post(body)
                    .build();

            // Kept open after the method returns; it is closed on the error paths below or by the
            // stream's onClose handler.
            okhttp3.Response httpResponse = httpClient.newCall(request).execute();
            ResponseBody responseBody = httpResponse.body();

            if (!httpResponse.isSuccessful()) {
                String errorBody = responseBody != null ? responseBody.string() : "No Response Body";
                // Closed before throwing, because no stream will be returned to close it later.
                httpResponse.close();
                throw new RalsaRexException("Ollama API stream call failed with code " + httpResponse.code() + ": " + errorBody);
            }

            if (responseBody == null) {
                httpResponse.close();
                throw new RalsaRexException("No Response Body from Ollama API");
            }
            // Decodes explicitly as UTF-8 rather than with the platform default charset.
            BufferedReader reader = new BufferedReader(new InputStreamReader(responseBody.byteStream(), StandardCharsets.UTF_8));

            // Each non-empty line is a JSON object; no "data: " prefix to strip
            return reader.lines()
                    .map(String::trim)
                    .filter(line -> !line.isEmpty())
                    .map(line -> {
                        // Each non-blank line must be one complete JSON object; blank lines are
                        // already removed, so readTree never sees empty input.
                        try {
                            JsonNode rootNode = mapper.readTree(line);
                            
                            JsonNode messageNode = rootNode.path("message");
                            // Intermediate chunks carry a text fragment in message.content; a
                            // missing field gives "".
                            String content = messageNode.path("content").asText("");

                            Response.Usage usage = null;
                            
                            // Token counts are read only from the chunk flagged 'done'
                            boolean done = rootNode.path("done").asBoolean(false);
                            // Counts are read only from the chunk flagged done; every earlier
                            // chunk reports Usage(0, 0, 0), so totals such as 12 + 30 = 42 appear
                            // exactly once in the stream.
                            if (done) {
                                int promptTokens = rootNode.path("prompt_eval_count").asInt(0);
                                int completionTokens = rootNode.path("eval_count").asInt(0);
                                usage = new Response.Usage(promptTokens, completionTokens, promptTokens + completionTokens);
                            }

                            Message resultMessage = new Message(Role.ASSISTANT, content);
                            return new Response(resultMessage, usage != null ? usage : new Response.Usage(0, 0, 0));

                        } catch (IOException e) {
                            // A lambda cannot throw checked exceptions, so an unparsable line ends
                            // consumption with this unchecked exception rather than a
                            // RalsaRexException.
                            throw new RuntimeException("Error parsing stream data", e);
                        }
                    })
                    .filter(Objects::nonNull)
                    .onClose(() -> {
                        // Runs only when the caller closes the stream; closing the response
                        // releases the HTTP connection.
                        try {
                            reader.close();
                            httpResponse.close();
                        } catch (IOException ignored) {}
                    });

        } catch (IOException e) {
            // Covers failures before the stream is returned; read errors during consumption are
            // thrown from the stream operations instead.
            throw new RalsaRexException("Network error during Ollama stream call", e);
        }
    }
}
