package com.soltevo.kamino.server.duplicator;

import org.apache.log4j.Logger;

/**
 * Counts checks up to a maximum; {@link #keepGoing()} returns true until the
 * maximum number of checks has been reached.
 */
class KaminoCountDownLatch {
    final int maxChecks;
    int look;

    private static final Logger logger = Logger.getLogger(KaminoCountDownLatch.class);

    /**
     * @param maxChecks
     *            if maxChecks is less than one, there would be no checks
     *            performed, and the constructor throws an
     *            {@link IllegalStateException}<br>
     *            Maximum number of items (check only) - will be offset by 1
     *            (started from zero)
     */
    public KaminoCountDownLatch(int maxChecks) {
        if (maxChecks < 1) {
            throw new IllegalStateException("maxChecks can not be less than 1.");
        }

        this.maxChecks = maxChecks;
        this.look = 0;
    }

    /**
     * 
     * 
     * @return true - I'm not finished yet...<br>
     *         false - I'm finished, i'm outta here (If I don't have any other
     *         threads waiting for me)
     */
    public boolean keepGoing() {

        // look is incremented before the comparison, so with maxChecks = 3 the calls return true,
        // true, false. keepGoing is not synchronized.
        look++;

        if (look < maxChecks) {
            logger.debug("keepGoing: look (" + look + ") is less than maxLook (" + maxChecks + ").  Returning true (keep going).");
            return true;
        } else {
            logger.info("keepGoing: look (" + look + ") is no longer less than maxChecks (" + maxChecks + ").  Returning false.");
            return false;
        }
    }

    @Override
    public String toString() {
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append("KaminoCountDownLatch [look is ").append(look).append(" with a max of ").append(maxChecks).append(" (look starts as zero).]");
        return stringBuilder.toString();
    }
}
