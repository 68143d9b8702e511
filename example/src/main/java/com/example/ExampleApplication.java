/*
 * Starts a Spring Boot app and builds its outgoing HTTP client from the load-balance beans when
 * they exist. When a wrapper factory exists, the client bean wraps the client's main exec with the
 * factory's wrapper. It uses the attempt route planner when that bean exists, else the default
 * one. Routing and re-routing on failure then both happen inside each call made through the
 * client.
 */
package com.example;

import com.drarenor.loadbalance.client.httpclient.DWMainExecWrapperFactory;

import org.apache.http.conn.routing.HttpRoutePlanner;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.impl.execchain.ClientExecChain;
import org.springframework.beans.factory.ObjectProvider;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.context.annotation.Bean;

@SpringBootApplication
public class ExampleApplication {

    public static void main(String[] args) {
        SpringApplication.run(ExampleApplication.class, args);
    }

    /**
     * The outgoing client: routed by the starter's route (the attempt route in auto mode); a plain
     * client when the starter is off and makes no route.
     */
    @Bean
    CloseableHttpClient httpClient(@Qualifier("dwDefaultHttpLoadbalanceRoute") ObjectProvider<HttpRoutePlanner> route,
                                   @Qualifier("dwAttemptHttpLoadbalanceRoute") ObjectProvider<HttpRoutePlanner> attemptRoute,
                                   @Qualifier("dwDefaultMainExecWrapperFactory") ObjectProvider<DWMainExecWrapperFactory> wrapperFactoryProvider) {
        DWMainExecWrapperFactory wrapperFactory = wrapperFactoryProvider.getIfAvailable();
        // Every starter bean is optional here; with no wrapper factory the client gets neither a
        // wrapper nor a route planner.
        if (wrapperFactory == null) {
            return HttpClients.createDefault();
        }
        // An anonymous builder subclass is used because decorateMainExec is a protected hook with
        // no setter on the builder.
        return new HttpClientBuilder() {
            @Override
            protected ClientExecChain decorateMainExec(ClientExecChain mainExec) {
                return wrapperFactory.wrap(mainExec);
            }
        }.setRoutePlanner(attemptRoute.getIfAvailable(route::getObject)).build();
    }
}
