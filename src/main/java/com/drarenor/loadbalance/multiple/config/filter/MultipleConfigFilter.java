/*
 * An auto-configuration import filter: when dap.multiple-app-env is "true" in any letter case, it
 * rejects CompositeDiscoveryClientAutoConfiguration and accepts every other candidate. The
 * Environment it reads comes through EnvironmentAware before match is called.
 */
package com.drarenor.loadbalance.multiple.config.filter;

import java.util.HashSet;
import java.util.Set;

import org.springframework.boot.autoconfigure.AutoConfigurationImportFilter;
import org.springframework.boot.autoconfigure.AutoConfigurationMetadata;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.context.EnvironmentAware;
import org.springframework.context.annotation.DependsOn;
import org.springframework.core.env.Environment;

@ConditionalOnProperty({"dap.multiple-app-env", "drarenor.load.balance.autoCongiguration.flage"})
@DependsOn({"loadbalanceClassLoaderProvider"
        , "loadbalanceConfigProvider"
        , "loadbalanceGroupTargetResourceProvider"
        , "loadbalanceModuleTargetResourceProvider"
        , "loadbalanceSourceAppAwareProvider"
        , "dw-spring-context-utils"
        , "dw-json-config"})
public class MultipleConfigFilter implements EnvironmentAware , AutoConfigurationImportFilter{

    Environment environment;

    // Returns one flag per candidate, in the same order, where true keeps it; e.g.
    // [SomeAutoConfiguration, CompositeDiscoveryClientAutoConfiguration] with the property true
    // gives [true, false].
    @Override
    public boolean[] match(String[] autoConfigurationClasses, AutoConfigurationMetadata autoConfigurationMetadata) {
        Set<String> excludeAutoConfiguration = new HashSet<>();
        // Only the exact text true, ignoring case, counts; a missing property gives null,
        // equalsIgnoreCase returns false, the set stays empty and every candidate is kept.
        if("true".equalsIgnoreCase(environment.getProperty("dap.multiple-app-env"))) {
            excludeAutoConfiguration.add("org.springframework.cloud.client.discovery.composite.CompositeDiscoveryClientAutoConfiguration");
        }
        // Sized to the input so each index answers the candidate at the same index.
        boolean[] matches = new boolean[autoConfigurationClasses.length];
        for(int i = 0 ;i < autoConfigurationClasses.length; i++) {
            matches[i] = !excludeAutoConfiguration.contains(autoConfigurationClasses[i]);
        }
        return matches;
    }

    @Override
    public void setEnvironment(Environment environment) {
        this.environment = environment;
    }
}
