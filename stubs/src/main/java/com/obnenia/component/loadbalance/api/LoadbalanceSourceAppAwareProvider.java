// Stand-in for the platform's load-balance API: which module app the current call comes from.
package com.obnenia.component.loadbalance.api;

public interface LoadbalanceSourceAppAwareProvider {

    String getSourceApp();
}
