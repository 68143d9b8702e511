/*
 * Caches the healthy instances of each service by id: the first request for a service subscribes
 * to it and reads its current instances, and from then on the subscription listener replaces the
 * cached list on each change.
 */
package com.drarenor.loadbalance.watch;

import com.alibaba.cloud.nacos.NacosDiscoveryProperties;
import com.alibaba.cloud.nacos.NacosServiceManager;
import com.alibaba.cloud.nacos.discovery.NacosServiceDiscovery;
import com.alibaba.nacos.api.exception.NacosException;
import com.alibaba.nacos.api.naming.NamingService;
import com.alibaba.nacos.api.naming.listener.NamingEvent;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.springframework.cloud.client.ServiceInstance;

/**
 * Hands out the healthy instances of a service: the first call subscribes to the service in
 * Nacos, and every change Nacos reports replaces the list.
 */
public class NacosServerListWatcher {

    private final NacosServiceManager nacosServiceManager;

    private final NacosDiscoveryProperties nacosDiscoveryProperties;

    private final Map<String, List<ServiceInstance>> instances = new ConcurrentHashMap<>();

    public NacosServerListWatcher(NacosServiceManager nacosServiceManager, NacosDiscoveryProperties nacosDiscoveryProperties) {
        this.nacosServiceManager = nacosServiceManager;
        this.nacosDiscoveryProperties = nacosDiscoveryProperties;
    }

    public List<ServiceInstance> getInstances(String serviceId) {
        List<ServiceInstance> watched = instances.get(serviceId);
        // Later calls return the cached list without contacting Nacos.
        if (watched != null) {
            return watched;
        }
        NamingService namingService = nacosServiceManager.getNamingService(nacosDiscoveryProperties.getNacosProperties());
        String group = nacosDiscoveryProperties.getGroup();
        try {
            namingService.subscribe(serviceId, group, event -> {
                // Only naming events carry an instance list; other events leave the cache as it
                // is.
                if (event instanceof NamingEvent) {
                    instances.put(serviceId, NacosServiceDiscovery.hostToServiceInstanceList(((NamingEvent) event).getInstances(), serviceId));
                }
            });
            // The third argument true asks for healthy instances only.
            watched = NacosServiceDiscovery.hostToServiceInstanceList(namingService.selectInstances(serviceId, group, true), serviceId);
        } catch (NacosException e) {
            // A failed subscribe or read surfaces as an unchecked exception naming the service.
            throw new IllegalStateException("can't watch the instances of " + serviceId, e);
        }
        // If a change arrived during subscription, or another caller cached the service first,
        // that list is kept and returned instead of this read.
        List<ServiceInstance> earlier = instances.putIfAbsent(serviceId, watched);
        return earlier != null ? earlier : watched;
    }
}
