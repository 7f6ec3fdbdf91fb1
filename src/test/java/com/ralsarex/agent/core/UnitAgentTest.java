/*
 * Tests unit agents declared with @AiUnitAgent around the methods of proxies from ProxyFactory,
 * with one small agent class per behaviour. Wrap replaces the call, Record runs before it and
 * Upper changes the result. Rescue answers a thrown exception, Never declines every call and
 * AskModel prompts the model. Record and Target.before write to the shared static EVENTS list.
 * Only the model test starts LlmServerStandIn and passes real operations; the others pass null.
 */
package com.ralsarex.agent.core;

import com.ralsarex.agent.annotation.AiUnitAgent;
import com.ralsarex.api.AiInvocationContext;
import com.ralsarex.core.client.DefaultAiOperations;
import com.ralsarex.core.client.adapter.ollama.OllamaAdapter;
import com.ralsarex.core.client.config.AiClientConfig;
import com.ralsarex.core.client.model.Message;
import com.ralsarex.core.client.model.PromptContext;
import com.ralsarex.core.client.model.Role;
import com.ralsarex.core.engine.bootstrap.proxy.ProxyFactory;
import com.ralsarex.stub.LlmServerStandIn;
import com.sun.net.httpserver.HttpServer;
import org.junit.jupiter.api.Test;

import java.util.ArrayList;
import java.util.List;

import static com.ralsarex.agent.enumeration.AiExecutePhase.AFTER;
import static com.ralsarex.agent.enumeration.AiExecutePhase.BEFORE;
import static com.ralsarex.agent.enumeration.AiExecutePhase.EXCEPTION;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

/**
 * Unit agents run around the methods of a proxy made by ProxyFactory.
 */
class UnitAgentTest {

    /**
     * Static and shared by every test. Only eachPhaseRunsItsAgentAroundTheMethod clears and reads
     * it, but any call to Record or Target.before adds to it.
     */
    static final List<String> EVENTS = new ArrayList<>();

    public interface Service {
        @AiUnitAgent(value = Wrap.class)
        String all(String s);

        /**
         * Overloads all(String) with its own agent. The test expects each overload to keep its own
         * declaration, so here Never declines and all(3) gives "3".
         */
        @AiUnitAgent(value = Never.class)
        String all(int n);

        @AiUnitAgent(value = Record.class, executePhase = BEFORE)
        String before(String s);

        @AiUnitAgent(value = Upper.class, executePhase = AFTER)
        String after(String s);

        @AiUnitAgent(value = Rescue.class, executePhase = EXCEPTION)
        String fail(String s);

        @AiUnitAgent(value = Never.class)
        String skipped(String s);

        /**
         * Never declines in BEFORE, and the test expects Upper to still run in AFTER, turning
         * "next" into NEXT.
         */
        @AiUnitAgent(value = Never.class, executePhase = BEFORE)
        @AiUnitAgent(value = Upper.class, executePhase = AFTER)
        String secondAgent(String s);

        /**
         * Has no agent at all, as a baseline for the exception behaviour of the guarded fail
         * methods below.
         */
        String unguarded(String s);

        /**
         * The target throws in each of these four methods. The test expects the
         * IllegalStateException itself to reach the caller whether the agent runs before, runs
         * after, declines or proceeds in execute.
         */
        @AiUnitAgent(value = Record.class, executePhase = BEFORE)
        String failBefore(String s);

        @AiUnitAgent(value = Upper.class, executePhase = AFTER)
        String failAfter(String s);

        @AiUnitAgent(value = Never.class)
        String failDeclined(String s);

        @AiUnitAgent(value = Record.class)
        String failProceeding(String s);
    }

    /**
     * Declared on the type rather than the method; the test expects it to apply to say, so
     * say("hello") gives HELLO.
     */
    @AiUnitAgent(value = Upper.class, executePhase = AFTER)
    public interface Shouting {
        String say(String s);
    }

    public interface Speaking {
        String say(String s);
    }

    /**
     * Adds no methods; the test expects the type-level Wrap to cover say, which is inherited from
     * Speaking.
     */
    @AiUnitAgent(value = Wrap.class)
    public interface Wrapped extends Speaking {
    }

    public interface Asking {
        @AiUnitAgent(value = AskModel.class, modelName = "agent-model")
        String ask(String question);
    }

    /**
     * One target for both Service and Shouting. The fail methods and unguarded throw
     * IllegalStateException with the argument as the message, which Rescue copies into its answer.
     */
    static class Target implements Service, Shouting {
        public String all(String s) { return s; }
        public String all(int n) { return String.valueOf(n); }
        public String before(String s) { EVENTS.add("method"); return s; }
        public String after(String s) { return s; }
        public String fail(String s) { throw new IllegalStateException(s); }
        public String skipped(String s) { return s; }
        public String secondAgent(String s) { return s; }
        public String say(String s) { return s; }
        public String unguarded(String s) { throw new IllegalStateException(s); }
        public String failBefore(String s) { throw new IllegalStateException(s); }
        public String failAfter(String s) { throw new IllegalStateException(s); }
        public String failDeclined(String s) { throw new IllegalStateException(s); }
        public String failProceeding(String s) { throw new IllegalStateException(s); }
    }

