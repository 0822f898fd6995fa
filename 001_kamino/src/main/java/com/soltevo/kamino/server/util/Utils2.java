package com.soltevo.kamino.server.util;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Small helpers for the server side.
 */
public final class Utils2 {

    private Utils2() {
    }

    /**
     * Thread factory for the plug-in's pools: threads are named "prefix-N" (N from 1) so logs show
     * which pool a thread belongs to. Threads are non-daemon with normal priority, as with the
     * default factory.
     */
    public static class KaminoThreadFactory implements ThreadFactory {

        private final String prefix;
        /**
         * Shared by every thread the pool creates. The atomic counter keeps numbers unique under
         * concurrent creation, starting at "prefix-1".
         */
        private final AtomicInteger count = new AtomicInteger();

        public KaminoThreadFactory(String prefix) {
            this.prefix = prefix;
        }

        @Override
        public Thread newThread(Runnable r) {
            Thread t = new Thread(r, prefix + "-" + count.incrementAndGet());
            // Set explicitly because a new Thread otherwise inherits daemon status and priority
            // from the thread that creates it.
            t.setDaemon(false);
            t.setPriority(Thread.NORM_PRIORITY);
            return t;
        }
    }
}
