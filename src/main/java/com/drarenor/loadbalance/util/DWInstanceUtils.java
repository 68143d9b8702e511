package com.drarenor.loadbalance.util;

/**
 * The load-balance version that this app registered last.
 */
public class DWInstanceUtils {

    public static volatile String CURRENT_VERSION;
}
