/*
 * Implements AiClient over the Gemini REST API using OkHttp and Jackson. Both generate and
 * streamGenerate build the same JSON payload from a PromptContext and AiClientConfig: a system
 * prompt, role-mapped message contents with optional base64 inline data, and an optional
 * generationConfig. generate posts one request and turns the first part of the first candidate
 * into a single Response, wrapping raw PCM audio as WAV. streamGenerate reads server-sent events
 * lazily and yields one Response per data line. Model names containing -tts switch to audio output
 * and move the system prompt into the first user message; one HTTP client and mapper serve every
 * call.
 */
package com.ralsarex.core.client.adapter.gemini;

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
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Locale;
import java.util.Objects;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;

public class GeminiAdapter implements AiClient {

    private static final String ENDPOINT_URL_PREFIX = "https://generativelanguage.googleapis.com/v1beta/models/";
    private static final String GENERATE_CONTENT_SUFFIX = ":generateContent?key=";
    /**
     * alt=sse asks for server-sent events, which streamGenerate parses as lines prefixed with
     * data: followed by a space.
     */
    private static final String STREAM_GENERATE_CONTENT_SUFFIX = ":streamGenerateContent?alt=sse&key=";
    private static final String CONTENT_TYPE_JSON = "application/json";
    private static final String HEADER_CONTENT_TYPE = "Content-Type";

    /**
     * Shared by every call; the 60-second read timeout bounds each wait for response bytes,
     * including gaps between streamed events.
     */
    private final OkHttpClient httpClient;
    private final ObjectMapper mapper;

    public GeminiAdapter() {
        this.httpClient = new OkHttpClient.Builder()
                .readTimeout(60, TimeUnit.SECONDS)
                .build();
        this.mapper = new ObjectMapper();
    }

