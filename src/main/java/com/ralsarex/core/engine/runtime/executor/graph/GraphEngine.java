/*
 * Asks an AI model to choose which graph node runs next. The current state and the node names are
 * serialized to JSON and sent with a fixed router instruction through the context's AiOperations,
 * under the agent's name. The trimmed reply is returned only if it exactly matches a key of
 * availableNodes. An empty or unknown reply yields null, and a failure in serializing or prompting
 * becomes AiAgentExecutionException.
 */
package com.ralsarex.core.engine.runtime.executor.graph;

import com.ralsarex.api.AiGraphEngine;
import com.ralsarex.api.AiInvocationContext;
import com.ralsarex.api.AiOperations;
import com.ralsarex.common.exception.AiAgentExecutionException;
import com.ralsarex.core.client.model.Message;
import com.ralsarex.core.client.model.PromptContext;
import com.ralsarex.core.client.model.Response;
import com.ralsarex.core.client.model.Role;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.Collections;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Default implementation for {@link AiGraphEngine}.
 * Determines the next node to execute in a Graph Agent using AI Models.
 */
public class GraphEngine implements AiGraphEngine {

    private static final Logger log = LoggerFactory.getLogger(GraphEngine.class);
    private static final ObjectMapper mapper = new ObjectMapper();

    @Override
    public String determineNextNode(Object currentState, Map<String, ?> availableNodes, AiInvocationContext<?> context) throws AiAgentExecutionException {
        AiOperations ops = context.getAiOperations();
        if (ops == null) {
            // Thrown before the try block, so it reaches the caller as is, not wrapped in
            // AiAgentExecutionException.
            throw new IllegalStateException("AiOperations is not available in the current context");
        }

        try {
            String stateJson = mapper.writeValueAsString(currentState);
            // Only the keys are sent and the node values are never serialized; keys plan and
            // answer become ["plan","answer"], in the key set's order.
            String nodesJson = mapper.writeValueAsString(availableNodes.keySet());

            String systemPrompt = "You are an AI Graph Engine Router. Your task is to determine " +
                    "the next node to execute based on the current state. " +
                    "You must reply ONLY with the exact name of the next node " +
                    "from the available nodes list. Do not include any explanations, " +
                    "markdown formatting, or extra text.";

            String userPrompt = String.format(
                    "Current State:\n%s\n\nAvailable Nodes:\n%s\n\nWhich node should be executed next?",
                    stateJson, nodesJson
            );

            PromptContext promptCtx = new PromptContext(
                    systemPrompt,
                    Collections.singletonList(new Message(Role.USER, userPrompt))
            );

            Response response = ops.prompt(context.getAgentName(), promptCtx);

            // Each link in the chain is checked because any of them may be null.
            if (response == null || response.message() == null || response.message().content() == null) {
                log.warn("AI returned empty response for next node decision.");
                return null;
            }

            // Trimming lets a reply of "answer\n" match the key answer, but the lookup stays
            // case-sensitive, so "Answer" is rejected.
            String nextNode = response.message().content().trim();

            // Verify against available nodes
            if (availableNodes.containsKey(nextNode)) {
                return nextNode;
            } else {
                log.warn("AI selected node '{}' which is not in available nodes {}. Returning null.", nextNode, availableNodes.keySet());
                // Null is the only signal of no valid choice, so callers must check for it.
                return null;
            }

        } catch (Exception e) {
            log.error("Failed to determine next node using AI", e);
            throw new AiAgentExecutionException("Graph Engine decision failed", e);
        }
    }
}
