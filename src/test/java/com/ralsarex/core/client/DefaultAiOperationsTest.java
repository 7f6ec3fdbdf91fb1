package com.ralsarex.core.client;

import com.ralsarex.core.client.adapter.llamacpp.LlamaCppAdapter;
import com.ralsarex.core.client.config.AiClientConfig;
import com.ralsarex.core.client.model.Message;
import com.ralsarex.core.client.model.PromptContext;
import com.ralsarex.core.client.model.Response;
import com.ralsarex.core.client.model.Role;
import com.ralsarex.stub.LlmServerStandIn;
import com.sun.net.httpserver.HttpServer;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import static org.junit.jupiter.api.Assertions.assertEquals;

/**
 * DefaultAiOperations prompting the llama.cpp adapter against the stand-in server.
 */
class DefaultAiOperationsTest {

    private static final PromptContext PROMPT = new PromptContext(null, List.of(new Message(Role.USER, "Hello there")));

    private HttpServer standIn;
    private DefaultAiOperations operations;

    @BeforeEach
    void start() throws Exception {
        standIn = LlmServerStandIn.start(0);
        String endpoint = "http://127.0.0.1:" + standIn.getAddress().getPort() + "/v1/chat/completions";
        operations = new DefaultAiOperations(new LlamaCppAdapter(), new AiClientConfig(endpoint, null, "configured", null, null));
    }

    @AfterEach
    void stop() {
        // A delay of 0 stops the server at once, without waiting for exchanges still in progress.
        standIn.stop(0);
    }

    @Test
    void promptUsesTheConfiguredModelUnlessTheCallNamesOne() throws Exception {
        assertEquals("configured: Hello there", operations.prompt("agent", PROMPT).message().content());
        // An empty model name counts as naming none, so the configured model is used, as with the
        // two-argument overload.
        assertEquals("configured: Hello there", operations.prompt("", "agent", PROMPT).message().content());
        assertEquals("per-call: Hello there", operations.prompt("per-call", "agent", PROMPT).message().content());
    }

    @Test
    void promptStreamStreamsTheReplyOfTheCallsModel() throws Exception {
        try (Stream<Response> stream = operations.promptStream("per-call", "agent", PROMPT)) {
            assertEquals("per-call: Hello there", stream.map(r -> r.message().content()).collect(Collectors.joining()));
        }
    }
}
