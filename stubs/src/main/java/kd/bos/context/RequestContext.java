// Stand-in for the host platform (kd.bos): the signed-in user; there is no sign-in here, so the user
// is always the one with id 1.
package kd.bos.context;

public final class RequestContext {

    private static final RequestContext CONTEXT = new RequestContext();

    public static RequestContext get() {
        return CONTEXT;
    }

    public long getCurrUserId() {
        return 1L;
    }
}
