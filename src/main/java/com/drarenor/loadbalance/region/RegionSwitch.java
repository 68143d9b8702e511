package com.drarenor.loadbalance.region;

import java.util.List;

import org.springframework.cloud.client.ServiceInstance;

/**
 * Which of a service's instances are preferred for the caller's region.
 */
public interface RegionSwitch {

    List<ServiceInstance> select(List<ServiceInstance> instances);
}