    public static class Wrap extends AbstractUnitAgent<Object, String> {
        @Override
        public String execute(AiInvocationContext<Object> ctx) throws Exception {
            // The test expects the agent name to be Wrap, so all("x") proceeds to "x" and returns
            // Wrap(x).
            return ctx.getAgentName() + "(" + ctx.proceed() + ")";
        }
    }

    public static class Record extends AbstractUnitAgent<Object, Object> {
        @Override
        public void preExecute(AiInvocationContext<Object> ctx) {
            // Logs the first argument. With before("y") the list becomes pre y and then method,
            // which shows the agent ran before the target.
            EVENTS.add("pre " + ctx.getArgs()[0]);
        }
    }

    public static class Upper extends AbstractUnitAgent<Object, String> {
        @Override
        public String postExecute(AiInvocationContext<Object> ctx, Object result) {
            // Calls toString on the result, so a null result would throw here; after("z") gives Z.
            return result.toString().toUpperCase();
        }
    }

    public static class Rescue extends AbstractUnitAgent<Object, String> {
        @Override
        public String onException(AiInvocationContext<Object> ctx, Throwable cause) {
            // The exception becomes the return value: fail("boom") gives "rescued boom in fail".
            return "rescued " + cause.getMessage() + " in " + ctx.getMethod().getName();
        }
    }

    public static class Never extends AbstractUnitAgent<Object, String> {
        @Override
        public boolean shouldProcess(Object[] args) {
            // Declines every call, so no test expects "agent ran" to come back.
            return false;
        }

        @Override
        public String execute(AiInvocationContext<Object> ctx) {
            return "agent ran";
        }
    }

    public static class AskModel extends AbstractUnitAgent<Object, String> {
        @Override
        public String execute(AiInvocationContext<Object> ctx) throws Exception {
            // No system text, and one user message holding the question. The two-argument prompt
            // passes no model, yet the test expects agent-model in the reply, as getAiOperations
            // applies the annotation's model.
            PromptContext prompt = new PromptContext(null, List.of(new Message(Role.USER, (String) ctx.getArgs()[0])));
            return ctx.getAiOperations().prompt(ctx.getAgentName(), prompt).message().content();
        }
    }

    @Test
    void eachPhaseRunsItsAgentAroundTheMethod() throws Exception {
        Service service = ProxyFactory.createProxy(new Target(), Service.class, null);
        // Cleared after the proxy is built so that only this test's events are compared.
        EVENTS.clear();

        assertEquals("Wrap(x)", service.all("x"));
        // The overload keeps its own agent, which declines
        assertEquals("3", service.all(3));
        assertEquals("y", service.before("y"));
        assertEquals(List.of("pre y", "method"), EVENTS);
        assertEquals("Z", service.after("z"));
        assertEquals("rescued boom in fail", service.fail("boom"));
    }

    @Test
    void targetExceptionReachesTheCallerUnwrapped() throws Exception {
        Service service = ProxyFactory.createProxy(new Target(), Service.class, null);

        assertThrows(IllegalStateException.class, () -> service.unguarded("no agent"));
        assertThrows(IllegalStateException.class, () -> service.failBefore("before"));
        assertThrows(IllegalStateException.class, () -> service.failAfter("after"));
        assertThrows(IllegalStateException.class, () -> service.failDeclined("declined"));
        assertThrows(IllegalStateException.class, () -> service.failProceeding("proceed"));
    }

    @Test
    void agentDeclaredOnTheInterfaceTypeRunsInItsPhase() throws Exception {
        Shouting shouting = ProxyFactory.createProxy(new Target(), Shouting.class, null);

        assertEquals("HELLO", shouting.say("hello"));
        // Also for a method the interface inherits
        assertEquals("Wrap(hi)", ProxyFactory.createProxy(s -> s, Wrapped.class, null).say("hi"));
    }

    @Test
    void agentThatDeclinesTheArgsLeavesTheCallAlone() throws Exception {
        Service service = ProxyFactory.createProxy(new Target(), Service.class, null);

        assertEquals("plain", service.skipped("plain"));
        // The first agent declines, so the next one declared on the method runs
        assertEquals("NEXT", service.secondAgent("next"));
    }

    @Test
    void agentAsksTheModelWithTheAnnotationsModel() throws Exception {
        HttpServer standIn = LlmServerStandIn.start(0);
        try {
            AiClientConfig config = new AiClientConfig("http://127.0.0.1:" + standIn.getAddress().getPort() + "/api/chat",
                    null, "default-model", null, null);
            // This lambda target is not expected to be called, since AskModel never proceeds.
            Asking asking = ProxyFactory.createProxy(q -> "unused", Asking.class,
                    new DefaultAiOperations(new OllamaAdapter(), config));

            assertEquals("agent-model: What is a proxy?", asking.ask("What is a proxy?"));
        } finally {
            standIn.stop(0);
        }
    }
}
