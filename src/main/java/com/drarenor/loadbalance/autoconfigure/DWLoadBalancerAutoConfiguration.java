/*
 * Sets up service registration on top of Spring Cloud Alibaba's Nacos discovery. API metadata is
 * scanned once into a DWDiscoveryProperties bean. A NacosRegistrationCustomizer later copies those
 * settings into the Nacos discovery properties and the instance metadata at registration time. Two
 * nested configurations read the Nacos client's internal naming proxy by reflection, each active
 * only when its proxy class is on the classpath. DWNamingClientProxy wraps whichever server
 * wrapper exists and is shared by the registration listener and the metadata reactor. Nothing here
 * is created unless the flag property is present and not "false", and the beans named in
 * @DependsOn are created first.
 */
package com.drarenor.loadbalance.autoconfigure;

import com.alibaba.cloud.nacos.NacosDiscoveryProperties;
import com.alibaba.cloud.nacos.NacosServiceManager;
import com.alibaba.cloud.nacos.registry.NacosRegistrationCustomizer;
import com.alibaba.nacos.api.naming.NamingService;
import com.alibaba.nacos.client.naming.net.NamingProxy;
import com.alibaba.nacos.client.naming.remote.NamingClientProxy;
import com.alibaba.nacos.client.naming.remote.http.NamingHttpClientProxy;
import com.obnenia.component.loadbalance.api.DWNamingClientProxy;
import com.drarenor.loadbalance.client.autoconfigure.DWClientLoadBalancerAutoConfiguration;
import com.drarenor.loadbalance.client.naming.DWNamingServerV1;
import com.drarenor.loadbalance.client.naming.DWNamingServerV2;
import com.drarenor.loadbalance.client.naming.DefaultNamingClientProxy;
import com.drarenor.loadbalance.discovery.DWDiscoveryProperties;
import com.drarenor.loadbalance.esp.DWEAIPropertiesBean;
import com.drarenor.loadbalance.event.RegestionApplicationListener;
import com.drarenor.loadbalance.multiple.annotation.ConditionalOnNotMultiple;
import com.drarenor.loadbalance.scan.DWCommonScanner;
import com.drarenor.loadbalance.scan.candidate.DWResourceHelper;
import com.drarenor.loadbalance.scan.candidate.DWTargetResource;
import com.drarenor.loadbalance.scan.metadata.compress.DWAPiMetadata;
import com.drarenor.loadbalance.scan.v2.DWCommonScannerV2;
import com.drarenor.loadbalance.service.ApiIndexV2;
import com.drarenor.loadbalance.util.DWInstanceUtils;
import com.drarenor.loadbalance.watch.NacosServerListWatcher;
import com.drarenor.loadbalance.watch.ServiceMetadataReactor;

import java.lang.reflect.Field;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.beans.factory.ObjectProvider;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.autoconfigure.AutoConfigureAfter;
import org.springframework.boot.autoconfigure.condition.ConditionalOnClass;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.DependsOn;
import org.springframework.core.env.Environment;

@Configuration
@AutoConfigureAfter(DWClientLoadBalancerAutoConfiguration.class)
@ConditionalOnProperty(name = "drarenor.load.balance.autoCongiguration.flage",
                        matchIfMissing = false)
@ConditionalOnNotMultiple
@DependsOn({"loadbalanceClassLoaderProvider",
            "loadbalanceConfigProvider",
            "loadbalanceGroupTargetResourceProvider",
            "loadbalanceModuleTargetResourceProvider",
            "loadbalanceSourceAppAwareProvider",
            "dw-spring-context-utils",
            "dw-json-config"})
public class DWLoadBalancerAutoConfiguration {

    private static Log log = LogFactory.getLog(DWLoadBalancerAutoConfiguration.class);

    @Value("${dwloadbalance.support.api.non-compressed:false}")
    private boolean supportV1;

