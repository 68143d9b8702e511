/*
 * Assembles the HttpClient load-balancing setup: property holders, route planners, re-route
 * planners, URL path matchers, a main-exec wrapper factory and a request config built from
 * environment keys. The whole configuration is gated on a property, runs after
 * DWClientLoadBalancerAutoConfiguration and imports HttpClientAutoConfigure. The init bean takes
 * several of these beans plus optional discovery beans and copies them into static setters on
 * ESPLoadBalanceUtil. It also sizes the static caches of ESPServerNameCacheUtil. Those statics are
 * the state the rest of the load balancing reads, so they are only filled once init has run.
 */
package com.drarenor.loadbalance.autoconfigure.common;

import com.alibaba.cloud.nacos.NacosDiscoveryProperties;
import com.alibaba.nacos.client.naming.net.NamingProxy;
import com.drarenor.loadbalance.client.autoconfigure.DWClientLoadBalancerAutoConfiguration;
import com.drarenor.loadbalance.client.httpclient.DWAttemptHttpLoadbalanceRoute;
import com.drarenor.loadbalance.client.httpclient.DWDefaultHttpLoadbalanceRoute;
import com.drarenor.loadbalance.client.httpclient.DWDefaultMainExecWrapperFactory;
import com.drarenor.loadbalance.client.httpclient.DWMainExecWrapperFactory;
import com.drarenor.loadbalance.client.httpclient.autoconfigure.HttpClientAutoConfigure;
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

import java.util.concurrent.TimeUnit;

import org.apache.commons.lang3.StringUtils;
import org.apache.http.client.HttpClient;
import org.apache.http.conn.routing.HttpRoutePlanner;
import org.springframework.beans.factory.ObjectProvider;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.boot.autoconfigure.AutoConfigureAfter;
import org.springframework.boot.autoconfigure.ImportAutoConfiguration;
import org.springframework.boot.autoconfigure.condition.ConditionalOnClass;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.cloud.client.discovery.DiscoveryClient;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.DependsOn;
import org.springframework.core.env.Environment;

/**
 * No havingValue is given, so the condition matches when the property holds any value other than
 * false. matchIfMissing=false keeps every bean here off when the key is absent; the key is matched
 * exactly as spelled.
 */
@ConditionalOnProperty(name = "drarenor.load.balance.autoCongiguration.flage", matchIfMissing = false)
@AutoConfigureAfter(DWClientLoadBalancerAutoConfiguration.class)
@ImportAutoConfiguration({ HttpClientAutoConfigure.class })
@Configuration
public class DWLoadBalanceAutoconfiguration {

	@Bean
	MultipleAPPProperties multipleAPPProperties() {
		return new MultipleAPPProperties();
	}

	@Bean
	AuthenProperties autheProperties() {
		return new AuthenProperties();
	}

	@Bean
	DWCacheProperties dwCacheProperties() {
		return new DWCacheProperties();
	}

	@Bean
	ESPExecutorPoolProperties espExecutorPoolProperties() {
		return new ESPExecutorPoolProperties();
	}

