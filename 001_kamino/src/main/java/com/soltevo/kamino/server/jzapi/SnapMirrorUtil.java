/*
 * Blocks until the SnapMirror relationships that touch a given location report an idle status, by
 * polling the controller manager's SnapMirror status for a filer. waitUntilIdle sleeps, fetches
 * status through getStatus, and loops while the result is empty or any matching relationship is
 * not idle. It lengthens its sleep tenfold once a transfer is seen. getStatus is synchronized on
 * the class, so status queries from all threads run one at a time.
 */
package com.soltevo.kamino.server.jzapi;

import com.soltevo.kamino.data.ZapiException;
import com.soltevo.kamino.server.ControllerManagerInstance;
import com.soltevo.offtap.data.NtapFiler;
import com.soltevo.offtap.data.NtapSnapMirrorInfo;

import java.util.ResourceBundle;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Logger;

public class SnapMirrorUtil {
	private static Logger logger = Logger.getLogger(SnapMirrorUtil.class);

	/** The resource bundle from which to retrieve messages. */
	private static ResourceBundle messages = ResourceBundle.getBundle("com.soltevo.kamino.server.i18n.MessagesBundle");

	/**
	 * Waits with no practical limit, because the Long.MAX_VALUE timeout is only checked after
	 * empty status results.
	 */
	public static void waitUntilIdle(NtapFiler ntapFiler,
			final String location, long pollInterval) throws Exception {
		waitUntilIdle(ntapFiler, location, pollInterval, Long.MAX_VALUE);
	}
	
	public static void waitUntilIdle(NtapFiler ntapFiler,
			final String location, long pollInterval, long timeout) throws Exception {
		String prefix = "waitUntilIdle(" + ntapFiler.getName() + ", " + location + ", " + pollInterval + ", " + timeout + "): ";
		logger.debug(prefix + "enter");

		boolean waiting = true;
		boolean pollIntervalIncreased = false;
		int iteration = 0;
		logger.debug(prefix + "will timeout after " + TimeUnit.MILLISECONDS.toMinutes(timeout) + " minutes of not getting anything back from SM.");

		// waiting is cleared on each pass and set again only by an empty result or a matching
		// non-idle status, so a non-empty result with no relationship on this location also ends
		// the loop.
		while (waiting) {
			iteration++;
			waiting = false;

			try {
				logger.debug(prefix + "going to sleep for " + pollInterval + " millis.");
				Thread.sleep(pollInterval);
			} catch (InterruptedException ex) {
			}

			Set<NtapSnapMirrorInfo> connections =
					getStatus(ntapFiler, location);
			
			if (connections.isEmpty()) {
				logger.warn(prefix + "got no SnapMirrorInfo objects back. Attempt # " + iteration);
				waiting = true;
				// Elapsed time is estimated from the pass count, not a clock: with 1000 ms
				// polling, a 60000 ms timeout and no increase yet, the 61st pass that gets an
				// empty set throws.
				if (iteration * pollInterval > timeout) {
					throw new ZapiException(messages.getString("snapMirrorUtil.timeoutWaitingForSnapMirrorStatus"));
				}
			}

			for (NtapSnapMirrorInfo info : connections) {
				logger.debug(prefix + "testing " + info.getSourceLocation() + ".equals(" + location + ") || " + info.getDestinationLocation() + ".equals(" + location + ")");
				if (info.getSourceLocation().equals(location)
						|| info.getDestinationLocation().equals(location)) {
					logger.debug(prefix + "match found");

					String status = info.getStatus().toLowerCase();

					// Upon first entering a busy state, adjust the polling period
					if (!pollIntervalIncreased && status.contains("transferring")) {
						// Happens at most once per call, so 1000 ms becomes 10000 ms for the rest
						// of the wait.
						pollInterval *= 10;
						pollIntervalIncreased = true;
						logger.debug(prefix + "SM is transferring, so polling period increased to " + TimeUnit.MILLISECONDS.toSeconds(pollInterval) + " seconds.");
					}

					logger.debug(prefix + "status is " + status + "...");
					// Matching is by substring, so any status text containing "idle" counts as
					// done; the break skips the remaining entries, since one busy match is enough
					// to keep waiting.
					if (!status.contains("idle")) {
						waiting = true;
						break;
					}
				}
			}
		}

		logger.debug(prefix + "exit");
	}

	public static Set<NtapSnapMirrorInfo> getStatus(NtapFiler ntapFiler) throws Exception {
		return getStatus(ntapFiler, null);
	}
	
	public static synchronized Set<NtapSnapMirrorInfo> getStatus(NtapFiler ntapFiler, String location) throws Exception {
		String prefix = "getStatus(" + ntapFiler.getName() + ", " + location + "): ";
		logger.debug(prefix + "enter");
		try {
			return ControllerManagerInstance.getInstance()
					.getControllerManager().getSnapMirrorStatus(
							ntapFiler.getId(), location);
		} finally {
			logger.debug(prefix + "exit");
		}
	}

}
