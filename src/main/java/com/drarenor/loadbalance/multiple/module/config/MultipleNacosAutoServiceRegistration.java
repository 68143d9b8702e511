package com.drarenor.loadbalance.multiple.module.config;

import com.alibaba.cloud.nacos.registry.NacosAutoServiceRegistration;
import com.alibaba.cloud.nacos.registry.NacosRegistration;

import org.springframework.cloud.client.serviceregistry.AutoServiceRegistrationProperties;
import org.springframework.cloud.client.serviceregistry.ServiceRegistry;
import org.springframework.cloud.client.serviceregistry.Registration;

/**
 * The registration of one module app. Its child context is made after the web server started, so
 * it is started by MultipleAppInitializedListener, not by the web server event.
 */
public class MultipleNacosAutoServiceRegistration extends NacosAutoServiceRegistration {

    public MultipleNacosAutoServiceRegistration(ServiceRegistry<Registration> serviceRegistry,
                                                AutoServiceRegistrationProperties autoServiceRegistrationProperties,
                                                NacosRegistration registration) {
        super(serviceRegistry, autoServiceRegistrationProperties, registration);
    }
}
