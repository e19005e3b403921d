package com.renrivex;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;

/**
 * Robolectric's runner, with the native rylfft binding kept out of the sandboxes: a JVM binds a native
 * library to one class loader only, so every sandbox shares the one loaded by the test class path.
 */
public class AppTestRunner extends RobolectricTestRunner
{
    public AppTestRunner(Class<?> testClass) throws InitializationError
    {
        super(testClass);
    }

    @Override
    protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method)
    {
        return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
                .doNotAcquirePackage("by.cyberex.rylfft")
                .build();
    }
}
