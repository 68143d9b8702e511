package com.drarenor.loadbalance.scan.candidate;

import com.drarenor.loadbalance.scan.candidate.v2.DWRestfulApiCandidateV2;
import com.drarenor.loadbalance.scan.metadata.ApiMetadata;

import java.util.Collection;

/**
 * RESTFULSERVICE (V1): the handler paths of each controller, one entry a path.
 */
public class DWRestfulApiCandidate implements VersionApiCandidate {

    @Override
    public Collection<ApiMetadata> candidate(DWTargetResource target) {
        return VersionApiCandidate.perPath(new DWRestfulApiCandidateV2().candidate(target));
    }
}
