/*
 * Tests AiAnnotationUtils.findAnnotation on small fixtures, each with a Mark that a different
 * search step finds. The Mark sits on the class itself, on a meta-annotation, on an interface
 * beside an annotated superclass, on a method, or on an interface method.
 */
package com.ralsarex.common.util;

import org.junit.jupiter.api.Test;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

/**
 * AiAnnotationUtils.findAnnotation searching classes, meta-annotations, interfaces and methods.
 */
class AiAnnotationUtilsTest {

    @Retention(RetentionPolicy.RUNTIME)
    @interface Mark {
        String value();
    }

    @Mark("meta")
    @Retention(RetentionPolicy.RUNTIME)
    @interface Composed {
    }

    @Mark("interface")
    interface Marked {
        @Mark("interface method")
        void run();
    }

    @Mark("superclass")
    static class Base {
    }

    /**
     * Base and Marked both carry a Mark. The test expects "interface", so interfaces are searched
     * before the superclass; run has no Mark of its own, so the method form must reach Marked.run.
     */
    static class Child extends Base implements Marked {
        public void run() {
        }
    }

    @Mark("own")
    static class Own {
        @Mark("method")
        public void run() {
        }
    }

    /**
     * Has no Mark itself, only the one on Composed, so finding "meta" shows that meta-annotations
     * are searched.
     */
    @Composed
    static class MetaAnnotated {
    }

    @Test
    void classFormSearchesTheClassMetaAnnotationsThenInterfacesBeforeTheSuperclass() {
        assertEquals("own", AiAnnotationUtils.findAnnotation(Own.class, Mark.class).value());
        assertEquals("meta", AiAnnotationUtils.findAnnotation(MetaAnnotated.class, Mark.class).value());
        assertEquals("interface", AiAnnotationUtils.findAnnotation(Child.class, Mark.class).value());
        // Neither the test class nor its superclass or interfaces carry a Mark, so null is
        // expected.
        assertNull(AiAnnotationUtils.findAnnotation(AiAnnotationUtilsTest.class, Mark.class));
    }

    @Test
    void methodFormSearchesTheMethodThenTheInterfaceMethod() throws Exception {
        assertEquals("method", AiAnnotationUtils.findAnnotation(Own.class.getMethod("run"), Mark.class).value());
        assertEquals("interface method", AiAnnotationUtils.findAnnotation(Child.class.getMethod("run"), Mark.class).value());
    }
}
