package com.drarenor.loadbalance.scan.candidate;

import com.drarenor.loadbalance.scan.metadata.ApiMetadata;
import com.drarenor.loadbalance.scan.metadata.compress.DWAPiMetadata;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Finds the APIs of one type in a target, one non-compressed entry a path (V1).
 */
public interface VersionApiCandidate {

    Collection<ApiMetadata> candidate(DWTargetResource target);

    /** The non-compressed entries of compressed ones: one a path. */
    static Collection<ApiMetadata> perPath(Collection<DWAPiMetadata> compressed) {
        List<ApiMetadata> apis = new ArrayList<>();
        for (DWAPiMetadata api : compressed) {
            for (String path : api.getPaths()) {
                apis.add(new ApiMetadata(api.getType(), path));
            }
        }
        return apis;
    }
}
