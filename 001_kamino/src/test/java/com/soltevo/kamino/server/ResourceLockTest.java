package com.soltevo.kamino.server;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.soltevo.kamino.data.VMWareSession;
import com.soltevo.nvpf.subplugin.tools.SharedSubPluginServiceFactory;
import com.soltevo.nvpf.subplugin.tools.lockmanager.AcquireLockException;

import java.util.Collections;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

/** ResourceLock over the framework's lock manager, as a framework (not hosted-mode) session takes it. */
public class ResourceLockTest {
    /**
     * JUnit makes a new instance per test, so each test gets its own datastore key; a lock left in
     * the shared lock manager by another test or run cannot block it.
     */
    private final VMWareSession session = new VMWareSession();
    private final Set<String> moref = Collections.singleton("datastore-" + System.nanoTime());

    /** A second lock of the same kind on the same object waits for the first; another kind does not. */
    @Test
    public void aSecondLockOnTheSameObjectWaits() throws Exception {
        ResourceLock first = ResourceLock.getResourceLock(ResourceLock.Type.RESIZE, session, moref);
        first.acquire();
        ResourceLock destroy = ResourceLock.getResourceLock(ResourceLock.Type.DESTROY, session, moref);
        // DESTROY is taken in this thread while RESIZE is held. If different kinds excluded each
        // other, this call would block and the test would hang here.
        destroy.acquire();
        destroy.release();
        ResourceLock second = ResourceLock.getResourceLock(ResourceLock.Type.RESIZE, session, moref);
        FutureTask<Void> waiting = acquiring(second);
        new Thread(waiting).start();
        // This gives the other thread time to reach its wait. Only a future still not done after
        // the pause shows that the second lock blocked.
        Thread.sleep(500);
        assertFalse("second lock taken while the first is held", waiting.isDone());
        first.release();
        // Throws TimeoutException if releasing the first lock does not wake the waiter within 10
        // seconds.
        waiting.get(10, TimeUnit.SECONDS);
        second.release();
        assertFalse(held("kamino.resize"));
    }

    /** A lock whose wait is cut short holds nothing: its release leaves the holder's lock in place. */
    @Test
    public void anInterruptedWaitHoldsNothing() throws Exception {
        ResourceLock first = ResourceLock.getResourceLock(ResourceLock.Type.CLONE, session, moref);
        first.acquire();
        ResourceLock second = ResourceLock.getResourceLock(ResourceLock.Type.CLONE, session, moref);
        FutureTask<Void> waiting = acquiring(second);
        Thread t = new Thread(waiting);
        t.start();
        Thread.sleep(300);
        t.interrupt();
        try {
            waiting.get(10, TimeUnit.SECONDS);
            throw new AssertionError("acquired while held");
        } catch (ExecutionException e) {
            // FutureTask wraps whatever acquire threw. The interrupted wait must surface as
            // AcquireLockException, not as a normal return.
            assertTrue(String.valueOf(e.getCause()), e.getCause() instanceof AcquireLockException);
        }
        // Releasing a lock that never got in must leave "kamino.clone" held by first.
        second.release();
        assertTrue(held("kamino.clone"));
        first.release();
        assertFalse(held("kamino.clone"));
    }

    /** releaseAll (run when the service is created) frees every lock Kamino holds. */
    @Test
    public void releaseAllFreesKaminoLocks() throws Exception {
        ResourceLock.getResourceLock(ResourceLock.Type.MOUNT, session, moref).acquire();
        assertTrue(held("kamino.mount"));
        ResourceLock.releaseAll();
        assertFalse(held("kamino.mount"));
    }

    /**
     * True only while every key in moref is locked under that client id. Each lock kind is kept
     * under its own id, such as "kamino.resize" or "kamino.clone".
     */
    private boolean held(String clientId) {
        return SharedSubPluginServiceFactory.getLockManager().getLockedResources(clientId).containsAll(moref);
    }

    /** lock.acquire(), to run in a thread of its own (the lock manager waits in the caller's thread). */
    private static FutureTask<Void> acquiring(ResourceLock lock) {
        return new FutureTask<Void>(() -> {
            lock.acquire();
            return null;
        });
    }
}
