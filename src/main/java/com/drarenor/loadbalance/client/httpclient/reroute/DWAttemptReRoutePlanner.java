/*
 * Combines the re-route check with the attempt route's connect probe: an instance must not have
 * failed this request and must accept a connection. The failed set is the one
 * DWDefaultReRoutePlanner.failedInstances keeps in the context, so both re-route planners read
 * what the main exec wrapper writes.
 */
package com.drarenor.loadbalance.client.httpclient.reroute;

import com.drarenor.loadbalance.client.httpclient.DWAttemptHttpLoadbalanceRoute;
import com.drarenor.loadbalance.config.request.LoadbalanceRequestConfig;
import com.drarenor.loadbalance.namespace.DWLoadBalancerClientFactory;
import com.drarenor.loadbalance.properties.auth.AuthenProperties;
import com.drarenor.loadbalance.properties.multiple.MultipleAPPProperties;
import com.drarenor.loadbalance.service.TenantIdService;

import org.apache.http.protocol.HttpContext;
import org.springframework.cloud.client.ServiceInstance;
import org.springframework.cloud.client.discovery.DiscoveryClient;

/**
 * Routes a request again after a failed call: like the attempt route, passing over the
 * instances that already failed this request.
 */
public class DWAttemptReRoutePlanner extends DWAttemptHttpLoadbalanceRoute {

    public DWAttemptReRoutePlanner(AuthenProperties authenProperties, DWLoadBalancerClientFactory loadBalancerClientFactory,
                                   TenantIdService tenantIdService, DiscoveryClient discoveryClient,
                                   MultipleAPPProperties multipleAPPProperties, LoadbalanceRequestConfig loadbalanceRequestConfig) {
        super(authenProperties, loadBalancerClientFactory, tenantIdService, discoveryClient, multipleAPPProperties, loadbalanceRequestConfig);
    }

    @Override
    protected boolean usable(ServiceInstance instance, HttpContext context) {
        // The failed-set test comes first so that, through the short-circuit &&, an instance known
        // to have failed is never probed with a socket connect.
        return !DWDefaultReRoutePlanner.failedInstances(context).contains(key(instance)) && super.usable(instance, context);
    }
}
