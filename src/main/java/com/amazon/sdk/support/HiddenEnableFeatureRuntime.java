package com.amazon.sdk.support;

import android.content.Context;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * Invokes the enable feature runtime through reflection, loading its class from the context's class loader.
 */
class HiddenEnableFeatureRuntime {
    private static final String EXTERNAL_ENTRY_POINT = "runViaBootstrap";
    private static final String EXTERNAL_CLASS_NAME = "com.amazon.sdk.internal.efr.EnableFeatureRuntime";

    private final Context m_context;
    private final Method m_bootstrapEntryPoint;

    static HiddenEnableFeatureRuntime newInstance(Context context) throws ClassNotFoundException, NoSuchMethodException {
        final Class<?> externalClass = context.getClassLoader().loadClass(EXTERNAL_CLASS_NAME);
        final Method entryPoint = externalClass.getDeclaredMethod(EXTERNAL_ENTRY_POINT, Context.class);
        return new HiddenEnableFeatureRuntime(context, entryPoint);
    }

    private HiddenEnableFeatureRuntime(Context context, Method bootstrapEntryPoint) {
        m_context = context;
        m_bootstrapEntryPoint = bootstrapEntryPoint;
    }

    /**
     * Runs the enable feature runtime by invoking its static entry point via reflection.
     */
    public void run() throws IllegalArgumentException, IllegalAccessException, InvocationTargetException {
        m_bootstrapEntryPoint.invoke(null, m_context);
    }

}
