/*
 * Wraps the client's main exec so that an I/O failure on a load-balanced call is retried on
 * another instance. Each failure adds the failed host:port to a set kept in the request context.
 * It then asks the util instance's re-route planner for a new route and calls itself with that
 * route. The planner passes over the set's members, so each retry goes to an instance that has not
 * yet failed.
 */
package com.drarenor.loadbalance.client.httpclient;

import com.drarenor.loadbalance.client.httpclient.reroute.DWDefaultReRoutePlanner;
import com.drarenor.loadbalance.esp.ESPLoadBalanceUtil;
import com.drarenor.loadbalance.namespace.DWLoadBalancerClientFactory;

import java.io.IOException;
import java.util.Set;

import org.apache.http.HttpException;
import org.apache.http.HttpHost;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpExecutionAware;
import org.apache.http.client.methods.HttpRequestWrapper;
import org.apache.http.client.protocol.HttpClientContext;
import org.apache.http.conn.routing.HttpRoute;
import org.apache.http.impl.execchain.ClientExecChain;
import org.springframework.cloud.client.discovery.DiscoveryClient;

/**
 * With re-routing on, a routed call whose instance fails with an I/O error is routed again by the
 * re-route planner to an instance that has not failed it, until none is left.
 */
public class DWDefaultMainExecWrapperFactory implements DWMainExecWrapperFactory {

    private final DiscoveryClient discoveryClient;

    private final DWLoadBalancerClientFactory loadBalancerClientFactory;

    private final boolean reRoute;

    public DWDefaultMainExecWrapperFactory(DiscoveryClient discoveryClient, DWLoadBalancerClientFactory loadBalancerClientFactory, boolean reRoute) {
        this.discoveryClient = discoveryClient;
        this.loadBalancerClientFactory = loadBalancerClientFactory;
        this.reRoute = reRoute;
    }

    @Override
    public ClientExecChain wrap(ClientExecChain mainExec) {
        return (route, request, context, execAware) -> execute(mainExec, route, request, context, execAware);
    }

    private CloseableHttpResponse execute(ClientExecChain mainExec, HttpRoute route, HttpRequestWrapper request,
                                          HttpClientContext context, HttpExecutionAware execAware) throws IOException, HttpException {
        try {
            // Only IOException is handled; HttpException and runtime errors pass through
            // unchanged.
            return mainExec.execute(route, request, context, execAware);
        } catch (IOException e) {
            HttpHost target = request.getTarget();
            HttpHost routed = route.getTargetHost();
            ESPLoadBalanceUtil espLoadBalanceUtil = ESPLoadBalanceUtil.getInstance();
            // Equal host names mean the route was not rewritten to an instance, so there is
            // nothing to re-route.
            if (!reRoute || espLoadBalanceUtil == null || target == null || target.getHostName().equals(routed.getHostName())) {
                throw e;
            }
            Set<String> failed = DWDefaultReRoutePlanner.failedInstances(context);
            failed.add(DWDefaultHttpLoadbalanceRoute.key(routed));
            HttpRoute next = espLoadBalanceUtil.getDwRerouteRoutePlanner().determineRoute(target, request, context);
            // When every instance has failed, the planner falls back to the chooser's first pick,
            // which lands here. For example, with A and B both down, A fails, then B fails, the
            // planner returns A again and the last IOException is thrown.
            if (failed.contains(DWDefaultHttpLoadbalanceRoute.key(next.getTargetHost()))) {
                throw e;
            }
            // Recursion depth is bounded by the number of instances, since each level adds one key
            // to the failed set.
            return execute(mainExec, next, request, context, execAware);
        }
    }
}
