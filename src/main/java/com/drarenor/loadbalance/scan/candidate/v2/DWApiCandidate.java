package com.drarenor.loadbalance.scan.candidate.v2;

import com.drarenor.loadbalance.scan.candidate.DWTargetResource;
import com.drarenor.loadbalance.scan.metadata.compress.DWAPiMetadata;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.function.Function;

import org.springframework.core.type.filter.TypeFilter;

/**
 * Finds the APIs of one type in a target, one compressed entry a class.
 */
public interface DWApiCandidate {

    Collection<DWAPiMetadata> candidate(DWTargetResource target);

    /** One entry of the type for each class the filter accepts that has paths. */
    static Collection<DWAPiMetadata> perClass(DWTargetResource target, TypeFilter filter, String type,
                                               Function<Class<?>, List<String>> paths) {
        List<DWAPiMetadata> apis = new ArrayList<>();
        for (Class<?> clazz : target.findClasses(filter)) {
            List<String> classPaths = paths.apply(clazz);
            if (!classPaths.isEmpty()) {
                apis.add(new DWAPiMetadata(type, classPaths));
            }
        }
        return apis;
    }
}
