/*
 * Registers a DWLoadBalancerClientFactory bean, but only when the
 * drarenor.load.balance.autoCongiguration.flage property is present, the ConditionalOnNotMultiple
 * condition holds and Apache HttpClient is on the classpath. The DependsOn list makes the named
 * provider beans be created before this configuration class.
 */
package com.drarenor.loadbalance.client.autoconfigure;

import com.drarenor.loadbalance.multiple.annotation.ConditionalOnNotMultiple;
import com.drarenor.loadbalance.namespace.DWLoadBalancerClientFactory;

import org.apache.http.client.HttpClient;
import org.springframework.boot.autoconfigure.condition.ConditionalOnClass;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.DependsOn;

/**
 * matchIfMissing = false means an absent flag property skips the whole class, and a value of false
 * skips it as well.
 */
@Configuration
@ConditionalOnProperty(name = "drarenor.load.balance.autoCongiguration.flage", matchIfMissing = false)
@ConditionalOnNotMultiple
@DependsOn({"loadbalanceClassLoaderProvider"
        , "loadbalanceConfigProvider"
        , "loadbalanceGroupTargetResourceProvider"
        , "loadbalanceModuleTargetResourceProvider"
        , "loadbalanceSourceAppAwareProvider"
        , "dw-spring-context-utils"
        , "dw-json-config"})
public class DWClientLoadBalancerAutoConfiguration {

    // The HttpClient check applies to this bean only, so the class can still load while the
    // factory is left out.
    @Bean
    @ConditionalOnClass(HttpClient.class)
    public DWLoadBalancerClientFactory loadBalancerClientFactory() {
        return new DWLoadBalancerClientFactory();
    }

}
