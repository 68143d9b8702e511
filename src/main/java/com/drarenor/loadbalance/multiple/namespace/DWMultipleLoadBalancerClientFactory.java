package com.drarenor.loadbalance.multiple.namespace;

import com.drarenor.loadbalance.namespace.DWLoadBalancerClientFactory;
import com.obnenia.component.loadbalance.api.LoadbalanceSourceAppAwareProvider;

import org.springframework.cloud.client.discovery.DiscoveryClient;
import org.springframework.cloud.client.loadbalancer.ServiceInstanceChooser;

/**
 * One child context per module app, made from the given default configuration with
 * loadbalancer.multiple..client.name set to the app. A service's chooser and discovery client are
 * those of the module app that the call comes from.
 */
public class DWMultipleLoadBalancerClientFactory extends DWLoadBalancerClientFactory {

    public DWMultipleLoadBalancerClientFactory(Class<?> defaultConfigType) {
        super(defaultConfigType, "dwmultipleloadbalancer", "loadbalancer.multiple..client.name");
    }

    @Override
    public ServiceInstanceChooser getChooser(String serviceId) {
        return sourceAppFactory().getChooser(serviceId);
    }

    @Override
    public DiscoveryClient getDiscoveryClient(String serviceId) {
        return sourceAppFactory().getDiscoveryClient(serviceId);
    }

    private DWLoadBalancerClientFactory sourceAppFactory() {
        String sourceApp = getParent().getBean(LoadbalanceSourceAppAwareProvider.class).getSourceApp();
        return getInstance(sourceApp, DWLoadBalancerClientFactory.class);
    }
}
