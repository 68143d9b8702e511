/*
 * Re-routes after a failure by having choose veto every instance whose host:port is in the failed
 * set of the request context. The main exec wrapper fills that set through failedInstances and
 * then asks for this planner's route, so both must work on the same context.
 */
package com.drarenor.loadbalance.client.httpclient.reroute;

import com.drarenor.loadbalance.client.httpclient.DWDefaultHttpLoadbalanceRoute;
import com.drarenor.loadbalance.config.request.LoadbalanceRequestConfig;
import com.drarenor.loadbalance.namespace.DWLoadBalancerClientFactory;
import com.drarenor.loadbalance.properties.auth.AuthenProperties;
import com.drarenor.loadbalance.properties.multiple.MultipleAPPProperties;
import com.drarenor.loadbalance.service.TenantIdService;

import java.util.HashSet;
import java.util.Set;

import org.apache.http.protocol.HttpContext;
import org.springframework.cloud.client.ServiceInstance;
import org.springframework.cloud.client.discovery.DiscoveryClient;

/**
 * Routes a request again after a failed call: like the default route, passing over the
 * instances that already failed this request.
 */
public class DWDefaultReRoutePlanner extends DWDefaultHttpLoadbalanceRoute {

    /** The context attribute holding the host:port of the instances that failed the request. */
    public static final String FAILED_INSTANCES = "dw.loadbalance.failed.instances";

    public DWDefaultReRoutePlanner(AuthenProperties authenProperties, DWLoadBalancerClientFactory loadBalancerClientFactory,
                                   TenantIdService tenantIdService, DiscoveryClient discoveryClient,
                                   MultipleAPPProperties multipleAPPProperties, LoadbalanceRequestConfig loadbalanceRequestConfig) {
        super(authenProperties, loadBalancerClientFactory, tenantIdService, discoveryClient, multipleAPPProperties, loadbalanceRequestConfig);
    }

    @Override
    protected boolean usable(ServiceInstance instance, HttpContext context) {
        // There is no connect probe here: any instance that has not yet failed this request counts
        // as usable.
        return !failedInstances(context).contains(key(instance));
    }

    @SuppressWarnings("unchecked")
    public static Set<String> failedInstances(HttpContext context) {
        // A value under this name that is not a Set makes this cast throw.
        Set<String> failed = (Set<String>) context.getAttribute(FAILED_INSTANCES);
        if (failed == null) {
            // Created lazily and stored back, so later calls on the same context, the wrapper's
            // included, share one set that lives as long as the context.
            failed = new HashSet<>();
            context.setAttribute(FAILED_INSTANCES, failed);
        }
        return failed;
    }
}
