// Stand-in for the absent platform: the current request's user and language.
package kd.bos.context;

import kd.bos.lang.Lang;

public class RequestContext {

    private static final RequestContext DEFAULT = new RequestContext();
    private static final ThreadLocal<RequestContext> CURRENT = new ThreadLocal<>();

    private long currUserId;
    private Lang lang = Lang.zh_CN;

    /** The context set for this thread, else the global default one. */
    public static RequestContext get() {
        RequestContext ctx = CURRENT.get();
        return ctx != null ? ctx : DEFAULT;
    }

    /** Sets this thread's context; null falls back to the global default. */
    public static void set(RequestContext ctx) {
        if (ctx == null) {
            CURRENT.remove();
        } else {
            CURRENT.set(ctx);
        }
    }

    public long getCurrUserId() {
        return currUserId;
    }

    public void setCurrUserId(long currUserId) {
        this.currUserId = currUserId;
    }

    public String getUserId() {
        return String.valueOf(currUserId);
    }

    public Lang getLang() {
        return lang;
    }

    public void setLang(Lang lang) {
        this.lang = lang;
    }
}
