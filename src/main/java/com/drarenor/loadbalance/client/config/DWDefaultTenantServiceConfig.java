package com.drarenor.loadbalance.client.config;

import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.springframework.cloud.client.ServiceInstance;

/**
 * An instance registered with a "tenantId" metadata entry is dedicated to that tenant: it takes
 * that tenant's calls, and only those. The other instances are shared: they take the calls of
 * every tenant that has no dedicated instance, and the calls with no tenant.
 */
public class DWDefaultTenantServiceConfig implements TenantServiceConfig {

    public static final String TENANT_ID = "tenantId";

    private final String serviceName;

    public DWDefaultTenantServiceConfig(String serviceName) {
        this.serviceName = serviceName;
    }

    @Override
    public List<ServiceInstance> select(String tenantId, List<ServiceInstance> instances) {
        List<ServiceInstance> dedicated = instances.stream()
                .filter(instance -> tenantId != null && tenantId.equals(instance.getMetadata().get(TENANT_ID)))
                .collect(Collectors.toList());
        if (!dedicated.isEmpty()) {
            return dedicated;
        }
        return instances.stream().filter(instance -> StringUtils.isBlank(instance.getMetadata().get(TENANT_ID)))
                .collect(Collectors.toList());
    }
}
