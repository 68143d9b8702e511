/*
 * Turns the group provider's app-to-packages map into scan targets, each with the class loader the
 * provider gives for that app.
 */
package com.drarenor.loadbalance.scan.candidate;

import com.obnenia.component.loadbalance.api.LoadbalanceGroupTargetResourceProvider;

import java.util.List;

import org.springframework.beans.factory.BeanFactory;
import org.springframework.beans.factory.BeanFactoryAware;
import org.springframework.core.env.Environment;

/**
 * The targets that the platform's group target-resource provider hands over.
 */
public class DWGroupResourceHelper implements DWResourceHelper, BeanFactoryAware {

    private BeanFactory beanFactory;

    @Override
    public List<DWTargetResource> getDWTargetResource(Environment environment) {
        // The provider is fetched from the bean factory on each call, so setBeanFactory must have
        // run first; without such a bean the lookup throws.
        LoadbalanceGroupTargetResourceProvider provider = beanFactory.getBean(LoadbalanceGroupTargetResourceProvider.class);
        return DWResourceHelper.toTargets(provider.getTargetPackages(), provider::getClassLoader);
    }

    @Override
    public void setBeanFactory(BeanFactory beanFactory) {
        this.beanFactory = beanFactory;
    }
}
