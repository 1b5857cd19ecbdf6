package com.dalsalix.messenger.utils;

import java.lang.reflect.Method;

public class ReflactUtils {

    /**
     * Calls the public method of that name and parameter types on target; a method the object
     * lacks, or one that throws, gives null instead of an exception.
     */
    public static Object reflactInvokeNoException(Object target, String methodName, Class<?>[] parameterTypes,
                                                  Object[] args) {
        try {
            Method method = target.getClass().getMethod(methodName, parameterTypes);
            return method.invoke(target, args);
        } catch (Exception e) {
            return null;
        }
    }
}
