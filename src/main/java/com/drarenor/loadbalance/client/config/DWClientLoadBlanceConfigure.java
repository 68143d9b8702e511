/*
 * Wires the tenant-aware load balancer: reads loadbalancer.client.name to build a
 * TenantServiceConfig and a RegionSwitch, creates EAI and EAI-callback matchers in both a first
 * and a V2 form, and wraps them in two DWMatcherDelegate beans. Spring gathers every
 * DWMatcherDelegate bean into the list given to the ServiceInstanceChooser factory method, which
 * sorts it and passes it to DWClientTenantRoundLoadBalancer. DependsOn on each delegate makes sure
 * its matchers are created before it.
 */
package com.drarenor.loadbalance.client.config;

import com.alibaba.nacos.api.exception.NacosException;
import com.drarenor.loadbalance.loadbalancer.DWClientTenantRoundLoadBalancer;
import com.drarenor.loadbalance.matcher.DWMatcher;
import com.drarenor.loadbalance.matcher.EAICallBackMatcher;
import com.drarenor.loadbalance.matcher.EAIMatcher;
import com.drarenor.loadbalance.matcher.delegate.DWMatcherDelegate;
import com.drarenor.loadbalance.matcher.delegate.EAICallBackMatcherDelegate;
import com.drarenor.loadbalance.matcher.delegate.EAIMatcherDelegate;
import com.drarenor.loadbalance.matcher.v2.EAICallBackMatcherV2;
import com.drarenor.loadbalance.matcher.v2.EAIMatcherV2;
import com.drarenor.loadbalance.region.DefaultRegionSwitch;
import com.drarenor.loadbalance.region.RegionSwitch;
import com.drarenor.loadbalance.watch.NacosServerListWatcher;

import java.util.List;

import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean;
import org.springframework.cloud.client.discovery.DiscoveryClient;
import org.springframework.cloud.client.loadbalancer.ServiceInstanceChooser;
import org.springframework.context.ApplicationContext;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.DependsOn;
import org.springframework.core.OrderComparator;
import org.springframework.core.env.Environment;

/**
 * 创建一些基本的对象,使负载均衡初始化
 *
 */
@Configuration
@DependsOn({"loadbalanceClassLoaderProvider"
        , "loadbalanceConfigProvider"
        , "loadbalanceGroupTargetResourceProvider"
        , "loadbalanceModuleTargetResourceProvider"
        , "loadbalanceSourceAppAwareProvider"
        , "dw-spring-context-utils"
        , "dw-json-config"})
public class DWClientLoadBlanceConfigure {

    // If loadbalancer.client.name is unset, getProperty returns null and that null goes into the
    // config unchanged.
    @Bean
    TenantServiceConfig defaultTenantServiceConfig(Environment environment) {
        String serviceName = environment.getProperty("loadbalancer.client.name");
        return new DWDefaultTenantServiceConfig(serviceName);
    }

    // ConditionalOnMissingBean lets an application-defined ServiceInstanceChooser replace this
    // one; a NacosException thrown during construction fails this bean's creation.
    @Bean
    @ConditionalOnMissingBean
    public ServiceInstanceChooser reactorServiceInstanceLoadBalancer(Environment environment, DiscoveryClient discoveryClient,
                                                                     TenantServiceConfig tenantServiceConfig,
                                                                     NacosServerListWatcher nacosServerListWatcher,
                                                                     RegionSwitch regionSwitch,
                                                                     List<DWMatcherDelegate> matcherDelegates) throws NacosException {
        // Sorts the injected list in place by each delegate's Ordered value, with PriorityOrdered
        // first and delegates that implement neither last; OrderComparator does not read @Order
        // annotations.
        OrderComparator.sort(matcherDelegates);
        String name = environment.getProperty("loadbalancer.client.name");
        return new DWClientTenantRoundLoadBalancer(discoveryClient, tenantServiceConfig, name,nacosServerListWatcher,regionSwitch,matcherDelegates);
    }

    // Declared with the DWMatcher return type, yet the delegates below inject it as EAIMatcher;
    // their DependsOn on eaiMatcher ensures this singleton already exists, so its concrete type is
    // known when they are resolved.
    @Bean
    DWMatcher eaiMatcher(NacosServerListWatcher nacosServerListWatcher, Environment environment, DiscoveryClient discoveryClient) {
        return new EAIMatcher(nacosServerListWatcher,environment,discoveryClient);
    }

    @Bean
    EAICallBackMatcher eaiCallBackMatcher(NacosServerListWatcher nacosServerListWatcher, Environment environment, DiscoveryClient discoveryClient) {
        return new EAICallBackMatcher(nacosServerListWatcher,environment,discoveryClient);
    }

    // Uses the same client-name property as the tenant config, so both see the same value, or both
    // see null.
    @Bean
    RegionSwitch regionSwitch(Environment environment, ApplicationContext applicationContext) {
        String name = environment.getProperty("loadbalancer.client.name");
        return new DefaultRegionSwitch(name,applicationContext);
    }

    @Bean
    EAICallBackMatcherV2 eaiCallBackMatcherV2(NacosServerListWatcher nacosServerListWatcher, Environment environment, DiscoveryClient discoveryClient) {
        return new EAICallBackMatcherV2(nacosServerListWatcher,environment,discoveryClient);
    }

    // Takes three matchers: both callback versions plus the first EAIMatcher; eaiCallBackMatcher
    // is not in the DependsOn list, but its method declares the concrete type.
    @Bean
    @DependsOn({"eaiMatcher","eaiCallBackMatcherV2"})
    DWMatcherDelegate eaiCallBackMatcherDelegate(EAICallBackMatcherV2 eaiCallBackMatcherV2,EAIMatcher eaiMatcher,EAICallBackMatcher eaiCallBackMatcher) {
        return new EAICallBackMatcherDelegate(eaiCallBackMatcherV2,eaiMatcher,eaiCallBackMatcher);
    }

    @Bean
    EAIMatcherV2 eaiMatcherV2(NacosServerListWatcher nacosServerListWatcher, Environment environment, DiscoveryClient discoveryClient) {
        return new EAIMatcherV2(nacosServerListWatcher,environment,discoveryClient);
    }

    // Second DWMatcherDelegate in the list; its position relative to the callback delegate comes
    // from the sort at the chooser method.
    @Bean
    @DependsOn({"eaiMatcher","eaiMatcherV2"})
    DWMatcherDelegate eaiMatcherDelegate(EAIMatcher eaiMatcher,EAIMatcherV2 eaiMatcherV2) {
        return new EAIMatcherDelegate(eaiMatcher,eaiMatcherV2);
    }

}
