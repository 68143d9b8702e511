/*
 * Checks, inside a Spring Boot ApplicationContextRunner, two things the configurations decide:
 * which API metadata the scanners find in the orders module app, and which resource helper becomes
 * the DWResourceHelper bean. Each test runs the same context, sometimes with extra properties or a
 * filtered class loader. It then takes the scanner and helper beans, asks the helper for its
 * target resources with a null argument and hands them to a scanner. scanV2 turns the V2 scanner's
 * results into plain strings so the assertions compare text.
 */
package com.drarenor.loadbalance.autoconfigure;

import static org.assertj.core.api.Assertions.assertThat;

import com.drarenor.app.service.simplified.DWGroupServiceLookupProcessor;
import com.drarenor.loadbalance.scan.DWCommonScanner;
import com.drarenor.loadbalance.scan.candidate.DWGroupResourceHelper;
import com.drarenor.loadbalance.scan.candidate.DWModuleResourceHelper;
import com.drarenor.loadbalance.scan.candidate.DWResourceHelper;
import com.drarenor.loadbalance.scan.metadata.ApiMetadata;
import com.drarenor.loadbalance.scan.metadata.compress.DWAPiMetadata;
import com.drarenor.loadbalance.scan.v2.DWCommonScannerV2;
import com.drarenor.stubs.PlatformBeansAutoConfiguration;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.springframework.boot.autoconfigure.AutoConfigurations;
import org.springframework.boot.test.context.FilteredClassLoader;
import org.springframework.boot.test.context.runner.ApplicationContextRunner;

/** The API types that are scanned and the targets that are scanned, as the configurations join them. */
class DWLoadBalancerScanningAutoConfigurationTest {

    /**
     * PlatformBeansAutoConfiguration supplies the beans the other configurations depend on by
     * name. The flag property turns the starter on. dap.module-apps maps the module app orders to
     * the test package whose Services classes are scanned.
     */
    final ApplicationContextRunner runner = new ApplicationContextRunner()
            .withConfiguration(AutoConfigurations.of(PlatformBeansAutoConfiguration.class, DapLoadbalanceAutoConfiguration.class,
                    GroupResourceHalperAutoConfiguration.class, ModuleResourceHalperAutoConfiguration.class,
                    DWLoadBalancerScanningAutoConfiguration.class))
            .withPropertyValues("drarenor.load.balance.autoCongiguration.flage=true",
                    "dap.module-apps=orders:com.drarenor.loadbalance.testapp.service");

    @Test
    void scansEveryTypeUntilOneIsSwitchedOff() {
        runner.run(context -> {
            List<String> apis = scanV2(context.getBean(DWCommonScannerV2.class), context.getBean(DWResourceHelper.class));
            // The V2 scanner yields one entry per scanned type: the REST service as a
            // RESTFULSTANDERD pattern and the EAI service by its bean-style name.
            assertThat(apis).containsExactlyInAnyOrder("RESTFULSTANDERD:/orderService/**", "EAI:orderEAIService");
            // Without the non-compressed switch, the older DWCommonScanner returns no metadata at
            // all for the same targets.
            assertThat(context.getBean(DWCommonScanner.class).scan(context.getBean(DWResourceHelper.class).getDWTargetResource(null))).isEmpty();
        });
        // dwloadbalance.support.api.EAI=false drops the EAI entry and leaves only the REST
        // pattern.
        runner.withPropertyValues("dwloadbalance.support.api.EAI=false").run(context ->
                assertThat(scanV2(context.getBean(DWCommonScannerV2.class), context.getBean(DWResourceHelper.class)))
                        .containsExactly("RESTFULSTANDERD:/orderService/**"));
    }

    @Test
    void bringsInTheNonCompressedCandidates() {
        runner.withPropertyValues("dwloadbalance.support.api.non-compressed=true").run(context -> {
            DWResourceHelper helper = context.getBean(DWResourceHelper.class);
            // With non-compressed support on, the older scanner finds the same two services, read
            // here through getInstanceMatchId.
            assertThat(context.getBean(DWCommonScanner.class).scan(helper.getDWTargetResource(null)).stream().map(ApiMetadata::getInstanceMatchId))
                    .containsExactlyInAnyOrder("/orderService/**", "orderEAIService");
        });
    }

    @Test
    void takesTheGroupHelperElseTheModuleHelper() {
        // While DWGroupServiceLookupProcessor is on the classpath, the group helper is chosen.
        runner.run(context -> assertThat(context).getBean(DWResourceHelper.class).isInstanceOf(DWGroupResourceHelper.class));
        // Hiding that one class with a FilteredClassLoader makes the configurations fall back to
        // DWModuleResourceHelper.
        runner.withClassLoader(new FilteredClassLoader(DWGroupServiceLookupProcessor.class))
                .run(context -> assertThat(context).getBean(DWResourceHelper.class).isInstanceOf(DWModuleResourceHelper.class));
    }

    /**
     * Maps each DWAPiMetadata to its instance API string, for example "EAI:orderEAIService", and
     * keeps the scanner's order.
     */
    static List<String> scanV2(DWCommonScannerV2 scanner, DWResourceHelper helper) {
        return scanner.scan(helper.getDWTargetResource(null)).stream().map(DWAPiMetadata::getInstanceApi).collect(Collectors.toList());
    }
}
