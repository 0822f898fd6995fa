/*
 * Guards sets of managed object references with named locks held through the shared subplugin lock
 * manager. getResourceLock returns a do-nothing lock in hosted mode and an NvpfResourceLock
 * otherwise. Callers call acquire, do their work, then call release. releaseAll frees the locks
 * held under each Type's client id.
 */
package com.soltevo.kamino.server;

import com.google.common.base.Joiner;
import com.google.common.collect.Iterables;
import com.soltevo.kamino.data.VMWareSession;
import com.soltevo.nvpf.subplugin.tools.SharedSubPluginServiceFactory;
import com.soltevo.nvpf.subplugin.tools.lockmanager.AcquireLockException;
import com.soltevo.nvpf.subplugin.tools.lockmanager.LockManager;
import com.soltevo.nvpf.subplugin.tools.lockmanager.ReleaseLockException;

import java.util.Set;

import org.apache.log4j.Logger;

public class ResourceLock {
    private static final ResourceLock NOOP_LOCK = new ResourceLock();
    static final String LOCK_CLIENT_ID = "kamino";
    private static Logger logger = Logger.getLogger(ResourceLock.class);

    /**
     * Each constant's client id is LOCK_CLIENT_ID plus its suffix, so CLONE gives "kamino.clone".
     * releaseAll finds held locks by these ids.
     */
    enum Type {
        CLONE(".clone"), RESIZE(".resize"), DESTROY(".destroy"), RECLAIM_SPACE(".reclaimSpace"), MOUNT(".mount");

        private String id;

        Type(String id) {
            this.id = LOCK_CLIENT_ID + id;
        }

        public String toString() {
            return id;
        }
    };

    static ResourceLock getResourceLock(Type type, VMWareSession session, Set<String> morefs) {
        if (session.isHostedMode()) {
            return NOOP_LOCK;
        }
        return new NvpfResourceLock(type.toString(), morefs);
    }

    /**
     * The first ReleaseLockException ends the whole pass, so the count logged in the finally block
     * covers only the locks freed before it.
     */
    static void releaseAll() {
        LockManager lockManager = SharedSubPluginServiceFactory.getLockManager();
        int locksReleased = 0;
        try {
            for (Type type : Type.values()) {
                String clientId = type.toString();
                for (String lock : lockManager.getLockedResources(clientId)) {
                    lockManager.releaseLocks(clientId, new String[] { lock });
                    locksReleased++;
                    logger.debug(String.format("Released %s for %s", lock, clientId));
                }
            }
        } catch (ReleaseLockException ex) {
            logger.debug("Failed to release locks held by kamino", ex);
        } finally {
            logger.debug("Locks released: " + locksReleased);
        }
    }

    void acquire() throws AcquireLockException {}

    void release() {}

    private static class NvpfResourceLock extends ResourceLock {
        /**
         * 60 * 60 * 60 evaluates to 216000, the timeout value passed with every acquisition.
         */
        private static final int LOCK_TIMEOUT = 60 * 60 * 60;
        private final String clientId;
        private final Set<String> morefs;
        private boolean locked = false; // is the lock held
        /**
         * Copied from the set at construction. Later changes to the set change what is logged, but
         * not which resources are locked or released.
         */
        private final String[] resourceIds;

        NvpfResourceLock(String clientId, Set<String> morefs) {
            this.clientId = clientId;
            this.morefs = morefs;
            this.resourceIds = Iterables.toArray(morefs, String.class);
        }

        void acquire() throws AcquireLockException {
            logger.debug("Acquiring the lock on the following resources: " + Joiner.on(" | ").join(morefs));
            SharedSubPluginServiceFactory.getLockManager().acquireLocks(clientId, LOCK_TIMEOUT, resourceIds);
            // Set only after acquireLocks returns, so a failed acquisition leaves release a no-op.
            locked = true;
        }

        void release() {
            if (locked) {
                try {
                    logger.debug("Releasing the lock on the following resources: " + Joiner.on(" | ").join(morefs));
                    SharedSubPluginServiceFactory.getLockManager().releaseLocks(clientId, resourceIds);
                    locked = false;
                } catch (ReleaseLockException ex) {
                    logger.error("Failed to release the lock", ex);
                }
            }
        }
    }
}