    @Override
    public Response generate(PromptContext ctx, AiClientConfig config) throws RalsaRexException {
        try {
            // A missing config or model name fails before any network work, because the model name
            // feeds both the URL and the tts check.
            if (config == null || config.modelName() == null || config.modelName().isEmpty()) {
                throw new RalsaRexException("Model name is required but not configured");
            }

            ObjectNode payload = mapper.createObjectNode();

            // For a non-tts model with a system prompt, the prompt goes in a separate
            // systemInstruction object; for a tts model it is merged into message text further
            // down instead.
            boolean useSystemInstruction = isSystemInstructionSupported(config.modelName());
            if (useSystemInstruction && ctx.systemPrompt() != null && !ctx.systemPrompt().isEmpty()) {
                ObjectNode sysInstruction = payload.putObject("systemInstruction");
                sysInstruction.put("role", "system");
                ArrayNode parts = sysInstruction.putArray("parts");
                parts.addObject().put("text", ctx.systemPrompt());
            }

            ArrayNode contentsArray = payload.putArray("contents");
            boolean sysPromptPrepended = false;
            String sysPrompt = ctx.systemPrompt();
            // Example: a tts model, system prompt S and messages user Hi, assistant Yo, user Bye:
            // only the first user message becomes S, a blank line, then Hi, and the later user
            // message is sent unchanged. If no message has role user, the system prompt is not
            // sent at all.
            boolean needPrependSysPrompt = !useSystemInstruction && sysPrompt != null && !sysPrompt.isEmpty();
            if (ctx.messages() != null) {
                for (Message msg : ctx.messages()) {
                    ObjectNode contentNode = contentsArray.addObject();
                    // Role enum names are lowercased and ASSISTANT becomes model; any other role
                    // is sent as its lowercased name.
                    String role = msg.role().name().toLowerCase(Locale.ROOT);
                    if ("assistant".equals(role)) {
                        role = "model";
                    }
                    contentNode.put("role", role);
                    ArrayNode parts = contentNode.putArray("parts");
                    
                    String textContent = msg.content();
                    if (needPrependSysPrompt && "user".equals(role) && !sysPromptPrepended) {
                        textContent = sysPrompt + "\n\n" + (textContent != null ? textContent : "");
                        sysPromptPrepended = true;
                    }
                    // Empty text adds no text part, so a message with neither text nor inline data
                    // is sent with an empty parts array.
                    if (textContent != null && !textContent.isEmpty()) {
                        parts.addObject().put("text", textContent);
                    }
                    // Inline bytes are base64 encoded and labelled image/jpeg when the message
                    // carries no MIME type.
                    if (msg.inlineData() != null) {
                        ObjectNode inlineDataNode = parts.addObject().putObject("inlineData");
                        inlineDataNode.put("mimeType", msg.mimeType() != null ? msg.mimeType() : "image/jpeg");
                        inlineDataNode.put("data", Base64.getEncoder().encodeToString(msg.inlineData()));
                    }
                }
            }

            // generationConfig is attached only if at least one setting was added, so a non-tts
            // request with no temperature and no max tokens omits it entirely.
            ObjectNode generationConfig = mapper.createObjectNode();
            boolean hasConfig = false;
            if (config != null) {
                if (config.temperature() != null) {
                    generationConfig.put("temperature", config.temperature());
                    hasConfig = true;
                }
                if (config.maxTokens() != null) {
                    generationConfig.put("maxOutputTokens", config.maxTokens());
                    hasConfig = true;
                }
            }

            // tts models get an audio-only response modality and a fixed prebuilt voice, which
            // always forces generationConfig to be sent.
            if (!isSystemInstructionSupported(config.modelName())) {
                ArrayNode modalities = generationConfig.putArray("responseModalities");
                modalities.add("AUDIO");
                ObjectNode speechConfig = generationConfig.putObject("speechConfig");
                ObjectNode voiceConfig = speechConfig.putObject("voiceConfig");
                ObjectNode prebuiltVoiceConfig = voiceConfig.putObject("prebuiltVoiceConfig");
                prebuiltVoiceConfig.put("voiceName", "Aoede");
                hasConfig = true;
            }

            if (hasConfig) {
                payload.set("generationConfig", generationConfig);
            }

            String jsonPayload = mapper.writeValueAsString(payload);
            // Jackson serialises the whole tree once and that JSON string becomes the request
            // body.
            RequestBody body = RequestBody.create(jsonPayload, MediaType.parse(CONTENT_TYPE_JSON));

            String modelName = config.modelName();
            // A configured endpoint is used verbatim, so it must already name the model, method
            // and any key; otherwise the API key goes into the key query parameter, and a null key
            // leaves that parameter empty.
            String endpoint = config.endpoint() != null ? config.endpoint() :
                    ENDPOINT_URL_PREFIX + modelName + GENERATE_CONTENT_SUFFIX + (config.apiKey() != null ? config.apiKey() : "");

            Request request = new Request.Builder()
                    .url(endpoint)
                    .addHeader(HEADER_CONTENT_TYPE, CONTENT_TYPE_JSON)
                    .post(body)
                    .build();

            // try-with-resources closes the HTTP response and its body on every path, including
            // the exceptions thrown below.
            try (okhttp3.Response httpResponse = httpClient.newCall(request).execute()) {
                ResponseBody responseBodyObj = httpResponse.body();
                // On a non-2xx status the body text is read into the exception message before the
                // response closes.
                if (!httpResponse.isSuccessful()) {
                    String errorBody = responseBodyObj != null ? responseBodyObj.string() : "No Response Body";
                    throw new RalsaRexException("Gemini API call failed with code " + httpResponse.code() + ": " + errorBody);
                }
                if (responseBodyObj == null) {
                    throw new RalsaRexException("Gemini API call failed: No Response Body");
                }

                // string() reads the full body into memory, and a body can be read only once.
                String responseBody = responseBodyObj.string();
                JsonNode rootNode = mapper.readTree(responseBody);
                
                // path never returns null, so missing candidates or parts give missing nodes; only
                // the first part of the first candidate is read and other parts are ignored.
                JsonNode candidate = rootNode.path("candidates").path(0);
                JsonNode contentNode = candidate.path("content").path("parts").path(0);
                // text stays null when the part has no text field, as in an audio-only part.
                String contentText = contentNode.path("text").isMissingNode() ? null : contentNode.path("text").asText();
                
                byte[] inlineData = null;
                String mimeType = null;
                JsonNode inlineDataNode = contentNode.path("inlineData");
                if (!inlineDataNode.isMissingNode()) {
                    mimeType = inlineDataNode.path("mimeType").asText();
                    String base64Data = inlineDataNode.path("data").asText();
                    if (base64Data != null && !base64Data.isEmpty()) {
                        byte[] rawBytes = Base64.getDecoder().decode(base64Data);
                        // Raw 16-bit PCM ("audio/L16...", in any case) is wrapped in a WAV
                        // header and relabelled audio/wav. Other types are returned as decoded.
                        if (mimeType != null && mimeType.toLowerCase(Locale.ROOT).startsWith("audio/l16")) {
                            // Example: mimeType audio/L16;codec=pcm;rate=24000 with 4800 PCM bytes
                            // becomes a 4844-byte WAV, and the returned type is rewritten to
                            // audio/wav.
                            inlineData = buildWavBytes(rawBytes, mimeType);
                            mimeType = "audio/wav";
                        } else {
                            inlineData = rawBytes;
                        }
                    }
                }

                JsonNode usageNode = rootNode.path("usageMetadata");
                Response.Usage usage = null;
                // asInt gives 0 for any missing count; when usageMetadata itself is absent an
                // all-zero Usage is returned rather than null.
                if (!usageNode.isMissingNode()) {
                    usage = new Response.Usage(
                            usageNode.path("promptTokenCount").asInt(),
                            usageNode.path("candidatesTokenCount").asInt(),
                            usageNode.path("totalTokenCount").asInt()
                    );
                }
                
                Message resultMessage = new Message(Role.ASSISTANT, contentText, null, null, inlineData, mimeType);
                
                return new Response(resultMessage, usage != null ? usage : new Response.Usage(0, 0, 0));
            }
        } catch (IOException e) {
            // IOException from serialisation, the call or body reading is rethrown as
            // RalsaRexException; the RalsaRexExceptions thrown inside the try are not IOExceptions
            // and pass through unchanged.
            throw new RalsaRexException("Network error during Gemini AI call", e);
        }
    }

