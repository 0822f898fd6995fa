package com.soltevo.kamino.client.model;

/**
 * Integer codes that say whether the View server pool is new or existing.
 */
public class PoolType {

    /**
     * Denotes that a new pool be created, the pool name will
     * be used to populate the 'source' field in the thin
     * pool settings.
     */
    public static final int NEW = 0;

    /**
     * Denotes that an existing pool will be used, the pool name
     * will be used to populate the 'source' field in the thin-
     * pool settings.
     */
    public static final int EXISTING = 1;
}
