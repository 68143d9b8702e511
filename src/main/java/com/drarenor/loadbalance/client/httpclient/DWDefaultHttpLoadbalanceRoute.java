/*
 * Takes the host name of an outgoing request as a service id and asks that service's chooser for
 * an instance, passing the current tenant. It then rewrites the target to that instance's host and
 * port before the standard route planning. choose loops over the chooser and lets subclasses veto
 * instances through usable; the attempt and re-route subclasses override only that hook. The
 * static key methods give the host:port form that the main exec wrapper and the re-route planners
 * use to compare instances.
 */
package com.drarenor.loadbalance.client.httpclient;

import com.drarenor.loadbalance.config.request.LoadbalanceRequestConfig;
import com.drarenor.loadbalance.esp.ESPLoadBalanceUtil;
import com.drarenor.loadbalance.esp.ESPServerNameCacheUtil;
import com.drarenor.loadbalance.namespace.DWLoadBalancerClientFactory;
import com.drarenor.loadbalance.properties.auth.AuthenProperties;
import com.drarenor.loadbalance.properties.multiple.MultipleAPPProperties;
import com.drarenor.loadbalance.service.TenantIdService;

import java.util.HashSet;
import java.util.Set;

import org.apache.http.HttpException;
import org.apache.http.HttpHost;
import org.apache.http.HttpRequest;
import org.apache.http.conn.routing.HttpRoute;
import org.apache.http.impl.conn.DefaultRoutePlanner;
import org.apache.http.protocol.HttpContext;
import org.springframework.cloud.client.ServiceInstance;
import org.springframework.cloud.client.loadbalancer.DefaultRequest;
import org.springframework.cloud.client.loadbalancer.DefaultRequestContext;
import org.springframework.cloud.client.loadbalancer.Request;
import org.springframework.cloud.client.loadbalancer.ServiceInstanceChooser;
import org.springframework.cloud.client.discovery.DiscoveryClient;

/**
 * Routes a request for http://service/... to an instance of the service that its chooser picks,
 * with the tenant of the current call. A host with no instance for the call, or any host while
 * load balancing is off, is called as named; only a host with no instance at all is cached as such.
 */
public class DWDefaultHttpLoadbalanceRoute extends DefaultRoutePlanner {

    protected final AuthenProperties authenProperties;

    protected final DWLoadBalancerClientFactory loadBalancerClientFactory;

    protected final TenantIdService tenantIdService;

    protected final DiscoveryClient discoveryClient;

    protected final MultipleAPPProperties multipleAPPProperties;

    protected final LoadbalanceRequestConfig loadbalanceRequestConfig;

    public DWDefaultHttpLoadbalanceRoute(AuthenProperties authenProperties, DWLoadBalancerClientFactory loadBalancerClientFactory,
                                         TenantIdService tenantIdService, DiscoveryClient discoveryClient,
                                         MultipleAPPProperties multipleAPPProperties, LoadbalanceRequestConfig loadbalanceRequestConfig) {
        // A null port resolver makes DefaultRoutePlanner use its default one, which fills in 80 or
        // 443 when a host gives no port.
        super(null);
        this.authenProperties = authenProperties;
        this.loadBalancerClientFactory = loadBalancerClientFactory;
        this.tenantIdService = tenantIdService;
        this.discoveryClient = discoveryClient;
        this.multipleAPPProperties = multipleAPPProperties;
        this.loadbalanceRequestConfig = loadbalanceRequestConfig;
    }

    @Override
    public HttpRoute determineRoute(HttpHost host, HttpRequest request, HttpContext context) throws HttpException {
        ESPLoadBalanceUtil espLoadBalanceUtil = ESPLoadBalanceUtil.getInstance();
        String serviceId = host.getHostName();
        // Load balancing is skipped in three cases: before init publishes the util instance, while
        // it is disabled, and for a name already cached as unregistered. The cache saves a
        // discovery lookup on each later call.
        if (espLoadBalanceUtil == null || !espLoadBalanceUtil.isLoadBalanceEnable()
                || ESPServerNameCacheUtil.getUnRegiestedCache().getIfPresent(serviceId) != null) {
            return super.determineRoute(host, request, context);
        }
        ServiceInstance instance = choose(serviceId, request, context);
        if (instance == null) {
            // Caching needs an empty instance list from discovery, so a service whose instances
            // all serve other tenants is looked up again next time.
            if (espLoadBalanceUtil.isCacheUnregisteredService() && loadBalancerClientFactory.getDiscoveryClient(serviceId).getInstances(serviceId).isEmpty()) {
                ESPServerNameCacheUtil.getUnRegiestedCache().put(serviceId, serviceId);
            }
            return super.determineRoute(host, request, context);
        }
        // Applied only to routed calls; it may throw for an oversized body, and it writes the
        // adjusted timeouts into the context before any connection is made.
        loadbalanceRequestConfig.apply(request, context);
        return super.determineRoute(new HttpHost(instance.getHost(), instance.getPort(), host.getSchemeName()), request, context);
    }

    /**
     * Asks the chooser until it gives a usable instance, once around the instances at most; the
     * first one it gave when none is usable, null when the service has no instance.
     */
    protected ServiceInstance choose(String serviceId, HttpRequest request, HttpContext context) {
        ServiceInstanceChooser chooser = loadBalancerClientFactory.getChooser(serviceId);
        // The same request, with the tenant read once, is passed to every chooser call in the loop
        // below.
        Request<DefaultRequestContext> loadBalancerRequest = new DefaultRequest<>(new DefaultRequestContext(request, tenantIdService.getTenantId()));
        ServiceInstance first = chooser.choose(serviceId, loadBalancerRequest);
        Set<String> seen = new HashSet<>();
        // seen.add returns false on the first repeated host:port, which ends the loop after one
        // round. With a round-robin chooser over A, B and C where A is unusable, it returns B.
        // With none usable it asks A, B, C, then A again, stops, and returns A.
        for (ServiceInstance instance = first; instance != null && seen.add(key(instance)); instance = chooser.choose(serviceId, loadBalancerRequest)) {
            if (usable(instance, context)) {
                return instance;
            }
        }
        return first;
    }

    /**
     * The base route accepts every instance, so choose here returns the chooser's first pick.
     */
    protected boolean usable(ServiceInstance instance, HttpContext context) {
        return true;
    }

    public static String key(ServiceInstance instance) {
        return instance.getHost() + ":" + instance.getPort();
    }

    public static String key(HttpHost host) {
        // An HttpHost built without a port gives -1 here, so it matches an instance key only when
        // the port was set, as it is on a planned route.
        return host.getHostName() + ":" + host.getPort();
    }
}
