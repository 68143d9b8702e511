/*
 * Calls DWLoadBalanceCommonAutoconfiguration's bean methods directly, with Mockito mocks for the
 * client factory, the chooser and discovery. It checks the HTTP route planners, the request config
 * and the ESP settings. init builds the ESPLoadBalanceUtil from the shared environment and an EAI
 * properties bean, passing in two planners made by route. route makes one planner by bean name,
 * each time with a LoadbalanceRequestConfig freshly built from the same environment. The routing
 * tests call init before they route, and a call's tenant travels in the MDC.
 */
package com.drarenor.loadbalance.autoconfigure.common;

import static org.assertj.core.api.Assertions.assertThat;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.eq;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.times;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import com.drarenor.loadbalance.client.httpclient.reroute.DWDefaultReRoutePlanner;
import com.drarenor.loadbalance.config.request.LoadbalanceRequestConfig;
import com.drarenor.loadbalance.esp.DWEAIPropertiesBean;
import com.drarenor.loadbalance.esp.ESPLoadBalanceUtil;
import com.drarenor.loadbalance.esp.ESPServerNameCacheUtil;
import com.drarenor.loadbalance.namespace.DWLoadBalancerClientFactory;
import com.drarenor.loadbalance.properties.cache.DWCacheProperties;
import com.drarenor.loadbalance.service.DefaultTenantIdService;

import java.net.ServerSocket;
import java.util.List;

import org.apache.http.HttpHost;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.protocol.HttpClientContext;
import org.apache.http.conn.routing.HttpRoutePlanner;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.slf4j.MDC;
import org.springframework.beans.factory.ObjectProvider;
import org.springframework.cloud.client.DefaultServiceInstance;
import org.springframework.cloud.client.discovery.DiscoveryClient;
import org.springframework.cloud.client.loadbalancer.DefaultRequestContext;
import org.springframework.cloud.client.loadbalancer.Request;
import org.springframework.cloud.client.loadbalancer.ServiceInstanceChooser;
import org.springframework.mock.env.MockEnvironment;

/** The routes, the request config and the ESP settings as the common configuration makes them. */
class DWLoadBalanceCommonAutoconfigurationTest {

    final DWLoadBalanceCommonAutoconfiguration configuration = new DWLoadBalanceCommonAutoconfiguration();

    final DWLoadBalancerClientFactory factory = mock(DWLoadBalancerClientFactory.class);

    final ServiceInstanceChooser chooser = mock(ServiceInstanceChooser.class);

    final DiscoveryClient discoveryClient = mock(DiscoveryClient.class);

    /**
     * Every test starts with dwloadBalanceEnable=true and adds its own properties before building
     * the beans that read them.
     */
    final MockEnvironment environment = new MockEnvironment().withProperty("dwloadBalanceEnable", "true");

    @AfterEach
    void clearMdc() {
        // A tenant put in the MDC by one test must not reach the next test's routes.
        MDC.clear();
    }

    @SuppressWarnings("unchecked")
    ESPLoadBalanceUtil init() {
        ObjectProvider<DWEAIPropertiesBean> eai = mock(ObjectProvider.class);
        DWEAIPropertiesBean eaiProperties = new DWEAIPropertiesBean();
        // The retry count "3" is read as 3, while the unparsable interval "x" comes out as 0, as
        // the first test checks.
        eaiProperties.setHostRetryTimes("3");
        eaiProperties.setHostRetryInterval("x");
        eaiProperties.setRestfulServicePath("/eai");
        when(eai.getIfAvailable()).thenReturn(eaiProperties);
        ObjectProvider<Object> none = mock(ObjectProvider.class);
        // Raw ObjectProvider casts let one Mockito provider, which returns null from every call,
        // fill each optional dependency. The two route arguments are real planners built on the
        // same mocked factory.
        return configuration.init(mock(DiscoveryClient.class), route("dwHttpLoadbalanceRoute"), (ObjectProvider) none, environment,
                (ObjectProvider) none, null, eai, (ObjectProvider) none, (ObjectProvider) none, new DefaultTenantIdService(),
                route("dwDefaultReRoutePlanner"), null, new DWCacheProperties(), (ObjectProvider) none);
    }

