package com.drarenor.loadbalance.scan.candidate;

import com.drarenor.loadbalance.scan.candidate.v2.DWStandardApiCandidateV2;
import com.drarenor.loadbalance.scan.metadata.ApiMetadata;

import java.util.Collection;

/**
 * RESTFULSTANDERD (V1): the path of each DWRestfulService class, one entry a path.
 */
public class DWStandardApiCandidate implements VersionApiCandidate {

    @Override
    public Collection<ApiMetadata> candidate(DWTargetResource target) {
        return VersionApiCandidate.perPath(new DWStandardApiCandidateV2().candidate(target));
    }
}
