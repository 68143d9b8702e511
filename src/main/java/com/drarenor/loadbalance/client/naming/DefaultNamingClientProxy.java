/*
 * Implements DWNamingClientProxy by delegating each of its three calls to one of two
 * version-specific servers. Both servers are fixed at construction. Each method repeats the same
 * null check on the V1 server, so all calls on one instance go to the same server.
 */
package com.drarenor.loadbalance.client.naming;

import com.alibaba.nacos.api.exception.NacosException;
import com.alibaba.nacos.api.naming.pojo.Instance;
import com.alibaba.nacos.api.naming.pojo.Service;
import com.alibaba.nacos.api.selector.AbstractSelector;
import com.obnenia.component.loadbalance.api.DWNamingClientProxy;

/**
 * Makes the naming calls through the server of the Nacos client on the classpath: the V1 one
 * when it exists, else the V2 one.
 */
public class DefaultNamingClientProxy implements DWNamingClientProxy {

    private final DWNamingServerV1 dwNamingServerV1;

    private final DWNamingServerV2 dwNamingServerV2;

    /**
     * When both servers are given, V1 is used for every call and V2 is never reached.
     */
    public DefaultNamingClientProxy(DWNamingServerV1 dwNamingServerV1, DWNamingServerV2 dwNamingServerV2) {
        this.dwNamingServerV1 = dwNamingServerV1;
        this.dwNamingServerV2 = dwNamingServerV2;
    }

    @Override
    public void updateInstance(String serviceName, String groupName, Instance instance) throws NacosException {
        if (dwNamingServerV1 != null) {
            dwNamingServerV1.updateInstance(serviceName, groupName, instance);
        } else {
            dwNamingServerV2.updateInstance(serviceName, groupName, instance);
        }
    }

    @Override
    public Service queryService(String serviceName, String groupName) throws NacosException {
        // The chosen server's Service is returned as it is.
        return dwNamingServerV1 != null ? dwNamingServerV1.queryService(serviceName, groupName)
                : dwNamingServerV2.queryService(serviceName, groupName);
    }

    @Override
    public void updateService(Service service, AbstractSelector selector) throws NacosException {
        if (dwNamingServerV1 != null) {
            dwNamingServerV1.updateService(service, selector);
        } else {
            dwNamingServerV2.updateService(service, selector);
        }
    }
}
