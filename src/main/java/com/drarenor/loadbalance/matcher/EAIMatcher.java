/*
 * Decides whether a V1 instance serves a request. It checks whether the request path, minus the
 * instance's server_context_path, equals one of its api-info.*.api-id values exactly. The
 * comparison is the same as in the callback matcher.
 */
package com.drarenor.loadbalance.matcher;

import com.drarenor.loadbalance.watch.NacosServerListWatcher;

import org.springframework.cloud.client.ServiceInstance;
import org.springframework.cloud.client.discovery.DiscoveryClient;
import org.springframework.core.env.Environment;

/**
 * V1: the instance listed the EAI restful path among its api-info entries.
 */
public class EAIMatcher implements DWMatcher {

    private final NacosServerListWatcher nacosServerListWatcher;

    private final Environment environment;

    private final DiscoveryClient discoveryClient;

    public EAIMatcher(NacosServerListWatcher nacosServerListWatcher, Environment environment, DiscoveryClient discoveryClient) {
        this.nacosServerListWatcher = nacosServerListWatcher;
        this.environment = environment;
        this.discoveryClient = discoveryClient;
    }

    @Override
    public boolean match(String path, ServiceInstance instance) {
        // Request "/svc/run" with context path "/svc" is compared as "/run". Without api-info
        // entries the result is false.
        return DWMatcher.apiInfo(instance).anyMatch(DWMatcher.localPath(path, instance)::equals);
    }
}
