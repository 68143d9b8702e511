/*
 * Serves two endpoints. One answers with the port of the instance handling it, optionally after
 * calling a given url through the shared client and appending that reply. The other hands the
 * request parameters to the metadata update service. The tenant header is placed in the thread's
 * logging context only while the outgoing call runs.
 */
package com.example.web;

import com.drarenor.loadbalance.service.UpdateMetadataService;

import java.io.IOException;
import java.util.Map;

import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.util.EntityUtils;
import org.slf4j.MDC;
import org.springframework.beans.factory.ObjectProvider;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.env.Environment;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestHeader;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
public class HelloController {

    @Autowired
    private Environment environment;

    @Autowired
    private CloseableHttpClient httpClient;

    /** None when the starter is off. */
    @Autowired
    private ObjectProvider<UpdateMetadataService> updateMetadataService;

    /** Says which instance answers; with a url, calls it through the routed client first. */
    @GetMapping("/hello")
    public String hello(@RequestParam(required = false) String url,
                        @RequestHeader(required = false) String tenantId) throws IOException {
        // local.server.port holds the port the embedded server actually bound, so several
        // instances on one machine answer differently.
        String self = "hello from " + environment.getProperty("local.server.port");
        if (url == null) {
            return self;
        }
        // The MDC is per thread and the outgoing call runs on this thread, so code reading the MDC
        // during the call sees this tenant.
        MDC.put("tenantId", tenantId);
        try (CloseableHttpResponse response = httpClient.execute(new HttpGet(url))) {
            return self + " -> " + EntityUtils.toString(response.getEntity());
        } finally {
            // Removed in finally so a pooled request thread does not carry this tenant into its
            // next request.
            MDC.remove("tenantId");
        }
    }

    /** Adds the request parameters to this app's registered metadata. */
    @PostMapping("/metadata")
    public String metadata(@RequestParam Map<String, String> metadata) {
        // getObject fails when no such bean exists, so this endpoint works only while the starter
        // is on.
        updateMetadataService.getObject().updateMetadata(metadata);
        return "updated " + metadata;
    }
}
