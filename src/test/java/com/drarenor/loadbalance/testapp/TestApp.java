/*
 * Boots the test Spring Boot app against an in-process Nacos naming server that is started once,
 * when the class loads. It also gives the integration tests helpers: an HttpClient wired to the
 * app's route planner and exec wrapper, a GET that returns the body as text, and direct reads of
 * the Nacos naming API.
 */
package com.drarenor.loadbalance.testapp;

import com.drarenor.loadbalance.client.httpclient.DWMainExecWrapperFactory;
import com.drarenor.stubs.nacos.NacosServerStandIn;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.apache.http.client.methods.HttpGet;
import org.apache.http.conn.routing.HttpRoutePlanner;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.impl.execchain.ClientExecChain;
import org.apache.http.util.EntityUtils;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.boot.builder.SpringApplicationBuilder;
import org.springframework.context.ConfigurableApplicationContext;

/** A host app for the tests, started against a Nacos stand-in. */
@SpringBootApplication
public class TestApp {

    /**
     * Static initialisation starts the naming server on a free port before any app starts, so
     * every start() in the same JVM registers with that one server.
     */
    public static final int NACOS_PORT = startNacos();

    private static int startNacos() {
        try {
            return NacosServerStandIn.start(0).getAddress().getPort();
        } catch (IOException e) {
            // The checked IOException is wrapped because a static field initialiser cannot throw
            // it.
            throw new UncheckedIOException(e);
        }
    }

    public static ConfigurableApplicationContext start(String... args) {
        // server.port=0 picks a free web port. dwloadBalanceEnable turns the starter on, and
        // dwdiscoveryServer points discovery at the in-process server. The instance registers on
        // loopback under the name testapp.
        return new SpringApplicationBuilder(TestApp.class).properties("server.port=0", "dwloadBalanceEnable=true",
                "dwdiscoveryServer=127.0.0.1:" + NACOS_PORT, "spring.cloud.nacos.discovery.ip=127.0.0.1",
                "spring.application.name=testapp", "loadbalance_version=9.9").run(args);
    }

    /** An HttpClient routed as the host builds one: the route bean and the main exec wrapper. */
    public static CloseableHttpClient client(ConfigurableApplicationContext context, String routeName) {
        DWMainExecWrapperFactory wrapper = context.getBean("dwDefaultMainExecWrapperFactory", DWMainExecWrapperFactory.class);
        // An anonymous HttpClientBuilder subclass overrides its decorateMainExec hook so the
        // bean's wrapper surrounds the main exec chain, while the named route bean plans each
        // request's route.
        return new HttpClientBuilder() {
            @Override
            protected ClientExecChain decorateMainExec(ClientExecChain mainExec) {
                return wrapper.wrap(mainExec);
            }
        }.setRoutePlanner(context.getBean(routeName, HttpRoutePlanner.class)).build();
    }

    public static String get(CloseableHttpClient client, String url) throws IOException {
        // Returns the entity as text whatever the status code.
        return EntityUtils.toString(client.execute(new HttpGet(url)).getEntity());
    }

    /** The metadata of the registered instance 127.0.0.1:port of the service, null when there is none. */
    @SuppressWarnings("unchecked")
    public static Map<String, String> metadata(String service, String port) throws IOException {
        // Fetches the service's instance list from the naming API and walks its hosts array.
        for (JsonNode host : new ObjectMapper().readTree(nacos("instance/list?serviceName=" + service)).get("hosts")) {
            if (host.get("ip").asText().equals("127.0.0.1") && host.get("port").asText().equals(port)) {
                // The first loopback host whose port text matches wins, and its metadata object is
                // converted to a map.
                return new ObjectMapper().convertValue(host.get("metadata"), Map.class);
            }
        }
        return null;
    }

    public static String nacos(String path) throws IOException {
        // Reads the whole answer of a GET on the Nacos v1 naming path as UTF-8; the path carries
        // its own query string, which must already be encoded.
        return new String(new URL("http://127.0.0.1:" + NACOS_PORT + "/nacos/v1/ns/" + path).openStream().readAllBytes(), StandardCharsets.UTF_8);
    }
}
