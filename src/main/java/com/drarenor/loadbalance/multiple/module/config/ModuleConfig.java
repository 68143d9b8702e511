/*
 * Declares the shared Spring beans that wire Nacos discovery and registration for a module. One
 * properties bean and one service manager feed discovery, the watch, the registry and the
 * registration. The auto-registration bean and the metadata update service then combine these.
 * Creation waits for the provider and utility beans named in @DependsOn. Before this class's bean
 * methods run, the environment callback puts the module's client name first in the property
 * sources, so it becomes the application name.
 */
package com.drarenor.loadbalance.multiple.module.config;

import com.alibaba.cloud.nacos.NacosDiscoveryProperties;
import com.alibaba.cloud.nacos.NacosServiceManager;
import com.alibaba.cloud.nacos.discovery.NacosDiscoveryClient;
import com.alibaba.cloud.nacos.discovery.NacosServiceDiscovery;
import com.alibaba.cloud.nacos.discovery.NacosWatch;
import com.alibaba.cloud.nacos.registry.NacosRegistration;
import com.alibaba.cloud.nacos.registry.NacosRegistrationCustomizer;
import com.alibaba.cloud.nacos.registry.NacosServiceRegistry;
import com.obnenia.component.loadbalance.api.DWNamingClientProxy;
import com.drarenor.loadbalance.discovery.DWDiscoveryProperties;
import com.drarenor.loadbalance.namespace.DWLoadBalancerClientFactory;
import com.drarenor.loadbalance.service.DefaultUpdateMetadataService;
import com.drarenor.loadbalance.service.UpdateMetadataService;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.client.HttpClient;
import org.springframework.beans.factory.ObjectProvider;
import org.springframework.boot.autoconfigure.condition.ConditionalOnClass;
import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean;
import org.springframework.cloud.client.discovery.DiscoveryClient;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationEvent;
import org.springframework.context.ApplicationListener;
import org.springframework.context.EnvironmentAware;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.DependsOn;
import org.springframework.context.annotation.Primary;
import org.springframework.context.event.ContextRefreshedEvent;
import org.springframework.core.env.ConfigurableEnvironment;
import org.springframework.core.env.Environment;
import org.springframework.core.env.MapPropertySource;

/**
 * 默认注入到应用的配置，公共共享的bean
 */
@Configuration
@DependsOn({ "loadbalanceClassLoaderProvider",
	"loadbalanceConfigProvider",
	"loadbalanceGroupTargetResourceProvider",
	"loadbalanceModuleTargetResourceProvider",
	"loadbalanceSourceAppAwareProvider",
	"dw-spring-context-utils", "dw-json-config" })
public class ModuleConfig implements ApplicationListener, EnvironmentAware {

	// This is the key that setEnvironment overrides, so the environment reports the module's
	// client name as spring.application.name.
	public static final String GROUP_APP_NAME = "spring.application.name";
	// Name of the property source added in setEnvironment; addFirst replaces any existing source
	// that has this name.
	public static final String GROUP_PROPERTYSOURCE_NAME = "group.propertySrouce.name";

	// Built only when the Apache HttpClient class is on the classpath.
	@Bean
	@ConditionalOnClass({ HttpClient.class })
	public DWLoadBalancerClientFactory loadBalancerClientFactory() {
	    return new DWLoadBalancerClientFactory();
	}

	// Skipped when a NacosDiscoveryProperties bean is already defined; the other
	// @ConditionalOnMissingBean methods here follow the same rule for their own type.
	@Bean
	@ConditionalOnMissingBean
	public NacosDiscoveryProperties nacosProperties() {
	    return new NacosDiscoveryProperties();
	}

	// Discovery takes the same service manager and properties beans as the registry, so lookups
	// and registration share settings.
	@Bean
	@ConditionalOnMissingBean
	public NacosServiceDiscovery nacosServiceDiscovery(NacosDiscoveryProperties discoveryProperties,
		NacosServiceManager nacosServiceManager) {
	    return new NacosServiceDiscovery(discoveryProperties, nacosServiceManager);
	}