    // Builds the discovery properties once at startup. The resource helper resolves the target
    // resources from the environment, and the V2 scanner turns them into the API set.
    // initEaiApiSet runs only after that set has been stored.
    @Bean
    DWDiscoveryProperties dwDiscoveryProperties(Environment environment,
                                                DWCommonScanner dwCommonScanner, DWCommonScannerV2 dwCommonScannerV2,
                                                DWResourceHelper resourceHelper) throws Exception {
        List<DWTargetResource> dwTargetResourceList = resourceHelper.getDWTargetResource(environment);

        DWDiscoveryProperties dwDiscoveryProperties = new DWDiscoveryProperties();

        dwDiscoveryProperties.setApiSetV2(dwCommonScannerV2.scan(dwTargetResourceList));
        dwDiscoveryProperties.initEaiApiSet();
        return dwDiscoveryProperties;
    }



    @Bean
    public NacosServerListWatcher nacosServerListWatcher(Environment environment, NacosServiceManager nacosServiceManager, NacosDiscoveryProperties nacosDiscoveryProperties) {
        return new NacosServerListWatcher(nacosServiceManager,nacosDiscoveryProperties);
    }



    // The returned lambda does not run when the bean is created; the framework calls it when the
    // instance registers. The debug line above runs once, at bean creation, while the body below
    // runs for each registration it is applied to.
    @Bean
    public NacosRegistrationCustomizer nacosRegistrationCustomizer(DWDiscoveryProperties dwDiscoveryProperties,
                                                                              ObjectProvider<DWEAIPropertiesBean> eaiPropertiesProvider, Environment environment) {
        log.debug("DWDiscoveryProperties:" + dwDiscoveryProperties
                + " Environment properties name:dwallVersionAble  , value:"
                + environment.getProperty("dwallVersionAble"));

        return nacosRegistration -> {
            //重新获取 metaData 修改
            Map<String, String> metadata = nacosRegistration.getMetadata();


            // The service name, port, IP and other settings are written into the registration's
            // own discovery properties before the instance is registered, so the registry sees
            // these values instead of the framework's.
            resetDiscoverProperty(nacosRegistration.getNacosDiscoveryProperties(),dwDiscoveryProperties);

            Iterator<DWAPiMetadata> apiIterator = dwDiscoveryProperties.getApiSetV2().iterator();
            //添加 api元数据
            while (apiIterator.hasNext()) {
                DWAPiMetadata api = apiIterator.next();
                // Keys come from a process-wide counter that is never reset here, so every API
                // gets a distinct key. For example, with the counter at 5 and two APIs, the keys
                // are dwapi.5 and dwapi.6, and the counter is left at 7. The numbering follows the
                // set's iteration order.
                metadata.put("dwapi." + ApiIndexV2.apiIndexV2.getAndIncrement(), api.getInstanceApi());
            }

            String appImageName = System.getenv("APPIMAGENAME");
            String appImageMode = System.getenv("STATEMODE");
            // 容器弹性扩充模式添加镜像信息
            if (StringUtils.isNotBlank(appImageName) && StringUtils.isNotBlank(appImageMode)) {
                metadata.put("APPIMAGENAME", appImageName);
                metadata.put("STATEMODE", appImageMode);
            }

            //注册EAI Api
            registerEAI(metadata, eaiPropertiesProvider);

            // A null, empty or whitespace-only app version is published as "default".
            metadata.put("version",
                    StringUtils.isNotBlank(dwDiscoveryProperties.getAppVersion())
                            ? dwDiscoveryProperties.getAppVersion()
                            : "default");
            metadata.put("describe", dwDiscoveryProperties.getDwappDescribe());


            // First tries Implementation-Version from the jar manifest of this class's package,
            // which is null when there is no manifest entry. It then falls back to the
            // loadbalance_version property. If both are blank, the exception aborts the
            // registration.
            String loadbalanceVersion = DWLoadBalancerAutoConfiguration.class.getPackage().getImplementationVersion();
            if (StringUtils.isBlank(loadbalanceVersion)) {

                loadbalanceVersion = environment.getProperty("loadbalance_version");
                if (StringUtils.isBlank(loadbalanceVersion)) {
                    throw new RuntimeException("can't get loadbalance version please check and specify loadbalance version");
                }
            }
            // The resolved version is published both to this static field and to the metadata
            // below.
            DWInstanceUtils.CURRENT_VERSION = loadbalanceVersion;
            metadata.put("loadbalance_version", loadbalanceVersion);
            metadata.put("server_context_path", dwDiscoveryProperties.getContextPath());
            metadata.put("supportApiCompress","true");


        };
    }

