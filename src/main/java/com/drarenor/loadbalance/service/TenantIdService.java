package com.drarenor.loadbalance.service;

/**
 * Gives the tenant of the current call, which the routes hand to the instance choice.
 */
public interface TenantIdService {

    String getTenantId();
}
