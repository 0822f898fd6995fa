package com.soltevo.kamino.data;

/**
 * Thrown when a managed object reference no longer points to an object in vCenter.
 */
public class ManagedObjectReferenceNotFoundException extends RuntimeException {

    private static final long serialVersionUID = -4403560447416215826L;

    /**
     * Unchecked: it extends RuntimeException, so methods need not declare it.
     */
    public ManagedObjectReferenceNotFoundException() {
    }

    public ManagedObjectReferenceNotFoundException(String message) {
        super(message);
    }
}
