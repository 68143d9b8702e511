/*
 * Collects the compressed API entries of a list of targets by asking each configured candidate
 * about each target in turn.
 */
package com.drarenor.loadbalance.scan.v2;

import com.drarenor.loadbalance.scan.candidate.DWTargetResource;
import com.drarenor.loadbalance.scan.candidate.v2.DWApiCandidate;
import com.drarenor.loadbalance.scan.metadata.compress.DWAPiMetadata;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Scans targets with the active V2 (compressed) candidates; none active gives no APIs.
 */
public class DWCommonScannerV2 {

    private final List<DWApiCandidate> apiCandidates;

    public DWCommonScannerV2(List<DWApiCandidate> apiCandidates) {
        this.apiCandidates = apiCandidates;
    }

    /**
     * Entries stay in target then candidate order, and the list keeps repeats; a null candidate
     * list or no targets give an empty list.
     */
    public Collection<DWAPiMetadata> scan(List<DWTargetResource> targets) {
        Collection<DWAPiMetadata> apis = new ArrayList<>();
        if (apiCandidates != null) {
            for (DWTargetResource target : targets) {
                apiCandidates.forEach(candidate -> apis.addAll(candidate.candidate(target)));
            }
        }
        return apis;
    }
}