    @Override
    public Stream<Response> streamGenerate(PromptContext ctx, AiClientConfig config) throws RalsaRexException {
        try {
            if (config == null || config.modelName() == null || config.modelName().isEmpty()) {
                throw new RalsaRexException("Model name is required but not configured");
            }

            ObjectNode payload = mapper.createObjectNode();

            // Payload construction matches generate exactly, including the tts handling; only the
            // endpoint suffix and response handling differ.
            boolean useSystemInstruction = isSystemInstructionSupported(config.modelName());
            if (useSystemInstruction && ctx.systemPrompt() != null && !ctx.systemPrompt().isEmpty()) {
                ObjectNode sysInstruction = payload.putObject("systemInstruction");
                sysInstruction.put("role", "system");
                ArrayNode parts = sysInstruction.putArray("parts");
                parts.addObject().put("text", ctx.systemPrompt());
            }

            ArrayNode contentsArray = payload.putArray("contents");
            boolean sysPromptPrepended = false;
            String sysPrompt = ctx.systemPrompt();
            boolean needPrependSysPrompt = !useSystemInstruction && sysPrompt != null && !sysPrompt.isEmpty();
            if (ctx.messages() != null) {
                for (Message msg : ctx.messages()) {
                    ObjectNode contentNode = contentsArray.addObject();
                    String role = msg.role().name().toLowerCase(Locale.ROOT);
                    if ("assistant".equals(role)) {
                        role = "model";
                    }
                    contentNode.put("role", role);
                    ArrayNode parts = contentNode.putArray("parts");
                    
                    String textContent = msg.content();
                    if (needPrependSysPrompt && "user".equals(role) && !sysPromptPrepended) {
                        textContent = sysPrompt + "\n\n" + (textContent != null ? textContent : "");
                        sysPromptPrepended = true;
                    }
                    if (textContent != null && !textContent.isEmpty()) {
                        parts.addObject().put("text", textContent);
                    }
                    if (msg.inlineData() != null) {
                        ObjectNode inlineDataNode = parts.addObject().putObject("inlineData");
                        inlineDataNode.put("mimeType", msg.mimeType() != null ? msg.mimeType() : "image/jpeg");
                        inlineDataNode.put("data", Base64.getEncoder().encodeToString(msg.inlineData()));
                    }
                }
            }

            ObjectNode generationConfig = mapper.createObjectNode();
            boolean hasConfig = false;
            if (config != null) {
                if (config.temperature() != null) {
                    generationConfig.put("temperature", config.temperature());
                    hasConfig = true;
                }
                if (config.maxTokens() != null) {
                    generationConfig.put("maxOutputTokens", config.maxTokens());
                    hasConfig = true;
                }
            }

            if (!isSystemInstructionSupported(config.modelName())) {
                ArrayNode modalities = generationConfig.putArray("responseModalities");
                modalities.add("AUDIO");
                ObjectNode speechConfig = generationConfig.putObject("speechConfig");
                ObjectNode voiceConfig = speechConfig.putObject("voiceConfig");
                ObjectNode prebuiltVoiceConfig = voiceConfig.putObject("prebuiltVoiceConfig");
                prebuiltVoiceConfig.put("voiceName", "Aoede");
                hasConfig = true;
            }

            if (hasConfig) {
                payload.set("generationConfig", generationConfig);
            }

            String jsonPayload = mapper.writeValueAsString(payload);
            RequestBody body = RequestBody.create(jsonPayload, MediaType.parse(CONTENT_TYPE_JSON));

            String modelName = config.modelName();
            String endpoint = config.endpoint() != null ? config.endpoint() :
                    ENDPOINT_URL_PREFIX + modelName + STREAM_GENERATE_CONTENT_SUFFIX + (config.apiKey() != null ? config.apiKey() : "");

            Request request = new Request.Builder()
                    .url(endpoint)
                    .addHeader(HEADER_CONTENT_TYPE, CONTENT_TYPE_JSON)
                    .post(body)
                    .build();

            // The response is not in try-with-resources because its body must stay open while the
            // returned stream is read; it is closed on the error paths below or by the stream's
            // onClose.
            okhttp3.Response httpResponse = httpClient.newCall(request).execute();

            ResponseBody responseBodyObj = httpResponse.body();
            // Reading the error body consumes it before closing, so the exception message carries
            // the server's error text.
            if (!httpResponse.isSuccessful()) {
                String errorBody = responseBodyObj != null ? responseBodyObj.string() : "No Response Body";
                if (responseBodyObj != null) {
                    httpResponse.close();
                }
                throw new RalsaRexException("Gemini API stream call failed with code " + httpResponse.code() + ": " + errorBody);
            }
            if (responseBodyObj == null) {
                httpResponse.close();
                throw new RalsaRexException("No Response Body from Gemini API");
            }

            // The body is decoded as UTF-8 and read line by line; nothing is read until the caller
            // consumes the stream.
            BufferedReader reader = new BufferedReader(new InputStreamReader(responseBodyObj.byteStream(), StandardCharsets.UTF_8));
            
            // Lines without the data prefix, such as blank event separators, are dropped; empty
            // payloads and [DONE] map to null and are removed by the nonNull filter after the map.
            return reader.lines()
                    .filter(line -> line.startsWith("data: "))
                    .map(line -> {
                        String data = line.substring("data: ".length()).trim();
                        if (data.isEmpty() || "[DONE]".equals(data)) {
                            return null;
                        }
                        try {
                            JsonNode rootNode = mapper.readTree(data);
                            
                            // Each event is parsed like a full response, reading only the first
                            // part of the first candidate.
                            JsonNode candidate = rootNode.path("candidates").path(0);
                            JsonNode contentNode = candidate.path("content").path("parts").path(0);
                            String contentText = contentNode.path("text").isMissingNode() ? null : contentNode.path("text").asText();
                            
                            byte[] inlineData = null;
                            String mimeType = null;
                            JsonNode inlineDataNode = contentNode.path("inlineData");
                            if (!inlineDataNode.isMissingNode()) {
                                mimeType = inlineDataNode.path("mimeType").asText();
                                String base64Data = inlineDataNode.path("data").asText();
                                if (base64Data != null && !base64Data.isEmpty()) {
                                    // Streamed inline data is returned as decoded bytes under its
                                    // original MIME type with no WAV wrapping, so raw PCM chunks
                                    // stay raw.
                                    inlineData = Base64.getDecoder().decode(base64Data);
                                }
                            }

                            JsonNode usageNode = rootNode.path("usageMetadata");
                            Response.Usage usage = null;
                            if (!usageNode.isMissingNode()) {
                                // Each event gets its own Usage, zeroed when that event carries no
                                // usageMetadata.
                                usage = new Response.Usage(
                                        usageNode.path("promptTokenCount").asInt(0),
                                        usageNode.path("candidatesTokenCount").asInt(0),
                                        usageNode.path("totalTokenCount").asInt(0)
                                );
                            }
                            
                            Message resultMessage = new Message(Role.ASSISTANT, contentText, null, null, inlineData, mimeType);
                            return new Response(resultMessage, usage != null ? usage : new Response.Usage(0, 0, 0));
                        } catch (IOException e) {
                            // Parse errors surface as an unchecked RuntimeException while the
                            // stream is consumed, not as RalsaRexException from this method.
                            throw new RuntimeException("Error parsing stream data", e);
                        }
                    })
                    .filter(Objects::nonNull)
                    .onClose(() -> {
                        // Runs only when the caller closes the returned stream, for example with
                        // try-with-resources; until then the reader and the HTTP connection stay
                        // open.
                        try {
                            reader.close();
                            httpResponse.close();
                        } catch (IOException e) {
                            // ignore
                        }
                    });
        } catch (IOException e) {
            // Only failures before the stream is returned reach this catch; I/O errors while the
            // stream is consumed come from BufferedReader.lines as UncheckedIOException.
            throw new RalsaRexException("Network error during Gemini AI stream call", e);
        }
    }

