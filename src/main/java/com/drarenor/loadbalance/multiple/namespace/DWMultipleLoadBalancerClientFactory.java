package com.drarenor.loadbalance.multiple.namespace;

import com.drarenor.loadbalance.namespace.DWLoadBalancerClientFactory;
import com.obnenia.component.loadbalance.api.LoadbalanceSourceAppAwareProvider;

import org.springframework.cloud.client.loadbalancer.ServiceInstanceChooser;

/**
 * One child context per module app, made from the given default configuration with
 * loadbalancer.multiple..client.name set to the app. A service's chooser is the one of the module
 * app that the call comes from.
 */
public class DWMultipleLoadBalancerClientFactory extends DWLoadBalancerClientFactory {

    public DWMultipleLoadBalancerClientFactory(Class<?> defaultConfigType) {
        super(defaultConfigType, "dwmultipleloadbalancer", "loadbalancer.multiple..client.name");
    }

    @Override
    public ServiceInstanceChooser getChooser(String serviceId) {
        String sourceApp = getParent().getBean(LoadbalanceSourceAppAwareProvider.class).getSourceApp();
        return getInstance(sourceApp, DWLoadBalancerClientFactory.class).getChooser(serviceId);
    }
}