	// @Primary makes this the DiscoveryClient injected when several exist; it reads through the
	// discovery bean above.
	@Bean
	@Primary
	public DiscoveryClient nacosDiscoveryClient(NacosServiceDiscovery nacosServiceDiscovery) {
	    return new NacosDiscoveryClient(nacosServiceDiscovery);
	}

	@Bean
	@ConditionalOnMissingBean
	public NacosWatch nacosWatch(NacosServiceManager nacosServiceManager,
		NacosDiscoveryProperties nacosDiscoveryProperties) {
	    return new NacosWatch(nacosServiceManager, nacosDiscoveryProperties);
	}

	// Combines the registration, the registry and both property sets with the naming proxy built
	// in ModuleRegistrationConfig; @Primary selects it over any other UpdateMetadataService.
	@Bean
	@Primary
	public UpdateMetadataService updateMetadataService(NacosRegistration nacosRegistration,
		NacosServiceRegistry nacosServiceRegistry, NacosDiscoveryProperties nacosDiscoveryProperties,
		DWNamingClientProxy dwNamingClientProxy, DWDiscoveryProperties dwDiscoveryProperties) {
	    return new DefaultUpdateMetadataService(nacosRegistration, nacosServiceRegistry, nacosDiscoveryProperties,
		    dwDiscoveryProperties, dwNamingClientProxy);
	}

	// A single service manager, passed to discovery, the watch, the registry and, in
	// ModuleRegistrationConfig, the watcher and the reflective proxy lookups.
	@Bean
	public NacosServiceManager nacosServiceManager() {
	    return new NacosServiceManager();
	}

	@Bean
	public NacosServiceRegistry nacosServiceRegistry(NacosServiceManager nacosServiceManager,
		NacosDiscoveryProperties nacosDiscoveryProperties) {
	    return new NacosServiceRegistry(nacosServiceManager, nacosDiscoveryProperties);
	}

	// Passes every NacosRegistrationCustomizer bean to the registration, including the one in
	// ModuleRegistrationConfig that fills the module's metadata.
	@Bean
	public NacosRegistration nacosRegistration(ObjectProvider<List<NacosRegistrationCustomizer>> registrationCustomizers,
		NacosDiscoveryProperties nacosDiscoveryProperties, ApplicationContext context) {
	    return new NacosRegistration(registrationCustomizers.getIfAvailable(), nacosDiscoveryProperties, context);
	}

	// Hands the registry and the registration to the module's auto-registration bean.
	@Bean
	public MultipleNacosAutoServiceRegistration nacosAutoServiceRegistration(NacosServiceRegistry registry,
		NacosRegistration registration) {
	    return new MultipleNacosAutoServiceRegistration(registry, null, registration);
	}

	@Override
	public void onApplicationEvent(ApplicationEvent event) {
	    // Only a context refresh is inspected; every other event passes through.
	    if (event instanceof ContextRefreshedEvent) {
		Environment mainAppEnvironment = ((ContextRefreshedEvent) event).getApplicationContext().getEnvironment();
		if (mainAppEnvironment instanceof ConfigurableEnvironment) {

		}
	    }
	}

	@Override
	public void setEnvironment(Environment environment) {
	    // Only a ConfigurableEnvironment can take a new property source; any other environment is
	    // left as it is.
	    if (environment instanceof ConfigurableEnvironment) {
		// If this key is missing, both entries hold null, and lookups then fall through to later
		// property sources.
		String groupAppName = environment.getProperty("loadbalancer.multiple..client.name", String.class);
		Map<String, Object> groupConfig = new HashMap<>();
		groupConfig.put(GROUP_APP_NAME, groupAppName);
		// appId mirrors the application name, so a client name of orders sets both keys to orders;
		// addFirst puts them ahead of every other source.
		groupConfig.put("appId", groupAppName);
		((ConfigurableEnvironment) environment).getPropertySources()
			.addFirst(new MapPropertySource(GROUP_PROPERTYSOURCE_NAME, groupConfig));
	    }
	}

}
