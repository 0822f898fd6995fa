// Stand-in for the controller library's space guarantee kinds: called members only.
package com.soltevo.offtap;

public enum SpaceReserve {
    none, file, volume
}
