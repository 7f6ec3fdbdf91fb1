package com.ralsarex.core.engine.bootstrap.proxy;

import com.ralsarex.api.AiOperations;
import com.ralsarex.common.exception.AiScanException;
import com.ralsarex.core.engine.runtime.interceptor.AgentInterceptor;

import java.lang.reflect.Proxy;

/**
 * A utility class for creating dynamic proxies that implement Aspect-Oriented Programming (AOP)
 * for specific interface instances.
 * <p>
 * This factory uses the standard Java reflection API ({@link java.lang.reflect.Proxy})
 * to wrap the {@link AgentInterceptor}, effectively attaching agentic behavior
 * to methods defined in the provided interface.
 * </p>
 */
public class ProxyFactory {

    /**
     * Creates a dynamic proxy for the given interface instance. All method calls on the proxy
     * will be intercepted and executed according to the rules of the {@link AgentInterceptor}.
     *
     * @param target           The target object being proxied. This is the actual implementation
     *                         of the service interface.
     * @param interfaceClass   The interface that the proxy will implement. This is crucial
     *                         for the proxy mechanism to work.
     * @param aiOperations     The {@link AiOperations} instance to be used for AI interactions within
     *                         this proxied context.
     * @param <T>              The type of the interface.
     * @return A dynamic proxy instance that implements the given interface.
     * @throws AiScanException if agent initialization fails while creating the interceptor.
     */
    @SuppressWarnings("unchecked")
    public static <T> T createProxy(T target, Class<T> interfaceClass, AiOperations aiOperations) throws AiScanException {
        // The interface's own class loader is used so the proxy class can see the interface type.
        // Only interfaceClass is implemented, so the result can be cast to T but not to the
        // target's concrete class, and other interfaces of the target are not exposed. The
        // interceptor is built here, so its AiScanException surfaces from this call.
        return (T) Proxy.newProxyInstance(
                interfaceClass.getClassLoader(),
                new Class<?>[] {interfaceClass},
                new AgentInterceptor(target, interfaceClass, aiOperations)
        );
    }
}
