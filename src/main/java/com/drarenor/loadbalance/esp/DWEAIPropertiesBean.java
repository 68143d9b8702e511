package com.drarenor.loadbalance.esp;

import lombok.Data;

/**
 * The EAI settings that are registered with the instance and handed to ESPLoadBalanceUtil.
 */
@Data
public class DWEAIPropertiesBean {

    private String hostRetryTimes;

    private String hostRetryInterval;

    private String restfulServicePath;

    private String restfulServiceCallbackPath;
}
