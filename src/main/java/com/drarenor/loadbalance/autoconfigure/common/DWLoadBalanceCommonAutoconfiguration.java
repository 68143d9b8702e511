/*
 * Spring auto-configuration, active only when the property
 * drarenor.load.balance.autoCongiguration.flage is present and not "false", that registers the
 * property holders, route planners, URL path matchers, exec wrapper factory and request config
 * used for load-balanced HTTP calls, then wires them into one ESPLoadBalanceUtil. The route
 * planners and the wrapper factory are created only when Apache HttpClient is on the classpath.
 * The "attempt" variants are added only when dwhttpClient.loadbalance.mode is "auto". The init
 * bean picks the default planners and factory by qualifier and takes optional collaborators
 * through ObjectProvider, so a missing bean becomes a null field rather than a startup failure.
 */
package com.drarenor.loadbalance.autoconfigure.common;

import com.alibaba.cloud.nacos.NacosDiscoveryProperties;
import com.obnenia.component.loadbalance.api.DWNamingClientProxy;
import com.drarenor.loadbalance.autoconfigure.DWLoadBalancerAutoConfiguration;
import com.drarenor.loadbalance.client.autoconfigure.DWClientLoadBalancerAutoConfiguration;
import com.drarenor.loadbalance.client.httpclient.DWAttemptHttpLoadbalanceRoute;
import com.drarenor.loadbalance.client.httpclient.DWDefaultHttpLoadbalanceRoute;
import com.drarenor.loadbalance.client.httpclient.DWDefaultMainExecWrapperFactory;
import com.drarenor.loadbalance.client.httpclient.DWMainExecWrapperFactory;
import com.drarenor.loadbalance.client.httpclient.reroute.DWAttemptReRoutePlanner;
import com.drarenor.loadbalance.client.httpclient.reroute.DWDefaultReRoutePlanner;
import com.drarenor.loadbalance.config.request.LoadbalanceRequestConfig;
import com.drarenor.loadbalance.discovery.DWDiscoveryProperties;
import com.drarenor.loadbalance.esp.DWEAIPropertiesBean;
import com.drarenor.loadbalance.esp.ESPExecutorPoolProperties;
import com.drarenor.loadbalance.esp.ESPLoadBalanceUtil;
import com.drarenor.loadbalance.esp.ESPServerNameCacheUtil;
import com.drarenor.loadbalance.matcher.DWMatcher;
import com.drarenor.loadbalance.matcher.UrlPathMatcher;
import com.drarenor.loadbalance.matcher.delegate.DWMatcherDelegate;
import com.drarenor.loadbalance.matcher.delegate.UrlPathMatcherDelegate;
import com.drarenor.loadbalance.matcher.v2.DWMatcherV2;
import com.drarenor.loadbalance.matcher.v2.UrlPathMatcherV2;
import com.drarenor.loadbalance.namespace.DWLoadBalancerClientFactory;
import com.drarenor.loadbalance.properties.auth.AuthenProperties;
import com.drarenor.loadbalance.properties.cache.DWCacheProperties;
import com.drarenor.loadbalance.properties.multiple.MultipleAPPProperties;
import com.drarenor.loadbalance.service.TenantIdService;
import com.drarenor.loadbalance.watch.NacosServerListWatcher;
import com.drarenor.loadbalance.watch.ServiceMetadataReactor;

import org.apache.commons.lang3.StringUtils;
import org.apache.http.client.HttpClient;
import org.apache.http.conn.routing.HttpRoutePlanner;
import org.springframework.beans.factory.ObjectProvider;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.boot.autoconfigure.AutoConfigureAfter;
import org.springframework.boot.autoconfigure.condition.ConditionalOnClass;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.cloud.client.discovery.DiscoveryClient;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.DependsOn;
import org.springframework.core.env.Environment;

/**
 * Processed after the two client and core load-balancer auto-configurations, and after the listed
 * named beans, so the beans it needs from them already exist when these factory methods run.
 */
@AutoConfigureAfter({ DWClientLoadBalancerAutoConfiguration.class, DWLoadBalancerAutoConfiguration.class })
@Configuration
@ConditionalOnProperty(name = { "drarenor.load.balance.autoCongiguration.flage" }, matchIfMissing = false)
@DependsOn({"loadbalanceClassLoaderProvider","loadbalanceConfigProvider","loadbalanceGroupTargetResourceProvider","loadbalanceModuleTargetResourceProvider","loadbalanceSourceAppAwareProvider","dw-spring-context-utils","dw-json-config"})
public class DWLoadBalanceCommonAutoconfiguration {

