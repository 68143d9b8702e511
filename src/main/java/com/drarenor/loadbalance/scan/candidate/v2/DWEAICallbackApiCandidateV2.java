/*
 * Reports each class in the target assignable to EAICallback as one EAICALLBACK entry named after
 * it.
 */
package com.drarenor.loadbalance.scan.candidate.v2;

import com.drarenor.app.service.eai.EAICallback;
import com.drarenor.loadbalance.scan.candidate.DWTargetResource;
import com.drarenor.loadbalance.scan.metadata.compress.DWAPiMetadata;

import java.util.Collection;
import java.util.Collections;

import org.springframework.core.type.filter.AssignableTypeFilter;
import org.springframework.util.StringUtils;

/**
 * EAICALLBACK: each EAICallback class, by its bean name.
 */
public class DWEAICallbackApiCandidateV2 implements DWApiCandidate {

    @Override
    public Collection<DWAPiMetadata> candidate(DWTargetResource target) {
        // The name is the simple class name with a lower-case first letter, the way EAI services
        // are named; a one-name list is never empty, so every match gives an entry.
        return DWApiCandidate.perClass(target, new AssignableTypeFilter(EAICallback.class), DWAPiMetadata.EAICALLBACK,
                clazz -> Collections.singletonList(StringUtils.uncapitalize(clazz.getSimpleName())));
    }
}
