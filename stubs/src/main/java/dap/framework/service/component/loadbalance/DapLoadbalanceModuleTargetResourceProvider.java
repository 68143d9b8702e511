// Stand-in for the platform's module target provider: the apps of the host's settings.
package dap.framework.service.component.loadbalance;

import com.obnenia.component.loadbalance.api.LoadbalanceModuleTargetResourceProvider;

public class DapLoadbalanceModuleTargetResourceProvider extends DapLoadbalanceTargetResourceProvider
        implements LoadbalanceModuleTargetResourceProvider {
}
