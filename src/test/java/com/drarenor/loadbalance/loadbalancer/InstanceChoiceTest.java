/*
 * Builds the real DapLoadbalanceAutoConfiguration in a parent context whose mocked
 * NacosServerListWatcher serves the test's instances list, then asks DWLoadBalancerClientFactory
 * for the chooser of service svc. Each test fills that list with instances and their metadata. It
 * then calls choose repeatedly with a DefaultRequest whose context carries an HttpGet and a tenant
 * hint, and compares the chosen hosts. The watcher hands back the same list object on every call,
 * so instances added or cleared after the chooser exists are still seen by it.
 */
package com.drarenor.loadbalance.loadbalancer;

import static org.assertj.core.api.Assertions.assertThat;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import com.drarenor.loadbalance.autoconfigure.DapLoadbalanceAutoConfiguration;
import com.drarenor.loadbalance.matcher.UrlPathMatcher;
import com.drarenor.loadbalance.matcher.delegate.UrlPathMatcherDelegate;
import com.drarenor.loadbalance.matcher.v2.UrlPathMatcherV2;
import com.drarenor.loadbalance.namespace.DWLoadBalancerClientFactory;
import com.drarenor.loadbalance.watch.NacosServerListWatcher;
import com.drarenor.stubs.PlatformBeansAutoConfiguration;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.client.methods.HttpGet;
import org.junit.jupiter.api.Test;
import org.springframework.cloud.client.DefaultServiceInstance;
import org.springframework.cloud.client.ServiceInstance;
import org.springframework.cloud.client.discovery.DiscoveryClient;
import org.springframework.cloud.client.loadbalancer.DefaultRequest;
import org.springframework.cloud.client.loadbalancer.DefaultRequestContext;
import org.springframework.cloud.client.loadbalancer.ServiceInstanceChooser;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.core.env.MapPropertySource;

/** The chooser of a service's child context, as DWLoadBalancerClientFactory makes it. */
class InstanceChoiceTest {

    final List<ServiceInstance> instances = new ArrayList<>();

    ServiceInstanceChooser chooser(String callerRegion) {
        NacosServerListWatcher watcher = mock(NacosServerListWatcher.class);
        when(watcher.getInstances("svc")).thenReturn(instances);
        AnnotationConfigApplicationContext parent = new AnnotationConfigApplicationContext();
        Map<String, Object> env = new HashMap<>();
        // The caller's region is read from the Nacos discovery metadata key; a null value leaves
        // that property unset, so the caller has no region.
        env.put("spring.cloud.nacos.discovery.metadata.region", callerRegion);
        parent.getEnvironment().getPropertySources().addFirst(new MapPropertySource("test", env));
        parent.register(PlatformBeansAutoConfiguration.class, DapLoadbalanceAutoConfiguration.class);
        // The mocked watcher answers getInstances("svc") with the test's live list.
        parent.registerBean(NacosServerListWatcher.class, () -> watcher);
        parent.registerBean(DiscoveryClient.class, () -> mock(DiscoveryClient.class));
        // Both matcher versions and their delegate are registered by hand, the first two under the
        // bean names urlPathMatcher and urlPathMatcherV2.
        parent.registerBean("urlPathMatcher", UrlPathMatcher.class);
        parent.registerBean("urlPathMatcherV2", UrlPathMatcherV2.class);
        parent.registerBean(UrlPathMatcherDelegate.class);
        parent.refresh();
        DWLoadBalancerClientFactory factory = new DWLoadBalancerClientFactory();
        // The factory makes each service's child context under this parent; getChooser returns the
        // chooser bean of svc's child.
        factory.setApplicationContext(parent);
        return factory.getChooser("svc");
    }

    void instance(String id, String... metadata) {
        // The id also serves as the host, so the chosen hosts read as instance ids; every instance
        // listens on port 80 without TLS.
        DefaultServiceInstance instance = new DefaultServiceInstance(id, "svc", id, 80, false);
        for (int i = 0; i < metadata.length; i += 2) {
            instance.getMetadata().put(metadata[i], metadata[i + 1]);
        }
        instances.add(instance);
    }

