/*
 * Answers GET /hello and /greet/{name} with the port of the server that handled it, so a test can
 * tell which instance served a routed call.
 */
package com.drarenor.loadbalance.testapp.web;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
public class HelloController {

    @GetMapping({ "/hello", "/greet/{name}" })
    String hello(@Value("${local.server.port}") String port) {
        return port;
    }
}
