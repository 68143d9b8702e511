/*
 * Supplies a DWModuleResourceHelper as the DWResourceHelper bean when the load-balance flag is set
 * and the DW module class loader class is on the classpath.
 */
package com.drarenor.loadbalance.autoconfigure;

import com.drarenor.loadbalance.scan.candidate.DWModuleResourceHelper;
import com.drarenor.loadbalance.scan.candidate.DWResourceHelper;

import org.springframework.boot.autoconfigure.AutoConfigureAfter;
import org.springframework.boot.autoconfigure.condition.ConditionalOnClass;
import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.DependsOn;

/**
 * With no havingValue, the flag matches any value except "false", and a missing flag fails the
 * condition. Being ordered after GroupResourceHalperAutoConfiguration lets a DWResourceHelper
 * registered by then make the bean below be skipped.
 */
@Configuration
@ConditionalOnProperty(name= "drarenor.load.balance.autoCongiguration.flage"
        , matchIfMissing=false)
@ConditionalOnClass(name = {"com.drarenor.app.module.DWModuleClassLoader"})
@AutoConfigureAfter({GroupResourceHalperAutoConfiguration.class})
@DependsOn(
        {"loadbalanceClassLoaderProvider", "loadbalanceConfigProvider","loadbalanceGroupTargetResourceProvider",
        "loadbalanceModuleTargetResourceProvider","loadbalanceSourceAppAwareProvider"
        ,"dw-spring-context-utils" , "dw-json-config"}
)
public class ModuleResourceHalperAutoConfiguration {

    // The bean is skipped when any DWResourceHelper bean already exists, so at most one helper
    // comes from this class.
    @Bean
    @ConditionalOnMissingBean(DWResourceHelper.class)
    public DWResourceHelper dwModuleResourceHelper() {
        return new DWModuleResourceHelper();
    }
}
