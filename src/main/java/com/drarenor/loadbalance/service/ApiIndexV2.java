package com.drarenor.loadbalance.service;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * The shared counter that numbers the dwapi.N metadata keys of this app's registration.
 */
public class ApiIndexV2 {

    public static final AtomicInteger apiIndexV2 = new AtomicInteger(0);
}
