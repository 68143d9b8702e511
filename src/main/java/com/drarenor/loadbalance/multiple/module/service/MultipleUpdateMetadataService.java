/*
 * Sends one metadata update to every module app. It loops over the factory's context names and
 * calls each child context's own UpdateMetadataService with the same map.
 */
package com.drarenor.loadbalance.multiple.module.service;

import com.drarenor.loadbalance.multiple.namespace.DWMultipleLoadBalancerClientFactory;
import com.drarenor.loadbalance.service.UpdateMetadataService;

import java.util.Map;

/**
 * Updates the registered metadata of every module app, through each app's own update service.
 */
public class MultipleUpdateMetadataService implements UpdateMetadataService {

    private final DWMultipleLoadBalancerClientFactory dwMultipleLoadBalancerClientFactory;

    public MultipleUpdateMetadataService(DWMultipleLoadBalancerClientFactory dwMultipleLoadBalancerClientFactory) {
        this.dwMultipleLoadBalancerClientFactory = dwMultipleLoadBalancerClientFactory;
    }

    @Override
    public void updateMetadata(Map<String, String> metadata) {
        // getContextNames lists only the child contexts already created, so apps without one get
        // no update.
        for (String app : dwMultipleLoadBalancerClientFactory.getContextNames()) {
            // An exception from one app ends the loop, and later apps are not updated.
            dwMultipleLoadBalancerClientFactory.getInstance(app, UpdateMetadataService.class).updateMetadata(metadata);
        }
    }
}
