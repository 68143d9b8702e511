/*
 * Reports each class in the target assignable to EAIService as one EAI entry named after it.
 */
package com.drarenor.loadbalance.scan.candidate.v2;

import com.drarenor.app.service.eai.EAIService;
import com.drarenor.loadbalance.scan.candidate.DWTargetResource;
import com.drarenor.loadbalance.scan.metadata.compress.DWAPiMetadata;

import java.util.Collection;
import java.util.Collections;

import org.springframework.core.type.filter.AssignableTypeFilter;
import org.springframework.util.StringUtils;

/**
 * EAI: each EAIService class, by its bean name.
 */
public class DWEAIApiCandidateV2 implements DWApiCandidate {

    @Override
    public Collection<DWAPiMetadata> candidate(DWTargetResource target) {
        // The name is the simple class name with a lower-case first letter, OrderEAIService giving
        // orderEAIService; this one-name list is never empty, so no matching class is dropped.
        return DWApiCandidate.perClass(target, new AssignableTypeFilter(EAIService.class), DWAPiMetadata.EAI,
                clazz -> Collections.singletonList(StringUtils.uncapitalize(clazz.getSimpleName())));
    }
}
