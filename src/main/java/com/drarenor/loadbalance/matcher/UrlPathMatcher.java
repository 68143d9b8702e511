package com.drarenor.loadbalance.matcher;

import org.springframework.cloud.client.ServiceInstance;

/**
 * V1: the path matches one of the instance's api-info paths.
 */
public class UrlPathMatcher implements DWMatcher {

    @Override
    public boolean match(String path, ServiceInstance instance) {
        String localPath = DWMatcher.localPath(path, instance);
        return DWMatcher.apiInfo(instance).anyMatch(api -> PATH_MATCHER.match(api, localPath));
    }
}
