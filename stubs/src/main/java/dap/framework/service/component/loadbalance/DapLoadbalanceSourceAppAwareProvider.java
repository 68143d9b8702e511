// Stand-in for the platform's source-app provider: the module app of dap.module-apps whose
// package holds the nearest calling class on the stack; the first app when none does, and without
// dap.module-apps the host's one app, named by appId or spring.application.name.
package dap.framework.service.component.loadbalance;

import com.obnenia.component.loadbalance.api.LoadbalanceSourceAppAwareProvider;

import java.util.Optional;

import org.springframework.context.EnvironmentAware;
import org.springframework.core.env.Environment;

public class DapLoadbalanceSourceAppAwareProvider implements LoadbalanceSourceAppAwareProvider, EnvironmentAware {

    private Environment environment;

    @Override
    public String getSourceApp() {
        String[] apps = environment.getProperty("dap.module-apps", "").split(",");
        Optional<String> caller = StackWalker.getInstance().walk(frames -> frames
                .map(frame -> frame.getClassName())
                .map(className -> appOf(apps, className))
                .filter(app -> app != null)
                .findFirst());
        return caller.orElse(apps[0].isBlank() ? DapLoadbalanceTargetResourceProvider.hostApp(environment) : apps[0].split(":")[0].trim());
    }

    private String appOf(String[] apps, String className) {
        for (String app : apps) {
            String[] nameAndPackage = app.trim().split(":");
            if (nameAndPackage.length == 2 && className.startsWith(nameAndPackage[1].trim() + ".")) {
                return nameAndPackage[0].trim();
            }
        }
        return null;
    }

    @Override
    public void setEnvironment(Environment environment) {
        this.environment = environment;
    }
}
