/*
 * Runs once the application is ready. It handles each module app the resource helper returns, one
 * at a time. For each app it scans the APIs with both the V1 and V2 scanners and stores the
 * results as a GroupedMetadata in a map. That map backs the highest-priority property source. It
 * then starts that app's registration, so each app's metadata is already published when its
 * registration runs.
 */
package com.drarenor.loadbalance.multiple.module.listener;

import com.drarenor.loadbalance.multiple.metadata.GroupedMetadata;
import com.drarenor.loadbalance.multiple.module.config.MultipleNacosAutoServiceRegistration;
import com.drarenor.loadbalance.multiple.namespace.DWMultipleLoadBalancerClientFactory;
import com.drarenor.loadbalance.scan.DWCommonScanner;
import com.drarenor.loadbalance.scan.candidate.DWResourceHelper;
import com.drarenor.loadbalance.scan.candidate.DWTargetResource;
import com.drarenor.loadbalance.scan.v2.DWCommonScannerV2;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.boot.context.event.ApplicationReadyEvent;
import org.springframework.context.ApplicationListener;
import org.springframework.core.env.ConfigurableEnvironment;
import org.springframework.core.env.Environment;
import org.springframework.core.env.MapPropertySource;

/**
 * Once the app is ready, scans each module app that the resource helper hands over, publishes its
 * GroupedMetadata in the environment, then starts its child context and its registration.
 */
public class MultipleAppInitializedListener implements ApplicationListener<ApplicationReadyEvent> {

    private final DWMultipleLoadBalancerClientFactory dwMultipleLoadBalancerClientFactory;

    private final DWResourceHelper dwResourceHelper;

    private final Environment environment;

    private final DWCommonScanner dwCommonScanner;

    private final DWCommonScannerV2 dwCommonScannerV2;

    public MultipleAppInitializedListener(DWMultipleLoadBalancerClientFactory dwMultipleLoadBalancerClientFactory, DWResourceHelper dwResourceHelper,
                                          Environment environment, DWCommonScanner dwCommonScanner, DWCommonScannerV2 dwCommonScannerV2) {
        this.dwMultipleLoadBalancerClientFactory = dwMultipleLoadBalancerClientFactory;
        this.dwResourceHelper = dwResourceHelper;
        this.environment = environment;
        this.dwCommonScanner = dwCommonScanner;
        this.dwCommonScannerV2 = dwCommonScannerV2;
    }

    @Override
    public void onApplicationEvent(ApplicationReadyEvent event) {
        // The map is put into the environment before the loop. A MapPropertySource reads the map
        // it wraps, so later puts show through the environment. The cast throws ClassCastException
        // if the environment is not a ConfigurableEnvironment.
        Map<String, Object> groupedMetadata = new HashMap<>();
        ((ConfigurableEnvironment) environment).getPropertySources()
                .addFirst(new MapPropertySource("multiple.app.metadata", groupedMetadata));
        for (DWTargetResource target : dwResourceHelper.getDWTargetResource(environment)) {
            // Scanning one target at a time keeps each app's metadata limited to its own APIs.
            List<DWTargetResource> targets = Collections.singletonList(target);
            // App "order" is stored under multiple.app.metadata.app..order; a repeated app name
            // overwrites the earlier entry.
            groupedMetadata.put(GroupedMetadata.KEY_PREFIX + target.getAppName(),
                    new GroupedMetadata(dwCommonScanner.scan(targets), dwCommonScannerV2.scan(targets)));
            // Fetching the registration from the factory creates the app's child context on first
            // request, then start registers it.
            dwMultipleLoadBalancerClientFactory.getInstance(target.getAppName(), MultipleNacosAutoServiceRegistration.class).start();
        }
    }
}