    // Port and watch delay are applied only when StringUtils.isNumeric accepts them. That check
    // rejects null, "", "-1" and "8.0", so those values keep the framework's setting. The IP is
    // applied only when non-blank. Every later field is copied unconditionally, null included.
    private void resetDiscoverProperty(NacosDiscoveryProperties nacosDiscoveryProperties, DWDiscoveryProperties dwDiscoveryProperties){
        // appid wins whenever it is non-blank. Only the part before the first
        // "_" is kept, so "order_v2_x" registers as "order".
        nacosDiscoveryProperties.setService(dwDiscoveryProperties.getServiceName());



        if (StringUtils.isNumeric(dwDiscoveryProperties.getPort())) {
            // isNumeric accepts any run of digits, so a value beyond int range such as
            // "99999999999" passes the check and then makes Integer.valueOf throw
            // NumberFormatException.
            nacosDiscoveryProperties.setPort(Integer.valueOf(dwDiscoveryProperties.getPort()));
        }

        if (StringUtils.isNotBlank(dwDiscoveryProperties.getIp())) {
            nacosDiscoveryProperties.setIp(dwDiscoveryProperties.getIp());
        }

        if (StringUtils.isNumeric(dwDiscoveryProperties.getWatchDelay())) {
            nacosDiscoveryProperties.setWatchDelay(Long.valueOf(dwDiscoveryProperties.getWatchDelay()));
        }
        nacosDiscoveryProperties.setUsername(dwDiscoveryProperties.getUsername());
        nacosDiscoveryProperties.setPassword(dwDiscoveryProperties.getPassword());
        nacosDiscoveryProperties.setClusterName(dwDiscoveryProperties.getClusterName());
        nacosDiscoveryProperties.setNamespace(dwDiscoveryProperties.getNamespace());
        nacosDiscoveryProperties.setGroup(dwDiscoveryProperties.getGroup());
        nacosDiscoveryProperties.setHeartBeatInterval(dwDiscoveryProperties.getHeartBeatInterval());
        nacosDiscoveryProperties.setHeartBeatTimeout(dwDiscoveryProperties.getHeartBeatTimeout());
        nacosDiscoveryProperties.setIpDeleteTimeout(dwDiscoveryProperties.getIpDeleteTimeout());

    }

    // Does nothing when no DWEAIPropertiesBean exists. Retry settings are added only when they are
    // all digits, so the "" default from ESPPropertiesAutoConfiguration leaves them out. Paths are
    // added only when non-blank.
    public void registerEAI(Map<String, String> metadata,ObjectProvider<DWEAIPropertiesBean> eaiPropertiesProvider) {

        DWEAIPropertiesBean eaiProperties = eaiPropertiesProvider.getIfAvailable();
        if (null != eaiProperties) {
            if (StringUtils.isNumeric(eaiProperties.getHostRetryInterval())) {
                metadata.put("eai.hostRetryInterval", eaiProperties.getHostRetryInterval());
            }
            if (StringUtils.isNumeric(eaiProperties.getHostRetryTimes())) {
                metadata.put("eai.hostRetryTimes", eaiProperties.getHostRetryTimes());
            }
            if (StringUtils.isNotBlank(eaiProperties.getRestfulServicePath())) {
                metadata.put("eai.restfulPath", eaiProperties.getRestfulServicePath());
            }
            if (StringUtils.isNotBlank(eaiProperties.getRestfulServiceCallbackPath())) {
                metadata.put("eai.callbackPath", eaiProperties.getRestfulServiceCallbackPath());
            }
        }
    }


