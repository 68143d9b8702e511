package com.drarenor.loadbalance.namespace;

import lombok.AllArgsConstructor;
import lombok.Getter;
import org.springframework.cloud.context.named.NamedContextFactory;

/**
 * Configurations for the child context of one name; a name starting with "default." applies to
 * every child context.
 */
@Getter
@AllArgsConstructor
public class LoadBalancerClientSpecification implements NamedContextFactory.Specification {

    private final String name;

    private final Class<?>[] configuration;
}
