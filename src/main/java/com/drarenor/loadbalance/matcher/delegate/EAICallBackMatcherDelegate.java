/*
 * Filters instances when a request targets a registered EAI callback path. Instances with
 * supportApiCompress=true are checked by EAICallBackMatcherV2, and all others by
 * EAICallBackMatcher.
 */
package com.drarenor.loadbalance.matcher.delegate;

import com.drarenor.loadbalance.matcher.EAICallBackMatcher;
import com.drarenor.loadbalance.matcher.EAIMatcher;
import com.drarenor.loadbalance.matcher.v2.EAICallBackMatcherV2;

import java.util.List;

import org.springframework.cloud.client.ServiceInstance;
import org.springframework.core.Ordered;

/**
 * Applies to the EAI callback path that an instance registered (eai.callbackPath).
 */
public class EAICallBackMatcherDelegate extends DWMatcherDelegate implements Ordered {

    private final EAIMatcher eaiMatcher;

    public EAICallBackMatcherDelegate(EAICallBackMatcherV2 eaiCallBackMatcherV2, EAIMatcher eaiMatcher, EAICallBackMatcher eaiCallBackMatcher) {
        this.matcher = eaiCallBackMatcher;
        this.matcherV2 = eaiCallBackMatcherV2;
        this.eaiMatcher = eaiMatcher;
    }

    @Override
    public boolean support(String path, List<ServiceInstance> instances) {
        // One instance registering this callback path is enough to apply, even if the others
        // registered none.
        return isEaiPath(path, instances, "eai.callbackPath");
    }

    @Override
    public int getOrder() {
        // Ties with EAIMatcherDelegate, which also returns 0.
        return 0;
    }
}
