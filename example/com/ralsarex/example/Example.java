package com.ralsarex.example;

import com.ralsarex.agent.annotation.AiGraphAgent;
import com.ralsarex.agent.annotation.AiUnitAgent;
import com.ralsarex.agent.core.AbstractGraphAgent;
import com.ralsarex.agent.core.AbstractUnitAgent;
import com.ralsarex.api.AiInvocationContext;
import com.ralsarex.api.AiOperations;
import com.ralsarex.common.exception.RalsaRexException;
import com.ralsarex.core.client.DefaultAiOperations;
import com.ralsarex.core.client.adapter.ollama.OllamaAdapter;
import com.ralsarex.core.client.config.AiClientConfig;
import com.ralsarex.core.client.model.Message;
import com.ralsarex.core.client.model.PromptContext;
import com.ralsarex.core.client.model.Role;
import com.ralsarex.core.engine.bootstrap.proxy.ProxyFactory;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A short example: a unit agent that asks the model, and a graph agent of two nodes, run against
 * the LLM server stand-in from stubs/ on the port given as the first argument.
 */
public class Example {

    /** A service whose answers a unit agent asks of the model. */
    public interface Assistant {
        @AiUnitAgent(value = AskModelAgent.class, modelName = "example-small", description = "Answers with the model")
        String ask(String question);
    }

    /** A service whose calls a graph agent runs. */
    @AiGraphAgent(value = NoteGraph.class, modelName = "example-router", description = "Drafts and reviews a note")
    public interface Writer {
        String write(String topic) throws RalsaRexException;
    }

    public static class PlainAssistant implements Assistant {
        @Override
        public String ask(String question) {
            return "no model asked";
        }
    }

    public static class NoteWriter implements Writer {
        @Override
        public String write(String topic) {
            return "A note on " + topic;
        }
    }

    /** Asks the model in place of the method. */
    public static class AskModelAgent extends AbstractUnitAgent<Object, String> {
        @Override
        public String execute(AiInvocationContext<Object> ctx) throws Exception {
            PromptContext prompt = new PromptContext("Answer in one line.",
                    List.of(new Message(Role.USER, (String) ctx.getArgs()[0])));
            return ctx.getAiOperations().prompt(ctx.getAgentName(), prompt).message().content();
        }
    }

    /** Two nodes: one drafts the note through the target, one marks it reviewed. */
    public static class NoteGraph extends AbstractGraphAgent<Map<String, String>, String, String> {
        public NoteGraph() {
            addNode("draft", (state, resources) -> {
                state.put("draft", ((Writer) resources.get("NoteWriter")).write(state.get("topic")));
                return state;
            });
            addNode("review", (state, resources) -> {
                state.put("review", state.get("draft") + " (reviewed)");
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
            return finalState.get("review");
        }
    }

    public static void main(String[] args) throws Exception {
        AiClientConfig config = new AiClientConfig("http://127.0.0.1:" + args[0] + "/api/chat", null, "example-model", 0.2, 256);
        AiOperations operations = new DefaultAiOperations(new OllamaAdapter(), config);

        Assistant assistant = ProxyFactory.createProxy(new PlainAssistant(), Assistant.class, operations);
        System.out.println("Unit agent: " + assistant.ask("What is a proxy?"));

        Writer writer = ProxyFactory.createProxy(new NoteWriter(), Writer.class, operations);
        System.out.println("Graph agent: " + writer.write("proxies"));
    }
}
