package com.ralsarex.core.client.config;

/**
 * Represents the configuration for an AI client.
 * This record holds the core settings required to instantiate and configure an AI client.
 *
 * @param endpoint The API endpoint for the AI service.
 * @param apiKey The API key for authenticating with the AI service.
 * @param modelName The specific model to be used.
 * @param temperature The sampling temperature to use for model responses. Higher values make the output more random, lower values make it more deterministic.
 * @param maxTokens The maximum number of tokens to generate in the completion.
 */
public record AiClientConfig(
    String endpoint,
    String apiKey,
    String modelName,
    Double temperature,
    Integer maxTokens
) {
}
