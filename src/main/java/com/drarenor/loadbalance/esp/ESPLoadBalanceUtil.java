/*
 * Holds the load-balance settings and collaborators in one mutable bean and publishes it through a
 * static field. The route planners and the main exec wrapper read that field on every call. Until
 * init runs they see null, so the routes send hosts as named and the wrapper rethrows failures
 * unchanged.
 */
package com.drarenor.loadbalance.esp;

import com.alibaba.cloud.nacos.NacosDiscoveryProperties;
import com.obnenia.component.loadbalance.api.DWNamingClientProxy;
import com.drarenor.loadbalance.client.httpclient.DWMainExecWrapperFactory;
import com.drarenor.loadbalance.discovery.DWDiscoveryProperties;
import com.drarenor.loadbalance.multiple.namespace.DWMultipleLoadBalancerClientFactory;
import com.drarenor.loadbalance.service.TenantIdService;
import com.drarenor.loadbalance.watch.NacosServerListWatcher;
import com.drarenor.loadbalance.watch.ServiceMetadataReactor;

import lombok.Getter;
import lombok.Setter;
import org.apache.http.conn.routing.HttpRoutePlanner;
import org.springframework.cloud.client.discovery.DiscoveryClient;
import org.springframework.core.env.Environment;

/**
 * The ESP load-balance settings and collaborators of this app. init() makes the filled instance
 * the one that the routes and the main exec wrapper read.
 */
@Getter
@Setter
public class ESPLoadBalanceUtil {

    /**
     * Volatile, so a thread that reads it after init sees the instance along with the fields set
     * on it before init.
     */
    @Getter
    private static volatile ESPLoadBalanceUtil instance;

    @Getter
    @Setter
    private static volatile boolean multiple;

    @Getter
    @Setter
    private static volatile DWMultipleLoadBalancerClientFactory multipleLoadBalancerClientFactory;

    private Environment environment;

    private boolean cacheAnonymous;

    /**
     * On by default: the route caches a host name whose service has no instances, so later calls
     * skip discovery.
     */
    private boolean cacheUnregisteredService = true;

    /**
     * Off by default, so the route sends every host as named until this is set true.
     */
    private boolean loadBalanceEnable;

    private DiscoveryClient discoveryClient;

    private HttpRoutePlanner dwRoutePlanner;

    private HttpRoutePlanner dwRerouteRoutePlanner;

    private DWMainExecWrapperFactory dwMainExecWrapperFactory;

    private NacosServerListWatcher nacosServerListWatcher;

    private NacosDiscoveryProperties discoveryProperties;

    private DWDiscoveryProperties dwDiscoveryProperties;

    private ESPExecutorPoolProperties espExecutorPoolProperties;

    private DWNamingClientProxy namingClientProxy;

    private ServiceMetadataReactor serviceMetadataReactor;

    private TenantIdService tenantIdService;

    private int eaiHostRetryTimes;

    private int eaiHostRetryInterval;

    private String eaiRestfulPath;

    private String eaiCallbackPath;

    public void init() {
        // Each call replaces the published instance; the last bean to call init wins.
        instance = this;
    }
}
