/*
 * Collects the non-compressed API entries of a list of targets by asking each configured candidate
 * about each target and pooling the answers in one insertion-ordered collection.
 */
package com.drarenor.loadbalance.scan;

import com.drarenor.loadbalance.scan.candidate.DWResourceHelper;
import com.drarenor.loadbalance.scan.candidate.DWTargetResource;
import com.drarenor.loadbalance.scan.candidate.VersionApiCandidate;
import com.drarenor.loadbalance.scan.metadata.ApiMetadata;

import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;

import org.springframework.core.env.Environment;

/**
 * Scans targets with the active V1 (non-compressed) candidates; none active gives no APIs.
 */
public class DWCommonScanner {

    private final Environment environment;

    private final List<VersionApiCandidate> apiCandidates;

    private final DWResourceHelper dwResourceHelper;

    public DWCommonScanner(Environment environment, List<VersionApiCandidate> apiCandidates, DWResourceHelper dwResourceHelper) {
        this.environment = environment;
        this.apiCandidates = apiCandidates;
        this.dwResourceHelper = dwResourceHelper;
    }

    /**
     * Entries come target by target and, within a target, in candidate list order; a null
     * candidate list or an empty target list gives an empty collection.
     */
    public Collection<ApiMetadata> scan(List<DWTargetResource> targets) {
        // A LinkedHashSet keeps the order in which candidates report entries.
        Collection<ApiMetadata> apis = new LinkedHashSet<>();
        if (apiCandidates != null) {
            for (DWTargetResource target : targets) {
                apiCandidates.forEach(candidate -> apis.addAll(candidate.candidate(target)));
            }
        }
        return apis;
    }
}
