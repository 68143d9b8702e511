/*
 * Filters instances when a request targets a registered EAI restful path. EAIMatcherV2 handles
 * instances with compressed APIs, and EAIMatcher handles the rest.
 */
package com.drarenor.loadbalance.matcher.delegate;

import com.drarenor.loadbalance.matcher.EAIMatcher;
import com.drarenor.loadbalance.matcher.v2.EAIMatcherV2;

import java.util.List;

import org.springframework.cloud.client.ServiceInstance;
import org.springframework.core.Ordered;

/**
 * Applies to the EAI restful path that an instance registered (eai.restfulPath).
 */
public class EAIMatcherDelegate extends DWMatcherDelegate implements Ordered {

    public EAIMatcherDelegate(EAIMatcher eaiMatcher, EAIMatcherV2 eaiMatcherV2) {
        this.matcher = eaiMatcher;
        this.matcherV2 = eaiMatcherV2;
    }

    @Override
    public boolean support(String path, List<ServiceInstance> instances) {
        // True as soon as any single instance registered this path as its eai.restfulPath.
        return isEaiPath(path, instances, "eai.restfulPath");
    }

    @Override
    public int getOrder() {
        return 0;
    }
}
