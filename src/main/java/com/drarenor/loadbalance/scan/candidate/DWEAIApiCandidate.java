/*
 * Lists a target's EAI services and EAI callbacks as non-compressed entries by running the two
 * compressed candidates and splitting their entries into one entry per name.
 */
package com.drarenor.loadbalance.scan.candidate;

import com.drarenor.loadbalance.scan.candidate.v2.DWEAIApiCandidateV2;
import com.drarenor.loadbalance.scan.candidate.v2.DWEAICallbackApiCandidateV2;
import com.drarenor.loadbalance.scan.metadata.ApiMetadata;

import java.util.ArrayList;
import java.util.Collection;

/**
 * EAI (V1): each EAIService and EAICallback class, one entry a class.
 */
public class DWEAIApiCandidate implements VersionApiCandidate {

    @Override
    public Collection<ApiMetadata> candidate(DWTargetResource target) {
        Collection<ApiMetadata> apis = new ArrayList<>(VersionApiCandidate.perPath(new DWEAIApiCandidateV2().candidate(target)));
        // Callback entries follow all EAI service entries.
        apis.addAll(VersionApiCandidate.perPath(new DWEAICallbackApiCandidateV2().candidate(target)));
        return apis;
    }
}
