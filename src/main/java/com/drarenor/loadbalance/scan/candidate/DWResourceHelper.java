/*
 * Defines where scan targets come from and shares the conversion from an app-to-packages map into
 * targets.
 */
package com.drarenor.loadbalance.scan.candidate;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import org.springframework.core.env.Environment;

/**
 * Hands over the apps whose APIs are scanned and registered.
 */
public interface DWResourceHelper {

    List<DWTargetResource> getDWTargetResource(Environment environment);

    /**
     * One target per map entry, in the map's iteration order, with the class loader the function
     * returns for that app; an empty map gives no targets.
     */
    static List<DWTargetResource> toTargets(Map<String, List<String>> targetPackages, Function<String, ClassLoader> classLoaders) {
        List<DWTargetResource> targets = new ArrayList<>();
        targetPackages.forEach((app, packages) -> targets.add(new DWTargetResource(app, packages, classLoaders.apply(app))));
        return targets;
    }
}
