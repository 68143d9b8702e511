/*
 * Builds the EAI settings bean that registration reads and also supplies a ServiceMetadataListener
 * bean. The REST path and the callback path come from environment properties, and the base path
 * falls back to LoadbalanceConfigProvider. Retry settings are copied as raw strings.
 */
package com.drarenor.loadbalance.autoconfigure;

import com.obnenia.component.loadbalance.api.LoadbalanceConfigProvider;
import com.drarenor.loadbalance.esp.DWEAIPropertiesBean;
import com.drarenor.loadbalance.esp.ServiceMetadataListener;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.DependsOn;
import org.springframework.core.env.Environment;

@ConditionalOnProperty(name = "drarenor.load.balance.autoCongiguration.flage",
                        matchIfMissing = false)
@DependsOn({"loadbalanceClassLoaderProvider",
            "loadbalanceConfigProvider",
            "loadbalanceGroupTargetResourceProvider",
            "loadbalanceModuleTargetResourceProvider",
            "loadbalanceSourceAppAwareProvider",
            "dw-spring-context-utils",
            "dw-json-config"})
public class ESPPropertiesAutoConfiguration {

    private Log log = LogFactory.getLog(ESPPropertiesAutoConfiguration.class);


    @Bean
    DWEAIPropertiesBean dweaiPropertiesBean(Environment env, LoadbalanceConfigProvider loadbalanceConfigProvider){


        DWEAIPropertiesBean dweaiPropertiesBean = new DWEAIPropertiesBean();
        // The value is trimmed. An unreplaced "@eaiRestfulUrl@" placeholder counts as unset, and
        // unset or empty falls back to the provider's default base path.
        String customBasePath = env.getProperty("eaiRestfulUrl");
        if (customBasePath != null) {
            customBasePath = customBasePath.trim();
        }
        if ("@eaiRestfulUrl@".equals(customBasePath)) {
            customBasePath = null;
        }
        if (customBasePath == null || customBasePath.length() == 0) {
            customBasePath = loadbalanceConfigProvider.getEaiDefaultBasePath();
        }

        // Same trimming and placeholder handling as the base path, but there is no fallback value.
        String customId = env.getProperty("eaiRestfulCustomId");
        if (customId != null) {
            customId = customId.trim();
        }
        if ("@eaiRestfulCustomId@".equals(customId)) {
            customId = null;
        }

        String eaiPath = null;
        String eaiCallbackPath = null;
        // With base "/eai" and id "crm", the paths are "/eai/crm" and "/eai/crm/callback". Without
        // an id, they are "/eai" and "/eai/callback".
        if (customId != null && customId.length() > 0) {
            // customId
            eaiPath = customBasePath + "/" + customId;
            eaiCallbackPath =
                customBasePath + "/" + customId + "/callback";
        } else {
            // defaultId
            eaiPath = customBasePath;
            eaiCallbackPath = customBasePath + "/callback";
        }



        // The "" defaults fail the isNumeric check in registerEAI, so unset retry values are not
        // published.
        dweaiPropertiesBean.setHostRetryTimes(env.getProperty("eaiHostRetrytimes",""));
        dweaiPropertiesBean.setHostRetryInterval(env.getProperty("eaiHostRetryinterval",""));
        dweaiPropertiesBean.setRestfulServicePath(eaiPath);
        dweaiPropertiesBean.setRestfulServiceCallbackPath(eaiCallbackPath);
        return dweaiPropertiesBean;


    }


    @Bean
    public ServiceMetadataListener serviceMetadataListener(){
        return new ServiceMetadataListener();
    }



}
