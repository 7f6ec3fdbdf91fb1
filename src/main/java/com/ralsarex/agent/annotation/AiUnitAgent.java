package com.ralsarex.agent.annotation;

import com.ralsarex.agent.enumeration.AiExecutePhase;
import com.ralsarex.api.AiUnitAgentHandler;

import java.lang.annotation.ElementType;
import java.lang.annotation.Repeatable;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Runs a unit agent around a method, or around every method of the annotated type.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.METHOD, ElementType.TYPE})
@Repeatable(AiUnitAgent.List.class)
public @interface AiUnitAgent {

    Class<? extends AiUnitAgentHandler<?, ?>> value();

    String description() default "";

    String fallback() default "";

    /** The model the agent's operations use; empty keeps the operations' own. */
    String modelName() default "";

    AiExecutePhase executePhase() default AiExecutePhase.ALL;

    /**
     * Holds several agents declared on one element.
     */
    @Retention(RetentionPolicy.RUNTIME)
    @Target({ElementType.METHOD, ElementType.TYPE})
    @interface List {
        AiUnitAgent[] value();
    }
}
