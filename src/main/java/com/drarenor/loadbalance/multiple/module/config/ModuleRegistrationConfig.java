/*
 * Builds the beans that decide what a module tells Nacos about itself. dwDiscoveryProperties loads
 * the module's API sets from the environment. The registration customizer first rewrites the Nacos
 * discovery properties from the module's own settings, then writes API entries, EAI settings,
 * image and state variables and version data into the registration metadata. Two nested
 * configurations, each loaded when its naming proxy class is on the classpath, extract the
 * client's internal proxy by reflection. DWNamingClientProxy wraps whichever server results, for
 * the listener and the metadata reactor.
 */
package com.drarenor.loadbalance.multiple.module.config;

import com.alibaba.cloud.nacos.NacosDiscoveryProperties;
import com.alibaba.cloud.nacos.NacosServiceManager;
import com.alibaba.cloud.nacos.registry.NacosRegistration;
import com.alibaba.cloud.nacos.registry.NacosRegistrationCustomizer;
import com.alibaba.nacos.api.naming.NamingService;
import com.alibaba.nacos.client.naming.net.NamingProxy;
import com.alibaba.nacos.client.naming.remote.NamingClientProxy;
import com.alibaba.nacos.client.naming.remote.http.NamingHttpClientProxy;
import com.obnenia.component.loadbalance.api.DWNamingClientProxy;
import com.drarenor.loadbalance.autoconfigure.DWLoadBalancerAutoConfiguration;
import com.drarenor.loadbalance.client.naming.DWNamingServerV1;
import com.drarenor.loadbalance.client.naming.DWNamingServerV2;
import com.drarenor.loadbalance.client.naming.DefaultNamingClientProxy;
import com.drarenor.loadbalance.discovery.DWDiscoveryProperties;
import com.drarenor.loadbalance.esp.DWEAIPropertiesBean;
import com.drarenor.loadbalance.event.RegestionApplicationListener;
import com.drarenor.loadbalance.multiple.metadata.GroupedMetadata;
import com.drarenor.loadbalance.scan.DWCommonScanner;
import com.drarenor.loadbalance.scan.candidate.DWResourceHelper;
import com.drarenor.loadbalance.scan.metadata.ApiMetadata;
import com.drarenor.loadbalance.scan.metadata.compress.DWAPiMetadata;
import com.drarenor.loadbalance.scan.v2.DWCommonScannerV2;
import com.drarenor.loadbalance.util.DWInstanceUtils;
import com.drarenor.loadbalance.watch.NacosServerListWatcher;
import com.drarenor.loadbalance.watch.ServiceMetadataReactor;

import java.lang.reflect.Field;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.beans.factory.ObjectProvider;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.autoconfigure.AutoConfigureAfter;
import org.springframework.boot.autoconfigure.condition.ConditionalOnClass;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.DependsOn;
import org.springframework.core.env.Environment;

/**
 * Waits on the same provider beans as ModuleConfig; its methods take ModuleConfig's Nacos beans as
 * parameters.
 */
@Configuration
@AutoConfigureAfter(ModuleConfig.class)
@DependsOn( { "loadbalanceClassLoaderProvider",
        "loadbalanceConfigProvider",
        "loadbalanceGroupTargetResourceProvider",
        "loadbalanceModuleTargetResourceProvider",
        "loadbalanceSourceAppAwareProvider",
        "dw-spring-context-utils", "dw-json-config" } )
public class ModuleRegistrationConfig {

    private static Log log = LogFactory.getLog(ModuleRegistrationConfig.class);

    // When true, the customizer also writes the uncompressed api-info and dw-version-info entries;
    // by default only the dwapi entries are written.
    @Value("${dwloadbalance.support.api.non-compressed:false}")
    private boolean supportV1;

    // Resolves the module's client name, then reads the GroupedMetadata stored under
    // multiple.app.metadata.app.. plus that name. Both API sets are copied into new properties
    // before initEaiApiSet runs. The lookup must find a value, because its sets are read without a
    // null check.
    @Bean
    DWDiscoveryProperties dwDiscoveryProperties(Environment environment,
	    DWCommonScanner dwCommonScanner,
	    DWCommonScannerV2 dwCommonScannerV2,
	    DWResourceHelper resourceHelper) throws Exception {
	DWDiscoveryProperties dwDiscoveryProperties = new DWDiscoveryProperties();
	String appName = environment.getProperty("loadbalancer.multiple..client.name", String.class);
	GroupedMetadata groupedMeta = environment.getProperty("multiple.app.metadata.app.." + appName,
		GroupedMetadata.class);
	dwDiscoveryProperties.setApiSet(groupedMeta.getApiSet());
	dwDiscoveryProperties.setApiSetV2(groupedMeta.getApiSetV2());
	dwDiscoveryProperties.initEaiApiSet();
	return dwDiscoveryProperties;
    }

