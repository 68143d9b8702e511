package com.drarenor.loadbalance.testapp.service;

import com.drarenor.app.service.eai.EAIService;
import com.drarenor.app.service.restful.DWRestfulService;

public class Services {

    public static class OrderService implements DWRestfulService {
    }

    public static class OrderEAIService implements EAIService {
    }
}
