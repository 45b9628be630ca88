/*
 * Stand-in for the platform's Algo entry point: a named Algo instance, and the lookup of a cached
 * dataset by its id.
 */
package kd.bos.algo;

public final class Algo {

    private final String key;

    private Algo(String key) {
        this.key = key;
    }

    public static Algo create(String key) {
        return new Algo(key);
    }

    public static CachedDataSet getCacheDataSet(String cacheId) {
        return CachedDataSet.get(cacheId);
    }

    @Override
    public String toString() {
        return "Algo(" + key + ")";
    }
}
