package com.drarenor.loadbalance.matcher.v2;

import com.drarenor.loadbalance.matcher.DWMatcher;

import org.springframework.cloud.client.ServiceInstance;

/**
 * V2: the path matches one of the paths of the instance's dwapi entries.
 */
public class UrlPathMatcherV2 implements DWMatcherV2 {

    @Override
    public boolean match(String path, ServiceInstance instance) {
        String localPath = DWMatcher.localPath(path, instance);
        return DWMatcherV2.dwApis(instance).flatMap(api -> api.getPaths().stream()).anyMatch(api -> PATH_MATCHER.match(api, localPath));
    }
}
