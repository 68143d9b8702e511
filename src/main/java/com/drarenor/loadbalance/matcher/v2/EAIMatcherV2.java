/*
 * Decides whether an instance with compressed APIs serves a restful request. It does so only when
 * the request path, minus its server_context_path, equals the eai.restfulPath it registered.
 */
package com.drarenor.loadbalance.matcher.v2;

import com.drarenor.loadbalance.matcher.DWMatcher;
import com.drarenor.loadbalance.watch.NacosServerListWatcher;

import org.springframework.cloud.client.ServiceInstance;
import org.springframework.cloud.client.discovery.DiscoveryClient;
import org.springframework.core.env.Environment;

/**
 * V2: the path is the EAI restful path that the instance registered.
 */
public class EAIMatcherV2 implements DWMatcherV2 {

    private final NacosServerListWatcher nacosServerListWatcher;

    private final Environment environment;

    private final DiscoveryClient discoveryClient;

    public EAIMatcherV2(NacosServerListWatcher nacosServerListWatcher, Environment environment, DiscoveryClient discoveryClient) {
        this.nacosServerListWatcher = nacosServerListWatcher;
        this.environment = environment;
        this.discoveryClient = discoveryClient;
    }

    @Override
    public boolean match(String path, ServiceInstance instance) {
        // Request "/svc/rest" with context "/svc" and restfulPath "/rest" matches. An instance
        // with no restfulPath gives null and never matches.
        return DWMatcher.localPath(path, instance).equals(instance.getMetadata().get("eai.restfulPath"));
    }
}
