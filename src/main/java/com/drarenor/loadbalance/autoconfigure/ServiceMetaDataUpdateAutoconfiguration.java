/*
 * Builds the UpdateMetadataService bean as a DefaultUpdateMetadataService. It is built from the
 * Nacos registration, the Nacos service registry, the Nacos and DW discovery properties, and the
 * DW naming client proxy, all taken from the context. The configuration applies only when the
 * load-balance flag is present and not "false" and the @ConditionalOnNotMultiple condition also
 * passes.
 */
package com.drarenor.loadbalance.autoconfigure;

import com.alibaba.cloud.nacos.NacosDiscoveryProperties;
import com.alibaba.cloud.nacos.registry.NacosRegistration;
import com.alibaba.cloud.nacos.registry.NacosServiceRegistry;
import com.obnenia.component.loadbalance.api.DWNamingClientProxy;
import com.drarenor.loadbalance.discovery.DWDiscoveryProperties;
import com.drarenor.loadbalance.multiple.annotation.ConditionalOnNotMultiple;
import com.drarenor.loadbalance.service.DefaultUpdateMetadataService;
import com.drarenor.loadbalance.service.UpdateMetadataService;

import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.DependsOn;

/**
 * DW更新服务信息自动配置
 */
@Configuration
@ConditionalOnProperty(name="drarenor.load.balance.autoCongiguration.flage", matchIfMissing=false)
@ConditionalOnNotMultiple
@DependsOn(
        {"loadbalanceClassLoaderProvider", "loadbalanceConfigProvider","loadbalanceGroupTargetResourceProvider",
        "loadbalanceModuleTargetResourceProvider","loadbalanceSourceAppAwareProvider"
        ,"dw-spring-context-utils", "dw-json-config"}
)
public class ServiceMetaDataUpdateAutoconfiguration {

    // Spring resolves all five parameters by type, so each must exist as a bean once this
    // configuration's conditions pass, or startup fails. Unlike the other beans in this package,
    // this one has no missing-bean condition.
    @Bean
    public UpdateMetadataService updateMetadataService(NacosRegistration nacosRegistration,
                                                       NacosServiceRegistry nacosServiceRegistry,
                                                       NacosDiscoveryProperties nacosDiscoveryProperties,
                                                       DWNamingClientProxy dwNamingClientProxy,
                                                       DWDiscoveryProperties dwDiscoveryProperties){
        // The constructor takes the DW discovery properties before the naming proxy, the reverse
        // of this method's parameter order.
        return new DefaultUpdateMetadataService(nacosRegistration,
                nacosServiceRegistry,
                nacosDiscoveryProperties,
                dwDiscoveryProperties,
                dwNamingClientProxy
        );
    }
}
