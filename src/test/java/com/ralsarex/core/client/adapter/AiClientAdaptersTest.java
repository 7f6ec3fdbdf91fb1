/*
 * Drives the Gemini, Ollama and llama.cpp adapters against a fresh MockWebServer in each test.
 * Each test queues canned replies, then calls generate or streamGenerate. It then reads the
 * recorded requests back, in the order they were sent, to check the JSON each adapter built and
 * what it made of the reply. The shared prompt has a system text and one user message, and config
 * points an adapter at a path on the mock server.
 */
package com.ralsarex.core.client.adapter;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.ralsarex.api.AiClient;
import com.ralsarex.common.exception.RalsaRexException;
import com.ralsarex.core.client.adapter.gemini.GeminiAdapter;
import com.ralsarex.core.client.adapter.llamacpp.LlamaCppAdapter;
import com.ralsarex.core.client.adapter.ollama.OllamaAdapter;
import com.ralsarex.core.client.config.AiClientConfig;
import com.ralsarex.core.client.model.Message;
import com.ralsarex.core.client.model.PromptContext;
import com.ralsarex.core.client.model.Response;
import com.ralsarex.core.client.model.Role;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Base64;
import java.util.List;
import java.util.stream.Stream;

import static org.junit.jupiter.api.Assertions.*;

/**
 * Each adapter against a mock server on 127.0.0.1: the request it sends and what it makes of the reply.
 */
class AiClientAdaptersTest {

    private static final ObjectMapper MAPPER = new ObjectMapper();
    private static final PromptContext PROMPT = new PromptContext("Be brief", List.of(new Message(Role.USER, "Hi")));

    private MockWebServer server;

    @BeforeEach
    void startServer() throws Exception {
        server = new MockWebServer();
        server.start();
    }

    @AfterEach
    void stopServer() throws Exception {
        server.shutdown();
    }

    private AiClientConfig config(String path, String model) {
        // The key "secret" shows up as the Bearer header and 64 shows up as the token limit in the
        // asserts below, while 0.5 is passed but never checked.
        return new AiClientConfig(server.url(path).toString(), "secret", model, 0.5, 64);
    }

    private JsonNode sentBody(RecordedRequest request) throws Exception {
        // readUtf8 drains the recorded body buffer, so each request's body can be read only once.
        return MAPPER.readTree(request.getBody().readUtf8());
    }

    private static List<Response> drain(Stream<Response> stream) {
        // try-with-resources closes the stream once every chunk is collected, even when collecting
        // throws, so whatever the adapter's stream holds open is released.
        try (stream) {
            return stream.toList();
        }
    }

    @Test
    void geminiGenerateSendsSystemInstructionAndInlineData() throws Exception {
        server.enqueue(new MockResponse().setBody("{\"candidates\":[{\"content\":{\"parts\":[{\"text\":\"A cat\"}]}}],"
                + "\"usageMetadata\":{\"promptTokenCount\":7,\"candidatesTokenCount\":2,\"totalTokenCount\":9}}"));
        // The user message carries the bytes 1, 2, 3 as inline PNG data, and their Base64 form,
        // "AQID", is asserted below.
        PromptContext prompt = new PromptContext("Be brief", List.of(
                new Message(Role.USER, "What is this?", null, null, new byte[]{1, 2, 3}, "image/png"),
                new Message(Role.ASSISTANT, "Let me see")));

        Response response = new GeminiAdapter().generate(prompt, config("/v1beta/models/g:generateContent", "g"));

        JsonNode sent = sentBody(server.takeRequest());
        assertEquals("Be brief", sent.at("/systemInstruction/parts/0/text").asText());
        assertEquals("What is this?", sent.at("/contents/0/parts/0/text").asText());
        assertEquals("image/png", sent.at("/contents/0/parts/1/inlineData/mimeType").asText());
        assertEquals("AQID", sent.at("/contents/0/parts/1/inlineData/data").asText());
        // The assistant message has to go out under Gemini's role name "model", not "assistant".
        assertEquals("model", sent.at("/contents/1/role").asText());
        assertEquals(64, sent.at("/generationConfig/maxOutputTokens").asInt());
        assertEquals("A cat", response.message().content());
        assertEquals(new Response.Usage(7, 2, 9), response.usage());
    }

