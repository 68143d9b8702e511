// Stand-in for the platform beans that every load-balance configuration depends on by name.
package com.drarenor.stubs;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
public class PlatformBeansAutoConfiguration {

    @Bean("loadbalanceClassLoaderProvider")
    ClassLoader loadbalanceClassLoaderProvider() {
        return Thread.currentThread().getContextClassLoader();
    }

    @Bean("dw-spring-context-utils")
    Object dwSpringContextUtils() {
        return new Object();
    }

    @Bean("dw-json-config")
    Object dwJsonConfig() {
        return new Object();
    }
}
