package com.soltevo.kamino.data;

/**
 * Two states only; code that branches on this enum must handle both NEW and EXISTING.
 */
public enum PoolType {
	// used by VolumeStorageContainer to identify whether the volume/aggregate is part of an existing resource pool
	// which will be used to enter into as existing SMS storage container or used to create a new resource pool 
	// into which volumes will be added as the storage containers get created on-demand.
	// if the host is bound to a pool, a source volume can be on a different aggregate than the destination volumes
	// a clone of a secondary storage mirror  lun can become a primary storage lun 
	NEW, EXISTING
}
