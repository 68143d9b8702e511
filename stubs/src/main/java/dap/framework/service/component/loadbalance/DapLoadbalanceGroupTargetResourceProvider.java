// Stand-in for the platform's group target provider: the apps of the host's settings.
package dap.framework.service.component.loadbalance;

import com.obnenia.component.loadbalance.api.LoadbalanceGroupTargetResourceProvider;

public class DapLoadbalanceGroupTargetResourceProvider extends DapLoadbalanceTargetResourceProvider
        implements LoadbalanceGroupTargetResourceProvider {
}
