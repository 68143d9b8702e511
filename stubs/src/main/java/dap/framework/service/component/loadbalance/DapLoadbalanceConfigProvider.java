// Stand-in for the platform's config provider: the EAI base path, from the host's settings.
package dap.framework.service.component.loadbalance;

import com.obnenia.component.loadbalance.api.LoadbalanceConfigProvider;

import org.springframework.context.EnvironmentAware;
import org.springframework.core.env.Environment;

public class DapLoadbalanceConfigProvider implements LoadbalanceConfigProvider, EnvironmentAware {

    private Environment environment;

    @Override
    public String getEaiDefaultBasePath() {
        return environment.getProperty("dap.eai.default-base-path", "/eai");
    }

    @Override
    public void setEnvironment(Environment environment) {
        this.environment = environment;
    }
}