    static List<String> choose(ServiceInstanceChooser chooser, String path, String tenantId, int times) {
        List<String> chosen = new ArrayList<>();
        for (int i = 0; i < times; i++) {
            ServiceInstance instance = chooser.choose("svc", new DefaultRequest<>(new DefaultRequestContext(new HttpGet("http://svc" + path), tenantId)));
            chosen.add(instance == null ? null : instance.getHost());
        }
        return chosen;
    }

    @Test
    void picksRoundRobinAmongTheInstancesThatServeThePath() {
        // a announces compressed API metadata in dwapi.N entries with RESTFULSERVICE paths, a
        // context path /ctx and two EAI paths. b announces a RESTFULSTANDERD pattern. c uses the
        // api-info.N.api-id form with the same context path.
        instance("a", "supportApiCompress", "true", "dwapi.0", "RESTFULSERVICE:/orders/{id},/items", "server_context_path", "/ctx",
                "eai.restfulPath", "/eai", "eai.callbackPath", "/eai/callback");
        instance("b", "supportApiCompress", "true", "dwapi.3", "RESTFULSTANDERD:/orderService/**");
        instance("c", "server_context_path", "/ctx", "api-info.0.api-id", "/orders/{id}", "api-info.1.api-id", "/eai2", "eai.restfulPath", "/eai2");
        ServiceInstanceChooser chooser = chooser(null);
        // /ctx/orders/7 matches /orders/{id} under context path /ctx on both a and c, so the two
        // alternate in round-robin order.
        assertThat(choose(chooser, "/ctx/orders/7", null, 4)).containsExactly("a", "c", "a", "c");
        assertThat(choose(chooser, "/orderService/list", null, 2)).containsExactly("b", "b");
        // EAI paths go to the instances that registered them
        assertThat(choose(chooser, "/ctx/eai", null, 2)).containsExactly("a", "a");
        assertThat(choose(chooser, "/ctx/eai/callback", null, 2)).containsExactly("a", "a");
        assertThat(choose(chooser, "/ctx/eai2", null, 2)).containsExactly("c", "c");
        // a path that no instance serves leaves every instance in the round
        assertThat(choose(chooser, "/unknown", null, 3)).containsExactlyInAnyOrder("a", "b", "c");
        instances.clear();
        // An empty list gives null rather than an exception.
        assertThat(choose(chooser, "/orders/7", null, 1)).containsOnlyNulls();
    }

    @Test
    void givesATenantItsDedicatedInstancesAndSharesTheRest() {
        instance("shared1");
        instance("shared2");
        // Metadata tenantId=t1 dedicates instance t1 to that tenant.
        instance("t1", "tenantId", "t1");
        ServiceInstanceChooser chooser = chooser(null);
        // Tenant t1 gets only its dedicated instance, never the shared ones.
        assertThat(choose(chooser, "/x", "t1", 2)).containsExactly("t1", "t1");
        // A tenant without dedicated instances, and a call without tenant, alternate between the
        // two shared instances and never reach t1.
        assertThat(choose(chooser, "/x", "t2", 2)).containsExactlyInAnyOrder("shared1", "shared2");
        assertThat(choose(chooser, "/x", null, 2)).containsExactlyInAnyOrder("shared1", "shared2");
    }

    @Test
    void prefersTheCallersRegion() {
        instance("east", "region", "east");
        instance("west", "region", "west");
        // A caller in region west gets only the west instance.
        assertThat(choose(chooser("west"), "/x", null, 2)).containsExactly("west", "west");
        // When no instance is in the caller's region, or the caller has none, both instances stay
        // in the round.
        assertThat(choose(chooser("north"), "/x", null, 2)).containsExactlyInAnyOrder("east", "west");
        assertThat(choose(chooser(null), "/x", null, 2)).containsExactlyInAnyOrder("east", "west");
    }
}
