package com.drarenor.loadbalance.properties.cache;

import lombok.Getter;

/**
 * Sizes of the ESP server-name caches: initial capacity, maximum size and time to live in millis.
 */
@Getter
public class DWCacheProperties {

    private int mdc_prod_name_cache_inital = 16;

    private long mdc_prod_name_cache_max = 1000;

    private long mdc_prod_name_cache_millis = 60000;

    private int eai_registed_cache_inital = 16;

    private long eai_registed_cache_max = 1000;

    private long eai_registed_cache_millis = 60000;

    private int eai_unregisted_cache_inital = 16;

    private long eai_unregisted_cache_max = 1000;

    private long eai_unregisted_cache_millis = 60000;

    private boolean anonymousCache = true;
}
