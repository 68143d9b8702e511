/*
 * Registers DefaultTenantIdService under the bean name defaultTenantIdService when the
 * load-balance flag property is present and not "false".
 */
package com.drarenor.loadbalance.autoconfigure;

import com.drarenor.loadbalance.service.DefaultTenantIdService;
import com.drarenor.loadbalance.service.TenantIdService;

import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.DependsOn;

/**
 * 获取tenantid 服务自动配置
 */
@Configuration
@ConditionalOnProperty(name="drarenor.load.balance.autoCongiguration.flage", matchIfMissing=false)
@DependsOn(
        {"loadbalanceClassLoaderProvider", "loadbalanceConfigProvider","loadbalanceGroupTargetResourceProvider",
        "loadbalanceModuleTargetResourceProvider","loadbalanceSourceAppAwareProvider"
        ,"dw-spring-context-utils" , "dw-json-config"}
)
public class TenantIdServiceAutoConfiguration {

    // The bean is skipped when any TenantIdService bean already exists, so an application that
    // defines its own implementation replaces this default instead of adding a second candidate.
    @Bean("defaultTenantIdService")
    @ConditionalOnMissingBean(TenantIdService.class)
    public TenantIdService defaultTenantIdService(){
        return new DefaultTenantIdService();
    }
}
