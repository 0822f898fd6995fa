package com.soltevo.kamino.server.duplicator;

/** This class holds the allStop status.
 */

class KaminoSemaphore {
    /**
     * Not volatile; a setToStop() call from another thread is not guaranteed to become visible to
     * readers.
     */
    boolean allStop = false;

    public KaminoSemaphore() {}

    public void setToStop() {
        allStop = true;
    }

    public boolean getStatus() {
        return allStop;
    }

    @Override
    public String toString() {
        if (allStop) {
            return "KaminoSemaphore - [true]";
        } else {
            return "KaminoSemaphore - [false]";
        }
    }
}
