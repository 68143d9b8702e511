// Stand-in for the platform's load-balance API: the group apps whose APIs are scanned.
package com.obnenia.component.loadbalance.api;

import java.util.List;
import java.util.Map;

public interface LoadbalanceGroupTargetResourceProvider {

    /** App name to the base packages to scan, in the order the apps were started. */
    Map<String, List<String>> getTargetPackages();

    ClassLoader getClassLoader(String appName);
}
