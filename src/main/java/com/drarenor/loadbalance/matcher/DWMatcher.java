package com.drarenor.loadbalance.matcher;

import java.util.Map;
import java.util.stream.Stream;

import org.apache.commons.lang3.StringUtils;
import org.springframework.cloud.client.ServiceInstance;
import org.springframework.util.AntPathMatcher;

/**
 * Whether an instance serves a request path, by what it registered.
 */
public interface DWMatcher {

    AntPathMatcher PATH_MATCHER = new AntPathMatcher();

    boolean match(String path, ServiceInstance instance);

    /** The path within the instance: without the server_context_path it registered. */
    static String localPath(String path, ServiceInstance instance) {
        String contextPath = instance.getMetadata().get("server_context_path");
        return StringUtils.isNotBlank(contextPath) && path.startsWith(contextPath) ? path.substring(contextPath.length()) : path;
    }

    /** The values of the instance's non-compressed api-info.N.api-id entries. */
    static Stream<String> apiInfo(ServiceInstance instance) {
        return instance.getMetadata().entrySet().stream()
                .filter(entry -> entry.getKey().startsWith("api-info.") && entry.getKey().endsWith(".api-id"))
                .map(Map.Entry::getValue);
    }
}
