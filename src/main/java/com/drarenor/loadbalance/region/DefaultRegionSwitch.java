package com.drarenor.loadbalance.region;

import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.springframework.cloud.client.ServiceInstance;
import org.springframework.context.ApplicationContext;

/**
 * The caller's region is its own registered "region" metadata
 * (spring.cloud.nacos.discovery.metadata.region). Where it has one and some instances registered
 * the same region, only those are chosen from; otherwise all are.
 */
public class DefaultRegionSwitch implements RegionSwitch {

    public static final String REGION = "region";

    private final String serviceName;

    private final ApplicationContext applicationContext;

    public DefaultRegionSwitch(String serviceName, ApplicationContext applicationContext) {
        this.serviceName = serviceName;
        this.applicationContext = applicationContext;
    }

    @Override
    public List<ServiceInstance> select(List<ServiceInstance> instances) {
        String region = applicationContext.getEnvironment().getProperty("spring.cloud.nacos.discovery.metadata." + REGION);
        if (StringUtils.isBlank(region)) {
            return instances;
        }
        List<ServiceInstance> sameRegion = instances.stream()
                .filter(instance -> region.equals(instance.getMetadata().get(REGION))).collect(Collectors.toList());
        return sameRegion.isEmpty() ? instances : sameRegion;
    }
}
