package com.welvizo.MR;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.welvizo.MR.data.DocumentStore;
import com.welvizo.MR.network.NetworkSession;

import java.lang.reflect.Field;
import java.util.concurrent.Callable;

/**
 * Helpers shared by the tests. Robolectric keeps static state between the tests of one sandbox,
 * while each test gets a new Application: the app's cached singletons are cleared before each test.
 */
public final class TestSupport {

    public static void resetSingletons() throws Exception {
        setStatic(BaseApplication.class, "appContext", null);
        setStatic(BaseApplication.class, "dataStore", null);
        setStatic(NetworkSession.class, "instance", null);
        setStatic(DocumentStore.class, "sInstance", null);
    }

    private static void setStatic(Class<?> owner, String name, Object value) throws Exception {
        Field field = owner.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    /** Runs the main looper until the condition holds, while background tasks go on. */
    public static void waitUntil(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return;
            }
            Thread.sleep(20);
        }
        fail("condition not reached in time");
    }
}
