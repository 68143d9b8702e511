package com.drarenor.loadbalance.scan.metadata.compress;

import java.util.Arrays;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * One compressed API entry: the type and every path or name that one class serves, registered as
 * the value of one dwapi.N metadata key, "TYPE:path1,path2".
 */
@Getter
@AllArgsConstructor
public class DWAPiMetadata {

    public static final String RESTFULSERVICE = "RESTFULSERVICE";

    public static final String RESTFULSTANDERD = "RESTFULSTANDERD";

    public static final String EAI = "EAI";

    public static final String EAICALLBACK = "EAICALLBACK";

    private final String type;

    private final List<String> paths;

    public String getInstanceApi() {
        return type + ":" + String.join(",", paths);
    }

    public boolean isEai() {
        return EAI.equals(type) || EAICALLBACK.equals(type);
    }

    public static DWAPiMetadata parse(String instanceApi) {
        int colon = instanceApi.indexOf(':');
        return new DWAPiMetadata(instanceApi.substring(0, colon), Arrays.asList(instanceApi.substring(colon + 1).split(",")));
    }
}
