package com.ralsarex.agent.enumeration;

/**
 * When an agent runs around a method.
 */
public enum AiExecutePhase {
    /** The agent's execute() replaces the call; it may proceed itself. */
    ALL,
    /** Before the method. */
    BEFORE,
    /** After the method, on its result. */
    AFTER,
    /** When the method throws. */
    EXCEPTION
}
