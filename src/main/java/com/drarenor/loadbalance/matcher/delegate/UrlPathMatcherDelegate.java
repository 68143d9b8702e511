package com.drarenor.loadbalance.matcher.delegate;

import com.drarenor.loadbalance.matcher.UrlPathMatcher;
import com.drarenor.loadbalance.matcher.v2.UrlPathMatcherV2;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.cloud.client.ServiceInstance;

/**
 * Applies to every path, after the EAI delegates: keeps the instances that registered the path.
 */
public class UrlPathMatcherDelegate extends DWMatcherDelegate {

    @Autowired
    void setMatchers(UrlPathMatcher urlPathMatcher, UrlPathMatcherV2 urlPathMatcherV2) {
        this.matcher = urlPathMatcher;
        this.matcherV2 = urlPathMatcherV2;
    }

    @Override
    public boolean support(String path, List<ServiceInstance> instances) {
        return true;
    }
}