	@Bean
	MultipleAPPProperties multipleAPPProperties(){
		return new MultipleAPPProperties();
	}
	
	@Bean
	AuthenProperties autheProperties(){
		return new AuthenProperties();
	}
	
	@Bean
	DWCacheProperties dwCacheProperties(){
		return new DWCacheProperties();
	}
	
	@Bean
	ESPExecutorPoolProperties espExecutorPoolProperties(){
		return new ESPExecutorPoolProperties();
	}
	
	// Builds the shared ESPLoadBalanceUtil: sizes the static server-name caches, sets flags from
	// the Environment, injects each collaborator through a setter, applies optional EAI retry
	// settings and finally calls init.
	@Bean
	public ESPLoadBalanceUtil init(DiscoveryClient discoveryClient,
			@Qualifier("dwDefaultHttpLoadbalanceRoute") HttpRoutePlanner dwRoutePlanner, ObjectProvider<NacosServerListWatcher> nacosServerListWatcher,
			Environment environment, ObjectProvider<NacosDiscoveryProperties> nacosDiscoveryProperties, ESPExecutorPoolProperties espExecutorPoolProperties, ObjectProvider<DWEAIPropertiesBean> eaiPropertiesProvider, ObjectProvider<DWDiscoveryProperties> dwDiscoveryProperties, ObjectProvider<ServiceMetadataReactor> serviceMetadataReactor, TenantIdService tenantIdService,
			@Qualifier("dwDefaultReRoutePlanner") HttpRoutePlanner dwDefaultReRoutePlanner,
			@Qualifier("dwDefaultMainExecWrapperFactory") DWMainExecWrapperFactory dwMainExecWrapperFactory, DWCacheProperties dwCacheProperties, ObjectProvider<DWNamingClientProxy> dwNamingClientProxyProvider) {
		// Each cache takes an initial size, a maximum size and a millisecond value from
		// DWCacheProperties. They are static and set up before the util is constructed, so every
		// user of ESPServerNameCacheUtil sees the configured sizes.
		ESPServerNameCacheUtil.initAnonymousCache(dwCacheProperties.getMdc_prod_name_cache_inital(), dwCacheProperties.getMdc_prod_name_cache_max(), dwCacheProperties.getMdc_prod_name_cache_millis());
		ESPServerNameCacheUtil.initRegiestedCache(dwCacheProperties.getEai_registed_cache_inital(), dwCacheProperties.getEai_registed_cache_max(), dwCacheProperties.getEai_registed_cache_millis());
		ESPServerNameCacheUtil.initUnRegiestedCache(dwCacheProperties.getEai_unregisted_cache_inital(), dwCacheProperties.getEai_unregisted_cache_max(), dwCacheProperties.getEai_unregisted_cache_millis());
		ESPLoadBalanceUtil espLoadBalanceUtil = new ESPLoadBalanceUtil();
		espLoadBalanceUtil.setEnvironment(environment);
		espLoadBalanceUtil.setCacheAnonymous(dwCacheProperties.isAnonymousCache());
		String dwloadBalanceEnable = environment.getProperty("dwloadBalanceEnable");
		String esploadBalanceEnable = environment.getProperty("esp.loadbalance.enable");
		String cacheUnregisteredService = environment.getProperty("esp.cache.unregistered.service");
		// Only an explicit "false", in any case, turns caching of unregistered services off; a
		// missing or other value leaves the util's own default in place.
		if("false".equalsIgnoreCase(cacheUnregisteredService)) {
			espLoadBalanceUtil.setCacheUnregisteredService(false);
		}
		// Load balancing needs dwloadBalanceEnable to be "true" and esp.loadbalance.enable not to
		// be "false". For example, dwloadBalanceEnable=true with esp.loadbalance.enable unset
		// enables it; adding esp.loadbalance.enable=FALSE disables it; leaving dwloadBalanceEnable
		// unset always disables it.
		if("true".equalsIgnoreCase(dwloadBalanceEnable) && !"false".equalsIgnoreCase(esploadBalanceEnable)) {
			espLoadBalanceUtil.setLoadBalanceEnable(true);
		}else {
			espLoadBalanceUtil.setLoadBalanceEnable(false);
		}
		espLoadBalanceUtil.setDiscoveryClient(discoveryClient);
		espLoadBalanceUtil.setDwRoutePlanner(dwRoutePlanner);
		// getIfAvailable yields null when no such bean is defined, so the watcher, Nacos
		// properties, naming proxy, discovery properties and metadata reactor may each be null
		// here.
		espLoadBalanceUtil.setNacosServerListWatcher(nacosServerListWatcher.getIfAvailable());
		espLoadBalanceUtil.setDiscoveryProperties(nacosDiscoveryProperties.getIfAvailable());
		espLoadBalanceUtil.setEspExecutorPoolProperties(espExecutorPoolProperties);
		espLoadBalanceUtil.setNamingClientProxy(dwNamingClientProxyProvider.getIfAvailable());
		espLoadBalanceUtil.setDwDiscoveryProperties(dwDiscoveryProperties.getIfAvailable());
		espLoadBalanceUtil.setServiceMetadataReactor(serviceMetadataReactor.getIfAvailable());
		espLoadBalanceUtil.setTenantIdService(tenantIdService);
		DWEAIPropertiesBean eaiProperties = eaiPropertiesProvider.getIfAvailable();
		// Without an EAI properties bean, retry interval, retry times and both EAI paths keep the
		// util's defaults.
		if (null != eaiProperties) {
			// isNumeric rejects null, empty, signed or decimal text, so "-1" or "1.5" keeps the
			// default. A digit string too large for int, such as "99999999999", still passes and
			// Integer.valueOf throws NumberFormatException, which fails context startup.
			if (StringUtils.isNumeric(eaiProperties.getHostRetryInterval())) {
				espLoadBalanceUtil.setEaiHostRetryInterval(Integer.valueOf(eaiProperties.getHostRetryInterval()));
			}
			if (StringUtils.isNumeric(eaiProperties.getHostRetryTimes())) {
				espLoadBalanceUtil.setEaiHostRetryTimes(Integer.valueOf(eaiProperties.getHostRetryTimes()));
			}
			// Both paths are copied as given, including null.
			espLoadBalanceUtil.setEaiRestfulPath(eaiProperties.getRestfulServicePath());
			espLoadBalanceUtil.setEaiCallbackPath(eaiProperties.getRestfulServiceCallbackPath());
		}
		espLoadBalanceUtil.setDwMainExecWrapperFactory(dwMainExecWrapperFactory);
		espLoadBalanceUtil.setDwRerouteRoutePlanner(dwDefaultReRoutePlanner);
		// Called after every setter above, so anything init reads from the util is already
		// populated.
		espLoadBalanceUtil.init();
		return espLoadBalanceUtil;
	}		
	
