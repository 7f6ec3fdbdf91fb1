package com.ralsarex.agent.core;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.ralsarex.agent.annotation.AiGraphAgent;
import com.ralsarex.agent.annotation.AiNode;
import com.ralsarex.agent.annotation.AiUnitAgent;
import com.ralsarex.api.AiOperations;
import com.ralsarex.common.exception.AiAgentExecutionException;
import com.ralsarex.common.exception.AiScanException;
import com.ralsarex.core.client.DefaultAiOperations;
import com.ralsarex.core.client.adapter.ollama.OllamaAdapter;
import com.ralsarex.core.client.config.AiClientConfig;
import com.ralsarex.core.engine.bootstrap.proxy.ProxyFactory;
import com.ralsarex.stub.LlmServerStandIn;
import com.sun.net.httpserver.HttpServer;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import org.junit.jupiter.api.Test;

import java.util.LinkedHashMap;
import java.util.Map;

import static com.ralsarex.agent.enumeration.AiExecutePhase.BEFORE;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Graph agents run by the proxy made by ProxyFactory, and the scan's refusal of wrong declarations.
 */
class GraphAgentTest {

    @AiGraphAgent(value = NoteGraph.class, modelName = "router-model")
    public interface Writer {
        String write(String topic) throws AiAgentExecutionException;
    }

    public static class Drafts implements Writer {
        @Override
        public String write(String topic) {
            return "note on " + topic;
        }
    }

    /** Drafts through the target, then reviews; the result lists the state's keys in order. */
    public static class NoteGraph extends AbstractGraphAgent<Map<String, String>, String, String> {
        public NoteGraph() {
            addNode("draft", (state, resources) -> {
                state.put("draft", ((Writer) resources.get("Drafts")).write(state.get("topic")));
                return state;
            });
            addNode("review", (state, resources) -> {
                state.put("review", state.get("draft") + ", reviewed");
                return state;
            });
        }

        @Override
        protected Map<String, String> initialState(String topic) {
            Map<String, String> state = new LinkedHashMap<>();
            state.put("topic", topic);
            return state;
        }

        @Override
        protected String result(Map<String, String> finalState) {
            return finalState.keySet() + " " + finalState.getOrDefault("review", "");
        }
    }

    public interface Misdeclared {
        @AiNode
        String node();

        @AiUnitAgent(value = UnitAgentTest.Upper.class, executePhase = BEFORE)
        @AiUnitAgent(value = UnitAgentTest.Record.class, executePhase = BEFORE)
        String twoBefore();

        @AiUnitAgent(value = UnitAgentTest.Upper.class)
        @AiUnitAgent(value = UnitAgentTest.Record.class, executePhase = BEFORE)
        String allBesideBefore();

        @AiUnitAgent(value = NoDefaultConstructor.class)
        String unbuildable();
    }

    public static class NoDefaultConstructor extends AbstractUnitAgent<Object, Object> {
        public NoDefaultConstructor(String name) {
        }
    }

    private static AiOperations operations(String endpoint) {
        return new DefaultAiOperations(new OllamaAdapter(), new AiClientConfig(endpoint, null, "default-model", null, null));
    }

    @Test
    void graphVisitsTheNodesTheModelPicksUntilItNamesNone() throws Exception {
        HttpServer standIn = LlmServerStandIn.start(0);
        try {
            Writer writer = ProxyFactory.createProxy(new Drafts(), Writer.class,
                    operations("http://127.0.0.1:" + standIn.getAddress().getPort() + "/api/chat"));

            assertEquals("[topic, draft, review] note on graphs, reviewed", writer.write("graphs"));
        } finally {
            standIn.stop(0);
        }
    }

    @Test
    void unknownNodeEndsTheGraphAndAFailedModelCallReachesTheCaller() throws Exception {
        try (MockWebServer server = new MockWebServer()) {
            server.enqueue(new MockResponse().setBody("{\"message\":{\"content\":\"publish\"},\"done\":true}"));
            server.enqueue(new MockResponse().setResponseCode(500).setBody("down"));
            Writer writer = ProxyFactory.createProxy(new Drafts(), Writer.class, operations(server.url("/api/chat").toString()));

            assertEquals("[topic] ", writer.write("graphs"));
            assertEquals("router-model", new ObjectMapper()
                    .readTree(server.takeRequest().getBody().readUtf8()).path("model").asText());
            assertThrows(AiAgentExecutionException.class, () -> writer.write("graphs"));
        }
    }

    @Test
    void scanRefusesEveryWrongDeclarationAtOnce() {
        AiScanException refused = assertThrows(AiScanException.class,
                () -> ProxyFactory.createProxy(null, Misdeclared.class, null));

        String message = refused.getMessage();
        assertTrue(message.contains("Invalid @AiNode usage on method '" + Misdeclared.class.getName() + "#node'"), message);
        assertTrue(message.contains("Conflicting @AiUnitAgent phases on method '" + Misdeclared.class.getName() + "#twoBefore'"), message);
        assertTrue(message.contains("Conflicting @AiUnitAgent phases on method '" + Misdeclared.class.getName() + "#allBesideBefore'"), message);
        assertTrue(message.contains("Failed to initialize Unit agents for method 'unbuildable'"), message);
    }
}
