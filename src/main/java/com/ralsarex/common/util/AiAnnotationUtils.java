/*
 * Finds an annotation by searching outward from a class or method and returning the first match,
 * or null. The search covers the element itself, then one level of meta-annotation on its other
 * annotations, then interfaces, then the superclass chain. The method overload steps to the public
 * method with the same signature in each interface and superclass.
 */
package com.ralsarex.common.util;

import java.lang.annotation.Annotation;
import java.lang.reflect.Method;

public class AiAnnotationUtils {

    /**
     * Finds an annotation on a class, its implemented interfaces, superclasses, or annotation meta-annotations.
     */
    public static <A extends Annotation> A findAnnotation(Class<?> clazz, Class<A> annotationType) {
        // Recursion ends here: interfaces and the root class have a null superclass, and Object is
        // never searched.
        if (clazz == null || clazz == Object.class) {
            return null;
        }
        A annotation = clazz.getAnnotation(annotationType);
        if (annotation != null) {
            return annotation;
        }

        for (Annotation ann : clazz.getAnnotations()) {
            // Only one meta level is checked, and types from java.lang.annotation such as
            // Retention or Target are skipped.
            if (!ann.annotationType().getName().startsWith("java.lang.annotation")) {
                A metaAnn = ann.annotationType().getAnnotation(annotationType);
                if (metaAnn != null) {
                    return metaAnn;
                }
            }
        }

        // Interfaces are searched depth-first in declaration order, so a match on an earlier
        // interface hides one on a later interface or on the superclass.
        for (Class<?> iface : clazz.getInterfaces()) {
            A ifaceAnn = findAnnotation(iface, annotationType);
            if (ifaceAnn != null) {
                return ifaceAnn;
            }
        }

        return findAnnotation(clazz.getSuperclass(), annotationType);
    }

    /**
     * Finds an annotation on a method, its declaring class interfaces/superclasses, or annotation meta-annotations.
     */
    public static <A extends Annotation> A findAnnotation(Method method, Class<A> annotationType) {
        if (method == null) {
            return null;
        }
        A annotation = method.getAnnotation(annotationType);
        if (annotation != null) {
            return annotation;
        }

        for (Annotation ann : method.getAnnotations()) {
            if (!ann.annotationType().getName().startsWith("java.lang.annotation")) {
                A metaAnn = ann.annotationType().getAnnotation(annotationType);
                if (metaAnn != null) {
                    return metaAnn;
                }
            }
        }

        // Overriding methods do not inherit annotations, so the search moves to methods with the
        // same name and parameter types in the declaring class's interfaces; getMethod finds only
        // public methods, and a miss is skipped.
        Class<?> declaringClass = method.getDeclaringClass();
        for (Class<?> iface : declaringClass.getInterfaces()) {
            try {
                Method ifaceMethod = iface.getMethod(method.getName(), method.getParameterTypes());
                A ifaceAnn = findAnnotation(ifaceMethod, annotationType);
                if (ifaceAnn != null) {
                    return ifaceAnn;
                }
            } catch (NoSuchMethodException ignored) {
                // ignore
            }
        }

        Class<?> superclass = declaringClass.getSuperclass();
        if (superclass != null && superclass != Object.class) {
            try {
                // getMethod may return a method declared higher up the hierarchy; whatever the
                // recursive call returns, including null, is the final result.
                Method superMethod = superclass.getMethod(method.getName(), method.getParameterTypes());
                return findAnnotation(superMethod, annotationType);
            } catch (NoSuchMethodException ignored) {
                // ignore
            }
        }

        return null;
    }
}
