/*
 * Registers the API-candidate beans, which decide what kinds of endpoints get scanned, and the two
 * scanners that consume them. Each candidate is gated on the flag property and a
 * ConditionalOnDWAPi value, and some also need framework classes on the classpath. The non-V2
 * candidates additionally need dwloadbalance.support.api.non-compressed. Each scanner receives
 * every bean of its candidate type, so adding or removing a candidate bean changes what is scanned
 * without editing the scanners.
 */
package com.drarenor.loadbalance.autoconfigure;

import com.drarenor.app.service.restful.DWRestfulService;
import com.drarenor.loadbalance.condition.ConditionalOnDWAPi;
import com.drarenor.loadbalance.scan.DWCommonScanner;
import com.drarenor.loadbalance.scan.candidate.DWEAIApiCandidate;
import com.drarenor.loadbalance.scan.candidate.DWResourceHelper;
import com.drarenor.loadbalance.scan.candidate.DWRestfulApiCandidate;
import com.drarenor.loadbalance.scan.candidate.DWStandardApiCandidate;
import com.drarenor.loadbalance.scan.candidate.VersionApiCandidate;
import com.drarenor.loadbalance.scan.candidate.v2.DWApiCandidate;
import com.drarenor.loadbalance.scan.candidate.v2.DWEAIApiCandidateV2;
import com.drarenor.loadbalance.scan.candidate.v2.DWEAICallbackApiCandidateV2;
import com.drarenor.loadbalance.scan.candidate.v2.DWRestfulApiCandidateV2;
import com.drarenor.loadbalance.scan.candidate.v2.DWStandardApiCandidateV2;
import com.drarenor.loadbalance.scan.v2.DWCommonScannerV2;

import java.util.List;

import org.springframework.beans.factory.ObjectProvider;
import org.springframework.boot.autoconfigure.condition.ConditionalOnClass;
import org.springframework.boot.autoconfigure.condition.ConditionalOnExpression;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.DependsOn;
import org.springframework.core.env.Environment;

@Configuration
@ConditionalOnProperty(name = "drarenor.load.balance.autoCongiguration.flage",
                        matchIfMissing = false)
//DependsOn 中列出的 bean 创建完成后，本配置中的 bean 才会开始创建
@DependsOn({"loadbalanceClassLoaderProvider",
            "loadbalanceConfigProvider",
            "loadbalanceGroupTargetResourceProvider",
            "loadbalanceModuleTargetResourceProvider",
            "loadbalanceSourceAppAwareProvider",
            "dw-spring-context-utils",
            "dw-json-config"})
public class DWLoadBalancerScanningAutoConfiguration {


    // A name-only @ConditionalOnProperty matches when the property is present and not "false".
    // When the property is absent, this non-compressed candidate is skipped.
    @Bean
    @ConditionalOnProperty(name = "dwloadbalance.support.api.non-compressed")
    @ConditionalOnDWAPi(value = "DWRESTFULSERVICE")
    DWRestfulApiCandidate dwRestfulApiCandidate() {
        return new DWRestfulApiCandidate();
    }


    @Bean
    @ConditionalOnDWAPi(value = "DWRESTFULSERVICE")
    DWRestfulApiCandidateV2 dwRestfulApiCandidateV2() {
        return new DWRestfulApiCandidateV2();
    }


    @Bean
    @ConditionalOnClass(value = DWRestfulService.class)
    @ConditionalOnProperty(name = "dwloadbalance.support.api.non-compressed")
    @ConditionalOnDWAPi(value = "DWRESTFULSTANDERD")
    DWStandardApiCandidate dwStandardApiCandidate() {
        return new DWStandardApiCandidate();
    }


    @Bean
    @ConditionalOnClass(value = DWRestfulService.class)
    @ConditionalOnDWAPi(value = "DWRESTFULSTANDERD")
    DWStandardApiCandidateV2 dwStandardApiCandidateV2() {
        return new DWStandardApiCandidateV2();
    }


    // The expression uses defaults of true for esp.register.enable and false for the
    // non-compressed switch. This candidate therefore stays off unless the non-compressed switch
    // is set to true and registration is not disabled.
    @Bean
    @ConditionalOnClass(name = {
        "com.drarenor.app.service.eai.EAIService",
        "com.drarenor.app.service.eai.EAICallback"
    })
    @ConditionalOnExpression("${esp.register.enable:true} && ${dwloadbalance.support.api.non-compressed:false}")
    @ConditionalOnDWAPi(value = "EAI")
    DWEAIApiCandidate dweaiApiCandidate() {
        return new DWEAIApiCandidate();
    }


    // Matches when esp.register.enable is "true" or absent; any other value, such as "false",
    // skips it. Both EAI classes must be present.
    @Bean
    @ConditionalOnClass(name = {
        "com.drarenor.app.service.eai.EAIService",
        "com.drarenor.app.service.eai.EAICallback"
    })
    @ConditionalOnProperty(value = "esp.register.enable", havingValue = "true", matchIfMissing = true)
    @ConditionalOnDWAPi(value = "EAI")
    DWEAIApiCandidateV2 dweaiApiCandidateV2() {
        return new DWEAIApiCandidateV2();
    }

    // Has the same conditions as the EAI V2 candidate, so the service and callback candidates are
    // always registered together or not at all.
    @Bean
    @ConditionalOnClass(name = {
        "com.drarenor.app.service.eai.EAIService",
        "com.drarenor.app.service.eai.EAICallback"
    })
    @ConditionalOnProperty(value = "esp.register.enable", havingValue = "true", matchIfMissing = true)
    @ConditionalOnDWAPi(value = "EAI")
    DWEAICallbackApiCandidateV2 dweaiCallbackApiCandidateV2() {
        return new DWEAICallbackApiCandidateV2();
    }


    // The provider yields all VersionApiCandidate beans registered above, which are the non-V2
    // candidates.
    @Bean
    DWCommonScanner dwCommonScanner(Environment environment,
                                    ObjectProvider<List<VersionApiCandidate>> apiCandidatesProvider,
                                    DWResourceHelper dwResourceHelper) {

        List<VersionApiCandidate> apiCandidates = apiCandidatesProvider.getIfAvailable();
        return new DWCommonScanner(environment,apiCandidates,dwResourceHelper);
    }


    // Collects the V2 candidates. This is the scanner that dwDiscoveryProperties uses to build the
    // API set.
    @Bean
    DWCommonScannerV2 dwCommonScannerV2(ObjectProvider<List<DWApiCandidate>> apiCandidatesProvider) {
        List<DWApiCandidate> apiCandidates = apiCandidatesProvider.getIfAvailable();
        return new DWCommonScannerV2(apiCandidates);
    }


}
