/*
 * Starts one app in multiple-app mode with two module apps, then checks through the naming server
 * that each module registers its own APIs on the shared port, that metadata updates reach both,
 * that routes call through per-module child contexts and that tenant metadata narrows instance
 * choice; a second test checks the auto-configuration filter.
 */
package com.drarenor.loadbalance;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import com.drarenor.loadbalance.multiple.config.filter.MultipleConfigFilter;
import com.drarenor.loadbalance.multiple.namespace.DWMultipleLoadBalancerClientFactory;
import com.drarenor.loadbalance.namespace.DWLoadBalancerClientFactory;
import com.drarenor.loadbalance.service.UpdateMetadataService;
import com.drarenor.loadbalance.testapp.TestApp;
import com.drarenor.loadbalance.testapp.service.Services;

import java.net.UnknownHostException;
import java.util.Map;

import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.junit.jupiter.api.Test;
import org.slf4j.MDC;
import org.springframework.boot.web.servlet.context.ServletWebServerApplicationContext;
import org.springframework.cloud.client.discovery.composite.CompositeDiscoveryClient;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.mock.env.MockEnvironment;

/** One process that registers each of its module apps on its own. */
class MultipleAppTest {

    /**
     * Class name that the filter is expected to drop when multiple-app mode is on.
     */
    static final String COMPOSITE = "org.springframework.cloud.client.discovery.composite.CompositeDiscoveryClientAutoConfiguration";

    @Test
    void registersEachModuleAppAndRoutesThroughIt() throws Exception {
        // Each module app maps to the package its classes are scanned from; non-compressed support
        // adds the api-info.N.api-id keys beside the dwapi.N values.
        try (ConfigurableApplicationContext context = TestApp.start("--dap.multiple-app-env=true",
                "--dwloadbalance.support.api.non-compressed=true",
                "--dap.module-apps=weba:com.drarenor.loadbalance.testapp.web,serviceb:com.drarenor.loadbalance.testapp.service")) {
            String port = String.valueOf(((ServletWebServerApplicationContext) context).getWebServer().getPort());
            // In this mode no composite discovery client bean exists.
            assertThat(context.getBeansOfType(CompositeDiscoveryClient.class)).isEmpty();
            String webA = TestApp.nacos("instance/list?serviceName=weba");
            String serviceB = TestApp.nacos("instance/list?serviceName=serviceb");
            // Each module lists only its own package's APIs, in compressed form and as numbered
            // non-compressed ids.
            assertThat(webA).contains("\"port\":" + port, "RESTFULSERVICE:/hello,/greet/{name}", "\"api-info.0.api-id\":\"/hello\"")
                    .doesNotContain("orderService");
            assertThat(serviceB).contains("\"port\":" + port, "RESTFULSTANDERD:/orderService/**", "EAI:orderEAIService",
                    "\"api-info.2.api-id\":\"/eai\"").doesNotContain("/hello");
            // One update call reaches the registrations of both module apps, and their API entries
            // stay.
            context.getBean(UpdateMetadataService.class).updateMetadata(Map.of("color", "green"));
            assertThat(TestApp.metadata("weba", port)).containsEntry("color", "green").containsValue("RESTFULSERVICE:/hello,/greet/{name}");
            assertThat(TestApp.metadata("serviceb", port)).containsEntry("color", "green").containsValue("EAI:orderEAIService");
            // a call from serviceb's package goes through serviceb's child context
            CloseableHttpClient client = TestApp.client(context, "dwDefaultHttpLoadbalanceRoute");
            assertThat(Services.call(client, "http://weba/hello")).isEqualTo(port);
            DWMultipleLoadBalancerClientFactory apps = context.getBean(DWMultipleLoadBalancerClientFactory.class);
            // After the call, serviceb's factory holds one child context, for weba, and weba's
            // holds none.
            assertThat(apps.getInstance("serviceb", DWLoadBalancerClientFactory.class).getContextNames()).containsExactly("weba");
            assertThat(apps.getInstance("weba", DWLoadBalancerClientFactory.class).getContextNames()).isEmpty();
            // a service whose one instance is dedicated to t9: a call without tenant does not mark it as no service
            HttpClients.createDefault().execute(new HttpPost("http://127.0.0.1:" + TestApp.NACOS_PORT
                    + "/nacos/v1/ns/instance?serviceName=tenantsvc&ip=127.0.0.1&metadata=tenantId%3Dt9&port=" + port)).close();
            // Without a tenant, the only instance, dedicated to t9, is not chosen and the host
            // stays unresolved.
            assertThatThrownBy(() -> Services.call(client, "http://tenantsvc/hello")).isInstanceOf(UnknownHostException.class);
            // The default tenant service reads the tenant from this MDC key.
            MDC.put("tenantId", "t9");
            assertThat(Services.call(client, "http://tenantsvc/hello")).isEqualTo(port);
        } finally {
            // Clearing the MDC keeps the tenant from leaking into later tests on this thread.
            MDC.clear();
        }
    }

    @Test
    void filterDropsTheCompositeDiscoveryClientInMultipleAppModeOnly() {
        MultipleConfigFilter filter = new MultipleConfigFilter();
        String[] classes = { COMPOSITE, "other" };
        filter.setEnvironment(new MockEnvironment());
        // Without the property both classes pass; with it set, even in upper case, only the
        // composite configuration is dropped.
        assertThat(filter.match(classes, null)).containsExactly(true, true);
        filter.setEnvironment(new MockEnvironment().withProperty("dap.multiple-app-env", "TRUE"));
        assertThat(filter.match(classes, null)).containsExactly(false, true);
    }
}
