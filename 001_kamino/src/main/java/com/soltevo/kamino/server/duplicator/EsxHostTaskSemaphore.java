/*
 * Shared flag that threads can poll to learn a stop was requested; once set it stays set.
 */
package com.soltevo.kamino.server.duplicator;

import org.apache.log4j.Logger;

/**
 * Flag telling all threads to stop.
 */
class EsxHostTaskSemaphore {
	/**
	 * Volatile makes setToStop's write visible to threads reading getStatus.
	 */
	volatile boolean allStop = false;
	private static final Logger logger = Logger.getLogger(EsxHostTaskSemaphore.class);

	public EsxHostTaskSemaphore() {
		logger.debug("EsxHostTaskSemaphore is false.");
	}

	public void setToStop() {
		allStop = true;
		logger.debug("EsxHostTaskSemaphore has been set to true.");
	}

	public boolean getStatus() {
		return allStop;
	}

	@Override
	public String toString() {
		if (allStop) {
			return "EsxHostTaskSemaphore is true.";
		}
		else {
			return "EsxHostTaskSemaphore is false.";
		}
	}
}
