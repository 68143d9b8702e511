package com.drarenor.loadbalance.namespace;

import com.drarenor.loadbalance.client.config.DWClientLoadBlanceConfigure;

import org.springframework.cloud.client.discovery.DiscoveryClient;
import org.springframework.cloud.client.loadbalancer.ServiceInstanceChooser;
import org.springframework.cloud.context.named.NamedContextFactory;

/**
 * One child context per target service, made from DWClientLoadBlanceConfigure with
 * loadbalancer.client.name set to the service.
 */
public class DWLoadBalancerClientFactory extends NamedContextFactory<LoadBalancerClientSpecification> {

    public DWLoadBalancerClientFactory() {
        this(DWClientLoadBlanceConfigure.class, "dwloadbalancer", "loadbalancer.client.name");
    }

    protected DWLoadBalancerClientFactory(Class<?> defaultConfigType, String propertySourceName, String propertyName) {
        super(defaultConfigType, propertySourceName, propertyName);
    }

    /** The instance chooser of the service's child context. */
    public ServiceInstanceChooser getChooser(String serviceId) {
        return getInstance(serviceId, ServiceInstanceChooser.class);
    }

    /** The discovery client of the service's child context. */
    public DiscoveryClient getDiscoveryClient(String serviceId) {
        return getInstance(serviceId, DiscoveryClient.class);
    }
}
