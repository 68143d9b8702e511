package com.drarenor.loadbalance.service;

import java.util.Map;

/**
 * Changes this app's registered instance metadata in Nacos at run time.
 */
public interface UpdateMetadataService {

    /** Adds the entries to the registered metadata, replacing those with the same keys. */
    void updateMetadata(Map<String, String> metadata);
}