	// The returned instance is created with no arguments; the work is the static writes below, so
	// code that reads ESPLoadBalanceUtil statics depends on this bean having been created first.
	@Bean
  public ESPLoadBalanceUtil init(
      DiscoveryClient discoveryClient,
      @Qualifier("dwDefaultHttpLoadbalanceRoute") HttpRoutePlanner dwRoutePlanner,
      ObjectProvider<NacosServerListWatcher> nacosServerListWatcher,
      Environment environment,
      ObjectProvider<NacosDiscoveryProperties> nacosDiscoveryProperties,
      ESPExecutorPoolProperties espExecutorPoolProperties,
      ObjectProvider<NamingProxy> namingProxy,
      ObjectProvider<DWEAIPropertiesBean> eaiPropertiesProvider,
      ObjectProvider<DWDiscoveryProperties> dwDiscoveryProperties,
      ObjectProvider<ServiceMetadataReactor> serviceMetadataReactor,
      TenantIdService tenantIdService,
      @Qualifier("dwDefaultReRoutePlanner") HttpRoutePlanner dwDefaultReRoutePlanner,
      @Qualifier("dwDefaultMainExecWrapperFactory")
          DWMainExecWrapperFactory dwMainExecWrapperFactory,
      DWCacheProperties dwCacheProperties) {
    // 初始化缓存
    ESPServerNameCacheUtil.initAnonymousCache(
        dwCacheProperties.getMdc_prod_name_cache_inital(), dwCacheProperties.getMdc_prod_name_cache_max(),
        dwCacheProperties.getMdc_prod_name_cache_millis());
    // Each cache takes its initial size, maximum size and millisecond duration from
    // DWCacheProperties, in that order.
    ESPServerNameCacheUtil.initRegiestedCache(
        dwCacheProperties.getEai_registed_cache_inital(), dwCacheProperties.getEai_registed_cache_max(),
        dwCacheProperties.getEai_registed_cache_millis());
    // Unregistered services get a separate cache with its own three settings, distinct from the
    // registered one above.
    ESPServerNameCacheUtil.initUnRegiestedCache(
        dwCacheProperties.getEai_unregisted_cache_inital(), dwCacheProperties.getEai_unregisted_cache_max(),
        dwCacheProperties.getEai_unregisted_cache_millis());

    ESPLoadBalanceUtil espLoadBalanceUtil = new ESPLoadBalanceUtil();
    ESPLoadBalanceUtil.setCacheAnonymous(dwCacheProperties.isAnonymousCache());
    String dwloadBalanceEnable = environment.getProperty("dwloadBalanceEnable");
    String esploadBalanceEnable = environment.getProperty("esp.loadbalance.enable");
    String cacheUnregisteredService =
        environment.getProperty("esp.cache.unregistered.service");
    // Only the text false, in any letter case, turns this off; a missing key or any other value
    // leaves the current setting of ESPLoadBalanceUtil as it is.
    if ("false".equalsIgnoreCase(cacheUnregisteredService)) {
      ESPLoadBalanceUtil.setCacheUnregisteredService(false);
    }
    // 如果配置为了false则关闭开发平台负载均衡
    if ("true".equalsIgnoreCase(dwloadBalanceEnable)
        && !"false".equalsIgnoreCase(esploadBalanceEnable)) {

      // Enabled only when dwloadBalanceEnable is true and esp.loadbalance.enable is not false. For
      // example, dwloadBalanceEnable=true with esp.loadbalance.enable unset gives true, while an
      // unset dwloadBalanceEnable gives false whatever the other key says.
      ESPLoadBalanceUtil.setLoadBalanceEnable(true);
    } else {
      ESPLoadBalanceUtil.setLoadBalanceEnable(false);
    }
    ESPLoadBalanceUtil.setDiscoveryClient(discoveryClient);
    ESPLoadBalanceUtil.setDwRoutePlanner(dwRoutePlanner);
    // getIfAvailable yields null when no such bean exists, so these optional collaborators may be
    // stored as null.
    ESPLoadBalanceUtil.setNacosServerListWatcher(nacosServerListWatcher.getIfAvailable());
    ESPLoadBalanceUtil.setDiscoveryProperties(nacosDiscoveryProperties.getIfAvailable());
    ESPLoadBalanceUtil.setEspExecutorPoolProperties(espExecutorPoolProperties);
    ESPLoadBalanceUtil.setNamingProxy(namingProxy.getIfAvailable());
    ESPLoadBalanceUtil.setDwDiscoveryProperties(dwDiscoveryProperties.getIfAvailable());
    ESPLoadBalanceUtil.setServiceMetadataReactor(serviceMetadataReactor.getIfAvailable());
    ESPLoadBalanceUtil.setTenantIdService(tenantIdService);
    DWEAIPropertiesBean eaiProperties = eaiPropertiesProvider.getIfAvailable();
    if (null != eaiProperties) {
      // isNumeric accepts only digits, so null, empty, negative or decimal text leaves the retry
      // interval unchanged. A digit string beyond the int range still passes and makes
      // Integer.valueOf throw during startup.
      if (StringUtils.isNumeric(eaiProperties.getHostRetryInterval())) {
        ESPLoadBalanceUtil.setEaiHostRetryInterval(
            Integer.valueOf(eaiProperties.getHostRetryInterval()));
      }
      if (StringUtils.isNumeric(eaiProperties.getHostRetryTimes())) {
        ESPLoadBalanceUtil.setEaiHostRetryTimes(Integer.valueOf(eaiProperties.getHostRetryTimes()));
      }
      // Unlike the numeric settings, both paths are set without any check, so null values from the
      // properties bean are stored as they are.
      ESPLoadBalanceUtil.setEaiRestfulPath(eaiProperties.getRestfulServicePath());
      ESPLoadBalanceUtil.setEaiCallbackPath(eaiProperties.getRestfulServiceCallbackPath());
    }  
    // The re-route planner passed here is the default one chosen by qualifier, even when the
    // auto-mode attempt planner also exists.
    ESPLoadBalanceUtil.setDwMainExecWrapperFactory(dwMainExecWrapperFactory);
    ESPLoadBalanceUtil.setDwRerouteRoutePlanner(dwDefaultReRoutePlanner);
    return espLoadBalanceUtil;
  }