    @Bean
    public NacosServerListWatcher nacosServerListWatcher(NacosServiceManager nacosServiceManager,
	    NacosDiscoveryProperties nacosDiscoveryProperties) {
	return new NacosServerListWatcher(nacosServiceManager, nacosDiscoveryProperties);
    }

    @Bean
    public NacosRegistrationCustomizer nacosRegistrationCustomizer(DWDiscoveryProperties dwDiscoveryProperties,
	ObjectProvider<DWEAIPropertiesBean> dwEAIPropertiesBeans, Environment environment) {
	// Created once per customizer bean and kept outside the lambda, so dwapi numbering continues
	// if the customizer runs again; within one run, three APIs give dwapi.0 to dwapi.2.
	AtomicInteger index = new AtomicInteger(0);
	log.debug("DWDiscoveryProperties:" + dwDiscoveryProperties + " Environment properties name:dwallVersionAble  , value:"
		+ environment.getProperty("dwallVersionAble"));
	return nacosRegistration -> {
	    // In the default group no dw-version-info entries are written, whatever the versionAble
	    // flags say.
	    boolean isDefaultGroup = "default".equals(dwDiscoveryProperties.getAppVersion());
	    DWEAIPropertiesBean eaiPropertiesBean = dwEAIPropertiesBeans.getIfAvailable();
	    Map<String, String> metadata = nacosRegistration.getMetadata();
		// Rewrites the registration's Nacos properties from the module's settings before any
		// metadata is added.
		resetDiscoverProperty(nacosRegistration.getNacosDiscoveryProperties(),dwDiscoveryProperties);
	    if (this.supportV1) {
		boolean allVersionAble = "true".equalsIgnoreCase(dwDiscoveryProperties.getAllVersionAble());
		int i = 0, j = 0;
		// i counts every API, while j counts only versioned ones. Example: APIs A (versionAble)
		// and B (not), version v2, allVersionAble false. This gives api-info.0 and api-info.1,
		// plus a single dw-version-info.0 for A.
		for (ApiMetadata api : dwDiscoveryProperties.getApiSet()) {
		    log.debug("api collector by dap index:" + i + ",apiid:" + api.getAPIid());
		    metadata.put("api-info." + i + ".api-id", api.getInstanceMatchId());
		    i++;
		    // An API is versioned when the group is not default and either its own flag or
		    // allVersionAble is true.
		    if (isDefaultGroup || (!api.getVersionAble() && !allVersionAble))
			continue;
		    metadata.put("dw-version-info." + j + ".path", api.getVersionAbleId());
		    j++;
		}
		// EAI paths continue the api-info numbering. After two APIs the restful path becomes
		// api-info.2 and the callback becomes api-info.3; if the restful path is blank, the
		// callback takes api-info.2.
		if (null != eaiPropertiesBean) {
		    if (StringUtils.isNotBlank(eaiPropertiesBean.getRestfulServicePath())) {
			metadata.put("api-info." + i + ".api-id", eaiPropertiesBean.getRestfulServicePath());
			i++;
		    }
		    if (StringUtils.isNotBlank(eaiPropertiesBean.getRestfulServiceCallbackPath()))
			metadata.put("api-info." + i + ".api-id", eaiPropertiesBean.getRestfulServiceCallbackPath());
		}
	    }
	    // Compressed API entries are written whether or not supportV1 is set.
	    for (DWAPiMetadata api : dwDiscoveryProperties.getApiSetV2()) {
		metadata.put("dwapi." + index.getAndIncrement(), api.getInstanceApi());
	    }
	    String appImage = System.getenv("APPIMAGENAME");
	    String state = System.getenv("STATEMODE");
	    // Both variables must be non-blank for either one to be published.
	    if (StringUtils.isNotBlank(appImage) && StringUtils.isNotBlank(state)) {
		metadata.put("APPIMAGENAME", appImage);
		metadata.put("STATEMODE", state);
	    }
	    // Adds the eai.* retry and path keys, which are separate from the api-info entries above.
	    this.registerEAI(metadata, dwEAIPropertiesBeans);
	    // A blank app version is published as default.
	    metadata.put("version",
		StringUtils.isNotBlank(dwDiscoveryProperties.getAppVersion()) ? dwDiscoveryProperties.getAppVersion() : "default");
	    metadata.put("describe", dwDiscoveryProperties.getDwappDescribe());
	    // The version comes from the manifest of the auto-configuration package, otherwise from
	    // the loadbalance_version property; with neither, the customizer throws and registration
	    // setup fails.
	    String loadbalanceVersion = DWLoadBalancerAutoConfiguration.class.getPackage().getImplementationVersion();
	    if (StringUtils.isBlank(loadbalanceVersion)) {
		loadbalanceVersion = environment.getProperty("loadbalance_version");
		if (StringUtils.isBlank(loadbalanceVersion)) {
		    throw new RuntimeException("can't get loadbalance version please check and specify loadbalance version");
		}
	    }
	    // Kept in a static field shared across the process, as well as in the metadata.
	    DWInstanceUtils.CURRENT_VERSION = loadbalanceVersion;
	    metadata.put("loadbalance_version", loadbalanceVersion);
	    metadata.put("server_context_path", dwDiscoveryProperties.getContextPath());
	    // Always advertised as true, even when supportV1 also writes uncompressed entries.
	    metadata.put("supportApiCompress", "true");
	};
    }

