/*
 * Decides whether a V1 instance serves a request by exact string comparison. The request path,
 * minus the instance's server_context_path, is compared with each api-info.*.api-id value the
 * instance registered. No pattern matching is done.
 */
package com.drarenor.loadbalance.matcher;

import com.drarenor.loadbalance.watch.NacosServerListWatcher;

import org.springframework.cloud.client.ServiceInstance;
import org.springframework.cloud.client.discovery.DiscoveryClient;
import org.springframework.core.env.Environment;

/**
 * V1: the instance listed the EAI callback path among its api-info entries.
 */
public class EAICallBackMatcher implements DWMatcher {

    private final NacosServerListWatcher nacosServerListWatcher;

    private final Environment environment;

    private final DiscoveryClient discoveryClient;

    public EAICallBackMatcher(NacosServerListWatcher nacosServerListWatcher, Environment environment, DiscoveryClient discoveryClient) {
        this.nacosServerListWatcher = nacosServerListWatcher;
        this.environment = environment;
        this.discoveryClient = discoveryClient;
    }

    @Override
    public boolean match(String path, ServiceInstance instance) {
        // Context path "/app" and request "/app/cb" compare "/cb" with each api-id value. An
        // instance without api-info entries never matches.
        return DWMatcher.apiInfo(instance).anyMatch(DWMatcher.localPath(path, instance)::equals);
    }
}
