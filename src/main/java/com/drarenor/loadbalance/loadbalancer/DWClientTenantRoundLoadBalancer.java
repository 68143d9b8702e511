/*
 * Picks one instance of the service this chooser was built for. The watcher's current list is
 * filtered in stages: tenant first, then region, then path. A shared counter then rotates over
 * whatever the filters leave. The tenant comes from the request context's hint. The path comes
 * from the Apache HttpRequest carried in that context.
 */
package com.drarenor.loadbalance.loadbalancer;

import com.drarenor.loadbalance.client.config.TenantServiceConfig;
import com.drarenor.loadbalance.matcher.delegate.DWMatcherDelegate;
import com.drarenor.loadbalance.region.RegionSwitch;
import com.drarenor.loadbalance.watch.NacosServerListWatcher;

import java.net.URI;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.http.HttpRequest;
import org.springframework.cloud.client.ServiceInstance;
import org.springframework.cloud.client.discovery.DiscoveryClient;
import org.springframework.cloud.client.loadbalancer.DefaultRequestContext;
import org.springframework.cloud.client.loadbalancer.Request;
import org.springframework.cloud.client.loadbalancer.ServiceInstanceChooser;

/**
 * Round robin over the service's watched instances that are left by the tenant (the request
 * context's hint), the caller's region and the first matcher delegate that applies to the
 * request path. When no instance serves the path, all that tenant and region left stay; null
 * when none is left.
 */
public class DWClientTenantRoundLoadBalancer implements ServiceInstanceChooser {

    /**
     * Shared by every call on this chooser; getAndIncrement keeps concurrent calls from reading
     * the same value.
     */
    private final AtomicInteger position = new AtomicInteger();

    private final DiscoveryClient discoveryClient;

    private final TenantServiceConfig tenantServiceConfig;

    private final String name;

    private final NacosServerListWatcher nacosServerListWatcher;

    private final RegionSwitch regionSwitch;

    private final List<DWMatcherDelegate> matcherDelegates;

    public DWClientTenantRoundLoadBalancer(DiscoveryClient discoveryClient, TenantServiceConfig tenantServiceConfig, String name,
                                           NacosServerListWatcher nacosServerListWatcher, RegionSwitch regionSwitch,
                                           List<DWMatcherDelegate> matcherDelegates) {
        this.discoveryClient = discoveryClient;
        this.tenantServiceConfig = tenantServiceConfig;
        this.name = name;
        this.nacosServerListWatcher = nacosServerListWatcher;
        this.regionSwitch = regionSwitch;
        this.matcherDelegates = matcherDelegates;
    }

    @Override
    public ServiceInstance choose(String serviceId) {
        // Without a request there is no tenant hint, and the path stays "/".
        return choose(serviceId, null);
    }

    @Override
    public <T> ServiceInstance choose(String serviceId, Request<T> request) {
        Object context = request == null ? null : request.getContext();
        String tenantId = null;
        // Default used when the context carries no Apache HttpRequest, so the delegates always get
        // a path.
        String path = "/";
        if (context instanceof DefaultRequestContext) {
            tenantId = ((DefaultRequestContext) context).getHint();
            Object clientRequest = ((DefaultRequestContext) context).getClientRequest();
            if (clientRequest instanceof HttpRequest) {
                // Keeps only the path of the request-line URI: "/api/x?y=1" becomes "/api/x". A
                // URI that cannot be parsed throws IllegalArgumentException out of choose.
                path = URI.create(((HttpRequest) clientRequest).getRequestLine().getUri()).getPath();
            }
        }
        // The list comes from the name given at construction, not from serviceId. Tenant selection
        // runs before the region switch.
        List<ServiceInstance> instances = regionSwitch.select(tenantServiceConfig.select(tenantId, nacosServerListWatcher.getInstances(name)));
        // Delegates are tried in list order. Only the first one whose support accepts the path
        // filters, and the loop stops there.
        for (DWMatcherDelegate delegate : matcherDelegates) {
            if (delegate.support(path, instances)) {
                List<ServiceInstance> matched = delegate.match(path, instances);
                // An empty match falls back to the tenant and region list instead of leaving
                // nothing to choose from.
                instances = matched.isEmpty() ? instances : matched;
                break;
            }
        }
        // Counter 7 over 3 instances picks index 1. After the counter wraps to Integer.MIN_VALUE,
        // floorMod gives 1 where % would give -2.
        return instances.isEmpty() ? null : instances.get(Math.floorMod(position.getAndIncrement(), instances.size()));
    }
}
