/*
 * STAND-IN: this program stands in for the Gemini API, an Ollama server and a llama.cpp server,
 * which can't be reached here. It is no model. It answers the requests the adapters send with a
 * reply computed from the request: for GraphEngine's prompt, the first listed node whose name is
 * not in the current state (or END); otherwise the model's name, a colon and the last user message.
 */
package com.ralsarex.stub;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;

public class LlmServerStandIn {

    private static final ObjectMapper MAPPER = new ObjectMapper();
    private static final String GEMINI_PREFIX = "/v1beta/models/";
    private static final int SAMPLE_RATE = 24000;

    /** Starts the stand-in on 127.0.0.1; port 0 takes a free one. */
    public static HttpServer start(int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", LlmServerStandIn::handle);
        server.start();
        return server;
    }

    public static void main(String[] args) throws IOException {
        HttpServer server = start(Integer.parseInt(args[0]));
        System.out.println("LLM server stand-in (no model) on http://127.0.0.1:" + server.getAddress().getPort());
    }

    private static void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            if (path.equals("/api/chat")) {
                ollama(exchange, MAPPER.readTree(exchange.getRequestBody()));
            } else if (path.equals("/v1/chat/completions")) {
                openAi(exchange, MAPPER.readTree(exchange.getRequestBody()));
            } else if (path.startsWith(GEMINI_PREFIX) && path.indexOf(':') > 0) {
                gemini(exchange, MAPPER.readTree(exchange.getRequestBody()), path);
            } else {
                send(exchange, 404, "text/plain", "Not found: " + path);
            }
        } finally {
            exchange.close();
        }
    }

    /** Ollama's /api/chat: one object, or one object a line with a word each. */
    private static void ollama(HttpExchange exchange, JsonNode body) throws IOException {
        List<String[]> messages = chatMessages(body);
        String model = body.path("model").asText();
        String reply = reply(model, messages);
        // Token counts here are whitespace-separated words, not the tokenizer counts a real server
        // reports. The requested output limit (num_predict, max_tokens or maxOutputTokens) and the
        // temperature are ignored, whereas the real servers cap the reply length at that limit.
        int promptTokens = words(messages), completionTokens = words(reply).length;
        if (!body.path("stream").asBoolean(false)) {
            ObjectNode out = MAPPER.createObjectNode().put("model", model);
            out.putObject("message").put("role", "assistant").put("content", reply);
            out.put("done", true).put("prompt_eval_count", promptTokens).put("eval_count", completionTokens);
            send(exchange, 200, "application/json", MAPPER.writeValueAsString(out));
            return;
        }
        StringBuilder lines = new StringBuilder();
        String[] words = words(reply);
        for (int i = 0; i < words.length; i++) {
            ObjectNode out = MAPPER.createObjectNode().put("model", model);
            out.putObject("message").put("role", "assistant").put("content", (i > 0 ? " " : "") + words[i]);
            boolean last = i == words.length - 1;
            out.put("done", last);
            if (last) {
                out.put("prompt_eval_count", promptTokens).put("eval_count", completionTokens);
            }
            lines.append(MAPPER.writeValueAsString(out)).append('\n');
        }
        send(exchange, 200, "application/x-ndjson", lines.toString());
    }

    /** llama.cpp's OpenAI-compatible /v1/chat/completions, whole or as server-sent events. */
    private static void openAi(HttpExchange exchange, JsonNode body) throws IOException {
        List<String[]> messages = chatMessages(body);
        String reply = reply(body.path("model").asText(), messages);
        ObjectNode usage = MAPPER.createObjectNode();
        int promptTokens = words(messages), completionTokens = words(reply).length;
        usage.put("prompt_tokens", promptTokens).put("completion_tokens", completionTokens)
                .put("total_tokens", promptTokens + completionTokens);
        if (!body.path("stream").asBoolean(false)) {
            ObjectNode out = MAPPER.createObjectNode();
            out.putArray("choices").addObject().putObject("message").put("role", "assistant").put("content", reply);
            out.set("usage", usage);
            send(exchange, 200, "application/json", MAPPER.writeValueAsString(out));
            return;
        }
        StringBuilder events = new StringBuilder();
        String[] words = words(reply);
        for (int i = 0; i < words.length; i++) {
            ObjectNode out = MAPPER.createObjectNode();
            out.putArray("choices").addObject().putObject("delta").put("content", (i > 0 ? " " : "") + words[i]);
            events.append("data: ").append(MAPPER.writeValueAsString(out)).append("\n\n");
        }
        ObjectNode last = MAPPER.createObjectNode();
        last.putArray("choices");
        last.set("usage", usage);
        events.append("data: ").append(MAPPER.writeValueAsString(last)).append("\n\n");
        events.append("data: [DONE]\n\n");
        send(exchange, 200, "text/event-stream", events.toString());
    }

    /** Gemini's models/{model}:generateContent, and :streamGenerateContent as server-sent events. */
    private static void gemini(HttpExchange exchange, JsonNode body, String path) throws IOException {
        String model = path.substring(GEMINI_PREFIX.length(), path.indexOf(':'));
        List<String[]> messages = new ArrayList<>();
        JsonNode system = body.path("systemInstruction");
        if (!system.isMissingNode()) {
            messages.add(new String[]{"system", texts(system.path("parts"))});
        }
        body.path("contents").forEach(c -> messages.add(new String[]{c.path("role").asText(), texts(c.path("parts"))}));
        boolean audio = false;
        for (JsonNode modality : body.path("generationConfig").path("responseModalities")) {
            audio |= "AUDIO".equals(modality.asText());
        }
        String reply = reply(model, messages);
        String[] words = words(reply);
        ObjectNode usage = MAPPER.createObjectNode();
        int promptTokens = words(messages);
        usage.put("promptTokenCount", promptTokens).put("candidatesTokenCount", words.length)
                .put("totalTokenCount", promptTokens + words.length);
        if (path.endsWith(":generateContent")) {
            ObjectNode out = candidate(reply, words.length, audio);
            out.set("usageMetadata", usage);
            send(exchange, 200, "application/json", MAPPER.writeValueAsString(out));
            return;
        }
        StringBuilder events = new StringBuilder();
        for (int i = 0; i < words.length; i++) {
            ObjectNode out = candidate((i > 0 ? " " : "") + words[i], 1, audio);
            if (i == words.length - 1) {
                out.set("usageMetadata", usage);
            }
            events.append("data: ").append(MAPPER.writeValueAsString(out)).append("\n\n");
        }
        send(exchange, 200, "text/event-stream", events.toString());
    }

    /** A Gemini reply of one candidate: the text, or for AUDIO a tone a word as 16-bit PCM. */
    private static ObjectNode candidate(String text, int wordCount, boolean audio) {
        ObjectNode out = MAPPER.createObjectNode();
        ObjectNode content = out.putArray("candidates").addObject().putObject("content").put("role", "model");
        ObjectNode part = content.putArray("parts").addObject();
        if (!audio) {
            part.put("text", text);
            return out;
        }
        // A tenth of a second of a 440 Hz tone for each word
        int samplesPerWord = SAMPLE_RATE / 10;
        ByteBuffer pcm = ByteBuffer.allocate(wordCount * samplesPerWord * 2).order(ByteOrder.LITTLE_ENDIAN);
        for (int i = 0; i < wordCount * samplesPerWord; i++) {
            pcm.putShort((short) (8000 * Math.sin(2 * Math.PI * 440 * i / SAMPLE_RATE)));
        }
        part.putObject("inlineData").put("mimeType", "audio/L16;codec=pcm;rate=" + SAMPLE_RATE)
                .put("data", Base64.getEncoder().encodeToString(pcm.array()));
        return out;
    }

    /**
     * For GraphEngine's prompt, the first listed node whose name is not in the current state, or
     * END; otherwise the model's name, a colon and the last user message.
     */
    private static String reply(String model, List<String[]> messages) throws IOException {
        String lastUser = "";
        for (String[] message : messages) {
            if ("user".equals(message[0])) {
                lastUser = message[1];
            }
        }
        int nodesAt = lastUser.indexOf("Available Nodes:");
        if (nodesAt < 0) {
            return model + ": " + lastUser;
        }
        int stateAt = lastUser.indexOf("Current State:");
        String state = lastUser.substring(Math.max(stateAt, 0), nodesAt);
        // The node list is a JSON array; what follows it is not read
        JsonNode nodes = MAPPER.readTree(lastUser.substring(nodesAt + "Available Nodes:".length()));
        for (JsonNode node : nodes) {
            if (!state.contains(node.asText())) {
                return node.asText();
            }
        }
        return "END";
    }

    /** The role and text of each of Ollama's or OpenAI's messages. */
    private static List<String[]> chatMessages(JsonNode body) {
        List<String[]> messages = new ArrayList<>();
        body.path("messages").forEach(m -> messages.add(new String[]{m.path("role").asText(), m.path("content").asText()}));
        return messages;
    }

    private static String texts(JsonNode parts) {
        StringBuilder text = new StringBuilder();
        parts.forEach(p -> text.append(p.path("text").asText("")));
        return text.toString();
    }

    private static String[] words(String text) {
        return Arrays.stream(text.trim().split("\\s+")).filter(w -> !w.isEmpty()).toArray(String[]::new);
    }

    private static int words(List<String[]> messages) {
        return messages.stream().mapToInt(m -> words(m[1]).length).sum();
    }

    private static void send(HttpExchange exchange, int status, String contentType, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
