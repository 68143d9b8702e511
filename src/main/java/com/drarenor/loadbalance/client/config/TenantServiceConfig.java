package com.drarenor.loadbalance.client.config;

import java.util.List;

import org.springframework.cloud.client.ServiceInstance;

/**
 * Which of a service's instances may take the calls of a tenant.
 */
public interface TenantServiceConfig {

    List<ServiceInstance> select(String tenantId, List<ServiceInstance> instances);
}
