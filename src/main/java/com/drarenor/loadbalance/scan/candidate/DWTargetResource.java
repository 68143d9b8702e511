/*
 * Describes one app to scan and finds, through that app's own class loader, the classes in its
 * packages that a given filter accepts; every API candidate reaches the class path this way.
 */
package com.drarenor.loadbalance.scan.candidate;

import java.util.ArrayList;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Getter;
import org.springframework.beans.factory.config.BeanDefinition;
import org.springframework.context.annotation.ClassPathScanningCandidateComponentProvider;
import org.springframework.core.io.DefaultResourceLoader;
import org.springframework.core.type.filter.TypeFilter;
import org.springframework.util.ClassUtils;

/**
 * One app to scan: its name, base packages and class loader.
 */
@Getter
@AllArgsConstructor
public class DWTargetResource {

    private final String appName;

    private final List<String> basePackages;

    private final ClassLoader classLoader;

    /** The concrete classes in the base packages that the filter accepts. */
    public List<Class<?>> findClasses(TypeFilter filter) {
        // False turns off the default component filters, so only the given filter decides which
        // classes match; the scanner still skips interfaces and abstract classes.
        ClassPathScanningCandidateComponentProvider scanner = new ClassPathScanningCandidateComponentProvider(false);
        // Resources are read through the target's class loader, and the same loader loads each
        // match below.
        scanner.setResourceLoader(new DefaultResourceLoader(classLoader));
        scanner.addIncludeFilter(filter);
        List<Class<?>> classes = new ArrayList<>();
        for (String basePackage : basePackages) {
            for (BeanDefinition candidate : scanner.findCandidateComponents(basePackage)) {
                classes.add(ClassUtils.resolveClassName(candidate.getBeanClassName(), classLoader));
            }
        }
        return classes;
    }
}
