package com.soltevo.kamino.server.duplicator;

/** This class holds the allStop status.
 */

class KaminoSemaphore {
    /**
     * Volatile; a setToStop() call from another thread becomes visible to readers.
     */
    volatile boolean allStop = false;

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
