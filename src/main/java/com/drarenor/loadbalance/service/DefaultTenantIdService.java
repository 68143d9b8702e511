package com.drarenor.loadbalance.service;

import org.slf4j.MDC;

/**
 * The tenant that the current thread's logging context (MDC) names under "tenantId".
 */
public class DefaultTenantIdService implements TenantIdService {

    @Override
    public String getTenantId() {
        return MDC.get("tenantId");
    }
}
