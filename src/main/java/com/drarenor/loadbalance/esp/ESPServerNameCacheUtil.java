package com.drarenor.loadbalance.esp;

import com.github.benmanes.caffeine.cache.Cache;
import com.github.benmanes.caffeine.cache.Caffeine;

import java.util.concurrent.TimeUnit;

import lombok.Getter;

/**
 * The ESP server-name caches: anonymous product names, registered and unregistered server names.
 * The routes keep the host names that are no registered service in the unregistered cache.
 */
public class ESPServerNameCacheUtil {

    @Getter
    private static Cache<String, String> anonymousCache;

    @Getter
    private static Cache<String, String> regiestedCache;

    @Getter
    private static Cache<String, String> unRegiestedCache;

    public static void initAnonymousCache(int initial, long max, long millis) {
        anonymousCache = build(initial, max, millis);
    }

    public static void initRegiestedCache(int initial, long max, long millis) {
        regiestedCache = build(initial, max, millis);
    }

    public static void initUnRegiestedCache(int initial, long max, long millis) {
        unRegiestedCache = build(initial, max, millis);
    }

    private static Cache<String, String> build(int initial, long max, long millis) {
        return Caffeine.newBuilder().initialCapacity(initial).maximumSize(max)
                .expireAfterWrite(millis, TimeUnit.MILLISECONDS).build();
    }
}
