// Stand-in for the hosting framework's lock manager: called members only.
package com.soltevo.nvpf.subplugin.tools.lockmanager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;

/**
 * In-memory resource locks, kept per client id: a resource locked by client "a" is free for
 * client "b". Locks are not re-entrant: a client that asks again for a resource it holds waits
 * like any other caller. All resources of one call are taken together or none is.
 */
public class LockManager {
    private static final Logger logger = Logger.getLogger(LockManager.class);

    private final Map<String, Set<String>> locked = new HashMap<String, Set<String>>();

    /**
     * Takes all the given resources for the client, waiting while any of them is held under the
     * same client id. timeout is in milliseconds; when it runs out an AcquireLockException is
     * thrown and nothing is taken.
     */
    public synchronized void acquireLocks(String clientId, int timeout, String... resourceIds)
            throws AcquireLockException {
        long deadline = System.currentTimeMillis() + Math.max(0, timeout);
        Set<String> held = locked.computeIfAbsent(clientId, k -> new HashSet<String>());
        List<String> busy = busy(held, resourceIds);
        while (!busy.isEmpty()) {
            long left = deadline - System.currentTimeMillis();
            if (left <= 0) {
                throw new AcquireLockException("Timed out after " + timeout + " ms waiting for " + clientId
                        + " locks on " + busy);
            }
            try {
                wait(left);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                throw new AcquireLockException("Interrupted while waiting for " + clientId + " locks on " + busy);
            }
            busy = busy(held, resourceIds);
        }
        held.addAll(Arrays.asList(resourceIds));
        logger.debug("Locked for " + clientId + ": " + Arrays.toString(resourceIds));
    }

    private static List<String> busy(Set<String> held, String[] resourceIds) {
        List<String> busy = new ArrayList<String>();
        for (String id : resourceIds) {
            if (held.contains(id)) {
                busy.add(id);
            }
        }
        return busy;
    }

    /** Frees the given resources of the client; fails, freeing none, if one is not held by it. */
    public synchronized void releaseLocks(String clientId, String... resourceIds) throws ReleaseLockException {
        Set<String> held = locked.get(clientId);
        for (String id : resourceIds) {
            if (held == null || !held.contains(id)) {
                throw new ReleaseLockException(clientId + " does not hold a lock on " + id);
            }
        }
        held.removeAll(Arrays.asList(resourceIds));
        logger.debug("Unlocked for " + clientId + ": " + Arrays.toString(resourceIds));
        notifyAll();
    }

    /** The resources the client holds now (a copy). */
    public synchronized Set<String> getLockedResources(String clientId) {
        Set<String> held = locked.get(clientId);
        return held == null ? new HashSet<String>() : new HashSet<String>(held);
    }
}
