/*
 * Reports each controller's request-mapping paths as one RESTFULSERVICE entry; a controller with
 * no mapped handler method gives an empty list and so no entry.
 */
package com.drarenor.loadbalance.scan.candidate.v2;

import com.drarenor.loadbalance.scan.candidate.DWTargetResource;
import com.drarenor.loadbalance.scan.metadata.compress.DWAPiMetadata;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.springframework.core.annotation.AnnotatedElementUtils;
import org.springframework.core.type.filter.AnnotationTypeFilter;
import org.springframework.stereotype.Controller;
import org.springframework.util.ReflectionUtils;
import org.springframework.web.bind.annotation.RequestMapping;

/**
 * RESTFULSERVICE: the Spring MVC handler paths of each controller in the target.
 */
public class DWRestfulApiCandidateV2 implements DWApiCandidate {

    @Override
    public Collection<DWAPiMetadata> candidate(DWTargetResource target) {
        return DWApiCandidate.perClass(target, new AnnotationTypeFilter(Controller.class), DWAPiMetadata.RESTFULSERVICE,
                DWRestfulApiCandidateV2::handlerPaths);
    }

    /**
     * Every class-level prefix is paired with every path of every mapped method, so two prefixes
     * and two paths give four entries.
     */
    static List<String> handlerPaths(Class<?> controller) {
        String[] prefixes = paths(AnnotatedElementUtils.findMergedAnnotation(controller, RequestMapping.class));
        List<String> paths = new ArrayList<>();
        for (Method method : ReflectionUtils.getUniqueDeclaredMethods(controller)) {
            RequestMapping mapping = AnnotatedElementUtils.findMergedAnnotation(method, RequestMapping.class);
            if (mapping != null) {
                for (String prefix : prefixes) {
                    for (String path : paths(mapping)) {
                        // Runs of slashes collapse and a trailing slash is cut unless it is all
                        // there is: prefix "/greet/" and path "{name}" give "/greet/{name}", and
                        // two empty parts give "/".
                        paths.add(("/" + prefix + "/" + path).replaceAll("/+", "/").replaceAll("(.)/$", "$1"));
                    }
                }
            }
        }
        return paths;
    }

    private static String[] paths(RequestMapping mapping) {
        // No mapping, or one without paths, counts as a single empty path, so an unmapped class
        // still lets its methods' paths through.
        return mapping == null || mapping.path().length == 0 ? new String[] { "" } : mapping.path();
    }
}
