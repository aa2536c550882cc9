/*
 * Drives a guest-app runtime through reflection. It looks up service holders by class name,
 * retries while a service is unavailable or its binder is dead, and wraps each public operation in
 * RuntimeCalls.await with a time limit and cancellation checks. Reads go through read, which
 * retries with a growing delay. ready, register, launch and stop each wrap either a private
 * polling loop or a single call. launch runs readyInternal first so the services are live before
 * the intent is built, and register polls the installed list until the new package shows up.
 */
package com.priletia.space;

import android.content.Context;
import android.content.Intent;
import android.os.DeadObjectException;
import android.os.IInterface;
import android.os.SystemClock;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

final class MundoEngine {
    /**
     * Looks up static field h of class mj on every call; nothing is cached.
     */
    static String guestPackage() throws Exception {
        Class<?> model = Class.forName("mj");
        return (String) model.getField("h").get(null);
    }

    static String guestProcess() throws Exception {
        Class<?> model = Class.forName("mj");
        return (String) model.getField("i").get(null);
    }

    static List<?> installedPackages() throws Exception {
        // Copies the result into a new ArrayList, so the caller gets a snapshot rather than the
        // list the service returned.
        return read("检测空间", () -> {
            Object value = invoke(service("b20"), "X", new Class[0]);
            // A non-list result, including null, is treated like a dead service, so read retries
            // it instead of failing at once.
            if (!(value instanceof List)) {
                throw new ServiceUnavailable();
            }
            return new ArrayList<Object>((List<?>) value);
        });
    }

    /**
     * Each call makes a fresh read with up to 5 s of retries, and matching uses equals on the list
     * elements.
     */
    static boolean installed(String packageName) throws Exception {
        return installedPackages().contains(packageName);
    }

    static void ready() throws Exception {
        RuntimeCalls.await("准备空间", 30_000L, () -> {
            readyInternal();
            return null;
        });
    }

    /**
     * Retries the whole sequence every 100 ms on ServiceUnavailable or DeadObjectException. The
     * sequence is w1 on b20, then resolving a20 and d50. Once 30 s have passed since entry, the
     * last such exception is thrown. Any other exception propagates at once.
     */
    private static void readyInternal() throws Exception {
        long deadline = SystemClock.elapsedRealtime() + 30_000L;
        while (true) {
            RuntimeCalls.checkCancelled();
            try {
                invoke(service("b20"), "w1", new Class[0]);
                RuntimeCalls.checkCancelled();
                // The results are discarded; these calls only make service throw if either binder
                // is missing or dead.
                service("a20");
                service("d50");
                return;
            } catch (ServiceUnavailable | DeadObjectException exception) {
                if (SystemClock.elapsedRealtime() >= deadline) {
                    throw exception;
                }
            }
            pause(100L);
        }
    }

    static void register(String packageName) throws Exception {
        RuntimeCalls.await("登记空间", 30_000L, () -> {
            registerInternal(packageName);
            return null;
        });
    }

    private static void registerInternal(String packageName) throws Exception {
        RuntimeCalls.checkCancelled();
        // The e1 call is made once and never retried; only the check that follows is polled.
        invoke(mutationService("b20"), "e1", new Class[]{String.class, String.class}, packageName, "0");
        long deadline = SystemClock.elapsedRealtime() + 30_000L;
        while (true) {
            RuntimeCalls.checkCancelled();
            try {
                // installed runs its own 5 s read retry, so one iteration can take several
                // seconds. Unavailable errors are swallowed, so only the 30 s deadline ends the
                // loop.
                if (installed(packageName)) {
                    return;
                }
            } catch (ServiceUnavailable | DeadObjectException ignored) {
            }
            if (SystemClock.elapsedRealtime() >= deadline) {
                throw new IllegalStateException("游戏空间准备超时，请重试");
            }
            pause(100L);
        }
    }

    static void launch(Context context, String packageName) throws Exception {
        RuntimeCalls.await("启动游戏", 30_000L, () -> {
            launchInternal(context, packageName);
            return null;
        });
    }

