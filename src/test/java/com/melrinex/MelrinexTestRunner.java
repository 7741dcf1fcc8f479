/*
 * Widens the default Robolectric class-loader setup for each test method. The base configuration
 * for the method is copied into a builder, and the org.apache.http. prefix is marked as not
 * acquired, so those classes load from the test class path rather than being instrumented.
 */
package com.melrinex;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;

/**
 * Loads org.apache.http.* from httpclient/httpcore on the test class path instead of the stale
 * copies in android-all, so that the app's DefaultHttpClient calls run.
 */
public class MelrinexTestRunner extends RobolectricTestRunner {

    public MelrinexTestRunner(Class<?> testClass) throws InitializationError {
        super(testClass);
    }

    @Override
    protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
        return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
                .doNotAcquirePackage("org.apache.http.")
                .build();
    }
}
