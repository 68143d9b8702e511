package com.drarenor.loadbalance.watch;

import com.drarenor.loadbalance.discovery.DWDiscoveryProperties;
import com.obnenia.component.loadbalance.api.DWNamingClientProxy;

/**
 * Holds what this app registered and the naming calls to its Nacos server, for the ESP settings.
 */
public class ServiceMetadataReactor {

    private final DWDiscoveryProperties dwDiscoveryProperties;

    private final DWNamingClientProxy namingClientProxy;

    public ServiceMetadataReactor(DWDiscoveryProperties dwDiscoveryProperties, DWNamingClientProxy namingClientProxy) {
        this.dwDiscoveryProperties = dwDiscoveryProperties;
        this.namingClientProxy = namingClientProxy;
    }
}
