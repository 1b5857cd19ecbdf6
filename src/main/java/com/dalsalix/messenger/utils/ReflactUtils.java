package com.dalsalix.messenger.utils;

import java.lang.reflect.Method;

public class ReflactUtils {

    /**
     * Calls target's method by name; a missing method or a failure in it gives null.
     */
    public static Object reflactInvokeNoException(Object target, String methodName, Class<?>[] types, Object[] args) {
        try {
            // getMethod finds only public methods, inherited ones included. Null types and args
            // both mean none.
            Method method = target.getClass().getMethod(methodName, types == null ? new Class<?>[0] : types);
            return method.invoke(target, args == null ? new Object[0] : args);
        } catch (Exception e) {
            // A null target, a missing method or a throwing one all give null, as does a method
            // that returns null or void.
            return null;
        }
    }
}
