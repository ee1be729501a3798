/*
 * Hooks Robolectric's per-test lifecycle. Only afterTest acts; beforeTest and prepareTest are
 * empty.
 */
package com.brameto.laguboomerangmp3offline;

import android.app.Application;
import android.support.v4.content.LocalBroadcastManager;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import org.robolectric.TestLifecycleApplication;

/**
 * The application of every test (robolectric.properties). Robolectric gives each test a new
 * application, but LocalBroadcastManager keeps its one instance in a static field, and with it the
 * receivers of the screens and services of earlier tests; it is dropped after each test, as a new
 * process would start without it.
 */
public class TestHostApplication extends Application implements TestLifecycleApplication {
    @Override
    public void beforeTest(Method method) {
    }

    @Override
    public void prepareTest(Object test) {
    }

    @Override
    public void afterTest(Method method) {
        try {
            // Reads the support library's private singleton field by reflection. Once it is null,
            // the next getInstance builds a manager with no receivers. If the field is missing,
            // every test's teardown fails with an AssertionError.
            final Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
            instance.setAccessible(true);
            instance.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }
}
