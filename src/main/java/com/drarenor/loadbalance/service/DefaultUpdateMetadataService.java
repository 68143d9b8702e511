/*
 * Pushes new metadata for this app's registered instance: the entries are merged into the
 * registration's metadata, an instance is rebuilt from the registration's address and registered
 * settings, and the proxy sends it as an update of the service in its group.
 */
package com.drarenor.loadbalance.service;

import com.alibaba.cloud.nacos.NacosDiscoveryProperties;
import com.alibaba.cloud.nacos.registry.NacosRegistration;
import com.alibaba.cloud.nacos.registry.NacosServiceRegistry;
import com.alibaba.nacos.api.exception.NacosException;
import com.alibaba.nacos.api.naming.pojo.Instance;
import com.drarenor.loadbalance.discovery.DWDiscoveryProperties;
import com.obnenia.component.loadbalance.api.DWNamingClientProxy;

import java.util.Map;

/**
 * Updates the instance of this app's registration through the naming client proxy.
 */
public class DefaultUpdateMetadataService implements UpdateMetadataService {

    private final NacosRegistration nacosRegistration;

    private final NacosServiceRegistry nacosServiceRegistry;

    private final NacosDiscoveryProperties nacosDiscoveryProperties;

    private final DWDiscoveryProperties dwDiscoveryProperties;

    private final DWNamingClientProxy dwNamingClientProxy;

    public DefaultUpdateMetadataService(NacosRegistration nacosRegistration, NacosServiceRegistry nacosServiceRegistry,
                                        NacosDiscoveryProperties nacosDiscoveryProperties, DWDiscoveryProperties dwDiscoveryProperties,
                                        DWNamingClientProxy dwNamingClientProxy) {
        this.nacosRegistration = nacosRegistration;
        this.nacosServiceRegistry = nacosServiceRegistry;
        this.nacosDiscoveryProperties = nacosDiscoveryProperties;
        this.dwDiscoveryProperties = dwDiscoveryProperties;
        this.dwNamingClientProxy = dwNamingClientProxy;
    }

    @Override
    public void updateMetadata(Map<String, String> metadata) {
        NacosDiscoveryProperties registered = nacosRegistration.getNacosDiscoveryProperties();
        // Merging into the registration's map, and then sending that whole map, keeps keys set
        // earlier such as the API entries, so an update only adds or replaces keys.
        nacosRegistration.getMetadata().putAll(metadata);
        // Weight, cluster, enabled flag and ephemeral flag are copied from the registered
        // properties so the update does not reset them to Instance defaults.
        Instance instance = new Instance();
        instance.setIp(nacosRegistration.getHost());
        instance.setPort(nacosRegistration.getPort());
        instance.setWeight(registered.getWeight());
        instance.setClusterName(registered.getClusterName());
        instance.setEnabled(registered.isInstanceEnabled());
        instance.setEphemeral(registered.isEphemeral());
        instance.setMetadata(nacosRegistration.getMetadata());
        try {
            dwNamingClientProxy.updateInstance(nacosRegistration.getServiceId(), registered.getGroup(), instance);
        } catch (NacosException e) {
            // A naming failure surfaces to the caller as an unchecked exception that names the
            // service.
            throw new IllegalStateException("can't update the metadata of " + nacosRegistration.getServiceId(), e);
        }
    }
}
