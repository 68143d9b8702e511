package com.drarenor.loadbalance;

import static org.assertj.core.api.Assertions.assertThat;

import com.drarenor.loadbalance.multiple.config.filter.MultipleConfigFilter;
import com.drarenor.loadbalance.service.UpdateMetadataService;
import com.drarenor.loadbalance.testapp.TestApp;

import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.boot.web.servlet.context.ServletWebServerApplicationContext;
import org.springframework.cloud.client.discovery.composite.CompositeDiscoveryClient;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.mock.env.MockEnvironment;

/** One process that registers each of its module apps on its own. */
class MultipleAppTest {

    static final String COMPOSITE = "org.springframework.cloud.client.discovery.composite.CompositeDiscoveryClientAutoConfiguration";

    @Test
    void registersEachModuleAppAndRoutesThroughIt() throws Exception {
        try (ConfigurableApplicationContext context = TestApp.start("--dap.multiple-app-env=true",
                "--dwloadbalance.support.api.non-compressed=true",
                "--dap.module-apps=weba:com.drarenor.loadbalance.testapp.web,serviceb:com.drarenor.loadbalance.testapp.service")) {
            String port = String.valueOf(((ServletWebServerApplicationContext) context).getWebServer().getPort());
            assertThat(context.getBeansOfType(CompositeDiscoveryClient.class)).isEmpty();
            String webA = TestApp.nacos("instance/list?serviceName=weba");
            String serviceB = TestApp.nacos("instance/list?serviceName=serviceb");
            assertThat(webA).contains("\"port\":" + port, "RESTFULSERVICE:/hello,/greet/{name}", "\"api-info.0.api-id\":\"/hello\"")
                    .doesNotContain("orderService");
            assertThat(serviceB).contains("\"port\":" + port, "RESTFULSTANDERD:/orderService/**", "EAI:orderEAIService",
                    "\"api-info.2.api-id\":\"/eai\"").doesNotContain("/hello");
            context.getBean(UpdateMetadataService.class).updateMetadata(Map.of("color", "green"));
            assertThat(TestApp.nacos("instance/list?serviceName=weba")).contains("\"color\":\"green\"");
            assertThat(TestApp.nacos("instance/list?serviceName=serviceb")).contains("\"color\":\"green\"");
            assertThat(TestApp.get(TestApp.client(context, "dwDefaultHttpLoadbalanceRoute"), "http://serviceb/hello")).isEqualTo(port);
        }
    }

    @Test
    void filterDropsTheCompositeDiscoveryClientInMultipleAppModeOnly() {
        MultipleConfigFilter filter = new MultipleConfigFilter();
        String[] classes = { COMPOSITE, "other" };
        filter.setEnvironment(new MockEnvironment());
        assertThat(filter.match(classes, null)).containsExactly(true, true);
        filter.setEnvironment(new MockEnvironment().withProperty("dap.multiple-app-env", "TRUE"));
        assertThat(filter.match(classes, null)).containsExactly(false, true);
    }
}
