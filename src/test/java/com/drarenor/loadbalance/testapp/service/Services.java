/*
 * Holds the module app's scan targets, one empty REST service and one empty EAI service, found
 * because this package is the orders module named in dap.module-apps. It also holds a call helper
 * that runs from that package.
 */
package com.drarenor.loadbalance.testapp.service;

import com.drarenor.app.service.eai.EAIService;
import com.drarenor.app.service.restful.DWRestfulService;
import com.drarenor.loadbalance.testapp.TestApp;

import java.io.IOException;

import org.apache.http.impl.client.CloseableHttpClient;

public class Services {

    public static class OrderService implements DWRestfulService {
    }

    public static class OrderEAIService implements EAIService {
    }

    /** A call that comes from this module app's package. */
    public static String call(CloseableHttpClient client, String url) throws IOException {
        return TestApp.get(client, url);
    }
}
