/*
 * Defines its own NacosDiscoveryProperties and NacosServiceDiscovery beans, ordered before the
 * Nacos library's discovery auto-configuration so that these definitions come first. The
 * properties object is built with its no-argument constructor. Its collaborators are then written
 * by reflection into named fields, and init() completes it. nacosServiceDiscovery then receives
 * that bean together with the shared NacosServiceManager.
 */
package com.drarenor.loadbalance.autoconfigure;

import com.alibaba.cloud.nacos.ConditionalOnNacosDiscoveryEnabled;
import com.alibaba.cloud.nacos.NacosDiscoveryProperties;
import com.alibaba.cloud.nacos.NacosServiceManager;
import com.alibaba.cloud.nacos.discovery.NacosServiceDiscovery;
import com.alibaba.cloud.nacos.util.InetIPv6Utils;

import java.lang.reflect.Field;

import org.springframework.boot.autoconfigure.AutoConfigureBefore;
import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean;
import org.springframework.cloud.client.ConditionalOnDiscoveryEnabled;
import org.springframework.cloud.commons.util.InetUtils;
import org.springframework.context.ApplicationEventPublisher;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.DependsOn;
import org.springframework.core.env.Environment;

/**
 * Both discovery switches must be on. LoadBalanceEnabelConfigure sets both to false when load
 * balancing is off or a multiple-app environment is flagged, and then neither bean here is
 * defined.
 */
@Configuration
@ConditionalOnDiscoveryEnabled
@ConditionalOnNacosDiscoveryEnabled
@AutoConfigureBefore(name = "com.alibaba.cloud.nacos.discovery.NacosDiscoveryAutoConfiguration")
@DependsOn(
    {"loadbalanceClassLoaderProvider", "loadbalanceConfigProvider","loadbalanceGroupTargetResourceProvider",
    "loadbalanceModuleTargetResourceProvider","loadbalanceSourceAppAwareProvider"
    ,"dw-spring-context-utils" , "dw-json-config"}
)
public class NacosDiscoveryAutoConfiguration {

    //替换原有的NacosDiscoveryProperties 属性
    @Bean
    @ConditionalOnMissingBean
    public NacosDiscoveryProperties nacosProperties(InetUtils inetUtils, Environment environment,
                                             NacosServiceManager nacosServiceManager,
                                             ApplicationEventPublisher applicationEventPublisher,
                                             InetIPv6Utils inetIPv6Utils) {

        NacosDiscoveryProperties nacosProperties = new NacosDiscoveryProperties();
        try {
            // getDeclaredField looks up the exact name declared on NacosDiscoveryProperties
            // itself. A renamed or absent field throws NoSuchFieldException, which the catch turns
            // into a failed start.
            Field inetUtilsField = NacosDiscoveryProperties.class.getDeclaredField("inetUtils");
            // setAccessible(true) suspends Java access checks, so the set() call works whatever
            // the field's visibility.
            inetUtilsField.setAccessible(true);
            inetUtilsField.set(nacosProperties, inetUtils);

            Field environmentField = NacosDiscoveryProperties.class.getDeclaredField("environment");
            environmentField.setAccessible(true);
            environmentField.set(nacosProperties, environment);

            Field nacosServiceManagerField = NacosDiscoveryProperties.class.getDeclaredField("nacosServiceManager");
            nacosServiceManagerField.setAccessible(true);
            nacosServiceManagerField.set(nacosProperties, nacosServiceManager);


            Field applicationEventPublishersField = NacosDiscoveryProperties.class.getDeclaredField("applicationEventPublisher");
            applicationEventPublishersField.setAccessible(true);
            applicationEventPublishersField.set(nacosProperties, applicationEventPublisher);

            Field inetIPv6UtilsField = NacosDiscoveryProperties.class.getDeclaredField("inetIPv6Utils");
            inetIPv6UtilsField.setAccessible(true);
            inetIPv6UtilsField.set(nacosProperties, inetIPv6Utils);

            // init() is called only after all five fields have been injected.
            nacosProperties.init();

        }catch (Exception e){
            // On any failure the start fails: no properties object is returned without completed setup.
            throw new IllegalStateException("can't set up the Nacos discovery properties", e);
        }

        return nacosProperties;
    }

    //替换原有的NacosServiceDiscovery
    @Bean
    @ConditionalOnMissingBean
    public NacosServiceDiscovery nacosServiceDiscovery(
            NacosDiscoveryProperties discoveryProperties,
            NacosServiceManager nacosServiceManager) {
        // The discoveryProperties parameter is the NacosDiscoveryProperties bean from the context.
        // That is the one built above unless another definition was registered first.
        return new NacosServiceDiscovery(discoveryProperties, nacosServiceManager);
    }

}