	// Copies the module's discovery settings onto the Nacos properties. Port, ip and watch delay
	// are copied only when valid; the rest are copied as they are, with no blank check.
	private void resetDiscoverProperty(NacosDiscoveryProperties nacosDiscoveryProperties, DWDiscoveryProperties dwDiscoveryProperties){

		// appid takes precedence over the Spring application name; one of them must be non-null,
		// because split is called on the result.
		String appId = Objects.nonNull(dwDiscoveryProperties.getAppid())? dwDiscoveryProperties.getAppid() : dwDiscoveryProperties.getSpringApplicationName();
		// Only the part before the first underscore becomes the service name, so orders_v2
		// registers as orders; with no underscore, the whole id is used.
		nacosDiscoveryProperties.setService(appId.split("_")[0]);
		// isNumeric accepts digits only: 8080 is applied, while a blank, null or -1 value keeps
		// the current port.
		if (StringUtils.isNumeric(dwDiscoveryProperties.getPort())){
			nacosDiscoveryProperties.setPort(Integer.valueOf(dwDiscoveryProperties.getPort()));
		}
		if (StringUtils.isNotBlank(dwDiscoveryProperties.getIp())){
			nacosDiscoveryProperties.setIp(dwDiscoveryProperties.getIp());
		}

		// Watch delay follows the same digits-only rule as the port.
		if (StringUtils.isNumeric(dwDiscoveryProperties.getWatchDelay())){
			nacosDiscoveryProperties.setWatchDelay(Long.valueOf(dwDiscoveryProperties.getWatchDelay()));
		}
		// 用户名
		nacosDiscoveryProperties.setUsername(dwDiscoveryProperties.getUsername());
		// 密码
		nacosDiscoveryProperties.setPassword(dwDiscoveryProperties.getPassword());
		// 集群
		nacosDiscoveryProperties.setClusterName(dwDiscoveryProperties.getClusterName());
		// 命名空间
		nacosDiscoveryProperties.setNamespace(dwDiscoveryProperties.getNamespace());
		// 分组
		nacosDiscoveryProperties.setGroup(dwDiscoveryProperties.getGroup());
		// 心跳间隔
		nacosDiscoveryProperties.setHeartBeatInterval(dwDiscoveryProperties.getHeartBeatInterval());
		// 心跳超时
		nacosDiscoveryProperties.setHeartBeatTimeout(dwDiscoveryProperties.getHeartBeatTimeout());
		// 停止心跳后删除注册时效
		nacosDiscoveryProperties.setIpDeleteTimeout(dwDiscoveryProperties.getIpDeleteTimeout());
	}
    // Retry settings are published only as plain digit strings (3 passes; 1.5 or -1 is skipped),
    // and paths only when non-blank. Without an EAI bean, nothing is added.
    public void registerEAI(Map<String, String> metadata, ObjectProvider<DWEAIPropertiesBean> dwEAIPropertiesBeans) {
	DWEAIPropertiesBean eaiPropertiesBean = dwEAIPropertiesBeans.getIfAvailable();
	if (null != eaiPropertiesBean) {
	    if (StringUtils.isNumeric(eaiPropertiesBean.getHostRetryInterval()))
		metadata.put("eai.hostRetryInterval", eaiPropertiesBean.getHostRetryInterval());
	    if (StringUtils.isNumeric(eaiPropertiesBean.getHostRetryTimes()))
		metadata.put("eai.hostRetryTimes", eaiPropertiesBean.getHostRetryTimes());
	    if (StringUtils.isNotBlank(eaiPropertiesBean.getRestfulServicePath()))
		metadata.put("eai.restfulPath", eaiPropertiesBean.getRestfulServicePath());
	    if (StringUtils.isNotBlank(eaiPropertiesBean.getRestfulServiceCallbackPath()))
		metadata.put("eai.callbackPath", eaiPropertiesBean.getRestfulServiceCallbackPath());
	}
    }

