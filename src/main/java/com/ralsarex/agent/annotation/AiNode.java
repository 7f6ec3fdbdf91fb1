package com.ralsarex.agent.annotation;

import com.ralsarex.agent.enumeration.AiExecutePhase;

import java.lang.annotation.ElementType;
import java.lang.annotation.Repeatable;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a method of a graph agent's interface as a node.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
@Repeatable(AiNode.List.class)
public @interface AiNode {

    AiExecutePhase executePhase() default AiExecutePhase.ALL;

    /**
     * Holds several nodes declared on one method.
     */
    @Retention(RetentionPolicy.RUNTIME)
    @Target(ElementType.METHOD)
    @interface List {
        AiNode[] value();
    }
}
