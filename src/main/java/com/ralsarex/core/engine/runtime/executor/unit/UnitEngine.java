package com.ralsarex.core.engine.runtime.executor.unit;

import com.ralsarex.agent.core.AbstractUnitAgent;
import com.ralsarex.agent.enumeration.AiExecutePhase;
import com.ralsarex.api.AiInvocationContext;
import com.ralsarex.api.AiUnitAgentHandler;
import com.ralsarex.api.AiUnitEngine;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 단위 에이전트(Unit Agent) 실행을 제어하는 엔진 클래스.
 * <p>
 * 이 클래스는 AiUnitAgentHandler의 실행 라이프사이클을 관리합니다.
 * 주요 역할:
 * 1. 등록된 핸들러들을 순회하며 조건(shouldProcess) 확인
 * 2. 실행 단계(Phase)에 맞춰 preExecute, postExecute, onException, execute 메소드 호출
 * 3. 타겟 메소드 실행 (Proceed) 및 결과/예외 상태를 컨텍스트에 업데이트
 * </p>
 */
public class UnitEngine implements AiUnitEngine {

    private static final Logger logger = LoggerFactory.getLogger(UnitEngine.class);

    /**
     * 단위 에이전트들을 실행합니다.
     *
     * @param handlers 실행할 에이전트 핸들러 배열
     * @param target   사용자가 선언한 타겟 객체 (예: SupportAgent)
     * @param method   현재 실행되는 메소드
     * @param args     메소드 인자 배열
     * @param ctx      공유되는 실행 컨텍스트 (결과/예외 상태 관리)
     * @return 메소드 실행 결과 또는 에이전트의 오버라이드 결과
     */
    @Override
    @SuppressWarnings("unchecked")
    public Object executeUnitAgents(AiUnitAgentHandler<?, ?>[] handlers, Object target, Method method, Object[] args, AiInvocationContext<Object> ctx) throws Throwable {
        // With no handlers the target runs directly, and its own exception reaches the caller.
        if (handlers == null || handlers.length == 0) {
            return invokeTarget(method, target, args);
        }

        Object res = null;
        boolean proceeded = false;

        // 등록된 핸들러들을 순회
        for (AiUnitAgentHandler handler : handlers) {
            // Every handler must be an AbstractUnitAgent, or this cast throws ClassCastException.
            AbstractUnitAgent agent = (AbstractUnitAgent) handler;

            // Only the first handler whose shouldProcess returns true is run. Later handlers are
            // ignored, even if they would match.
            if (agent.shouldProcess(args)) {
                // The phase the agent was declared with, set when the scanner registered it.
                AiExecutePhase phase = agent.getExecutePhase();

                switch (phase) {
                    case BEFORE:
                        agent.preExecute(ctx);
                        // 사전 작업 후 메소드 실행 (예외는 그대로 전파)
                        res = invokeTarget(method, target, args);
                        proceeded = true;
                        break;

                    case AFTER:
                        try {
                            res = invokeTarget(method, target, args); // 메소드 실행
                            // The raw result is stored in ctx before postExecute runs. The value
                            // postExecute returns replaces it as the result.
                            ctx.setProceedResult(res);
                            res = agent.postExecute(ctx, res); // 사후 처리
                            proceeded = true;
                        } catch (Throwable t) {
                            throw t; // 예외 전파
                        }
                        break;

                    case EXCEPTION:
                        try {
                            res = method.invoke(target, args); // 메소드 실행
                            proceeded = true;
                        } catch (IllegalAccessException | IllegalArgumentException | InvocationTargetException t) {
                            // InvocationTargetException is unwrapped so onException and ctx see
                            // the method's own exception. Access and argument errors are passed as
                            // they are.
                            Throwable cause = (t instanceof InvocationTargetException) ? t.getCause() : t;
                            ctx.setError(cause);
                            res = agent.onException(ctx, cause); // 예외 처리
                            proceeded = true;
                        } catch (Throwable t) {
                            throw t; // 예측하지 못한 예외는 전파
                        }
                        break;

                    case ALL:
                    default:
                        // 에이전트의 execute()를 호출하여 전체 프로세스 위임
                        // 이 경우 프레임워크는 간섭하지 않음
                        res = agent.execute(ctx);
                        proceeded = true;
                        break;
                }

                // 한 에이전트만 실행됨 -> 중단
                break;
            } else {
                logger.debug("RalsaRex: Unit Agent condition not met (shouldProcess=false), skipping.");
            }
        }

        // 어떤 핸들러도 실행되지 않았다면 원본 메소드 직접 호출
        if (!proceeded) {
            // Every switch branch either sets proceeded or throws. So this call is reached only
            // when no handler accepted the args.
            return invokeTarget(method, target, args);
        }

        return res;
    }

    /**
     * Runs the target method. An exception the method throws comes out as itself, not wrapped in
     * InvocationTargetException, so the proxy's caller can catch it by its own type.
     */
    public static Object invokeTarget(Method method, Object target, Object[] args) throws Exception {
        try {
            return method.invoke(target, args);
        } catch (InvocationTargetException e) {
            if (e.getCause() instanceof Error error) {
                throw error;
            }
            throw e.getCause() instanceof Exception cause ? cause : e;
        }
    }
}
