/*
 * Speeds up time for app code under test. The runner adds one interceptor to Robolectric's own
 * interceptors, and that interceptor sends each intercepted Thread.sleep and Date.getTime call to
 * this class's static sleep and getTime. sleep divides the wait by SPEED. getTime multiplies the
 * time elapsed since START by SPEED.
 */
package com.draronia.android.jobs;

import static java.lang.invoke.MethodType.methodType;

import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.bytecode.Interceptor;
import org.robolectric.internal.bytecode.MethodRef;
import org.robolectric.internal.bytecode.MethodSignature;
import org.robolectric.util.Function;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;

/**
 * Runs the clock of the app's instrumented packages (@Config(instrumentedPackages)) SPEED times
 * faster: Thread.sleep waits less and Date.getTime counts faster, so the fixed waits the code
 * reads from constants (heartbeat, background monitor, reconnect) pass in test time.
 */
public class FastClock extends RobolectricTestRunner {
    static final int SPEED = 20;
    /**
     * Captured once, when the class loads; every scaled time is measured from this instant.
     */
    private static final long START = System.currentTimeMillis();

    public FastClock(Class<?> test) throws InitializationError {
        super(test);
    }

    @Override
    protected Collection<Interceptor> findInterceptors() {
        List<Interceptor> all = new ArrayList<>(super.findInterceptors());
        all.add(new Clock());
        return all;
    }

    public static void sleep(long millis) throws InterruptedException {
        // Integer division, so 50 ms sleeps 2 ms and any wait under 20 ms sleeps 0.
        Thread.sleep(millis / SPEED);
    }

    public static long getTime(Date date) {
        // With SPEED 20, a date 1000 ms after START reads as START + 20000.
        return START + (date.getTime() - START) * SPEED;
    }

    public static class Clock extends Interceptor {
        public Clock() {
            super(new MethodRef(Thread.class, "sleep"), new MethodRef(Date.class, "getTime"));
        }

        @Override
        public Function<Object, Object> handle(MethodSignature signature) {
            // A Date receiver means a getTime call. Anything else is handled as sleep, and the
            // first argument must be a Long.
            return (type, self, params) -> {
                if (self instanceof Date) {
                    return getTime((Date) self);
                }
                try {
                    sleep((Long) params[0]);
                } catch (InterruptedException e) {
                    // The lambda cannot throw InterruptedException, so it sets the thread's
                    // interrupt flag again for the caller to see.
                    Thread.currentThread().interrupt();
                }
                return null;
            };
        }

        @Override
        public MethodHandle getMethodHandle(String name, MethodType type) throws NoSuchMethodException, IllegalAccessException {
            // Only "sleep" selects the sleep handle; every other name gets the getTime handle.
            return name.equals("sleep") ? MethodHandles.lookup().findStatic(FastClock.class, "sleep", methodType(void.class, long.class))
                    : MethodHandles.lookup().findStatic(FastClock.class, "getTime", methodType(long.class, Date.class));
        }
    }
}
