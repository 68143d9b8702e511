/*
 * Holds one API type with one path or name; the match id and the version id both return that path,
 * and no entry is ever versionable.
 */
package com.drarenor.loadbalance.scan.metadata;

import com.drarenor.loadbalance.scan.metadata.compress.DWAPiMetadata;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * One non-compressed API entry: one path or name, registered as api-info.N.api-id.
 */
@Getter
@AllArgsConstructor
public class ApiMetadata {

    private final String type;

    private final String APIid;

    public String getInstanceMatchId() {
        return APIid;
    }

    public Boolean getVersionAble() {
        return false;
    }

    public String getVersionAbleId() {
        return APIid;
    }

    /**
     * True for both EAI and EAI callback entries.
     */
    public boolean isEai() {
        return DWAPiMetadata.EAI.equals(type) || DWAPiMetadata.EAICALLBACK.equals(type);
    }
}
