/*
 * Checks NetworkCallbackCompat.forward, which passes a connectivity call on to the service with
 * the host package swapped for the game's package. A dynamic proxy over IConnectivityManager
 * serves as the service. It keeps the last argument array in seen, then throws failure if set or
 * returns answer. The tests look at which strings get swapped, whether the caller's array is
 * altered, and how errors and null results come back.
 */
package com.priletia.space;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.net.IConnectivityManager;
import android.net.NetworkRequest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

@RunWith(RobolectricTestRunner.class)
public class NetworkCallbackCompatTest {
    private static final String HOST = "com.example.hostapp";
    /**
     * Argument array of the latest proxy call, read after forward returns.
     */
    private Object[] seen;
    private Object answer;
    private RuntimeException failure;
    /** The connectivity service, noting the arguments each call gets. */
    private final Object service = Proxy.newProxyInstance(IConnectivityManager.class.getClassLoader(),
            new Class[]{IConnectivityManager.class}, (proxy, method, arguments) -> {
                seen = arguments;
                if (failure != null) throw failure;
                return answer;
            });

    /**
     * Finds an interface method by name only; with overloads, the first one getMethods lists is
     * used.
     */
    private static Method method(String name) {
        for (Method m : IConnectivityManager.class.getMethods()) if (m.getName().equals(name)) return m;
        throw new AssertionError(name);
    }

    /** requestNetwork(uid, capabilities, type, messenger, timeout, binder, legacy, flags, package, tag). */
    private Object request(String callingPackage, String tag) throws Throwable {
        return NetworkCallbackCompat.forward(service, method("requestNetwork"),
                new Object[]{0, null, 0, null, 0, null, 0, 0, callingPackage, tag}, HOST);
    }

    @Test public void handlesTheRequestCallsByName() {
        assertTrue(NetworkCallbackCompat.handles(method("requestNetwork")));
        assertTrue(NetworkCallbackCompat.handles(method("releaseNetworkRequest")));
        assertFalse(NetworkCallbackCompat.handles(method("getActiveNetwork")));
    }

    @Test public void onlyTheFirstStringIsRewritten() throws Throwable {
        answer = new NetworkRequest.Builder().build();
        // Both the calling package at index 8 and the tag at index 9 hold the host name.
        Object[] input = {0, null, 0, null, 0, null, 0, 0, HOST, HOST};
        assertSame(answer, NetworkCallbackCompat.forward(service, method("requestNetwork"), input, HOST));
        // Index 8 gets the game's package while index 9 keeps the host name. input[8] is
        // unchanged, so forward works on a copy of the array.
        assertEquals("com.xiaonengmao.chaoziran", seen[8]);
        assertEquals(HOST, seen[9]);
        assertEquals(HOST, input[8]);
        // The first String decides even when it holds another package.
        request("com.other", HOST);
        assertEquals("com.other", seen[8]);
        assertEquals(HOST, seen[9]);
    }

    @Test public void failuresReachTheCaller() throws Throwable {
        failure = new SecurityException("missing permission");
        // The proxy throws the exception itself, and the same instance reaches the caller rather
        // than a wrapper.
        assertSame(failure, assertThrows(SecurityException.class, () -> request(HOST, null)));
        failure = null;
        // With no failure and answer still null, a null result from requestNetwork ends in
        // IllegalStateException.
        assertThrows(IllegalStateException.class, () -> request(HOST, null));
        // releaseNetworkRequest returns nothing, so a null result passes through.
        assertNull(NetworkCallbackCompat.forward(service, method("releaseNetworkRequest"), new Object[]{null}, HOST));
    }
}
