// Stand-in for the platform's target providers. The apps come from the host's setting
// dap.module-apps ("name:package,name:package"); without it the host itself is the one app,
// named by appId or spring.application.name, with its auto-configuration packages.
package dap.framework.service.component.loadbalance;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.BeanFactory;
import org.springframework.beans.factory.BeanFactoryAware;
import org.springframework.boot.autoconfigure.AutoConfigurationPackages;
import org.springframework.context.EnvironmentAware;
import org.springframework.core.env.Environment;
import org.springframework.util.StringUtils;

public abstract class DapLoadbalanceTargetResourceProvider implements EnvironmentAware, BeanFactoryAware {

    private Environment environment;

    private BeanFactory beanFactory;

    public Map<String, List<String>> getTargetPackages() {
        Map<String, List<String>> apps = new LinkedHashMap<>();
        String moduleApps = environment.getProperty("dap.module-apps", "");
        for (String app : moduleApps.split(",")) {
            String[] nameAndPackage = app.trim().split(":");
            if (nameAndPackage.length == 2) {
                apps.put(nameAndPackage[0].trim(), Collections.singletonList(nameAndPackage[1].trim()));
            }
        }
        if (apps.isEmpty()) {
            apps.put(hostApp(environment), AutoConfigurationPackages.get(beanFactory));
        }
        return apps;
    }

    /** The host's one app when dap.module-apps names none: appId when not blank, else spring.application.name. */
    static String hostApp(Environment environment) {
        String appId = environment.getProperty("appId");
        return StringUtils.hasText(appId) ? appId : environment.getProperty("spring.application.name");
    }

    public ClassLoader getClassLoader(String appName) {
        return Thread.currentThread().getContextClassLoader();
    }

    @Override
    public void setEnvironment(Environment environment) {
        this.environment = environment;
    }

    @Override
    public void setBeanFactory(BeanFactory beanFactory) {
        this.beanFactory = beanFactory;
    }
}
