// Stand-in for the platform's load-balance API: naming calls the starter makes on the Nacos server.
package com.obnenia.component.loadbalance.api;

import com.alibaba.nacos.api.exception.NacosException;
import com.alibaba.nacos.api.naming.pojo.Instance;
import com.alibaba.nacos.api.naming.pojo.Service;
import com.alibaba.nacos.api.selector.AbstractSelector;

public interface DWNamingClientProxy {

    void updateInstance(String serviceName, String groupName, Instance instance) throws NacosException;

    Service queryService(String serviceName, String groupName) throws NacosException;

    void updateService(Service service, AbstractSelector selector) throws NacosException;
}
