package com.drarenor.loadbalance.multiple.annotation;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import org.springframework.boot.autoconfigure.condition.ConditionalOnExpression;

/**
 * Matches unless dap.multiple-app-env is "true", in any case.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target({ ElementType.TYPE, ElementType.METHOD })
@Documented
@ConditionalOnExpression("!'true'.equalsIgnoreCase('${dap.multiple-app-env:false}')")
public @interface ConditionalOnNotMultiple {
}
