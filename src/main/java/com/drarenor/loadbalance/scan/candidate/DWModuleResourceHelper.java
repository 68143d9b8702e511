/*
 * Turns the module provider's app-to-packages map into scan targets, asking the provider for each
 * app's class loader.
 */
package com.drarenor.loadbalance.scan.candidate;

import com.obnenia.component.loadbalance.api.LoadbalanceModuleTargetResourceProvider;

import java.util.List;

import org.springframework.beans.factory.BeanFactory;
import org.springframework.beans.factory.BeanFactoryAware;
import org.springframework.core.env.Environment;

/**
 * The targets that the platform's module target-resource provider hands over.
 */
public class DWModuleResourceHelper implements DWResourceHelper, BeanFactoryAware {

    private BeanFactory beanFactory;

    @Override
    public List<DWTargetResource> getDWTargetResource(Environment environment) {
        // Looked up on every call rather than held, which needs the bean factory that Spring
        // injects through setBeanFactory; a missing provider bean makes the lookup throw.
        LoadbalanceModuleTargetResourceProvider provider = beanFactory.getBean(LoadbalanceModuleTargetResourceProvider.class);
        return DWResourceHelper.toTargets(provider.getTargetPackages(), provider::getClassLoader);
    }

    @Override
    public void setBeanFactory(BeanFactory beanFactory) {
        this.beanFactory = beanFactory;
    }
}
