package com.ralsarex.api;

/**
 * A unit agent run around a method of a proxied interface.
 *
 * @param <T> the type the method returns, as {@code proceed()} gives it
 * @param <R> the type the agent returns in place of the method's result
 */
public interface AiUnitAgentHandler<T, R> extends AiAgentFilter {
}
