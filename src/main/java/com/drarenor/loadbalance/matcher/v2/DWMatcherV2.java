package com.drarenor.loadbalance.matcher.v2;

import com.drarenor.loadbalance.matcher.DWMatcher;
import com.drarenor.loadbalance.scan.metadata.compress.DWAPiMetadata;

import java.util.stream.Stream;

import org.springframework.cloud.client.ServiceInstance;

/**
 * Whether an instance that registered compressed APIs (dwapi.N) serves a request path.
 */
public interface DWMatcherV2 extends DWMatcher {

    /** The instance's compressed API entries. */
    static Stream<DWAPiMetadata> dwApis(ServiceInstance instance) {
        return instance.getMetadata().entrySet().stream().filter(entry -> entry.getKey().startsWith("dwapi."))
                .map(entry -> DWAPiMetadata.parse(entry.getValue()));
    }
}