    @Bean
    RegestionApplicationListener regestionApplicationListener(DWDiscoveryProperties dwDiscoveryProperties,
                                                                               DWNamingClientProxy dwNamingClientProxy) {
        return new RegestionApplicationListener(dwDiscoveryProperties,dwNamingClientProxy);
    }


    // Active only when NamingProxy is on the classpath. This and NacosV2Configuration check
    // different classes, so either one, both or neither may apply.
    @Configuration(proxyBeanMethods = false)
    @ConditionalOnClass(name = {
        "com.alibaba.nacos.client.naming.net.NamingProxy"
    })
    public static class NacosV1Configuration{

        @Bean
        NamingProxy namingProxy1(NacosServiceManager nacosServiceManager,NacosDiscoveryProperties nacosDiscoveryProperties) throws NoSuchFieldException, IllegalAccessException {

            // The naming service is looked up with the same Nacos properties that discovery uses,
            // so the proxy read below belongs to the client doing the registration.
            NamingService namingService = nacosServiceManager.getNamingService(nacosDiscoveryProperties.getNacosProperties());

            // getDeclaredField searches only the concrete class, not its superclasses. If that
            // class has no field named "serverProxy", NoSuchFieldException fails context startup.
            Field serverProxyField = namingService.getClass().getDeclaredField("serverProxy");

            // Needed to read a non-public field; without it, get throws IllegalAccessException.
            serverProxyField.setAccessible(true);

            return (NamingProxy)serverProxyField.get(namingService);
        }


        @Bean
        DWNamingServerV1 dwNamingServerV1(NamingProxy namingProxy) {
            return new DWNamingServerV1(namingProxy);
        }
    }


    // Active only when NamingHttpClientProxy is on the classpath. Its bean is named namingProxy,
    // distinct from namingProxy1, so both nested configurations can contribute beans at once.
    @Configuration(proxyBeanMethods = false)
    @ConditionalOnClass(name = {
        "com.alibaba.nacos.client.naming.remote.http.NamingHttpClientProxy"
    })
    public static class NacosV2Configuration{
        @Bean
        DWNamingServerV2 dwNamingServerV2(NamingHttpClientProxy httpClientProxy) {
            return new DWNamingServerV2(httpClientProxy);
        }


        // Two reflective hops: the naming service's "clientProxy" field, then the
        // "httpClientProxy" field declared on that proxy's concrete class. A missing field at
        // either step throws NoSuchFieldException and fails startup.
        @Bean
        NamingHttpClientProxy namingProxy(NacosServiceManager nacosServiceManager,NacosDiscoveryProperties nacosDiscoveryProperties) throws NoSuchFieldException, IllegalAccessException {

            NamingService namingService = nacosServiceManager.getNamingService(nacosDiscoveryProperties.getNacosProperties());

            Field serverProxyField = namingService.getClass().getDeclaredField("clientProxy");

            serverProxyField.setAccessible(true);

            NamingClientProxy namingClientProxy = (NamingClientProxy)serverProxyField.get(namingService);

            Field httpClientProxyField = namingClientProxy.getClass().getDeclaredField("httpClientProxy");

            httpClientProxyField.setAccessible(true);

            return (NamingHttpClientProxy)httpClientProxyField.get(namingClientProxy);
        }
    }


    // getIfAvailable yields null for any server wrapper whose nested configuration was skipped, so
    // DefaultNamingClientProxy may receive null for one or both arguments.
    @Bean
    DWNamingClientProxy dwNamingClientProxy(ObjectProvider<DWNamingServerV1> nameServerV1, ObjectProvider<DWNamingServerV2> nameServerV2) {
        return new DefaultNamingClientProxy(nameServerV1.getIfAvailable(),nameServerV2.getIfAvailable());
    }


    @Bean
    ServiceMetadataReactor serviceMetadataReactor(DWDiscoveryProperties dwDiscoveryProperties, DWNamingClientProxy dwNamingClientProxy){
        return new ServiceMetadataReactor(dwDiscoveryProperties,dwNamingClientProxy);
    }

}
