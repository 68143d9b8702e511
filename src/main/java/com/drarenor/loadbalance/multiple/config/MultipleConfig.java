/*
 * Active only when both dap.multiple-app-env and the flag property are set and not false. Builds
 * one DWMultipleLoadBalancerClientFactory backed by ModuleConfig, with a default.configuration
 * specification that lists ModuleRegistrationConfig, and shares it with the metadata service and
 * with MultipleAppInitializedListener. Creating that listener also records multiple mode and the
 * factory in ESPLoadBalanceUtil's static setters. As an ApplicationListener, the class writes the
 * web server's actual port into the environment under spring.cloud.nacos.discovery.port, using the
 * Environment handed over through EnvironmentAware.
 */
package com.drarenor.loadbalance.multiple.config;

import com.alibaba.cloud.nacos.util.InetIPv6Utils;
import com.drarenor.loadbalance.esp.ESPLoadBalanceUtil;
import com.drarenor.loadbalance.multiple.module.config.ModuleConfig;
import com.drarenor.loadbalance.multiple.module.config.ModuleRegistrationConfig;
import com.drarenor.loadbalance.multiple.module.listener.MultipleAppInitializedListener;
import com.drarenor.loadbalance.multiple.module.service.MultipleUpdateMetadataService;
import com.drarenor.loadbalance.multiple.namespace.DWMultipleLoadBalancerClientFactory;
import com.drarenor.loadbalance.namespace.LoadBalancerClientSpecification;
import com.drarenor.loadbalance.scan.DWCommonScanner;
import com.drarenor.loadbalance.scan.candidate.DWResourceHelper;
import com.drarenor.loadbalance.scan.v2.DWCommonScannerV2;
import com.drarenor.loadbalance.service.UpdateMetadataService;

import java.util.Arrays;
import java.util.Collections;

import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.boot.web.context.WebServerInitializedEvent;
import org.springframework.cloud.commons.util.InetUtilsProperties;
import org.springframework.context.ApplicationListener;
import org.springframework.context.EnvironmentAware;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.DependsOn;
import org.springframework.core.env.ConfigurableEnvironment;
import org.springframework.core.env.Environment;
import org.springframework.core.env.MapPropertySource;

@Configuration
@ConditionalOnProperty({"dap.multiple-app-env", "drarenor.load.balance.autoCongiguration.flage"})
@DependsOn({"loadbalanceClassLoaderProvider"
        , "loadbalanceConfigProvider"
        , "loadbalanceGroupTargetResourceProvider"
        , "loadbalanceModuleTargetResourceProvider"
        , "loadbalanceSourceAppAwareProvider"
        , "dw-spring-context-utils"
        , "dw-json-config"})
public class MultipleConfig implements ApplicationListener<WebServerInitializedEvent>, EnvironmentAware {

    // Filled by setEnvironment; if it stays null, the instanceof check in onApplicationEvent is
    // false and the port is not written.
    Environment environment;

    @Bean
    DWMultipleLoadBalancerClientFactory dwMultipleLoadBalancerClientFactory(){
        DWMultipleLoadBalancerClientFactory dwMultipleLoadBalancerClientFactory = new DWMultipleLoadBalancerClientFactory(ModuleConfig.class);
        // The single specification is named default.configuration and carries
        // ModuleRegistrationConfig; Arrays.asList wraps it in a fixed-size list.
        LoadBalancerClientSpecification loadBalancerClientSpecification =
                new LoadBalancerClientSpecification("default.configuration", new Class[]{ModuleRegistrationConfig.class});
        dwMultipleLoadBalancerClientFactory.setConfigurations(Arrays.asList(loadBalancerClientSpecification));
        return dwMultipleLoadBalancerClientFactory;
    }



    @Bean
    UpdateMetadataService updateMetadataService(DWMultipleLoadBalancerClientFactory dwMultipleLoadBalancerClientFactory){
        return new MultipleUpdateMetadataService(dwMultipleLoadBalancerClientFactory);
    }

    @Override
    public void onApplicationEvent(WebServerInitializedEvent event) {
        // Read after the server has started, so the port is the one actually bound, e.g. a random
        // port picked for server.port=0.
        int port = event.getWebServer().getPort();
        // addFirst gives the port top precedence, and because MutablePropertySources removes an
        // existing source of the same name first, a later WebServerInitializedEvent replaces the
        // earlier port instead of adding a second source.
        if(environment instanceof ConfigurableEnvironment) {
            ((ConfigurableEnvironment)environment).getPropertySources().addFirst(new MapPropertySource("group.global.propertySrouce.name"
                    , Collections.singletonMap("spring.cloud.nacos.discovery.port",port)));
        }

    }

    // The static ESPLoadBalanceUtil calls run when this bean is created, so multiple mode is
    // switched on whether or not the listener later receives any event.
    @Bean
    MultipleAppInitializedListener multipleAppListener(DWMultipleLoadBalancerClientFactory dwMultipleLoadBalancerClientFactory
    , DWResourceHelper dwResourceHelper,Environment environment, DWCommonScanner dwCommonScanner, DWCommonScannerV2 dwCommonScannerV2) {
        MultipleAppInitializedListener multipleAppListener = new MultipleAppInitializedListener(dwMultipleLoadBalancerClientFactory, dwResourceHelper,environment,dwCommonScanner,dwCommonScannerV2);
        ESPLoadBalanceUtil.setMultiple(true);
        ESPLoadBalanceUtil.setMultipleLoadBalancerClientFactory(dwMultipleLoadBalancerClientFactory);
        return multipleAppListener;
    }

    @Override
    public void setEnvironment(Environment environment) {
        this.environment = environment;
    }

    // ConditionalOnMissingBean keeps any InetIPv6Utils defined elsewhere; this one is built from
    // the InetUtilsProperties bean.
    @Bean
    @ConditionalOnMissingBean
    public InetIPv6Utils inetIPv6Utils(InetUtilsProperties inetUtilsProperties) {
        return new InetIPv6Utils(inetUtilsProperties);
    }
}
