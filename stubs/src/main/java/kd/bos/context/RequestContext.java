/*
 * Stand-in for the platform's request context: the current user, held per thread. The script host
 * sets it; ThreadLifeCycleManager carries it to executor threads.
 */
package kd.bos.context;

public final class RequestContext {

    private static final ThreadLocal<RequestContext> CURRENT = new ThreadLocal<>();

    private final long currUserId;

    public RequestContext(long currUserId) {
        this.currUserId = currUserId;
    }

    public static RequestContext get() {
        return CURRENT.get();
    }

    public static void set(RequestContext context) {
        CURRENT.set(context);
    }

    public long getCurrUserId() {
        return currUserId;
    }
}
