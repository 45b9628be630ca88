/*
 * Stand-in for the platform's user service: the user of the current request.
 */
package kd.bos.servicehelper.user;

import kd.bos.context.RequestContext;

public class UserService {

    public long getCurrUserId() {
        return RequestContext.get().getCurrUserId();
    }
}