    /**
     * True for a null name and false for any name containing -tts; it decides both where the
     * system prompt goes and whether audio output is requested.
     */
    private boolean isSystemInstructionSupported(String modelName) {
        if (modelName == null) return true;
        return !modelName.contains("-tts");
    }

    private byte[] buildWavBytes(byte[] pcmBytes, String mimeType) {
        // Defaults are 24 kHz mono 16-bit audio; rate= and channels= parameters in the MIME type
        // override the first two, while the sample width stays 16 bits.
        int sampleRate = 24000;
        int channels = 1;
        int bitsPerSample = 16;

        if (mimeType != null) {
            String[] parts = mimeType.split(";");
            for (String part : parts) {
                String trimmed = part.trim();
                if (trimmed.startsWith("rate=")) {
                    try {
                        sampleRate = Integer.parseInt(trimmed.substring(5).trim());
                    } catch (NumberFormatException ignored) {
                        // fallback to default 24000
                    }
                } else if (trimmed.startsWith("channels=")) {
                    try {
                        channels = Integer.parseInt(trimmed.substring(9).trim());
                    } catch (NumberFormatException ignored) {
                        // fallback to default 1
                    }
                }
            }
        }

        // Example: rate 24000 with one channel gives byteRate 48000 bytes per second and
        // blockAlign 2 bytes per sample frame.
        int byteRate = sampleRate * channels * bitsPerSample / 8;
        int blockAlign = channels * bitsPerSample / 8;
        int dataSize = pcmBytes.length;
        // The RIFF size counts everything after its own 8-byte header: the 36 remaining header
        // bytes plus the data.
        int fileSize = 36 + dataSize;

        // The canonical header is 44 bytes, and the WAV format stores all its multi-byte fields
        // little-endian.
        ByteBuffer buf = ByteBuffer.allocate(44 + dataSize);
        buf.order(ByteOrder.LITTLE_ENDIAN);

        // RIFF chunk
        buf.put((byte) 'R');
        buf.put((byte) 'I');
        buf.put((byte) 'F');
        buf.put((byte) 'F');
        buf.putInt(fileSize);
        buf.put((byte) 'W');
        buf.put((byte) 'A');
        buf.put((byte) 'V');
        buf.put((byte) 'E');

        // fmt chunk
        buf.put((byte) 'f');
        buf.put((byte) 'm');
        buf.put((byte) 't');
        buf.put((byte) ' ');
        buf.putInt(16); // fmt chunk size
        buf.putShort((short) 1); // PCM audio format
        buf.putShort((short) channels);
        buf.putInt(sampleRate);
        buf.putInt(byteRate);
        buf.putShort((short) blockAlign);
        buf.putShort((short) bitsPerSample);

        // data chunk
        buf.put((byte) 'd');
        buf.put((byte) 'a');
        buf.put((byte) 't');
        buf.put((byte) 'a');
        buf.putInt(dataSize);
        // PCM bytes are copied as received, with no byte swapping or resampling.
        buf.put(pcmBytes);

        // The buffer is exactly full here, so the backing array is the whole WAV file.
        return buf.array();
    }
}
