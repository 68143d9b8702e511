package com.drarenor.loadbalance.matcher.delegate;

import com.drarenor.loadbalance.matcher.DWMatcher;

import java.util.List;
import java.util.stream.Collectors;

import org.springframework.cloud.client.ServiceInstance;

/**
 * Applies to some request paths; keeps the instances that serve the path, asking the V2 matcher
 * for instances that registered supportApiCompress=true and the V1 one for the others.
 */
public abstract class DWMatcherDelegate {

    protected DWMatcher matcher;

    protected DWMatcher matcherV2;

    public abstract boolean support(String path, List<ServiceInstance> instances);

    public List<ServiceInstance> match(String path, List<ServiceInstance> instances) {
        return instances.stream()
                .filter(instance -> ("true".equals(instance.getMetadata().get("supportApiCompress")) ? matcherV2 : matcher).match(path, instance))
                .collect(Collectors.toList());
    }

    /** Whether the path is the EAI path that some instance registered under the key. */
    protected static boolean isEaiPath(String path, List<ServiceInstance> instances, String key) {
        return instances.stream().anyMatch(instance -> DWMatcher.localPath(path, instance).equals(instance.getMetadata().get(key)));
    }
}
