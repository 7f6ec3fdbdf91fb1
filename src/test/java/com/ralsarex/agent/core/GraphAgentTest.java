/*
 * Tests graph agents run through proxies from ProxyFactory, using the Example's Writer and
 * NoteWriter, and tests that the scan refuses wrongly declared interfaces. One test runs the graph
 * against LlmServerStandIn. Another scripts replies with MockWebServer to check three things: an
 * unknown node name, the model sent and a failed model call. The last test expects the errors from
 * a whole interface to come back together in one AiScanException.
 */
package com.ralsarex.agent.core;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.ralsarex.agent.annotation.AiNode;
import com.ralsarex.agent.annotation.AiUnitAgent;
import com.ralsarex.api.AiOperations;
import com.ralsarex.common.exception.AiAgentExecutionException;
import com.ralsarex.common.exception.AiScanException;
import com.ralsarex.core.client.DefaultAiOperations;
import com.ralsarex.core.client.adapter.ollama.OllamaAdapter;
import com.ralsarex.core.client.config.AiClientConfig;
import com.ralsarex.core.engine.bootstrap.proxy.ProxyFactory;
import com.ralsarex.example.Example.NoteWriter;
import com.ralsarex.example.Example.Writer;
import com.ralsarex.stub.LlmServerStandIn;
import com.sun.net.httpserver.HttpServer;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import org.junit.jupiter.api.Test;

import static com.ralsarex.agent.enumeration.AiExecutePhase.BEFORE;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The example's graph agent run by the proxy made by ProxyFactory, and the scan's refusal of wrong
 * declarations.
 */
class GraphAgentTest {

    /**
     * Each method carries one wrong declaration, and the scan test expects every one of them in
     * the same exception message.
     */
    public interface Misdeclared {
        @AiNode
        String node();

        /**
         * Two agents in the same BEFORE phase on one method; the test expects them to be reported
         * as conflicting phases.
         */
        @AiUnitAgent(value = UnitAgentTest.Upper.class, executePhase = BEFORE)
        @AiUnitAgent(value = UnitAgentTest.Record.class, executePhase = BEFORE)
        String twoBefore();

        /**
         * Upper keeps the default phase ALL, and the test expects ALL beside a BEFORE agent to
         * conflict as well.
         */
        @AiUnitAgent(value = UnitAgentTest.Upper.class)
        @AiUnitAgent(value = UnitAgentTest.Record.class, executePhase = BEFORE)
        String allBesideBefore();

        @AiUnitAgent(value = NoDefaultConstructor.class)
        String unbuildable();
    }

    /**
     * Its only constructor takes an argument, so the class cannot be built without one; the test
     * expects this to fail initialization for unbuildable.
     */
    public static class NoDefaultConstructor extends AbstractUnitAgent<Object, Object> {
        public NoDefaultConstructor(String name) {
        }
    }

    /**
     * Ollama operations on the given endpoint, with default-model as the operations' own model and
     * with temperature and max tokens left null.
     */
    private static AiOperations operations(String endpoint) {
        return new DefaultAiOperations(new OllamaAdapter(), new AiClientConfig(endpoint, null, "default-model", null, null));
    }

    @Test
    void graphVisitsTheNodesTheModelPicksUntilItNamesNone() throws Exception {
        HttpServer standIn = LlmServerStandIn.start(0);
        try {
            Writer writer = ProxyFactory.createProxy(new NoteWriter(), Writer.class,
                    operations("http://127.0.0.1:" + standIn.getAddress().getPort() + "/api/chat"));

            // The model picks draft, then review, then no node
            assertEquals("A note on graphs (reviewed)", writer.write("graphs"));
        } finally {
            standIn.stop(0);
        }
    }

    @Test
    void unknownNodeEndsTheGraphAndAFailedModelCallReachesTheCaller() throws Exception {
        try (MockWebServer server = new MockWebServer()) {
            // The first reply names publish, which NoteGraph has no node for. The test expects
            // this to end the graph before any node runs, so "review" is never put in the state
            // and result gives null.
            server.enqueue(new MockResponse().setBody("{\"message\":{\"content\":\"publish\"},\"done\":true}"));
            // The second call gets a 500, which the test expects to reach the caller as
            // AiAgentExecutionException.
            server.enqueue(new MockResponse().setResponseCode(500).setBody("down"));
            Writer writer = ProxyFactory.createProxy(new NoteWriter(), Writer.class, operations(server.url("/api/chat").toString()));

            assertNull(writer.write("graphs"));
            // The first request must carry the @AiGraphAgent model, example-router, and not
            // default-model.
            assertEquals("example-router", new ObjectMapper()
                    .readTree(server.takeRequest().getBody().readUtf8()).path("model").asText());
            assertThrows(AiAgentExecutionException.class, () -> writer.write("graphs"));
        }
    }

    @Test
    void scanRefusesEveryWrongDeclarationAtOnce() {
        // The target and operations are null, as the scan is expected to throw before either is
        // used.
        AiScanException refused = assertThrows(AiScanException.class,
                () -> ProxyFactory.createProxy(null, Misdeclared.class, null));

        String message = refused.getMessage();
        assertTrue(message.contains("Invalid @AiNode usage on method '" + Misdeclared.class.getName() + "#node'"), message);
        assertTrue(message.contains("Conflicting @AiUnitAgent phases on method '" + Misdeclared.class.getName() + "#twoBefore'"), message);
        assertTrue(message.contains("Conflicting @AiUnitAgent phases on method '" + Misdeclared.class.getName() + "#allBesideBefore'"), message);
        assertTrue(message.contains("Failed to initialize Unit agents for method 'unbuildable'"), message);
    }
}
