/*
 * Supplies the group-service DWResourceHelper, which is used to resolve the resources that get
 * scanned. It is created only when the flag property is on and DWGroupServiceLookupProcessor is on
 * the classpath.
 */
package com.drarenor.loadbalance.autoconfigure;

import com.drarenor.loadbalance.scan.candidate.DWGroupResourceHelper;
import com.drarenor.loadbalance.scan.candidate.DWResourceHelper;

import org.springframework.boot.autoconfigure.condition.ConditionalOnClass;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.DependsOn;

@Configuration
@ConditionalOnProperty(name = "drarenor.load.balance.autoCongiguration.flage",
						matchIfMissing = false)
@ConditionalOnClass(name =  {"com.drarenor.app.service.simplified.DWGroupServiceLookupProcessor"})
@DependsOn({"loadbalanceClassLoaderProvider",
		"loadbalanceConfigProvider",
		"loadbalanceGroupTargetResourceProvider",
		"loadbalanceModuleTargetResourceProvider",
		"loadbalanceSourceAppAwareProvider",
		"dw-spring-context-utils",
		"dw-json-config"})
public class GroupResourceHalperAutoConfiguration {


	/**
	 *
	 * 群组服务注册到注册中心
	 */
	@Bean
	public DWResourceHelper dwGroupResourceHelper(){
		// Exposed as type DWResourceHelper, so it is what dwDiscoveryProperties and
		// dwCommonScanner receive. A second DWResourceHelper bean without a primary marker would
		// make those injections ambiguous.
		return new DWGroupResourceHelper();
	}

}