	// The default planner is created whenever HttpClient is present. Its bean name is the
	// qualifier that init and other injection points use to select it among several
	// HttpRoutePlanner beans.
	@ConditionalOnClass(HttpClient.class)
	@Bean("dwDefaultHttpLoadbalanceRoute")
	HttpRoutePlanner dwHttpLoadbalanceRoute(DWLoadBalancerClientFactory loadBalancerClientFactory,
	        AuthenProperties authenProperties, TenantIdService tenantIdService, DiscoveryClient discoveryClient ,MultipleAPPProperties multipleAPPProperties,LoadbalanceRequestConfig loadbalanceRequestConfig) {
		return new DWDefaultHttpLoadbalanceRoute(authenProperties,loadBalancerClientFactory,tenantIdService,discoveryClient,multipleAPPProperties,loadbalanceRequestConfig);
	}
	
	
	
	// This planner is added only in "auto" mode. Because it is also an HttpRoutePlanner, any
	// injection of that type must use a qualifier once it exists.
	@ConditionalOnClass(HttpClient.class)
	@Bean("dwAttemptHttpLoadbalanceRoute")	
	@ConditionalOnProperty(name ="dwhttpClient.loadbalance.mode",havingValue="auto")	
	HttpRoutePlanner dwAttemptHttpLoadbalanceRoute(DWLoadBalancerClientFactory loadBalancerClientFactory,
	        AuthenProperties authenProperties, TenantIdService tenantIdService, DiscoveryClient discoveryClient,MultipleAPPProperties multipleAPPProperties,LoadbalanceRequestConfig loadbalanceRequestConfig) {
		return new DWAttemptHttpLoadbalanceRoute(authenProperties,loadBalancerClientFactory,tenantIdService,discoveryClient,multipleAPPProperties,loadbalanceRequestConfig);
	}	
	
	
	/**
	* default reRoutePlanner
	* */
	@ConditionalOnClass(HttpClient.class)
	@Bean("dwDefaultReRoutePlanner")
	HttpRoutePlanner dwDefaultReRoutePlanner(DWLoadBalancerClientFactory loadBalancerClientFactory,
	        AuthenProperties authenProperties, TenantIdService tenantIdService, DiscoveryClient discoveryClient,MultipleAPPProperties multipleAPPProperties,LoadbalanceRequestConfig loadbalanceRequestConfig) {
		// Takes the same six collaborators as the route planners. init receives it through the
		// dwDefaultReRoutePlanner qualifier and sets it as the reroute planner.
		return new DWDefaultReRoutePlanner(authenProperties,loadBalancerClientFactory,tenantIdService,discoveryClient,multipleAPPProperties,loadbalanceRequestConfig);
	}
	
	
	/**
	* AttemptReRoutePlanner
	* */
	@ConditionalOnClass(HttpClient.class)
	@Bean("dwAttemptReRoutePlanner")
	@ConditionalOnProperty(name ="dwhttpClient.loadbalance.mode",havingValue="auto")		
	HttpRoutePlanner dwAttemptReRoutePlanner(DWLoadBalancerClientFactory loadBalancerClientFactory,
	        AuthenProperties authenProperties, TenantIdService tenantIdService, DiscoveryClient discoveryClient,MultipleAPPProperties multipleAPPProperties,LoadbalanceRequestConfig loadbalanceRequestConfig) {
		// Present only in "auto" mode, mirroring dwAttemptHttpLoadbalanceRoute; nothing in this
		// class injects it.
		return new DWAttemptReRoutePlanner(authenProperties,loadBalancerClientFactory,tenantIdService,discoveryClient,multipleAPPProperties,loadbalanceRequestConfig);
	}	
		
	
	
