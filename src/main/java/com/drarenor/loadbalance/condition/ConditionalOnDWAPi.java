/*
 * Defines an annotation for types and methods whose bean registration depends on a per-API switch
 * property named after the annotation's value.
 */
package com.drarenor.loadbalance.condition;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import org.springframework.context.annotation.Condition;
import org.springframework.context.annotation.ConditionContext;
import org.springframework.context.annotation.Conditional;
import org.springframework.core.type.AnnotatedTypeMetadata;

/**
 * Matches unless dwloadbalance.support.api.&lt;value&gt; is "false", in any case: an API type is
 * scanned and registered until it is switched off.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target({ ElementType.TYPE, ElementType.METHOD })
@Documented
@Conditional(ConditionalOnDWAPi.OnDWApiCondition.class)
public @interface ConditionalOnDWAPi {

    String value();

    class OnDWApiCondition implements Condition {

        @Override
        public boolean matches(ConditionContext context, AnnotatedTypeMetadata metadata) {
            // The value attribute is read back from the annotated element's metadata, so one
            // condition class serves every use of the annotation.
            Object type = metadata.getAnnotationAttributes(ConditionalOnDWAPi.class.getName()).get("value");
            // An absent property gives null, which is not "false", so the bean is registered. For
            // example, value "eai" reads dwloadbalance.support.api.eai.
            return !"false".equalsIgnoreCase(context.getEnvironment().getProperty("dwloadbalance.support.api." + type));
        }
    }
}
