/*
 * Probes each instance the chooser offers with a plain TCP connect before routing to it. When the
 * probe fails, the parent's choose moves on to the next instance. The probe socket is closed at
 * once; the request opens its own connection later.
 */
package com.drarenor.loadbalance.client.httpclient;

import com.drarenor.loadbalance.config.request.LoadbalanceRequestConfig;
import com.drarenor.loadbalance.namespace.DWLoadBalancerClientFactory;
import com.drarenor.loadbalance.properties.auth.AuthenProperties;
import com.drarenor.loadbalance.properties.multiple.MultipleAPPProperties;
import com.drarenor.loadbalance.service.TenantIdService;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;

import org.apache.http.protocol.HttpContext;
import org.springframework.cloud.client.ServiceInstance;
import org.springframework.cloud.client.discovery.DiscoveryClient;

/**
 * Routes like the default route, but first attempts a connection to each instance the chooser
 * gives and passes over those that don't accept one (the connect timeout, else one second).
 */
public class DWAttemptHttpLoadbalanceRoute extends DWDefaultHttpLoadbalanceRoute {

    public DWAttemptHttpLoadbalanceRoute(AuthenProperties authenProperties, DWLoadBalancerClientFactory loadBalancerClientFactory,
                                         TenantIdService tenantIdService, DiscoveryClient discoveryClient,
                                         MultipleAPPProperties multipleAPPProperties, LoadbalanceRequestConfig loadbalanceRequestConfig) {
        super(authenProperties, loadBalancerClientFactory, tenantIdService, discoveryClient, multipleAPPProperties, loadbalanceRequestConfig);
    }

    @Override
    protected boolean usable(ServiceInstance instance, HttpContext context) {
        // A connect timeout of zero or less counts as unset: -1 gives 1000 ms, 3000 gives 3000 ms.
        // Each probe can block this long, so n dead instances may delay routing n times over.
        int timeout = loadbalanceRequestConfig.getConnectTimeout() > 0 ? loadbalanceRequestConfig.getConnectTimeout() : 1000;
        try (Socket socket = new Socket()) {
            socket.connect(new InetSocketAddress(instance.getHost(), instance.getPort()), timeout);
            return true;
        } catch (IOException e) {
            // Refusal, an unreachable host and a connect timeout all arrive as IOException and
            // mark the instance unusable.
            return false;
        }
    }
}
