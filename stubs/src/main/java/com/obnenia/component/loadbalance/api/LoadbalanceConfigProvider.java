// Stand-in for the platform's load-balance API: platform-wide load-balance settings.
package com.obnenia.component.loadbalance.api;

public interface LoadbalanceConfigProvider {

    String getEaiDefaultBasePath();
}
