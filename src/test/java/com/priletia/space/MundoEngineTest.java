/*
 * Checks MundoEngine's reads and registration against a fake service placed by reflection into
 * field c of the object held in b20's static field e. The fake Service counts calls and advances
 * the Robolectric clock by slow ms on each X() call. Once its failing calls are used up, it
 * returns a one-item list holding p. restore empties that slot and the registered list after each
 * test, so no fake carries into the next test.
 */
package com.priletia.space;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.os.Binder;
import android.os.IInterface;

import java.time.Duration;
import java.util.Collections;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class MundoEngineTest {
    /** b20's service: X() gives `before` for its first `failing` calls, each taking `slow` ms. */
    public static class Service {
        int calls, failing, added;
        long slow;
        /**
         * What X() returns while failing; null unless a test sets it.
         */
        Object before;

        public Object X() {
            ShadowSystemClock.advanceBy(Duration.ofMillis(slow));
            return ++calls > failing ? Collections.singletonList("p") : before;
        }

        /**
         * Only counts calls; the arguments are not checked.
         */
        public void e1(String pkg, String userId) {
            added++;
        }
    }

    @After public void restore() throws Exception {
        use(null);
        GameRegistryTest.stub("b20", "registered").clear();
    }

    @Test public void readRetriesWhileTheServiceIsUnavailableAndGivesUpAtItsLimit() throws Exception {
        Service flaky = use(new Service());
        flaky.failing = 2;
        assertTrue(MundoEngine.installed("p"));
        // Two failed reads and a third that succeeds: the read retries until the package list
        // comes back.
        assertEquals(3, flaky.calls);
        Service down = use(new Service());
        down.failing = Integer.MAX_VALUE;
        // Each call moves the clock 3000 ms, so the read stops after two calls and throws the
        // service-recovering message.
        down.slow = 3000;
        try {
            MundoEngine.installedPackages();
            fail();
        } catch (Exception unavailable) {
            assertEquals("空间运行服务正在恢复，请稍后重试", unavailable.getMessage());
        }
        assertEquals(2, down.calls);
    }

    @Test public void serviceRenewsADeadBinder() throws Exception {
        // A binder that reports itself dead; the engine must replace the held object before
        // reading.
        IInterface dead = () -> new Binder() {
            @Override public boolean isBinderAlive() { return false; }
        };
        use(dead);
        // Puts p in the stub's registered list, which the expected result is drawn from.
        GameRegistryTest.stub("b20", "registered").add("p");
        assertEquals(Collections.singletonList("p"), MundoEngine.installedPackages());
        // The held object has been swapped for a new one.
        assertNotSame(dead, ReflectionHelpers.getField(holder(), "c"));
    }

    @Test public void registerWaitsUntilThePackageIsListed() throws Exception {
        Service slow = use(new Service());
        slow.failing = 2;
        // The first two reads give an empty list, so after adding the package register keeps
        // reading until the third read lists p.
        slow.before = Collections.emptyList();
        MundoEngine.register("p");
        assertEquals(1, slow.added);
        assertEquals(3, slow.calls);
    }

    /**
     * Puts service into field c of the holder and returns it typed, so tests can set its fields.
     */
    private static <T> T use(T service) throws Exception {
        ReflectionHelpers.setField(holder(), "c", service);
        return service;
    }

    private static Object holder() throws Exception {
        return ReflectionHelpers.getStaticField(Class.forName("b20"), "e");
    }
}