    @Test
    void geminiTtsFoldsSystemPromptAndWrapsPcmAsWav() throws Exception {
        // The four bytes are two little-endian 16-bit samples, 10 and 20.
        String pcm = Base64.getEncoder().encodeToString(new byte[]{10, 0, 20, 0});
        server.enqueue(new MockResponse().setBody("{\"candidates\":[{\"content\":{\"parts\":[{\"inlineData\":"
                + "{\"mimeType\":\"audio/L16;codec=pcm;rate=16000\",\"data\":\"" + pcm + "\"}}]}}]}"));

        // The model g-tts is sent to a plain /tts path, and the asserts below show that the
        // adapter builds a speech request for it.
        Response response = new GeminiAdapter().generate(PROMPT, config("/tts", "g-tts"));

        JsonNode sent = sentBody(server.takeRequest());
        assertTrue(sent.path("systemInstruction").isMissingNode());
        // With no systemInstruction, the system text is placed in front of the user text,
        // separated by a blank line.
        assertEquals("Be brief\n\nHi", sent.at("/contents/0/parts/0/text").asText());
        assertEquals("AUDIO", sent.at("/generationConfig/responseModalities/0").asText());
        assertEquals("Aoede", sent.at("/generationConfig/speechConfig/voiceConfig/prebuiltVoiceConfig/voiceName").asText());
        byte[] wav = response.message().inlineData();
        assertEquals("audio/wav", response.message().mimeType());
        // The reply is a 44-byte WAV header plus the 4 PCM bytes. Header bytes 24 to 27 hold the
        // sample rate, taken from rate=16000 in the reply's mime type. Data starts at byte 44, so
        // byte 46 is the low byte of the second sample, 20.
        assertEquals(44 + 4, wav.length);
        assertEquals("RIFF", new String(wav, 0, 4));
        assertEquals(16000, ByteBuffer.wrap(wav, 24, 4).order(ByteOrder.LITTLE_ENDIAN).getInt());
        assertEquals(20, wav[46]);
    }

    @Test
    void geminiStreamReadsServerSentEvents() throws Exception {
        // The body holds two server-sent events, and only the second carries usageMetadata, so
        // usage is checked on the second chunk only. The text "lö" checks that a non-ASCII
        // character arriving in its own chunk is decoded intact.
        server.enqueue(new MockResponse().setBody(
                "data: {\"candidates\":[{\"content\":{\"parts\":[{\"text\":\"Hel\"}]}}]}\n\n"
                + "data: {\"candidates\":[{\"content\":{\"parts\":[{\"text\":\"lö\"}]}}],"
                + "\"usageMetadata\":{\"promptTokenCount\":1,\"candidatesTokenCount\":2,\"totalTokenCount\":3}}\n\n"));

        List<Response> chunks = drain(new GeminiAdapter().streamGenerate(PROMPT, config("/stream", "g")));

        assertEquals(List.of("Hel", "lö"), chunks.stream().map(r -> r.message().content()).toList());
        assertEquals(3, chunks.get(1).usage().totalTokens());
        assertEquals("Be brief", sentBody(server.takeRequest()).at("/systemInstruction/parts/0/text").asText());
    }

    @Test
    void ollamaGenerateAndStream() throws Exception {
        server.enqueue(new MockResponse().setBody(
                "{\"message\":{\"content\":\"Hello\"},\"done\":true,\"prompt_eval_count\":4,\"eval_count\":1}"));
        // The second queued reply is newline-delimited JSON with one chunk a line, and only the
        // last chunk has done true and the counts.
        server.enqueue(new MockResponse().setBody("{\"message\":{\"content\":\"Hel\"},\"done\":false}\n"
                + "{\"message\":{\"content\":\"lo\"},\"done\":true,\"prompt_eval_count\":4,\"eval_count\":2}\n"));
        OllamaAdapter adapter = new OllamaAdapter();

        Response response = adapter.generate(PROMPT, config("/api/chat", "llama"));
        List<Response> chunks = drain(adapter.streamGenerate(PROMPT, config("/api/chat", "llama")));

        // The first recorded request is the generate call and the second is the stream call,
        // matching the order of the calls above.
        JsonNode sent = sentBody(server.takeRequest());
        assertEquals("llama", sent.path("model").asText());
        assertFalse(sent.path("stream").asBoolean());
        assertEquals(64, sent.at("/options/num_predict").asInt());
        assertEquals("system", sent.at("/messages/0/role").asText());
        assertEquals("Hi", sent.at("/messages/1/content").asText());
        assertEquals("Hello", response.message().content());
        // The adapter derives the total itself, 4 prompt plus 1 eval giving 5, because the reply
        // has no total field.
        assertEquals(new Response.Usage(4, 1, 5), response.usage());
        assertTrue(sentBody(server.takeRequest()).path("stream").asBoolean());
        assertEquals(List.of("Hel", "lo"), chunks.stream().map(r -> r.message().content()).toList());
        // A chunk that carries no counts gets an all-zero Usage rather than null.
        assertEquals(new Response.Usage(0, 0, 0), chunks.get(0).usage());
        assertEquals(new Response.Usage(4, 2, 6), chunks.get(1).usage());
    }

