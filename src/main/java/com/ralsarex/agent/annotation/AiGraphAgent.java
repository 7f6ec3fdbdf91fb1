package com.ralsarex.agent.annotation;

import com.ralsarex.api.AiGraphBehaviorOrchestrator;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Runs a graph agent for every method of the annotated type.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface AiGraphAgent {

    Class<? extends AiGraphBehaviorOrchestrator<?>> value();

    String description() default "";

    String fallback() default "";

    /** The model that picks the nodes; empty keeps the operations' own. */
    String modelName() default "";
}