    HttpRoutePlanner route(String name) {
        // Each planner gets a request config built from the environment as it is at this call.
        LoadbalanceRequestConfig requestConfig = configuration.loadbalanceRequestConfig(environment);
        // Any name other than the two listed gives dwHttpLoadbalanceRoute, which the tests ask for
        // as "default".
        switch (name) {
            case "dwDefaultReRoutePlanner":
                return configuration.dwDefaultReRoutePlanner(factory, null, new DefaultTenantIdService(), null, null, requestConfig);
            case "dwAttemptHttpLoadbalanceRoute":
                return configuration.dwAttemptHttpLoadbalanceRoute(factory, null, new DefaultTenantIdService(), null, null, requestConfig);
            default:
                return configuration.dwHttpLoadbalanceRoute(factory, null, new DefaultTenantIdService(), null, null, requestConfig);
        }
    }

    @Test
    void espSettingsComeFromTheEnvironmentAndCanTurnRoutingOff() throws Exception {
        // esp.loadbalance.enable in capitals still switches ESP routing off.
        environment.withProperty("esp.loadbalance.enable", "FALSE").withProperty("esp.cache.unregistered.service", "false");
        ESPLoadBalanceUtil util = init();
        // init leaves its result in a static holder, so later code reaches this same instance.
        assertThat(ESPLoadBalanceUtil.getInstance()).isSameAs(util);
        assertThat(util.isLoadBalanceEnable()).isFalse();
        assertThat(util.isCacheUnregisteredService()).isFalse();
        assertThat(util.getEaiHostRetryTimes()).isEqualTo(3);
        assertThat(util.getEaiHostRetryInterval()).isZero();
        assertThat(util.getEaiRestfulPath()).isEqualTo("/eai");
        assertThat(ESPServerNameCacheUtil.getRegiestedCache()).isNotNull();
        // With routing off, the host stays as given and comes back on port 80 over http, the
        // defaults for a host given without port or scheme.
        assertThat(route("default").determineRoute(new HttpHost("svc"), new HttpGet("/a"), new HttpClientContext()).getTargetHost())
                .isEqualTo(new HttpHost("svc", 80, "http"));
        // times(0) proves no chooser is fetched from the factory while routing is off.
        verify(factory, times(0)).getChooser(any());
    }

    @Test
    @SuppressWarnings("unchecked")
    void routesToTheTenantsInstanceAndCachesOnlyHostsThatAreNoService() throws Exception {
        init();
        DefaultServiceInstance dedicated = new DefaultServiceInstance("i", "svc", "10.1.1.1", 9000, false);
        when(factory.getChooser(any())).thenReturn(chooser);
        // The chooser answers only requests whose context hint is tenant t9 and gives null for all
        // others, so a call without tenant finds no instance.
        when(chooser.choose(eq("svc"), any())).thenAnswer(call ->
                "t9".equals(((Request<DefaultRequestContext>) call.getArgument(1)).getContext().getHint()) ? dedicated : null);
        when(factory.getDiscoveryClient(any())).thenReturn(discoveryClient);
        // Discovery lists svc as a service; for any other name the mock gives an empty list.
        when(discoveryClient.getInstances("svc")).thenReturn(List.of(dedicated));
        HttpRoutePlanner route = route("default");
        // no instance takes a call without tenant: it is called as named, and the service is not cached
        assertThat(route.determineRoute(new HttpHost("svc"), new HttpGet("/a"), new HttpClientContext()).getTargetHost().getHostName())
                .isEqualTo("svc");
        // With t9 in the MDC the request hint carries t9, so the dedicated instance's address and
        // port replace the host.
        MDC.put("tenantId", "t9");
        assertThat(route.determineRoute(new HttpHost("svc"), new HttpGet("/a"), new HttpClientContext()).getTargetHost())
                .isEqualTo(new HttpHost("10.1.1.1", 9000, "http"));
        // Two calls to an unlisted host both keep the name as given.
        for (int i = 0; i < 2; i++) {
            assertThat(route.determineRoute(new HttpHost("ghost.example"), new HttpGet("/a"), new HttpClientContext()).getTargetHost().getHostName())
                    .isEqualTo("ghost.example");
        }
        // The chooser is fetched for that host once across both calls, so the second call is
        // answered from the cache of names that are not services.
        verify(factory, times(1)).getChooser("ghost.example");
    }

