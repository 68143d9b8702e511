package com.drarenor.loadbalance.multiple.metadata;

import com.drarenor.loadbalance.scan.metadata.ApiMetadata;
import com.drarenor.loadbalance.scan.metadata.compress.DWAPiMetadata;

import java.util.Collection;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * The scanned APIs of one module app, published in the environment under
 * multiple.app.metadata.app..&lt;app name&gt;.
 */
@Getter
@AllArgsConstructor
public class GroupedMetadata {

    public static final String KEY_PREFIX = "multiple.app.metadata.app..";

    private final Collection<ApiMetadata> apiSet;

    private final Collection<DWAPiMetadata> apiSetV2;
}
