/*
 * Stand-in for the platform's distributed cache: an in-memory map of maps, a map of keys to
 * values under each type key.
 */
package kd.bos.cache;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class DistributeSessionlessCache {

    /**
     * All entries live only in this process's memory, unlike the platform's distributed cache,
     * which is shared between servers, so nothing put here is seen by another process or outlives
     * this one.
     */
    private final Map<String, Map<String, String>> types = new ConcurrentHashMap<>();

    DistributeSessionlessCache() {
    }

    public String get(String type, String key) {
        Map<String, String> entries = types.get(type);
        return entries == null ? null : entries.get(key);
    }

    public void put(String type, String key, String value) {
        types.computeIfAbsent(type, t -> new ConcurrentHashMap<>()).put(key, value);
    }

    public void remove(String type, String key) {
        Map<String, String> entries = types.get(type);
        if (entries != null) {
            entries.remove(key);
        }
    }

    public void remove(String type) {
        types.remove(type);
    }

    public Map<String, String> getAll(String type) {
        Map<String, String> entries = types.get(type);
        return entries == null ? new HashMap<>() : new HashMap<>(entries);
    }
}