	// The default route planner is created whenever HttpClient is on the classpath; init receives
	// it through the dwDefaultHttpLoadbalanceRoute qualifier.
	@ConditionalOnClass(HttpClient.class)
	@Bean("dwDefaultHttpLoadbalanceRoute")
	HttpRoutePlanner dwHttpLoadbalanceRoute(DWLoadBalancerClientFactory loadBalancerClientFactory,
			AuthenProperties authenProperties, TenantIdService tenantIdService, DiscoveryClient discoveryClient,
			MultipleAPPProperties multipleAPPProperties, LoadbalanceRequestConfig loadbalanceRequestConfig) {

		return new DWDefaultHttpLoadbalanceRoute(authenProperties, loadBalancerClientFactory, tenantIdService,
				discoveryClient, multipleAPPProperties, loadbalanceRequestConfig);
	}

	// This attempt route planner exists only when dwhttpClient.loadbalance.mode is auto. It takes
	// the same six collaborators as the default route.
	@ConditionalOnClass(HttpClient.class)
	@Bean("dwAttemptHttpLoadbalanceRoute")
	@ConditionalOnProperty(name = "dwhttpClient.loadbalance.mode", havingValue = "auto")
	HttpRoutePlanner dwAttemptHttpLoadbalanceRoute(DWLoadBalancerClientFactory loadBalancerClientFactory,
			AuthenProperties authenProperties, TenantIdService tenantIdService, DiscoveryClient discoveryClient,
			MultipleAPPProperties multipleAPPProperties, LoadbalanceRequestConfig loadbalanceRequestConfig) {

		return new DWAttemptHttpLoadbalanceRoute(authenProperties, loadBalancerClientFactory, tenantIdService,
				discoveryClient, multipleAPPProperties, loadbalanceRequestConfig);
	}

	// The default re-route planner has no mode condition; init injects it by this bean name.
	@ConditionalOnClass(HttpClient.class)
	@Bean("dwDefaultReRoutePlanner")
	HttpRoutePlanner dwDefaultReRoutePlanner(DWLoadBalancerClientFactory loadBalancerClientFactory,
			AuthenProperties authenProperties, TenantIdService tenantIdService, DiscoveryClient discoveryClient,
			MultipleAPPProperties multipleAPPProperties, LoadbalanceRequestConfig loadbalanceRequestConfig) {

		return new DWDefaultReRoutePlanner(authenProperties, loadBalancerClientFactory, tenantIdService,
				discoveryClient, multipleAPPProperties, loadbalanceRequestConfig);
	}

	// This planner shares the auto-mode condition of the attempt route, so both attempt beans
	// appear together or not at all.
	@ConditionalOnClass(HttpClient.class)
	@Bean("dwAttemptReRoutePlanner")
	@ConditionalOnProperty(name = "dwhttpClient.loadbalance.mode", havingValue = "auto")
	HttpRoutePlanner dwAttemptReRoutePlanner(DWLoadBalancerClientFactory loadBalancerClientFactory,
			AuthenProperties authenProperties, TenantIdService tenantIdService, DiscoveryClient discoveryClient,
			MultipleAPPProperties multipleAPPProperties, LoadbalanceRequestConfig loadbalanceRequestConfig) {

		return new DWAttemptReRoutePlanner(authenProperties, loadBalancerClientFactory, tenantIdService,
				discoveryClient, multipleAPPProperties, loadbalanceRequestConfig);
	}

