/*
 * Empty configuration class whose annotations do all the work: importing
 * LoadBalanceEnabelConfigure runs its environment rewrite, and ordering this class before the DW
 * load-balancer, DW client load-balancer and Nacos service auto-configurations lets those classes
 * read the properties it writes.
 */
package com.drarenor.loadbalance.autoconfigure;

import com.alibaba.cloud.nacos.NacosServiceAutoConfiguration;
import com.drarenor.loadbalance.client.autoconfigure.DWClientLoadBalancerAutoConfiguration;

import org.springframework.boot.autoconfigure.AutoConfigureBefore;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.DependsOn;
import org.springframework.context.annotation.Import;

@Configuration
@Import(value = { LoadBalanceEnabelConfigure.class })
@AutoConfigureBefore(value = { DWLoadBalancerAutoConfiguration.class, 
    DWClientLoadBalancerAutoConfiguration.class,
    NacosServiceAutoConfiguration.class
})
@DependsOn(
    {"loadbalanceClassLoaderProvider", "loadbalanceConfigProvider","loadbalanceGroupTargetResourceProvider",
    "loadbalanceModuleTargetResourceProvider","loadbalanceSourceAppAwareProvider"
    ,"dw-spring-context-utils", "dw-json-config"}
)
public class ImportConfiguration {

}