    @Test
    void llamaCppGenerateAndStream() throws Exception {
        server.enqueue(new MockResponse().setBody("{\"choices\":[{\"message\":{\"content\":\"Hello\"}}],"
                + "\"usage\":{\"prompt_tokens\":4,\"completion_tokens\":1,\"total_tokens\":5}}"));
        // These are OpenAI-style events: two deltas, then a chunk with an empty choices array that
        // holds only usage, then the [DONE] marker.
        server.enqueue(new MockResponse().setBody("data: {\"choices\":[{\"delta\":{\"content\":\"Hel\"}}]}\n\n"
                + "data: {\"choices\":[{\"delta\":{\"content\":\"lö\"}}]}\n\n"
                + "data: {\"choices\":[],\"usage\":{\"prompt_tokens\":4,\"completion_tokens\":2,\"total_tokens\":6}}\n\n"
                + "data: [DONE]\n\n"));
        LlamaCppAdapter adapter = new LlamaCppAdapter();

        Response response = adapter.generate(PROMPT, config("/v1/chat/completions", "qwen"));
        List<Response> chunks = drain(adapter.streamGenerate(PROMPT, config("/v1/chat/completions", "qwen")));

        RecordedRequest request = server.takeRequest();
        assertEquals("Bearer secret", request.getHeader("Authorization"));
        JsonNode sent = sentBody(request);
        assertEquals(64, sent.path("max_tokens").asInt());
        assertEquals("Be brief", sent.at("/messages/0/content").asText());
        assertEquals("Hello", response.message().content());
        assertEquals(new Response.Usage(4, 1, 5), response.usage());
        assertTrue(sentBody(server.takeRequest()).path("stream").asBoolean());
        // The usage-only chunk still becomes a Response with empty content, while [DONE] yields
        // none, so three chunks come out.
        assertEquals(List.of("Hel", "lö", ""), chunks.stream().map(r -> r.message().content()).toList());
        assertEquals(6, chunks.get(2).usage().totalTokens());
    }

    @Test
    void everyAdapterRefusesNoModelAndReportsServerErrors() throws Exception {
        // For each adapter, generate takes the 503 and streamGenerate takes the 404, in queue
        // order, so the two replies must be queued in that order.
        for (AiClient adapter : List.of(new GeminiAdapter(), new OllamaAdapter(), new LlamaCppAdapter())) {
            // An empty model name fails before any request goes out, because no reply is queued
            // for this call.
            RalsaRexException noModel = assertThrows(RalsaRexException.class, () -> adapter.generate(PROMPT, config("/", "")));
            assertEquals("Model name is required but not configured", noModel.getMessage());

            server.enqueue(new MockResponse().setResponseCode(503).setBody("overloaded"));
            server.enqueue(new MockResponse().setResponseCode(404).setBody("no such model"));
            RalsaRexException failed = assertThrows(RalsaRexException.class, () -> adapter.generate(PROMPT, config("/", "m")));
            // The message must hold both the status code and the body text, and it is passed as
            // the assertion message so that a failure shows it.
            assertTrue(failed.getMessage().contains("503") && failed.getMessage().contains("overloaded"), failed.getMessage());
            // The streaming failure is thrown by the streamGenerate call itself, before any chunk
            // is read, since assertThrows never consumes the stream.
            RalsaRexException streamFailed = assertThrows(RalsaRexException.class, () -> adapter.streamGenerate(PROMPT, config("/", "m")));
            assertTrue(streamFailed.getMessage().contains("404") && streamFailed.getMessage().contains("no such model"), streamFailed.getMessage());
        }
    }
}
