/*
 * Forwards instance updates, service queries and service updates to the Nacos 1.x NamingProxy it
 * is given, one call each, with no checks or changes; a NacosException from the proxy reaches the
 * caller.
 */
package com.drarenor.loadbalance.client.naming;

import com.alibaba.nacos.api.exception.NacosException;
import com.alibaba.nacos.api.naming.pojo.Instance;
import com.alibaba.nacos.api.naming.pojo.Service;
import com.alibaba.nacos.api.selector.AbstractSelector;
import com.alibaba.nacos.client.naming.net.NamingProxy;

/**
 * The naming calls over the HTTP proxy of the Nacos 1.x client.
 */
public class DWNamingServerV1 {

    /**
     * DefaultNamingClientProxy prefers this class to the V2 one whenever it holds a non-null
     * instance of it.
     */
    private final NamingProxy namingProxy;

    public DWNamingServerV1(NamingProxy namingProxy) {
        this.namingProxy = namingProxy;
    }

    public void updateInstance(String serviceName, String groupName, Instance instance) throws NacosException {
        namingProxy.updateInstance(serviceName, groupName, instance);
    }

    public Service queryService(String serviceName, String groupName) throws NacosException {
        return namingProxy.queryService(serviceName, groupName);
    }

    public void updateService(Service service, AbstractSelector selector) throws NacosException {
        namingProxy.updateService(service, selector);
    }
}
