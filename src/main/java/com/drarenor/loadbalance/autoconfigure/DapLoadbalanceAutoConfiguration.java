/*
 * Registers the loadbalance provider beans, each built from a Dap implementation and exposed
 * through its api interface. The source-app-aware and config providers are created whenever this
 * configuration loads. The group and module target-resource providers are created only when the
 * boot class named in their condition is on the classpath, so an application started without that
 * class gets no bean of that type.
 */
package com.drarenor.loadbalance.autoconfigure;

import com.obnenia.component.loadbalance.api.LoadbalanceConfigProvider;
import com.obnenia.component.loadbalance.api.LoadbalanceGroupTargetResourceProvider;
import com.obnenia.component.loadbalance.api.LoadbalanceModuleTargetResourceProvider;
import com.obnenia.component.loadbalance.api.LoadbalanceSourceAppAwareProvider;

import dap.framework.service.component.loadbalance.DapLoadbalanceConfigProvider;
import dap.framework.service.component.loadbalance.DapLoadbalanceGroupTargetResourceProvider;
import dap.framework.service.component.loadbalance.DapLoadbalanceModuleTargetResourceProvider;
import dap.framework.service.component.loadbalance.DapLoadbalanceSourceAppAwareProvider;

import org.springframework.boot.autoconfigure.condition.ConditionalOnClass;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
public class DapLoadbalanceAutoConfiguration {

	@Bean("loadbalanceSourceAppAwareProvider")
	public LoadbalanceSourceAppAwareProvider loadbalanceSourceAppAwareProvider() {
		return new DapLoadbalanceSourceAppAwareProvider();
	}
	
	/**
	 * The condition names the class as a string, so this configuration still loads when the boot
	 * class is absent; only this bean is skipped.
	 */
	@Bean("loadbalanceGroupTargetResourceProvider")
	@ConditionalOnClass(name = "com.drarenor.simplified.boot.SimplifiedBoot")
	public LoadbalanceGroupTargetResourceProvider loadbalanceGroupTargetResourceProvider() {
		return new DapLoadbalanceGroupTargetResourceProvider();
	}
	
	@Bean("loadbalanceModuleTargetResourceProvider")
	@ConditionalOnClass(name = "com.drarenor.module.boot.ModuleBoot")
	public LoadbalanceModuleTargetResourceProvider loadbalanceModuleTargetResourceProvider() {
		return new DapLoadbalanceModuleTargetResourceProvider();
	}
	
	@Bean("loadbalanceConfigProvider")
	public LoadbalanceConfigProvider loadbalanceConfigProvider() {
		return new DapLoadbalanceConfigProvider();
	}
}