    @Test
    void reRoutesPassOverFailedAndUnreachableInstances() throws Exception {
        init();
        // Port 0 asks for a free port. Closing the second socket at once leaves a port nothing
        // listens on, so connecting there fails.
        try (ServerSocket open = new ServerSocket(0); ServerSocket closed = new ServerSocket(0)) {
            closed.close();
            DefaultServiceInstance down = new DefaultServiceInstance("d", "svc", "127.0.0.1", closed.getLocalPort(), false);
            DefaultServiceInstance up = new DefaultServiceInstance("u", "svc", "127.0.0.1", open.getLocalPort(), false);
            when(factory.getChooser(any())).thenReturn(chooser);
            // Successive choose calls return down, up, down, up in that order; the two planners
            // below share this sequence.
            when(chooser.choose(eq("svc"), any())).thenReturn(down, up, down, up);
            // The attempt planner is offered the closed instance first and ends on the open one.
            assertThat(route("dwAttemptHttpLoadbalanceRoute").determineRoute(new HttpHost("svc"), new HttpGet("/a"), new HttpClientContext())
                    .getTargetHost().getPort()).isEqualTo(open.getLocalPort());
            HttpClientContext context = new HttpClientContext();
            // failedInstances keeps, in the HTTP context, the host:port keys that already failed
            // for this request. Here the open instance is marked failed.
            DWDefaultReRoutePlanner.failedInstances(context).add("127.0.0.1:" + open.getLocalPort());
            // The next chosen instance is the closed one, which is not in the failed set, and the
            // re-route planner returns it although nothing listens there.
            assertThat(route("dwDefaultReRoutePlanner").determineRoute(new HttpHost("svc"), new HttpGet("/a"), context)
                    .getTargetHost().getPort()).isEqualTo(closed.getLocalPort());
        }
    }

    @Test
    void requestConfigGivesTheRoutedRequestItsTimeouts() throws Exception {
        // dap.http.client.config.prefix sets the key prefix, so the timeouts are read from
        // myHttpRequestConfigConnectTimeout and myHttpRequestConfigSocketTimeout.
        environment.withProperty("dap.http.client.config.prefix", "my").withProperty("myHttpRequestConfigConnectTimeout", "100")
                .withProperty("myHttpRequestConfigSocketTimeout", "200");
        // A context holding RequestConfig.DEFAULT takes the configured 100 and 200, and the
        // unconfigured connection-request timeout stays -1.
        assertThat(applied(RequestConfig.DEFAULT)).extracting("connectTimeout", "socketTimeout", "connectionRequestTimeout")
                .containsExactly(100, 200, -1);
        RequestConfig own = RequestConfig.custom().setConnectTimeout(500).setSocketTimeout(0).build();
        // Without the time limit, a request's own config is kept as is: 500 and 0 survive.
        assertThat(applied(own)).extracting("connectTimeout", "socketTimeout").containsExactly(500, 0);
        // With myHttpRequestConfigRequestTimeLimit on, the 500 connect timeout drops to 100, and
        // the socket timeout 0, meaning no limit, becomes 200.
        environment.withProperty("myHttpRequestConfigRequestTimeLimit", "true");
        assertThat(applied(own)).extracting("connectTimeout", "socketTimeout").containsExactly(100, 200);
        // A connect timeout of 50, already below the configured 100, is kept, so the limit caps
        // timeouts and does not overwrite smaller ones.
        assertThat(applied(RequestConfig.custom().setConnectTimeout(50).build()).getConnectTimeout()).isEqualTo(50);
    }

    RequestConfig applied(RequestConfig own) throws Exception {
        HttpClientContext context = new HttpClientContext();
        context.setRequestConfig(own);
        // Runs the request config on a context preset with own, and returns whatever config the
        // context holds afterwards.
        configuration.loadbalanceRequestConfig(environment).apply(new HttpGet("/a"), context);
        return context.getRequestConfig();
    }
}
