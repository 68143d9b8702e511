/*
 * Runs three instances of one service against the naming server and checks what they register,
 * which beans replace the Nacos discovery ones, metadata updates, routing with failover over the
 * instances and the request size limit; the instances stay up for all tests and close after them.
 */
package com.drarenor.loadbalance;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import com.alibaba.cloud.nacos.NacosDiscoveryProperties;
import com.drarenor.loadbalance.autoconfigure.NacosDiscoveryAutoConfiguration;
import com.drarenor.loadbalance.client.naming.DWNamingServerV1;
import com.drarenor.loadbalance.service.UpdateMetadataService;
import com.drarenor.loadbalance.testapp.TestApp;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.AnnotatedBeanDefinition;
import org.springframework.boot.web.servlet.context.ServletWebServerApplicationContext;
import org.springframework.context.ConfigurableApplicationContext;

/** Instances of one service registered in the Nacos stand-in, calling each other. */
class SingleAppTest {

    /**
     * The three shared instances, started once before all tests.
     */
    static ConfigurableApplicationContext first;

    static ConfigurableApplicationContext second;

    /** An instance of the service that does not register its controllers' paths. */
    static ConfigurableApplicationContext third;

    @BeforeAll
    static void start() {
        // The first instance has a description and EAI retry settings, one of them not a number,
        // which the registration test reads back.
        first = TestApp.start("--appId=orders_01", "--dwappDescribe=orders", "--eaiHostRetrytimes=3", "--eaiHostRetryinterval=x");
        second = TestApp.start("--appId=orders_02");
        // Turning off RESTFULSERVICE support keeps its controller paths out of its registration,
        // so routing never picks it for /hello.
        third = TestApp.start("--appId=orders_03", "--dwloadbalance.support.api.DWRESTFULSERVICE=false");
    }

    @AfterAll
    static void stop() {
        first.close();
        second.close();
        third.close();
    }

    static String port(ConfigurableApplicationContext context) {
        return String.valueOf(((ServletWebServerApplicationContext) context).getWebServer().getPort());
    }

    /**
     * Gives the value of each dwapi. key and a null for every other key, so contains checks see
     * only the compressed API entries.
     */
    static List<String> apis(Map<String, String> metadata) {
        List<String> apis = new ArrayList<>();
        metadata.forEach((key, value) -> apis.add(key.startsWith("dwapi.") ? value : null));
        return apis;
    }

    @Test
    void registersTheServiceWithTheApisItServes() throws Exception {
        // The instance is looked up in the orders service by its port.
        Map<String, String> metadata = TestApp.metadata("orders", port(first));
        assertThat(apis(metadata)).contains("RESTFULSERVICE:/hello,/greet/{name}", "RESTFULSTANDERD:/orderService/**", "EAI:orderEAIService");
        // The retry count of 3 is registered while the non-numeric interval leaves its key out;
        // the version defaults to default.
        assertThat(metadata).containsEntry("eai.restfulPath", "/eai").containsEntry("eai.callbackPath", "/eai/callback")
                .containsEntry("eai.hostRetryTimes", "3").doesNotContainKey("eai.hostRetryInterval")
                .containsEntry("version", "default").containsEntry("describe", "orders").containsEntry("loadbalance_version", "9.9")
                .containsEntry("server_context_path", "").containsEntry("supportApiCompress", "true");
        // RegestionApplicationListener lists the EAI services on the service once registered
        assertThat(TestApp.nacos("service?serviceName=orders")).contains("\"eai.apis\":\"orderEAIService\"");
    }

    @Test
    void registersUnderTheApplicationNameWhenTheAppIdIsEmpty() throws Exception {
        // With an empty appId the instance registers under testapp instead.
        try (ConfigurableApplicationContext unnamed = TestApp.start("--appId=")) {
            assertThat(TestApp.metadata("testapp", port(unnamed))).isNotNull();
            assertThat(TestApp.nacos("service?serviceName=testapp")).contains("\"eai.apis\":\"orderEAIService\"");
        }
    }

    @Test
    void refusesToRegisterWithoutALoadBalanceVersion() {
        // A blank loadbalance_version stops startup with this message as the root cause.
        assertThatThrownBy(() -> TestApp.start("--appId=unversioned", "--loadbalance_version= "))
                .hasRootCauseMessage("can't get loadbalance version please check and specify loadbalance version");
    }

    @Test
    void replacesTheNacosDiscoveryBeansAndUsesTheV1NamingServer() {
        // The nacosProperties bean is defined by this library's auto-configuration, whose
        // properties carry the preserved.register.source key, and one V1 naming server bean
        // exists.
        AnnotatedBeanDefinition definition = (AnnotatedBeanDefinition) first.getBeanFactory().getBeanDefinition("nacosProperties");
        assertThat(definition.getFactoryMethodMetadata().getDeclaringClassName()).isEqualTo(NacosDiscoveryAutoConfiguration.class.getName());
        assertThat(first.getBean(NacosDiscoveryProperties.class).getMetadata()).containsKey("preserved.register.source");
        assertThat(first.getBeansOfType(DWNamingServerV1.class)).hasSize(1);
    }

    @Test
    void updatesTheRegisteredMetadata() throws Exception {
        // Updating adds the new key and keeps the API entries registered before.
        first.getBean(UpdateMetadataService.class).updateMetadata(Map.of("color", "blue"));
        Map<String, String> metadata = TestApp.metadata("orders", port(first));
        assertThat(metadata).containsEntry("color", "blue");
        assertThat(apis(metadata)).contains("RESTFULSERVICE:/hello,/greet/{name}");
    }

    @Test
    void routesCallsOverTheInstancesAndFailsOver() throws Exception {
        // Client whose requests go through the load-balance route, which resolves service names to
        // instances.
        CloseableHttpClient client = TestApp.client(first, "dwDefaultHttpLoadbalanceRoute");
        Set<String> answered = new HashSet<>();
        // Four calls are expected to reach both the first and second instances.
        for (int i = 0; i < 4; i++) {
            answered.add(TestApp.get(client, "http://orders/hello"));
        }
        // never the third, which did not register /hello
        assertThat(answered).containsExactlyInAnyOrder(port(first), port(second));
        // a host that is no service is called as named
        assertThat(TestApp.get(client, "http://localhost:" + port(second) + "/hello")).isEqualTo(port(second));
        ((ServletWebServerApplicationContext) second).getWebServer().stop();
        // With the second's web server stopped, every call must fail over to the first.
        for (int i = 0; i < 3; i++) {
            assertThat(TestApp.get(client, "http://orders/hello")).isEqualTo(port(first));
        }
    }

    @Test
    void refusesABodyOverTheSizeLimit() throws Exception {
        // A limit of 4 bytes is enabled for request bodies.
        ConfigurableApplicationContext limited = TestApp.start("--appId=limited", "--dwHttpRequestConfigRequestSizeLimit=true",
                "--dwHttpRequestConfigRequestSize=4");
        try (limited) {
            HttpPost post = new HttpPost("http://limited/hello");
            post.setEntity(new StringEntity("too long"));
            // The 8-byte body of "too long" is refused, and the root cause names both sizes.
            assertThatThrownBy(() -> TestApp.client(limited, "dwDefaultHttpLoadbalanceRoute").execute(post))
                    .isInstanceOf(ClientProtocolException.class).hasRootCauseMessage("request body of 8 bytes is over the limit of 4 bytes");
        }
    }
}
