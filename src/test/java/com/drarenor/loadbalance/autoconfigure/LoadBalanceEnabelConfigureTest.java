/*
 * Checks what LoadBalanceEnabelConfigure writes into its environment when asked for imports. It
 * imports nothing, but sets the discovery switches and the starter flag from dwloadBalanceEnable,
 * and copies the dw-prefixed discovery keys to the Spring Cloud Nacos keys. select builds a
 * MockEnvironment from key/value pairs, runs that step and returns the environment so the tests
 * can read the result.
 */
package com.drarenor.loadbalance.autoconfigure;

import static org.assertj.core.api.Assertions.assertThat;

import org.junit.jupiter.api.Test;
import org.springframework.mock.env.MockEnvironment;

/** The switch that turns discovery and the starter on or off. */
class LoadBalanceEnabelConfigureTest {

    /**
     * Properties come as alternating key, value arguments, so the count must be even or the last
     * key has no value to read.
     */
    static MockEnvironment select(String... properties) {
        MockEnvironment environment = new MockEnvironment();
        for (int i = 0; i < properties.length; i += 2) {
            environment.setProperty(properties[i], properties[i + 1]);
        }
        LoadBalanceEnabelConfigure configure = new LoadBalanceEnabelConfigure();
        configure.setEnvironment(environment);
        // selectImports must give an empty array; its whole effect shows as properties written
        // into the environment.
        assertThat(configure.selectImports(null)).isEmpty();
        return environment;
    }

    @Test
    void turnsDiscoveryAndTheStarterOnAndMapsTheDwKeys() {
        // Upper-case TRUE counts as on. A blank dwdiscoveryPassword next to an existing Nacos
        // password leaves that password as it was. spring.cloud.discovery.enabled=false, set
        // beforehand, is overwritten.
        MockEnvironment environment = select("dwloadBalanceEnable", "TRUE", "dwdiscoveryServer", "127.0.0.1:8848",
                "dwdiscoveryWatchDelay", "3000", "dwdiscoveryUsername", "nacos", "dwdiscoveryPassword", " ",
                "spring.cloud.nacos.discovery.password", "kept", "spring.cloud.discovery.enabled", "false");
        assertThat(environment.getProperty("spring.cloud.nacos.discovery.server-addr")).isEqualTo("127.0.0.1:8848");
        assertThat(environment.getProperty("spring.cloud.nacos.discovery.watchDelay")).isEqualTo("3000");
        assertThat(environment.getProperty("spring.cloud.nacos.discovery.username")).isEqualTo("nacos");
        assertThat(environment.getProperty("spring.cloud.nacos.discovery.password")).isEqualTo("kept");
        // Discovery is switched on even though the environment had it set to false.
        assertThat(environment.getProperty("spring.cloud.discovery.enabled")).isEqualTo("true");
        assertThat(environment.getProperty("spring.cloud.nacos.discovery.enabled")).isEqualTo("true");
        assertThat(environment.getProperty("drarenor.load.balance.autoCongiguration.flage")).isEqualTo("true");
    }

    @Test
    void turnsThemOffForAnyOtherValue() {
        // A missing switch and a value other than true, such as yes, both turn all three flags
        // off.
        for (MockEnvironment environment : new MockEnvironment[] { select(), select("dwloadBalanceEnable", "yes") }) {
            assertThat(environment.getProperty("spring.cloud.discovery.enabled")).isEqualTo("false");
            assertThat(environment.getProperty("spring.cloud.nacos.discovery.enabled")).isEqualTo("false");
            assertThat(environment.getProperty("drarenor.load.balance.autoCongiguration.flage")).isEqualTo("false");
        }
    }

    @Test
    void leavesOnlyTheStarterOnInMultipleAppMode() {
        // dap.multiple-app-env set to True keeps both discovery flags off, while the starter flag
        // still follows dwloadBalanceEnable.
        MockEnvironment environment = select("dwloadBalanceEnable", "true", "dap.multiple-app-env", "True");
        assertThat(environment.getProperty("spring.cloud.discovery.enabled")).isEqualTo("false");
        assertThat(environment.getProperty("spring.cloud.nacos.discovery.enabled")).isEqualTo("false");
        assertThat(environment.getProperty("drarenor.load.balance.autoCongiguration.flage")).isEqualTo("true");
    }
}