	@Bean
	DWMatcher urlPathMatcher(){
		return new UrlPathMatcher();
	}
	
	@Bean
	DWMatcherV2 urlPathMatcherV2(){
		return new UrlPathMatcherV2();
	}
	
	// The DependsOn forces both matcher beans to be created before the delegate, even though the
	// delegate is built with no arguments.
	@Bean
	@DependsOn({"urlPathMatcherV2","urlPathMatcher"})
	DWMatcherDelegate urlPathMatcherDelegate(){
		return new UrlPathMatcherDelegate();
	}
	
	
	@Bean("dwDefaultMainExecWrapperFactory")
	@ConditionalOnClass(HttpClient.class)
	DWMainExecWrapperFactory dwDefaultMainExecWrapperFactory(DiscoveryClient discoveryClient, DWLoadBalancerClientFactory loadBalancerClientFactory, Environment environment){
		// The boolean flag is true unless the mode equals "auto", ignoring case. An unset mode
		// gives null, which also yields true; mode=Auto yields false.
		return new DWDefaultMainExecWrapperFactory(discoveryClient,loadBalancerClientFactory, !"auto".equalsIgnoreCase(environment.getProperty("dwhttpClient.loadbalance.mode")));
	}
	
	
		
	@Bean
	LoadbalanceRequestConfig loadbalanceRequestConfig(Environment environment){
		// The prefix defaults to "dw", so the keys read below are
		// dwHttpRequestConfigConnectTimeout and so on. With dap.http.client.config.prefix=dap the
		// socket key becomes dapHttpRequestConfigSocketTimeout.
		String requestConfigPrefix = environment.getProperty("dap.http.client.config.prefix", "dw") + "HttpRequestConfig";
		// All three timeouts fall back to -1 when their key is missing.
		int connectionRequestTimeout = environment.getProperty(requestConfigPrefix +"ConnectionRequestTimeout", Integer.class, -1);
 		int connectTimeout = environment.getProperty(requestConfigPrefix + "ConnectTimeout", Integer.class, -1);
 		int socketTimeout = environment.getProperty(requestConfigPrefix + "SocketTimeout", Integer.class, -1);
 		// The default request size is 10485760 bytes, which is 10 × 1024 × 1024, or 10 MiB.
 		long requestSize = environment.getProperty(requestConfigPrefix + "RequestSize", Long.class,10485760L);
 		// Both the size limit and the time limit stay off unless their keys are set to true.
 		boolean enableRequestSizeLimit = environment.getProperty(requestConfigPrefix + "RequestSizeLimit", Boolean.class,false);
 		boolean enableRequestTimeLimit = environment.getProperty(requestConfigPrefix + "RequestTimeLimit", Boolean.class,false);		
		return new LoadbalanceRequestConfig(connectionRequestTimeout, connectTimeout, socketTimeout, requestSize, enableRequestSizeLimit, enableRequestTimeLimit);
	}	
	
}
