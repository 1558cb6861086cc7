/*
 * Wraps a target object and three reflected methods, and calls each with a String parameter. count
 * unboxes a Long result, load casts its result to the caller's type, and handler passes that
 * parameter plus a data value.
 */
package cn.draleto.jobhelper.model;

import java.lang.reflect.Method;

public class JobProxyHandler {

    private final Object target;
    private final Method countMethod;
    private final Method loadMethod;
    private final Method handlerMethod;

    public JobProxyHandler(Object target, Method countMethod, Method loadMethod, Method handlerMethod) {
        this.target = target;
        this.countMethod = countMethod;
        this.loadMethod = loadMethod;
        this.handlerMethod = handlerMethod;
    }

    public long count(String param) throws Exception {
        // A null result throws NullPointerException when unboxed, and a non-Long result throws
        // ClassCastException.
        return (Long) countMethod.invoke(target, param);
    }

    public <T> T load(String param) throws Exception {
        // Unchecked cast, so a wrong type fails only where the caller uses the result.
        return (T) loadMethod.invoke(target, param);
    }

    public <T> T handler(String param, T data) throws Exception {
        return (T) handlerMethod.invoke(target, param, data);
    }
}