    // The listener gets the same discovery properties and naming proxy as the metadata reactor
    // below.
    @Bean
    RegestionApplicationListener regestionApplicationListener(DWDiscoveryProperties dwDiscoveryProperties, DWNamingClientProxy namingClientProxy) {

	return new RegestionApplicationListener(dwDiscoveryProperties, namingClientProxy);
    }

    // Loaded only when the NamingProxy class exists on the classpath.
    @Configuration(proxyBeanMethods = false)
    @ConditionalOnClass(name = "com.alibaba.nacos.client.naming.net.NamingProxy")
    public static class NacosV1Configuration {

	@Bean
	NamingProxy namingProxy1(NacosServiceManager nacosServiceManager, NacosDiscoveryProperties nacosDiscoveryProperties)
		throws NoSuchFieldException, IllegalAccessException {
	    NamingService namingService = nacosServiceManager.getNamingService(nacosDiscoveryProperties.getNacosProperties());
	    // Reads the private serverProxy field of the concrete naming service class.
	    // getDeclaredField does not search superclasses, so bean creation fails with
	    // NoSuchFieldException when that class lacks the field.
	    Field declaredField = namingService.getClass().getDeclaredField("serverProxy");
	    declaredField.setAccessible(true);
	    return (NamingProxy)declaredField.get(namingService);
	}

	@Bean
	DWNamingServerV1 dwNamingServerV1(NamingProxy namingProxy1) {
	    // Wraps the extracted proxy as the server that DWNamingClientProxy receives.
	    return new DWNamingServerV1(namingProxy1);
	}

    }

    // Loaded when NamingHttpClientProxy is on the classpath; if both classes are present, both
    // nested configurations load.
    @Configuration(proxyBeanMethods = false)
    @ConditionalOnClass(name = "com.alibaba.nacos.client.naming.remote.http.NamingHttpClientProxy")
    public static class NacosV2Configuration {

	@Bean
	DWNamingServerV2 dwNamingServerV2(NamingHttpClientProxy namingHttpClientProxy) {
	    // Wraps the extracted HTTP proxy for DWNamingClientProxy.
	    return new DWNamingServerV2(namingHttpClientProxy);
	}

	@Bean
	NamingHttpClientProxy namingProxy(NacosServiceManager nacosServiceManager,
		NacosDiscoveryProperties nacosDiscoveryProperties) throws NoSuchFieldException, IllegalAccessException {
	    NamingService namingService = nacosServiceManager.getNamingService(nacosDiscoveryProperties.getNacosProperties());
	    // Two reflective hops: first the naming service's clientProxy, then that proxy's
	    // httpClientProxy. Each field must be declared on the concrete class found at runtime.
	    Field declaredField = namingService.getClass().getDeclaredField("clientProxy");
	    declaredField.setAccessible(true);
	    NamingClientProxy namingClientProxy = (NamingClientProxy)declaredField.get(namingService);
	    declaredField = namingClientProxy.getClass().getDeclaredField("httpClientProxy");
	    declaredField.setAccessible(true);
	    return (NamingHttpClientProxy)declaredField.get(namingClientProxy);
	}

    }

    // Both servers are optional; a server is passed as null when its nested configuration did not
    // load.
    @Bean
    DWNamingClientProxy dwNamingClientProxy(@Autowired(required = false) DWNamingServerV1 dwNamingServerV1,
	@Autowired(required = false) DWNamingServerV2 dwNamingServerV2) {
	return new DefaultNamingClientProxy(dwNamingServerV1, dwNamingServerV2);
    }

    @Bean
    ServiceMetadataReactor serviceMetadataReactor(DWDiscoveryProperties dwDiscoveryProperties, DWNamingClientProxy namingClientProxy) {
	// Built from the same properties and naming client as the registration listener.
	return new ServiceMetadataReactor(dwDiscoveryProperties, namingClientProxy);
    }

}
