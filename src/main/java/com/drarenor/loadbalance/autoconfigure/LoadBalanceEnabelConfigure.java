/*
 * Sets the discovery settings at import time from the dwloadBalanceEnable property, and imports no
 * classes itself. Spring passes in the environment through setEnvironment before it calls
 * selectImports. selectImports then builds an ordered map of Spring Cloud and Nacos discovery keys
 * and adds it as the highest-priority property source. Conditions on those keys in later
 * auto-configurations therefore see these values.
 */
package com.drarenor.loadbalance.autoconfigure;

import java.util.LinkedHashMap;

import org.apache.commons.lang3.StringUtils;
import org.springframework.context.EnvironmentAware;
import org.springframework.context.annotation.DependsOn;
import org.springframework.context.annotation.ImportSelector;
import org.springframework.core.env.ConfigurableEnvironment;
import org.springframework.core.env.Environment;
import org.springframework.core.env.MapPropertySource;
import org.springframework.core.type.AnnotationMetadata;

@DependsOn(
        {"loadbalanceClassLoaderProvider", "loadbalanceConfigProvider","loadbalanceGroupTargetResourceProvider",
        "loadbalanceModuleTargetResourceProvider","loadbalanceSourceAppAwareProvider"
        ,"dw-spring-context-utils", "dw-json-config"}
)
public class LoadBalanceEnabelConfigure implements ImportSelector, EnvironmentAware {

    // Name of the property source added below; it identifies these entries among the environment's
    // sources.
    private static final String LOAD_BALANCE_PROPERTY_SOURCE_NAME = "drarenor.service.load.balance.enable.property";

    private Environment environment;


    @Override
    public String[] selectImports(AnnotationMetadata importingClassMetadata) {
        // Only a ConfigurableEnvironment exposes mutable property sources; with any other
        // environment nothing is changed.
        if (ConfigurableEnvironment.class.isInstance(environment)) {
            ConfigurableEnvironment configEnv = (ConfigurableEnvironment) environment;

            //是否开启负载均衡
            LinkedHashMap<String, Object> propertyMap = new LinkedHashMap<>();

            String dwloadBalanceEnable = configEnv.getProperty("dwloadBalanceEnable");

            // A missing, blank or other value takes this branch; only "true" in any case, such as
            // TRUE, enables discovery. The three keys are written as false, which turns discovery,
            // the load-balance flag and Nacos discovery off.
            if (!"true".equalsIgnoreCase(dwloadBalanceEnable)) {
                //关闭服务发现
                propertyMap.put("spring.cloud.discovery.enabled", "false");
                //关闭负载均衡自动配置
                propertyMap.put("drarenor.load.balance.autoCongiguration.flage", "false");
                //关闭nacos服务发现
                propertyMap.put("spring.cloud.nacos.discovery.enabled", "false");
            } else {
                //nacos 发现服务变化时间间隔
                propertyMap.put("spring.cloud.nacos.discovery.watchDelay", configEnv.getProperty("dwdiscoveryWatchDelay"));

                //注册的nacos地址
                propertyMap.put("spring.cloud.nacos.discovery.server-addr", configEnv.getProperty("dwdiscoveryServer"));

                //请求注册nacos用户名
                if (StringUtils.isNotBlank(configEnv.getProperty("dwdiscoveryUsername"))) {
                    // The username and password are copied only when they are non-blank, so a
                    // blank setting adds no entry that would hide a value from another source.
                    propertyMap.put("spring.cloud.nacos.discovery.username", configEnv.getProperty("dwdiscoveryUsername"));
                }

                //请求注册nacos密码
                if (StringUtils.isNotBlank(configEnv.getProperty("dwdiscoveryPassword"))) {
                    propertyMap.put("spring.cloud.nacos.discovery.password", configEnv.getProperty("dwdiscoveryPassword"));
                }

                //开启服务发现
                propertyMap.put("spring.cloud.discovery.enabled", "true");

                //开启负载均衡自动配置
                propertyMap.put("drarenor.load.balance.autoCongiguration.flage", "true");
                //开启nacos服务发现
                propertyMap.put("spring.cloud.nacos.discovery.enabled", "true");

                // This check runs after the enabling puts, so in a multiple-app environment the
                // two discovery keys are overwritten with false while the load-balance flag stays
                // true. Overwriting a key keeps its original position in the LinkedHashMap.
                if("true".equalsIgnoreCase(configEnv.getProperty("dap.multiple-app-env"))) {
                    //关闭老的服务发现机制，支持多应用并行环境
                    propertyMap.put("spring.cloud.discovery.enabled", "false");
                    //关闭老的nacoos 服务发现，支持多应用并行环境
                    propertyMap.put("spring.cloud.nacos.discovery.enabled", "false");
                }

            }
            MapPropertySource propertySource = new MapPropertySource(LOAD_BALANCE_PROPERTY_SOURCE_NAME, propertyMap);

            // addFirst gives these entries precedence over all sources already registered, such as
            // application files and system properties.
            configEnv.getPropertySources().addFirst(propertySource);
        }
        // The empty array means the method only changes the environment and registers no imported
        // configurations.
        return new String[0];
    }

    @Override
    public void setEnvironment(Environment environment) {
        this.environment = environment;
    }
}