    private static void launchInternal(Context context, String packageName) throws Exception {
        RuntimeCalls.checkCancelled();
        readyInternal();
        RuntimeCalls.checkCancelled();
        Class<?> builder = Class.forName("vz");
        Method method = builder.getMethod("h", Context.class, String.class);
        RuntimeCalls.checkCancelled();
        Intent intent;
        try {
            // The builder returns the intent; a null intent means nothing is started and the
            // method returns quietly.
            intent = (Intent) method.invoke(null, context, packageName);
        } catch (InvocationTargetException exception) {
            Throwable cause = exception.getCause();
            if (cause instanceof Exception) {
                throw (Exception) cause;
            }
            if (cause instanceof Error) {
                throw (Error) cause;
            }
            throw exception;
        }
        RuntimeCalls.checkCancelled();
        if (intent == null) {
            return;
        }
        // NEW_TASK is required because Android rejects startActivity from a non-Activity context
        // without it.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    static void stop(String packageName) throws Exception {
        RuntimeCalls.await("停止空间", 10_000L, () -> {
            // A single call with no retry, bounded by a 10 s limit.
            invoke(mutationService("a20"), "q", new Class[]{String.class, String.class}, packageName, "0");
            return null;
        });
    }

    /**
     * Reads static field e of the named class as a holder and calls its a() for the service. If
     * the result is an IInterface whose binder is null or dead, field c in the holder's superclass
     * is cleared and a() is called once more. A result that is still null or dead becomes
     * ServiceUnavailable, which the callers treat as retryable.
     */
    private static Object service(String serviceName) throws Exception {
        Class<?> serviceClass = Class.forName(serviceName);
        Object manager = serviceClass.getField("e").get(null);
        // Locking the holder keeps the check, reset and second call from interleaving between
        // threads that use this method.
        synchronized (manager) {
            Object service = invoke(manager, "a", new Class[0]);
            if (service instanceof IInterface
                    && (((IInterface) service).asBinder() == null
                    || !((IInterface) service).asBinder().isBinderAlive())) {
                Field reference = manager.getClass().getSuperclass().getDeclaredField("c");
                reference.setAccessible(true);
                reference.set(manager, null);
                service = invoke(manager, "a", new Class[0]);
            }
            // A non-null result that is not an IInterface passes without a binder check.
            if (service == null || (service instanceof IInterface
                    && (((IInterface) service).asBinder() == null
                    || !((IInterface) service).asBinder().isBinderAlive()))) {
                throw new ServiceUnavailable();
            }
            return service;
        }
    }

    private static void pause(long milliseconds) throws InterruptedException {
        try {
            Thread.sleep(milliseconds);
        } catch (InterruptedException exception) {
            // Restores the interrupt flag before rethrowing, so outer code can still see the
            // interruption.
            Thread.currentThread().interrupt();
            throw exception;
        }
    }

    /**
     * On ServiceUnavailable or DeadObjectException it waits 100, 200, 400, then 500 ms each time,
     * and each wait is clipped to the time left. With 50 ms remaining it sleeps 50 ms, and the
     * next failure rethrows.
     */
    private static <T> T read(String operation, Callable<T> callable) throws Exception {
        return RuntimeCalls.await(operation, 5_000L, () -> {
            long deadline = SystemClock.elapsedRealtime() + 5_000L;
            long delay = 100L;
            while (true) {
                RuntimeCalls.checkCancelled();
                try {
                    return callable.call();
                } catch (ServiceUnavailable | DeadObjectException exception) {
                    long remaining = deadline - SystemClock.elapsedRealtime();
                    if (remaining <= 0L) {
                        throw exception;
                    }
                    pause(Math.min(delay, remaining));
                    delay = Math.min(delay * 2L, 500L);
                }
            }
        });
    }

    /**
     * Checking cancellation right before and after the lookup keeps a cancelled operation from
     * reaching the changing call after a slow lookup.
     */
    private static Object mutationService(String serviceName) throws Exception {
        RuntimeCalls.checkCancelled();
        Object service = service(serviceName);
        RuntimeCalls.checkCancelled();
        return service;
    }

    private static Object invoke(Object target, String name, Class<?>[] types, Object... arguments)
            throws Exception {
        // getMethod finds only public methods, including inherited ones.
        Method method = target.getClass().getMethod(name, types);
        method.setAccessible(true);
        try {
            return method.invoke(target, arguments);
        } catch (InvocationTargetException exception) {
            // Unwrapping lets ServiceUnavailable and DeadObjectException thrown by the target
            // reach the retry catches by their own type.
            Throwable cause = exception.getCause();
            if (cause instanceof Exception) {
                throw (Exception) cause;
            }
            if (cause instanceof Error) {
                throw (Error) cause;
            }
            throw exception;
        }
    }

    private static final class ServiceUnavailable extends Exception {
        ServiceUnavailable() {
            super("空间运行服务正在恢复，请稍后重试");
        }
    }

    static String externalRoot(String packageName) throws Exception {
        // A null result passes the cast and is returned as null.
        return read("读取资源目录", () -> (String) invoke(service("b20"), "c1",
                new Class[]{String.class}, packageName));
    }
}
