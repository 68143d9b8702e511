package com.drarenor.loadbalance.discovery;

import com.drarenor.loadbalance.scan.metadata.ApiMetadata;
import com.drarenor.loadbalance.scan.metadata.compress.DWAPiMetadata;

import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Set;

import lombok.Getter;
import lombok.Setter;
import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Value;

/**
 * What this app registers: the values are bound from the environment when the bean is created,
 * the API sets come from the scanners.
 */
@Getter
public class DWDiscoveryProperties {

    @Value("${appId:#{null}}")
    private String appid;

    @Value("${spring.application.name:}")
    private String springApplicationName;

    @Value("${dwappVersion:}")
    private String appVersion;

    @Value("${dwappDescribe:}")
    private String dwappDescribe;

    @Value("${dwallVersionAble:false}")
    private String allVersionAble;

    @Value("${server.servlet.context-path:}")
    private String contextPath;

    @Value("${spring.cloud.nacos.discovery.port:}")
    private String port;

    @Value("${spring.cloud.nacos.discovery.ip:}")
    private String ip;

    @Value("${spring.cloud.nacos.discovery.watchDelay:}")
    private String watchDelay;

    @Value("${spring.cloud.nacos.discovery.username:#{null}}")
    private String username;

    @Value("${spring.cloud.nacos.discovery.password:#{null}}")
    private String password;

    @Value("${spring.cloud.nacos.discovery.cluster-name:DEFAULT}")
    private String clusterName;

    @Value("${spring.cloud.nacos.discovery.namespace:}")
    private String namespace;

    @Value("${spring.cloud.nacos.discovery.group:DEFAULT_GROUP}")
    private String group;

    @Value("${spring.cloud.nacos.discovery.heart-beat-interval:#{null}}")
    private Integer heartBeatInterval;

    @Value("${spring.cloud.nacos.discovery.heart-beat-timeout:#{null}}")
    private Integer heartBeatTimeout;

    @Value("${spring.cloud.nacos.discovery.ip-delete-timeout:#{null}}")
    private Integer ipDeleteTimeout;

    /** V1 (non-compressed) APIs: one entry a path. */
    @Setter
    private Collection<ApiMetadata> apiSet = new LinkedHashSet<>();

    /** V2 (compressed) APIs: one entry a class. */
    @Setter
    private Collection<DWAPiMetadata> apiSetV2 = new LinkedHashSet<>();

    /** The names of the EAI services and callbacks that this app serves. */
    private final Set<String> eaiApiSet = new LinkedHashSet<>();

    /** The service name registered: appId when not blank, else spring.application.name, up to the first "_". */
    public String getServiceName() {
        return (StringUtils.isNotBlank(appid) ? appid : springApplicationName).split("_")[0];
    }

    public void initEaiApiSet() {
        eaiApiSet.clear();
        for (DWAPiMetadata api : apiSetV2) {
            if (api.isEai()) {
                eaiApiSet.addAll(api.getPaths());
            }
        }
        for (ApiMetadata api : apiSet) {
            if (api.isEai()) {
                eaiApiSet.add(api.getAPIid());
            }
        }
    }
}
