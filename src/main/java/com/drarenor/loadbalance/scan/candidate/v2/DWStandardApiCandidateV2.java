/*
 * Reports each class in the target assignable to DWRestfulService as one RESTFULSTANDERD entry
 * holding a path pattern built from its name.
 */
package com.drarenor.loadbalance.scan.candidate.v2;

import com.drarenor.app.service.restful.DWRestfulService;
import com.drarenor.loadbalance.scan.candidate.DWTargetResource;
import com.drarenor.loadbalance.scan.metadata.compress.DWAPiMetadata;

import java.util.Collection;
import java.util.Collections;

import org.springframework.core.type.filter.AssignableTypeFilter;
import org.springframework.util.StringUtils;

/**
 * RESTFULSTANDERD: each DWRestfulService class, served under the path of its bean name,
 * "/orderService/**" for OrderService.
 */
public class DWStandardApiCandidateV2 implements DWApiCandidate {

    @Override
    public Collection<DWAPiMetadata> candidate(DWTargetResource target) {
        return DWApiCandidate.perClass(target, new AssignableTypeFilter(DWRestfulService.class), DWAPiMetadata.RESTFULSTANDERD,
                clazz -> Collections.singletonList("/" + StringUtils.uncapitalize(clazz.getSimpleName()) + "/**"));
    }
}
