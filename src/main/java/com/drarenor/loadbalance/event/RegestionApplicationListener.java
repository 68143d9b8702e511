/*
 * Merges this app's configured EAI API names into the "eai.apis" metadata of its Nacos service
 * once the instance has registered. It reads the service through the naming proxy, unions the
 * stored comma-separated list with the configured set, and writes the service back whole. A Nacos
 * failure is logged and swallowed.
 */
package com.drarenor.loadbalance.event;

import com.alibaba.nacos.api.exception.NacosException;
import com.alibaba.nacos.api.naming.pojo.Service;
import com.alibaba.nacos.api.selector.NoneSelector;
import com.drarenor.loadbalance.discovery.DWDiscoveryProperties;
import com.obnenia.component.loadbalance.api.DWNamingClientProxy;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.cloud.client.discovery.event.InstanceRegisteredEvent;
import org.springframework.context.ApplicationListener;

/**
 * Once this app's instance is registered, adds the EAI services it serves to the service's
 * metadata in Nacos, under "eai.apis", so that the service lists what all its instances serve.
 */
public class RegestionApplicationListener implements ApplicationListener<InstanceRegisteredEvent<?>> {

    private static final Log log = LogFactory.getLog(RegestionApplicationListener.class);

    private final DWDiscoveryProperties dwDiscoveryProperties;

    private final DWNamingClientProxy namingClientProxy;

    public RegestionApplicationListener(DWDiscoveryProperties dwDiscoveryProperties, DWNamingClientProxy namingClientProxy) {
        this.dwDiscoveryProperties = dwDiscoveryProperties;
        this.namingClientProxy = namingClientProxy;
    }

    @Override
    public void onApplicationEvent(InstanceRegisteredEvent<?> event) {
        // With no configured APIs there is nothing to add, so the service is neither read nor
        // written.
        if (dwDiscoveryProperties.getEaiApiSet().isEmpty()) {
            return;
        }
        try {
            Service service = namingClientProxy.queryService(dwDiscoveryProperties.getServiceName(), dwDiscoveryProperties.getGroup());
            // Works on a copy, which setMetadata hands back to the service below.
            Map<String, String> metadata = new HashMap<>(service.getMetadata());
            Set<String> eaiApis = new TreeSet<>(Arrays.asList(metadata.getOrDefault("eai.apis", "").split(",")));
            // Splitting an absent or empty value yields a single empty string; removing it stops
            // the joined list from starting with a comma.
            eaiApis.remove("");
            eaiApis.addAll(dwDiscoveryProperties.getEaiApiSet());
            // Sorted and deduplicated by the TreeSet: a stored "b,a" plus configured {a, c} is
            // written as "a,b,c".
            metadata.put("eai.apis", String.join(",", eaiApis));
            service.setMetadata(metadata);
            namingClientProxy.updateService(service, new NoneSelector());
        } catch (NacosException e) {
            // Only a warning is logged, so startup goes on without the metadata change.
            log.warn("can't update the EAI services of " + dwDiscoveryProperties.getServiceName(), e);
        }
    }
}
