/*
 * Stand-in for the platform's Algo cache hint: how long a cached dataset lives, in milliseconds.
 */
package kd.bos.algo;

public final class CacheHint {

    private long timeout;

    public void setTimeout(long timeout) {
        this.timeout = timeout;
    }

    public long getTimeout() {
        return timeout;
    }
}