	@Bean
	DWMatcher urlPathMatcher() {
		return new UrlPathMatcher();
	}

	@Bean
	DWMatcherV2 urlPathMatcherV2() {
		return new UrlPathMatcherV2();
	}

	// The delegate is constructed with no arguments, so DependsOn is what makes both matcher beans
	// exist before it is created.
	@Bean
	@DependsOn({ "urlPathMatcherV2", "urlPathMatcher" })
	DWMatcherDelegate urlPathMatcherDelegate() {

		return new UrlPathMatcherDelegate();
	}

	@Bean("dwDefaultMainExecWrapperFactory")
	@ConditionalOnClass(HttpClient.class)
	DWMainExecWrapperFactory dwDefaultMainExecWrapperFactory(DiscoveryClient discoveryClient,
			DWLoadBalancerClientFactory loadBalancerClientFactory, Environment environment) {
		// The flag is true unless the mode is auto, in any letter case; an unset mode gives true.
		// This is the opposite of the condition that creates the attempt beans.
		return new DWDefaultMainExecWrapperFactory(discoveryClient, loadBalancerClientFactory,
				!"auto".equalsIgnoreCase(environment.getProperty("dwhttpClient.loadbalance.mode")));
	}

	@Bean
	LoadbalanceRequestConfig loadbalanceRequestConfig(Environment environment) {
		// With the default prefix dw, keys resolve to names such as
		// dwHttpRequestConfigConnectTimeout.
		final String PREFIX = environment.getProperty("dap.http.client.config.prefix", "dw") + "HttpRequestConfig";
		// Each timeout defaults to two minutes, converted to 120000 milliseconds and cast to int.
		int connectionRequestTimeout = environment.getProperty(PREFIX + "ConnectionRequestTimeout", Integer.class,
				(int) TimeUnit.MINUTES.toMillis(2));
		int connectTimeout = environment.getProperty(PREFIX + "ConnectTimeout", Integer.class,
				(int) TimeUnit.MINUTES.toMillis(2));
		int socketTimeout = environment.getProperty(PREFIX + "SocketTimeout", Integer.class,
				(int) TimeUnit.MINUTES.toMillis(2));
		// The default request size is 10 * 1024 * 1024 = 10485760 bytes.
		long requestSize = environment.getProperty(PREFIX + "RequestSize", Long.class, 10 * 1024L * 1024L);

		int connectionRequestTimeoutLimit = environment.getProperty(PREFIX + "ConnectionRequestTimeoutLimit",
				Integer.class, (int) TimeUnit.MINUTES.toMillis(2));
		int connectTimeoutLimit = environment.getProperty(PREFIX + "ConnectTimeoutLimit", Integer.class,
				(int) TimeUnit.MINUTES.toMillis(2));
		int socketTimeoutLimit = environment.getProperty(PREFIX + "SocketTimeoutLimit", Integer.class,
				(int) TimeUnit.MINUTES.toMillis(2));
		// The size limit is off unless this key is set to true.
		boolean enableRequestSizeLimit = environment.getProperty(PREFIX + "RequestSizeLimit", Boolean.class, false);

		// Arguments go in this order: three timeouts, three limits, request size, limit flag.
		// Limits of zero or below fall back to 120000, so SocketTimeoutLimit=0 becomes 120000. The
		// plain timeouts are passed as read, so zero or negative values reach the config
		// unchanged.
		return new LoadbalanceRequestConfig(connectionRequestTimeout, connectTimeout, socketTimeout,
				connectionRequestTimeoutLimit > 0 ? connectionRequestTimeoutLimit
						: (int) TimeUnit.MINUTES.toMillis(2),
				connectTimeoutLimit > 0 ? connectTimeoutLimit : (int) TimeUnit.MINUTES.toMillis(2),
				socketTimeoutLimit > 0 ? socketTimeoutLimit : (int) TimeUnit.MINUTES.toMillis(2), requestSize,
				enableRequestSizeLimit);
	}
}
