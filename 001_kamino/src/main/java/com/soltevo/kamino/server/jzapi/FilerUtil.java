/*
 * Wraps requests to a storage controller's ZAPI interface, sent through the netapp.manage NaServer
 * and NaElement classes, in static helpers. buildFiler checks a controller's capabilities,
 * version, licenses and network interfaces and returns a Filer; the load methods then fill that
 * Filer's maps of aggregates, volumes, igroups and LUNs. Creation methods consult those cached
 * maps to pick unused names, and they reload the affected entry after each change, so the maps
 * must be loaded before names are chosen or objects are looked up. Most requests get their
 * connection from one shared cache keyed by Filer and guarded by its own lock. Several operations
 * run commands through system-cli and count a cli-result-value of 1 as success. Most failures are
 * logged and rethrown as ZapiException.
 */
package com.soltevo.kamino.server.jzapi;

import com.soltevo.kamino.data.Aggr;
import com.soltevo.kamino.data.DatastoreProtocol;
import com.soltevo.kamino.data.File;
import com.soltevo.kamino.data.Filer;
import com.soltevo.kamino.data.InitiatorGroup;
import com.soltevo.kamino.data.Interface;
import com.soltevo.kamino.data.Lun;
import com.soltevo.kamino.data.LunMapInfo;
import com.soltevo.kamino.data.Volume;
import com.soltevo.kamino.data.ZapiException;
import com.vmware.vim25.mo.Datastore;

import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletionService;
import java.util.concurrent.ExecutorCompletionService;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import netapp.manage.NaAPIFailedException;
import netapp.manage.NaAuthenticationException;
import netapp.manage.NaElement;
import netapp.manage.NaProtocolException;
import netapp.manage.NaServer;

import org.apache.log4j.Logger;

/**
 * This class is intended to be a wrapper for zapi calls to storage.
 * 
 */

public class FilerUtil {

	/**
	 * Format for generated volume-clone names: a base name plus a three-digit, zero-padded
	 * counter, so base "data" with counter 7 gives "data_007". createVolumeClone raises the
	 * counter until the name matches neither a cached volume nor a datastore name.
	 */
	public static final String CLONE_NAME_FORMAT = "%s_%03d";
	/**
	 * Space-reservation values. createLun compares its argument only with SPACE_RESERVE_NONE,
	 * sending space-reservation-enabled false for it and true for any other value.
	 * createFlexVolume and createVolumeClone forward their spaceReserve string to the controller
	 * unchanged.
	 */
	public static final String SPACE_RESERVE_NONE  = "none";
	public static final String SPACE_RESERVE_FILE = "file";
	public static final String SPACE_RESERVE_VOL = "volume";

	/**
	 * Local log levels, each carrying the integer that emsLogger sends as the EMS log-level child,
	 * while logByLevel uses the constant itself to pick the local logger method.
	 */
	public static enum LoggerLogLevel {
		debug (7),
		info (6),
		error (3),
		fatal (2);
		
		private final int zapiEmsLevel;
		
		private LoggerLogLevel (int zapiLevel) {
			this.zapiEmsLevel = zapiLevel;
		}
		
		public int zapiEmsLevel () {
			return zapiEmsLevel;
		}
	}

	// cache
	private static final Map<Filer, NaServer> sessions = new HashMap<Filer, NaServer>();
	/**
	 * Thread count for the fixed pool that loadVolume and loadLun each create per call; that pool
	 * is shut down with shutdownNow when the call ends, whether it succeeds or fails.
	 */
	private static int MAX_THREADS = 20;

	private static Logger logger = Logger.getLogger(FilerUtil.class);

	/**
	 * Replaces any cached connection for this filer with a fresh one built from its current
	 * address, credentials and ssl flag, so a changed password or transport takes effect on later
	 * requests. The old connection is closed first, and any error from that is only logged at
	 * debug level. Because the cache is a HashMap keyed by Filer, replacement depends on Filer's
	 * equals and hashCode matching the cached key.
	 */
	public static void setNaServer(Filer filer) throws ZapiException {
		logger.debug("Enter setNaServer: " + filer.getName());
		// throw away old connections for the same IP.
		try {
			closeNaServer(filer);
		} catch (Exception e) {
			logger.debug("Couldn't close session... might not have had one.");
		}

		synchronized (sessions) {
			sessions.put(filer,
				     getNaServer(filer.getIpAddress(), filer.getUsername(),
						 filer.getPassword(), filer.isSsl()));
		}

	}

	/**
	 * Removes the filer's cached connection under the lock but closes it after the lock is
	 * released, so other threads can use the cache while the close runs. A filer with no cached
	 * entry is a no-op, and errors from close are logged rather than thrown.
	 */
	public static void closeNaServer(Filer filer) {
		logger.debug("Enter closeNaServer: " + filer.getName());
		NaServer closeMe = null;
		synchronized (sessions) {
			if (sessions.containsKey(filer)) {
				closeMe = sessions.remove(filer);
			}
		}

		if (closeMe != null) {
			try {
				closeMe.close();
			} catch (Exception e) {
				logger.error("Error closing ZAPI connection.");
			}
		}
	}

	/*
	 * build naserver for given ip address
	 */
	public static NaServer getNaServer(String ipAddress, String username,
					   String password, boolean ssl) throws ZapiException {
		// Builds a new connection object that is not put in the cache. Only the host lookup in the
		// NaServer constructor is caught here, and it becomes a ZapiException. The ssl flag
		// selects one transport type together with port 443, and the other branch selects port 80.
		// A null username falls back to "root" and a null password to the empty string, and
		// keep-alive is switched on.
		logger.debug("Enter getNaServer: " + ipAddress);
		NaServer naServer = null;
		try {
			naServer = new NaServer(ipAddress);
		} catch (UnknownHostException e) {
			logger.error("Can not connect to host " + ipAddress + ".", e);
			throw new ZapiException(e.getMessage());
		}
		naServer.setStyle(1);
		if (ssl) {
			naServer.setTransportType(2);
			naServer.setPort(443);
		} else {
			naServer.setTransportType(1);
			naServer.setPort(80);
		}

		username = username != null ? username : "root";
		password = password != null ? password : "";

		naServer.setAdminUser(username, password);
		naServer.setKeepAliveEnabled(true);
		return naServer;
	}

	// Cache based implementation
	public static NaServer getNaServer(Filer filer) throws ZapiException {
		// Cache lookup: returns the stored connection for this filer, or on a miss, including a
		// key mapped to null, builds one from the filer's settings and stores it. The whole
		// check-and-create runs under the sessions lock, so concurrent callers for the same filer
		// share one connection object. If building throws ZapiException, nothing is cached.
		NaServer naServer = null;
		synchronized (sessions) {
			if (sessions.containsKey(filer)) {
				logger.trace("getNaServer: ]connection cache hit[");
				naServer = sessions.get(filer);
			}
			if (naServer == null) {
				naServer = getNaServer(filer.getIpAddress(),
						       filer.getUsername(), filer.getPassword(),
						       filer.isSsl());
				sessions.put(filer, naServer);
				logger.trace("getNaServer: ]connection cache miss[");
			}
		}
		return naServer;
	}

	public static Filer buildFiler(String ipAddress, String username, String password, boolean ssl) throws ZapiException {
		// Connects, validates and describes a controller, then caches the connection under the
		// returned Filer. The steps run in a fixed order: capability check, system identity,
		// version check, license check, iSCSI and FCP status, interface parsing, and cluster
		// status. Most steps throw ZapiException, but license listing, service status and some
		// network-info failures are only logged, which leaves defaults in place.
		logger.debug("Enter buildController." );
		NaServer naServer = getNaServer(ipAddress, username, password, ssl);
		logger.info("Connected to " + ipAddress + ".");

		// Capabilities are read before any other request, and the user must at least cover the
		// create-clones role. The user "root" skips the query and is granted "*".
		// hasMinimumRequirements lists the three ways the check can pass.
		Set<String> availableZapis = getAvailableZapis(naServer, username);
		Set<String> createClonesRole = buildCreateClonesRole();
		if (!hasMinimumRequirements(availableZapis, createClonesRole)) {
			throw new ZapiException(ZapiException.PERMISSIONS_ERROR_SHORT, username);
		}
		String name = null;
		String id = null;
		String model = null;
		String serialNumber = null;

		NaElement xi, xo;
		// Any failure while reading system-info, including a reply with no system-info child,
		// aborts the build with the cause's message.
		xi = new NaElement("system-get-info");
		try {
			xo = naServer.invokeElem(xi).getChildByName("system-info");
			name = xo.getChildContent("system-name");
			id = xo.getChildContent("system-id");
			model = xo.getChildContent("system-model");
			serialNumber = xo.getChildContent("system-serial-number");
		} catch (Exception e) {
			logger.error("Failed to get system info. :" + e.getMessage(), e);
			throw new ZapiException("Failed to get system info. :" + e.getMessage());
		}

		String version = null;
		String returnedVersion = null;
		Matcher m;
		try {
			NaElement result = naServer.invokeElem(new NaElement("system-get-version"));
			returnedVersion = result.getChildContent("version");
			logger.debug("Version returned from system-get-version: " + returnedVersion);
		
			// The pattern tries the three-part form before the two-part form, so "Release 7.3.2"
			// yields "7.3.2" and "Release 8.0" yields "8.0"; the space and an "R" after it are
			// both optional. When nothing matches, a reply containing "storagemotion" is treated
			// as 7.3.3, and any other reply goes to the catch below.
			Pattern relPat = Pattern.compile("Release ?R?((\\d\\.\\d\\.\\d)|(\\d\\.\\d))");
			version = returnedVersion;
			m = relPat.matcher(version);
			if (m.find()) {
				version = m.group(1);
			} else {
				if (returnedVersion.contains("storagemotion")) {
					version = "7.3.3";
				} else {
					throw new Exception("No match found");
				}
			}
		} catch (Exception ex) {
			logger.debug("Controller version (" + returnedVersion + "). Unable to determine version.");
			logger.error("Failed to get system version. :" + ex.getMessage(), ex);
			// version still holds the raw reply when the pattern did not match, so the error
			// reports it cut to 20 characters plus "...". A null reply makes the matcher throw
			// while version is still null, and an empty string is reported.
			if (version == null) {
				version = "";
			} else if (version.length() > 20) {
				version = version.substring(0, 20) + "...";
			}
			throw new ZapiException(ZapiException.UNKNOWN_CONTROLLER_VERSION, version);
		}

		// Minimum-version check over the dotted parts. The major number must be at least 7, and
		// when the major is exactly 7 the minor must be at least 3, with 7.3 itself accepted only
		// in three-part form. Traces: 7.3.2 passes, 7.3 fails, 7.2.5 fails, 8.0 passes, 6.5 fails.
		int i = 0;
		int lastDigit = 0;
		boolean valid = true;
		String[] digits = version.split("\\.");
		for (String digit : digits) {
			int thisDigit = Integer.parseInt(digit);			
			if (i == 0 && thisDigit < 7) {
				valid = false;
			}			
			if (i == 1 && lastDigit == 7) {
				if (thisDigit < 3) {
					valid = false;
				}				
				if (thisDigit == 3 && digits.length < 3) {
					valid = false;
				}
			}
			lastDigit = thisDigit;
			i++;
		}


		if (version.equals("7.3.1")) {
			int patchRel = 0;
			try {
				m = Pattern.compile("7\\.3\\.1P(\\d*)").matcher(returnedVersion);	
				if (m.find()) {
					patchRel = Integer.parseInt(m.group(1));
				} else {
					m = Pattern.compile("7\\.3\\.1\\.(\\d*)").matcher(returnedVersion);	
					if (m.find()) {
						patchRel = 9;
					}	
				}
			} catch (IllegalStateException ise) {
				logger.debug("Controller version (" + returnedVersion + "). Unable to determine patch level or no patch on this version.");
				throw new ZapiException(ZapiException.UNKNOWN_CONTROLLER_VERSION, version);
			}
			if (patchRel < 2) {
				logger.debug("Setting controller version invalid.  Patch release is : " + patchRel);
				valid = false;
			}		
		}

		 
		if (!valid) {
			logger.debug("Controller version is not valid : " + returnedVersion);
			throw new ZapiException(ZapiException.INVALID_CONTROLLER_VERSION, version);
		}

		

		// what services are licensed
		logger.debug("gathering license information");
		// Only services reported with is-licensed true are kept. A failed license listing is only
		// logged and leaves the list empty, so the flex_clone check just below then rejects the
		// controller.
		List<String> licenses = new ArrayList<String>();
		try {
			NaElement result = naServer.invokeElem(new NaElement("license-list-info"));
			List<NaElement> licenseInfos = result.getChildByName("licenses").getChildren();
			for (NaElement licenseInfo : licenseInfos) {
				String service = licenseInfo.getChildContent("service");
				boolean isLicensed = Boolean.parseBoolean(licenseInfo.getChildContent("is-licensed"));
				if (service != null && isLicensed) {
					licenses.add(service);
				}
			}
		} catch (Exception ex) {
			logger.error("Failed to get license info:" + ex.getMessage(), ex);
		}

		logger.debug("checking flex_clone license");
		// A controller must hold flex_clone and at least one of nfs, fcp or iscsi; a multistore
		// license is only reported.
		if (!licenses.contains("flex_clone")) {
			throw new ZapiException("flex_clone not licensed");
		}

		logger.debug("checking nfs, fcp, and iscsi license");
		if ((!licenses.contains("nfs")) && (!licenses.contains("fcp")) && (!licenses.contains("iscsi"))) {
			throw new ZapiException("nfs, fcp, or iscsi not licensed");
		}

		logger.debug("checking multistore license");
		if ((licenses.contains("multistore"))) {
			logger.info("multistore license present");
		}

		boolean isISCSIAvailable = false;
		Set<String> iscsiInterfaces = null;

		// Portal interface names are fetched only when iscsi is licensed and the service reports
		// available. Otherwise iscsiInterfaces stays null and every parsed interface is marked as
		// not iSCSI-enabled. A failed status query counts as unavailable, but a failure while
		// listing portals throws and aborts the build.
		if (licenses.contains("iscsi")) {
			try {
				NaElement iscsiServiceStatus = naServer.invokeElem(new NaElement("iscsi-service-status"));
				isISCSIAvailable = Boolean.parseBoolean(iscsiServiceStatus.getChildContent("is-available"));
			} catch (Exception ex) {
				logger.error("Failed to get iscsi Service Status " + ex.getMessage(), ex);
			}

			if (isISCSIAvailable) {
				iscsiInterfaces = getPortalInterfaceNames(naServer);
			}

		}	
		logger.debug("iscsi Service Status (is-available) is " + isISCSIAvailable);

		boolean isFcpAvailable = false;
		// FCP availability is read the same way; a failed query leaves it false and is only
		// logged.
		if (licenses.contains("fcp")) {
			try {
				NaElement fcpServiceStatus = naServer.invokeElem(new NaElement("fcp-service-status"));
				isFcpAvailable = Boolean.parseBoolean(fcpServiceStatus.getChildContent("is-available"));
				
			} catch (Exception ex) {
				logger.error ("Failed to get fcp Service Status " + ex.getMessage(), ex);
			}
		}
		logger.debug("fcp Service Status (is-available) is " + isFcpAvailable);

		Map<String, Interface> ipV4 = null;
		List<Interface> interfaces = null;
		try {
			ipV4 = new HashMap<String,Interface>();
			interfaces = new ArrayList<Interface> ();
			// Interfaces are read by running "ifconfig -a" through system-cli at admin privilege
			// and parsing its text output. A cli-result-value other than 1, including a missing
			// value that defaults to 0, is treated as failure.
			xi = new NaElement("system-cli");
			xi.addNewChild("priv", "admin");
			NaElement xa = new NaElement("args");
			xa.addNewChild("arg", "ifconfig");
			xa.addNewChild("arg", "-a");
			xi.addChildElem(xa);
			xo = naServer.invokeElem(xi);
			int rc = xo.getChildIntValue("cli-result-value", 0);
			String output = xo.getChildContent("cli-output");
			if (rc != 1) {
				logger.error("Get ip hash failed. " + output + ".");
				throw new ZapiException("Get ip hash failed. " + output + ".");
			}
			// These arrays are reused for every inet line and all four slots are overwritten
			// before use, so values never carry over between interfaces.
			int ip[] = new int[4];
			int mask[] = new int[4];
			Integer net[] = new Integer[4];
			// A line matching "name: flags=" starts a new device, and later inet lines belong to
			// that device until the next one. The second pattern accepts the alternate
			// "netmask-or-prefix" label. Both patterns have nine groups: four address octets, four
			// two-character hex mask bytes, and the broadcast address.
			Pattern interfacePat = Pattern.compile("^(.*): flags=");
			Pattern inetPat = Pattern.compile("inet\\s([0-9]+)\\.([0-9]+)\\.([0-9]+)\\.([0-9]+)\\snetmask\\s0x(\\S{2})(\\S{2})(\\S{2})(\\S{2})\\sbroadcast\\s(\\d\\d?\\d?\\.\\d\\d?\\d?\\.\\d\\d?\\d?\\.\\d\\d?\\d?)", Pattern.MULTILINE);
			Pattern inetPat2 = Pattern.compile("inet\\s([0-9]+)\\.([0-9]+)\\.([0-9]+)\\.([0-9]+)\\snetmask-or-prefix\\s0x(\\S{2})(\\S{2})(\\S{2})(\\S{2})\\sbroadcast\\s(\\d\\d?\\d?\\.\\d\\d?\\d?\\.\\d\\d?\\d?\\.\\d\\d?\\d?)", Pattern.MULTILINE);



			String dev = null;

			for (String line: output.split("\\n")) {
				Matcher devLine = interfacePat.matcher(line);
				if (devLine.find()) {
					dev = devLine.group(1);
					logger.debug ("Found device - " + dev);
					
				} else {
					m = inetPat.matcher(line);
					boolean found = m.find();  
					if (! found)	{ 
						m = inetPat2.matcher(line);
						found = m.find();
					}


					// The loopback address is skipped. For other lines the network is the
					// octet-wise AND of address and mask: octet 130 with mask byte c0 (192) gives
					// 128, and mask byte ff keeps the octet. ipV4 is keyed by address, so a
					// repeated address keeps the last device, while interfaces keeps every entry.
					if (found && m.groupCount() == 9 ) {
						if (!(m.group(1).equals("127") && m.group(2).equals("0") && m.group(3).equals("0") && m.group(4).equals("1"))) {
							for (i=0; i < 4; i++) {
								ip[i] = Integer.parseInt(m.group(i + 1));
								mask[i] = Integer.decode("0x" + m.group(i + 1 + 4));
								net[i] = ((ip[i]) & (mask[i]));
							}

							// An interface is flagged for iSCSI when its device name is in the
							// portal interface set collected above.
							boolean iscsiEnabled = false;
							if (iscsiInterfaces != null) {
								if (iscsiInterfaces.contains(dev)) {
									iscsiEnabled = true;
								}
							}
							Interface netInter = new Interface (m.group(1) + '.' + m.group(2) + '.' + m.group(3) + '.' + m.group(4), net[0].toString() + '.' + net[1].toString() + '.' + net[2].toString() + '.' + net[3].toString(), dev, iscsiEnabled);
							interfaces.add(netInter);
							ipV4.put(netInter.getAddress(), netInter);	
							logger.debug("Added network device - " + dev + ", ip " + netInter.getAddress() + ", network "  + netInter.getNetwork());
						}
					}
				}
			}
		} catch (NaAuthenticationException e) {
			// Authentication, protocol and I/O errors while reading interfaces are only logged, so
			// the filer is built with whatever interfaces were parsed so far, possibly none. An
			// API failure from the controller aborts the build instead.
			logger.error("Failed to get network info. :" + e.getMessage(), e);	
		} catch (NaAPIFailedException e) {
			logger.error("Failed to get network info. :" + e.getMessage(), e);
			throw new ZapiException(e.getMessage());
		} catch (NaProtocolException e) {
			logger.error("Failed to get network info. :" + e.getMessage(), e);
		} catch (IOException e) {
			logger.error("Failed to get network info. :" + e.getMessage(), e);
		}

		logger.debug("Leave buildController: - name: " + name + ", version: "
				   + version + " id: " + id + ", model:" + model + ".");

		// Cluster state is queried only when the cluster license is present; without it the filer
		// counts as cluster-OK. A failed cf-status query throws from isClusterOk and aborts the
		// build.
		boolean clusterOK = true;
		logger.debug("checking for cluster license...");
		if (licenses.contains("cluster")) {
			clusterOK = isClusterOk(naServer);
			logger.info("cluster license present, clusterOK status is " + clusterOK);
		}
		else {
			logger.info("cluster license was not present, clusterOK status is set to true.");
		}

		// Both model-keyed limit maps are passed whole. The four role sets are attached next to
		// the user's capabilities, and the usable-volume list starts empty.
		Filer newFiler = new Filer(name, ipAddress, username, password, ssl, version,
				   id, model, serialNumber, ipV4, interfaces, licenses, getMaxDenseVolumeMap(),
				   getMaxDenseSharedVolumeMap(), clusterOK, isFcpAvailable);

		newFiler.setAvailableZapis(availableZapis);
		newFiler.setCreateClonesRole(createClonesRole);
		newFiler.setCreateStorageRole(buildCreateStorageRole());
		newFiler.setModifyStorageRole(buildModifyStorageRole());
		newFiler.setDestroyStorageRole(buildDestroyStorageRole());
		newFiler.setUsableVolumes(new ArrayList<Volume>());

		// cache the session
		synchronized (sessions) {
			// Caching under the new Filer lets later getNaServer(filer) calls reuse the connection
			// that passed every check instead of opening another.
			sessions.put(newFiler, naServer);
		}

		return newFiler;
	}

	public static void loadAggrs(Filer filer) throws ZapiException {
		// A null name lists every aggregate.
		loadAggr(filer, null);
	}

	/**
	 * Reads aggregates into the filer's map and creates the map on first use. Unlike loadVolume
	 * and loadLun, a full load with a null name merges into the existing map: entries in the reply
	 * replace earlier ones by name, and entries absent from the reply are kept. Contained volume
	 * names are collected only when a contained-volume-info child has content. Any failure is
	 * rethrown as ZapiException with the cause's message.
	 */
	public static void loadAggr(Filer filer, String aggrName) throws ZapiException {
		logger.debug("buildAggrs");
		Map<String, Aggr> aggrs = filer.getAggrs();
		if (aggrs == null) {
			aggrs = new HashMap<String, Aggr>();
			filer.setAggrs(aggrs);
		}
		NaElement xi = new NaElement("aggr-list-info");
		if (aggrName != null) {
			xi.addNewChild("aggregate", aggrName);
		}

		try {
			NaElement xo = FilerUtil.getNaServer(filer).invokeElem(xi);
			for (NaElement aggrInfo : xo.getChildByName("aggregates").getChildren()) {
				String name       = aggrInfo.getChildContent("name");
				String uuid       = aggrInfo.getChildContent("uuid");
				String type       = aggrInfo.getChildContent("type");
				String state      = aggrInfo.getChildContent("state");
				long sizeUsed     = aggrInfo.getChildLongValue("size-used", 0);
				long sizeTotal    = aggrInfo.getChildLongValue("size-total", 0);
				long sizeAvailable  = aggrInfo.getChildLongValue("size-available", 0);

				List<String> volumeNames = new ArrayList<String>();

				if (aggrInfo.getChildByName("volumes").getChildContent("contained-volume-info") != null){
					for (NaElement el1 : aggrInfo.getChildByName("volumes").getChildren())  { 
						if (el1.getChildContent("name") != null) {
							volumeNames.add(el1.getChildContent("name"));
						}
					}
				}
				Aggr aggr = new Aggr(name, uuid, type, state, sizeUsed, sizeTotal, sizeAvailable,volumeNames);
				aggrs.put(name, aggr);

			}
		} catch (Exception e) {
			logger.error("Unable to list aggregate.", e);
			throw new ZapiException(e.getMessage());
		}

		filer.setAggrs(aggrs);
	}

	public static void loadVolumes(Filer filer) throws ZapiException {
		loadVolume(filer, null);
	}

	/**
	 * With a null name, lists all volumes and attaches a new empty map first, so entries absent
	 * from the reply disappear. With a name, asks for that volume only and updates the existing
	 * map in place. The map is attached to the filer before any request, so other readers can see
	 * it partly filled while loading runs.
	 */
	public static void loadVolume(Filer filer, String volumeName) throws ZapiException {
		logger.debug("Enter loadVolume:");

		Map<String, Volume> volumes = filer.getVolumes();
		if ((volumes == null) || (volumeName == null)) {
			volumes = new HashMap<String, Volume>();
			filer.setVolumes(volumes);
		}
		final NaElement xi = new NaElement("volume-list-info");
		if (volumeName != null) {
			xi.addNewChild("volume", volumeName);
		}
		// Each volume-info element is built into a Volume by VolumeUtil.buildVolume in its own
		// pool task, and results are taken in completion order rather than listing order.
		ExecutorService pool = Executors.newFixedThreadPool(MAX_THREADS);
		try {
			NaServer naServer = getNaServer(filer);
			NaElement xo = naServer.invokeElem(xi);
			List<NaElement> elementsL1 = xo.getChildByName("volumes").getChildren();
			// each volume is built in its own task
			CompletionService<Volume> completionService = new ExecutorCompletionService<Volume>(pool);
			for (final NaElement volumeInfo : elementsL1) {
				completionService.submit(new Callable<Volume>(){
					@Override
					public Volume call() {
						Volume volume = null;
						try {
							// A build error is logged and turned into a null result, which the
							// collecting loop treats as fatal for the whole load.
							volume = VolumeUtil.buildVolume(volumeInfo, filer);
						} catch (Exception e) {
							logger.error("Unable to buildVolume using:\n" + volumeInfo + "\n", e);
						}
						return volume;
					}
				});
			}

			// There is one take() per submitted task, so the loop waits for every build. The first
			// null aborts the load; the outer catch then stops the remaining tasks with
			// shutdownNow and reports a generic message. Volumes already stored before the failure
			// remain in the map.
			int n = elementsL1.size();
			for (int t = 0; t < n; t++) {
				Future<Volume> f = completionService.take();
				Volume volume = f.get();
				if (volume != null) {
					volumes.put(volume.getName(), volume);
				}
				else {
					throw new ZapiException("Unable to loadVolume volume, null was returned to the completionService.");
				}
			}

		} catch (Exception e) {
			pool.shutdownNow();
			logger.error("Unable to loadVolumes volumes.", e);
			throw new ZapiException("Unable to loadVolume volumes.");
		}
		pool.shutdownNow();
		logger.debug("Leave loadVolume.");
	}


	public static void loadIGroups(Filer filer) throws ZapiException {
		loadIGroup(filer, null);
	}

	/**
	 * Reads initiator groups into the filer's map and creates the map if it is absent. Full and
	 * single-group loads both merge into the existing map and replace entries by name. A missing
	 * lun-id or throttle-reserve becomes -1, and a missing use-partner becomes false. The other
	 * flags parse as false when they are absent or not "true".
	 */
	public static void loadIGroup(Filer filer, String groupName) throws ZapiException {
		logger.debug("loadIGroups");
		Map<String, InitiatorGroup> iGroups = filer.getIGroups();
		if (iGroups == null) {
			iGroups = new HashMap<String, InitiatorGroup>();
			filer.setIGroups(iGroups);
		}

		NaElement xi = new NaElement("igroup-list-info");
		if (groupName != null) {
			xi.addNewChild("initiator-group-name",groupName);
		}

		try {
			NaElement xo = getNaServer(filer).invokeElem(xi);
			List<NaElement> iGroupInfoList = xo.getChildByName("initiator-groups").getChildren();
			for (NaElement iGroupInfo: iGroupInfoList) {
				List<String> initiators = new ArrayList<String> ();
				String name = iGroupInfo.getChildContent("initiator-group-name");
				String type = iGroupInfo.getChildContent("initiator-group-os-type");
				boolean alua = Boolean.parseBoolean(iGroupInfo.getChildContent("initiator-group-alua-enabled"));
				String portSetName = iGroupInfo.getChildContent("initiator-group-portset-name");
				boolean throttleBorrow = Boolean.parseBoolean(iGroupInfo.getChildContent("initiator-group-throttle-borrow"));
				boolean usePartner;
				if (iGroupInfo.getChildContent("initiator-group-use-partner") != null) {
					usePartner = Boolean.parseBoolean(iGroupInfo.getChildContent("initiator-group-use-partner"));
				}
				else {
					usePartner = false;
				}
				boolean vsaEnabled = Boolean.parseBoolean(iGroupInfo.getChildContent("initiator-group-vsa-enabled"));
				int lunID;
				if (iGroupInfo.getChildContent("lun-id") != null) {
					lunID = iGroupInfo.getChildIntValue("lun-id", 0);
				}
				else {
					lunID = -1;
				}
				int throttleReserve;
				if (iGroupInfo.getChildContent("initiator-group-throttle-reserve") != null) {
					throttleReserve = iGroupInfo.getChildIntValue("initiator-group-throttle-reserve", 0);
				}
				else {
					throttleReserve = -1;
				}


				// Initiator names come from each initiator-info child's initiator-name. The
				// content test on the first initiator-info is the presence check before the list
				// is walked.
				if (iGroupInfo.getChildByName("initiators").getChildContent("initiator-info") != null) {
					for (NaElement el1 : iGroupInfo.getChildByName("initiators").getChildren()) {
						String iname = el1.getChildContent("initiator-name");
						if (iname != null) {
							initiators.add(iname);
						}
					}
				}


				InitiatorGroup iGroup = new InitiatorGroup(name, type, alua, portSetName, throttleBorrow, throttleReserve, usePartner, vsaEnabled, lunID, initiators);
				iGroups.put(name, iGroup);
			}


		}catch (Exception e) {
			logger.error("Unable to list igroups.",e);
			throw new ZapiException("Unable to list igroups.");
		}
	}

	public static void loadLuns(Filer filer) throws ZapiException {
		loadLun(filer, null);
	}

	/**
	 * Uses the same reload rules as loadVolume: a null path rebuilds the map from scratch, and a
	 * path updates one entry in place. Unlike loadVolume, a LUN whose build throws ZapiException,
	 * or whose path is null, is only logged and skipped, so one bad LUN does not abort the load.
	 * Any other exception from a task surfaces through Future.get and aborts it.
	 */
	public static void loadLun(Filer filer, String lunPath) throws ZapiException {
		logger.debug("loadlun");
		Map<String, Lun> luns = filer.getLuns();
		if ((luns == null) || (lunPath == null)) {
			luns = new HashMap<String, Lun>();
			filer.setLuns(luns);
		}

		NaElement xi = new NaElement("lun-list-info");
		if (lunPath != null) {
			xi.addNewChild("path", lunPath);
		}

		ExecutorService pool = Executors.newFixedThreadPool(MAX_THREADS);
		try {
			NaElement xo = getNaServer(filer).invokeElem(xi);
			List<NaElement> lunsInfo = xo.getChildByName("luns").getChildren();

			CompletionService<Lun> completionService = new ExecutorCompletionService<Lun>(pool);
			for (final NaElement lunInfo : lunsInfo) {
				completionService.submit(new Callable<Lun>(){
					public Lun call() {
					
						Lun lun = null;
						try {
							lun = LunUtil.buildLun(lunInfo, filer);
						} catch (ZapiException e) {
							logger.error("Unable to buildLun using:\n" + lunInfo + "\n", e);
						}
						return lun;
					}

				});
			}

			int n = lunsInfo.size();
			for (int t = 0; t < n; t++) {
				Future<Lun> f = completionService.take();
				Lun lun = f.get();
				if (lun != null) {
					if (lun.getPath() != null) {
						luns.put(lun.getPath(), lun);
					}
					else {
						logger.error("Unable to create lun object becuase path was null!");
					}
				}
				else {
					logger.error("Unable to create lun object becuase completionService returned null!");
				}
			}
		} catch (Exception e) {
			pool.shutdownNow();
			logger.error("Unable to loadLun.", e);
			throw new ZapiException(e.getMessage());
		}

		pool.shutdownNow();
	}

	/**
	 * Convenience overload that uses the filer's cached connection.
	 */
	public static void updateLunMapList(Filer filer, Lun lun) throws ZapiException {
		updateLunMapList(FilerUtil.getNaServer(filer), lun);
	}
	/**
	 * Asks the controller which initiator groups map this LUN and records the answer on the Lun
	 * object: with no groups it is marked unmapped, otherwise it is marked mapped and given the
	 * new list. Group fields are parsed with the same defaults as loadIGroup.
	 */
	public static void updateLunMapList(NaServer naServer, Lun lun) throws ZapiException {
		logger.debug("updateLunMapList");
		NaElement xi = new NaElement("lun-map-list-info");
		xi.addNewChild("path", lun.getPath());
		try {
			NaElement xo = naServer.invokeElem(xi);
			List<NaElement> mapInfo = xo.getChildByName("initiator-groups").getChildren();
			List<InitiatorGroup> iGroups = new ArrayList<InitiatorGroup> ();
			for (NaElement iGroupInfo: mapInfo) {
				List<String> initiators = new ArrayList<String> ();
				String name = iGroupInfo.getChildContent("initiator-group-name");
				String type = iGroupInfo.getChildContent("initiator-group-os-type");
				boolean alua = Boolean.parseBoolean(iGroupInfo.getChildContent("initiator-group-alua-enabled"));
				String portSetName = iGroupInfo.getChildContent("initiator-group-portset-name");
				boolean throttleBorrow = Boolean.parseBoolean(iGroupInfo.getChildContent("initiator-group-throttle-borrow"));
				boolean usePartner;
				if (iGroupInfo.getChildContent("initiator-group-use-partner") != null) {
					usePartner = Boolean.parseBoolean(iGroupInfo.getChildContent("initiator-group-use-partner"));
				}
				else {
					usePartner = false;
				}
				boolean vsaEnabled = Boolean.parseBoolean(iGroupInfo.getChildContent("initiator-group-vsa-enabled"));
				int lunID;
				if (iGroupInfo.getChildContent("lun-id") != null) {
					lunID = iGroupInfo.getChildIntValue("lun-id", 0);
				}
				else {
					lunID = -1;
				}
				int throttleReserve;
				if (iGroupInfo.getChildContent("initiator-group-throttle-reserve") != null) {
					throttleReserve = iGroupInfo.getChildIntValue("initiator-group-throttle-reserve", 0);
				}
				else {
					throttleReserve = -1;
				}
				// Here names are taken from the text of every child inside each initiator-info
				// element, not from a named initiator-name child as in loadIGroup.
				if (iGroupInfo.getChildByName("initiators").getChildContent("initiator-info") != null) {
					for (NaElement info : iGroupInfo.getChildByName("initiators").getChildren()) {
						for (NaElement el1 : info.getChildren()) {
							String iname = el1.getContent();
							if (iname != null) {
								initiators.add(iname);
							}
						}
					}
				}
				InitiatorGroup iGroup = new InitiatorGroup(name, type, alua, portSetName, throttleBorrow, throttleReserve, usePartner, vsaEnabled, lunID, initiators);
				iGroups.add(iGroup);
			}

			if(iGroups.isEmpty()) {
				lun.setMapped(false);
			}
			else {
				lun.setMapped(true);
				lun.setIGroups(iGroups);
			}

		} catch (Exception e) {
			logger.error("Unable to updateLunMapList. " + lun.toString(), e);
			throw new ZapiException(e.getMessage());
		}
	}

	/**
	 * Finds the lowest LUN id from 0 to 255 that none of the given initiators already uses, or
	 * returns -1 when all 256 are taken. It queries getLunInitListMap once per initiator. Example:
	 * if one initiator has maps at ids 0, 1 and 3 and another has 1, the candidates left start at
	 * 2, so 2 is returned. This method and getLunInitListMap are instance methods.
	 */
	public  int getNextLunId(Filer filer, List<String> initiators) throws ZapiException {

		List<Integer> useable = new ArrayList<Integer> ();

		for (int i=0; i < 256; i++) {
			useable.add(i);
		}


		for (String initiator : initiators) {
			for (LunMapInfo lmi : getLunInitListMap(filer, initiator)) {
				// Integer.valueOf selects remove(Object), which drops the id by value; a plain int
				// would call remove(int) and drop whatever sits at that index. Removing an id that
				// is already gone leaves the list unchanged.
				useable.remove(Integer.valueOf(lmi.getLunID()));
			}
		}

		if (useable.isEmpty()) {
			return -1;
		}
		else {
			return useable.get(0);
		}
	}

	/**
	 * Lists every LUN mapping that one initiator can see, as LunMapInfo records of igroup, LUN id
	 * and path; a missing lun-id reads as 0. Any failure becomes ZapiException with the cause's
	 * message.
	 */
	public  List<LunMapInfo> getLunInitListMap(Filer filer, String initiator) throws ZapiException {
		logger.debug("getLunInitListMap: " + initiator);
		NaElement xo = null ;
		List<LunMapInfo> returnme = new ArrayList<LunMapInfo> ();
		NaElement xi = new NaElement("lun-initiator-list-map-info");
		xi.addNewChild("initiator", initiator);
		try {
			xo = getNaServer(filer).invokeElem(xi);
			List<NaElement> maps = xo.getChildByName("lun-maps").getChildren();
			for (NaElement map: maps) {
				String iGroup = map.getChildContent("initiator-group");

				String path = map.getChildContent("path");
				int lunID  = map.getChildIntValue("lun-id", 0);
				LunMapInfo lunMapInfo = new LunMapInfo(iGroup, lunID, path);
				logger.debug(initiator + " has " + lunMapInfo.getPath() + " mapped to " + lunMapInfo.getLunID());
				returnme.add(lunMapInfo);
			}
		} catch (Exception e) {
			logger.error("unable to get lun mappings for " + initiator + ".", e);
			throw new ZapiException(e.getMessage());
		}
		logger.debug("leaving getLunInitListMap");
		return returnme;
	}

	/**
	 * Sends the event with auto-support set to false.
	 */
	public static void emsLogger(Filer filer, String message, LoggerLogLevel level, String app, String version) throws ZapiException {
		emsLogger (filer, message, level, app, version, Boolean.valueOf(false));
	}


	/**
	 * Writes one event to the controller's EMS log through ems-autosupport-log and mirrors it to
	 * the local logger at the matching level. The local host name is sent as computer-name, or
	 * "unknown" if it cannot be resolved; category is a single space and event-id is fixed at 0.
	 * The local line is written before the request, so it appears even when the controller call
	 * fails and ZapiException is thrown.
	 */
	public static void  emsLogger(Filer filer, String message, LoggerLogLevel level, String app, String version, Boolean sendAlert) throws ZapiException {
		logger.debug("Enter emsLogger: " + message + " level: " + level.toString());
		String host = "unknown";
		try {
			host = InetAddress.getLocalHost().getHostName();
		}
		catch (Exception e) {
			logger.error("Unable to get local host's hostname.");
		}
		NaElement xi = new NaElement("ems-autosupport-log");
		xi.addNewChild("auto-support", sendAlert.toString());
		xi.addNewChild("category", " ");
		xi.addNewChild("computer-name", host);
		xi.addNewChild("event-description",  message);
		xi.addNewChild("app-version",  version);
		xi.addNewChild("event-id" , "0");
		xi.addNewChild("event-source" , app);
		xi.addNewChild("log-level", String.valueOf(level.zapiEmsLevel()));
		logByLevel("logging to EMS: " + message, level);
		try {
			getNaServer(filer).invokeElem(xi);
		} catch (Exception e) {
			logger.error("Unable to add message to EMS on controller. " + message, e);
			throw new ZapiException(e.getMessage());
		}

	}

	/**
	 * A null level logs at debug. The switch covers all four constants, so each call writes
	 * exactly one local log line.
	 */
	private static void logByLevel(String message, LoggerLogLevel level) {
		if (level == null) {
			level = LoggerLogLevel.debug;
		}
		switch (level) {
		case debug:
			logger.debug(message);
			break;
		case error:
			logger.error(message);
			break;
		case fatal:
			logger.fatal(message);
			break;
		case info:
			logger.info(message);
		}

	}


	/**
	 * Integer limits keyed by controller model string; a model that is not listed has no entry. A
	 * new map is built on every call, so each Filer gets its own copy.
	 */
	private static Map<String, Integer> getMaxDenseVolumeMap() {
		Map<String, Integer> mdv = new HashMap<String, Integer>();
		mdv.put("R200",4096);
		mdv.put("FAS2020",1024);
		mdv.put("V2020",1024);
		mdv.put("N3300",1024);
		mdv.put("FAS2050",2048);
		mdv.put("V2050",2048);
		mdv.put("N3600",2048);
		mdv.put("FAS3020",2048);
		mdv.put("V3020",2048);
		mdv.put("N5200",2048);
		mdv.put("FAS3040",4096);
		mdv.put("V3040",4096);
		mdv.put("N5300",4096);
		mdv.put("FAS3050",3072);
		mdv.put("V3050",3072);
		mdv.put("N5500",3072);
		mdv.put("FAS3070",14336);
		mdv.put("V3070",14336);
		mdv.put("N5600",14336);
		mdv.put("FAS3140",4096);
		mdv.put("V3140",4096);
		mdv.put("N6040",4096);
		mdv.put("FAS3160",14336);
		mdv.put("V3160",14336);
		mdv.put("N6060",14336);
		mdv.put("FAS3170",14336);
		mdv.put("V3170",14336);
		mdv.put("N6070",14336);
		mdv.put("FAS6030",14336);
		mdv.put("V6030",14336);
		mdv.put("N7600",14336);
		mdv.put("FAS6040",14336);
		mdv.put("V6040",14336);
		mdv.put("N7700",14336);
		mdv.put("FAS6070",14336);
		mdv.put("V6070",14336);
		mdv.put("N7800",14336);
		mdv.put("FAS6080",14336);
		mdv.put("V6080",14336);
		mdv.put("N7900",14336);
		return mdv;
	}

	/**
	 * Companion map with the same model keys and a second limit per model; buildFiler passes both
	 * maps to the Filer constructor.
	 */
	private static Map<String, Integer> getMaxDenseSharedVolumeMap() {
		Map<String, Integer> mdsv = new HashMap<String, Integer>();
		mdsv.put("R200", 20480);
		mdsv.put("FAS2020",17408);
		mdsv.put("V2020",17408);
		mdsv.put("N3300",17408);
		mdsv.put("FAS2050",18432);
		mdsv.put("V2050",18432);
		mdsv.put("N3600",18432);
		mdsv.put("FAS3020",18432);
		mdsv.put("V3020",18432);
		mdsv.put("N5200",18432);
		mdsv.put("FAS3040",20480);
		mdsv.put("V3040",20480);
		mdsv.put("N5300",20480);
		mdsv.put("FAS3050",19456);
		mdsv.put("V3050",19456);
		mdsv.put("N5500",19456);
		mdsv.put("FAS3070",32768);
		mdsv.put("V3070",32768);
		mdsv.put("N5600",32768);
		mdsv.put("FAS3140",20480);
		mdsv.put("V3140",20480);
		mdsv.put("N6040",20480);
		mdsv.put("FAS3160",32768);
		mdsv.put("V3160",32768);
		mdsv.put("N6060",32768);
		mdsv.put("FAS3170",32768);
		mdsv.put("V3170",32768);
		mdsv.put("N6070",32768);
		mdsv.put("FAS6030",32768);
		mdsv.put("V6030",32768);
		mdsv.put("N7600",32768);
		mdsv.put("FAS6040",32768);
		mdsv.put("V6040",32768);
		mdsv.put("N7700",32768);
		mdsv.put("FAS6070",32768);
		mdsv.put("V6070",32768);
		mdsv.put("N7800",32768);
		mdsv.put("FAS6080",32768);
		mdsv.put("V6080",32768);
		mdsv.put("N7900",32768);
		return mdsv;
	}

	/**
	 * Sends no lun-id, because -1 is passed, and does not force.
	 */
	public static int mapLun(Filer filer, String lunPath, String igroup) throws ZapiException {
		return mapLun(filer, lunPath, igroup, Integer.valueOf(-1), Boolean.valueOf(false));
	}

	public static int mapLun(Filer filer, String lunPath, String igroup, Integer lunId) throws ZapiException {
		return mapLun(filer, lunPath, igroup, lunId, Boolean.valueOf(false));
	}

	/**
	 * Maps a LUN to an igroup and returns the id the controller assigned, read from
	 * lun-id-assigned (0 if absent). A lunId of -1 or less omits lun-id, and force is sent only
	 * when it is exactly true. After mapping, the cached Lun for this path is refreshed through
	 * updateLunMapList, so the LUN must already be in the filer's LUN map.
	 */
	public static int mapLun(Filer filer, String lunPath, String igroup, Integer lunId, Boolean force) throws ZapiException {
		logger.debug("mapLun: " + lunPath + " " + igroup + " " + lunId + " " + force);
		String path = lunPath;
		int newId = -1;
		NaElement xi = new NaElement("lun-map");
		xi.addNewChild("path", path);
		xi.addNewChild("initiator-group" , igroup);
		if (lunId > -1) {
			xi.addNewChild("lun-id" , lunId.toString());
		}
		if(Boolean.TRUE.equals(force)) {
			xi.addNewChild("force", force.toString());
		}

		try {
			NaElement xo = getNaServer(filer).invokeElem(xi);
			newId = xo.getChildIntValue("lun-id-assigned", 0);
			logger.info("Mapped " + path  + " to " + newId + ".");
		} catch (Exception e) {
			logger.error("Failed to map lun " + path  + " to " + igroup + ".", e);
			throw new ZapiException(e.getMessage());
		}

		Lun lun = filer.getLun(path);
		updateLunMapList(filer, lun);
		logger.debug("mapLun returning " + newId);
		return newId;
	}

	/**
	 * Collects the distinct interface names that carry an iSCSI portal. Because a set ignores
	 * repeats, an interface with several portals is stored and logged once. Any failure, including
	 * an entry without an interface-name child, becomes ZapiException.
	 */
	private static Set<String>  getPortalInterfaceNames(NaServer naServer) throws ZapiException {
		logger.debug("getPortalList: ");
		Set<String>  returnMe = new HashSet<String>();
		NaElement xi = new NaElement("iscsi-portal-list-info");
		try {
			NaElement xo = naServer.invokeElem(xi);
			List<NaElement> portals = xo.getChildByName("iscsi-portal-list-entries").getChildren();
			if (portals != null) {
				for (NaElement x : portals) {
					String toAdd = x.getChildByName("interface-name").getContent();
					if (toAdd != null) {
						if (returnMe.add(toAdd)) {
							logger.debug("getPortalList: " + toAdd + " has an iscsi portal");
						}
					}
				}
			}
		} catch (Exception e) {
			logger.error("Failed to get portal list.", e);
			throw new ZapiException(e.getMessage());
		}
		return returnMe;
	}

	/**
	 * Creates an igroup under a name that is not yet a key in the filer's cached igroup map, so
	 * that map must be loaded first. A collision appends a four-digit counter to the requested
	 * name: if "hosts" is taken the result is "hosts0001", then "hosts0002". ISCSI gives an iscsi
	 * group and every other protocol an fcp group. The new group is then loaded into the cache and
	 * returned.
	 */
	public static InitiatorGroup createIGroup(Filer filer, String name, DatastoreProtocol protocol, String os) throws ZapiException {
		logger.debug("createIgroup: " + name + " " + protocol.toString() + " " + os);
		String newName = name;
		int iNum = 0;
		while (filer.getIGroups().containsKey(newName)) {
			iNum++;
			newName = String.format("%s%04d", name, iNum);
		}
		name = newName;
		logger.info("About to create igroup " + name);
		NaElement xi =  new NaElement("igroup-create");
		xi.addNewChild("initiator-group-name", name);
		xi.addNewChild("os-type" , os);
		if (protocol == DatastoreProtocol.ISCSI) {
			xi.addNewChild("initiator-group-type", "iscsi");
		}
		else {
			xi.addNewChild("initiator-group-type", "fcp");
		}
		try {
			getNaServer(filer).invokeElem(xi);
		} catch (Exception e) {
			logger.error("Failed to create igroup " + name + " type " + os + ".", e);
			throw new ZapiException(e.getMessage());
		}
		loadIGroup(filer, name);
		return filer.getIGroup(name);

	}

	/**
	 * Adds one initiator to an existing igroup and reloads that group, so the cached member list
	 * includes the new initiator.
	 */
	public static void addToIGroup(Filer filer, String name, String initiator) throws ZapiException {
		logger.debug ("addToIGroup: " + name + " " + initiator + "." );
		NaElement xi =  new NaElement("igroup-add");
		xi.addNewChild("initiator", initiator);
		xi.addNewChild("initiator-group-name" , name);
		try {
			getNaServer(filer).invokeElem(xi);
		} catch (Exception e) {
			logger.error("Failed to add " + initiator + " type " + name + ".", e);
			throw new ZapiException(e.getMessage());
		}
		loadIGroup(filer, name);
	}

	/**
	 * Same as the full overload, with no comment set.
	 */
	public static Lun createLun(Filer filer, String lunName, String volName, String type, String sizeInMB,Datastore[] datastores,String spaceReserve) throws ZapiException {
		return createLun(filer, lunName, volName, type, sizeInMB, datastores, spaceReserve, null );

	}

	/**
	 * Creates a LUN in a cached volume, loading volumes and LUNs first if either map was never
	 * loaded. The name must avoid existing LUN paths and datastore names; each collision adds a
	 * two-digit counter, so "lun" becomes "lun01", then "lun02". The comment is set before the LUN
	 * is reloaded, so the returned Lun reflects it. An unknown volume throws ZapiException before
	 * any LUN request.
	 */
	public static Lun createLun(Filer filer, String lunName, String volName, String type, String sizeInMB,Datastore[] datastores,String spaceReserve, String comment) throws ZapiException {

		logger.debug("createLun: " + lunName + " " + volName + " " + sizeInMB + " "  + spaceReserve);
		int num = 0;
		ArrayList<String> datastorenames = new ArrayList<String>();
		for (Datastore datastore : datastores) {
			datastorenames.add(datastore.getInfo().getName());
		}
		String newLunName = lunName;
		String fullPath = "/vol/" + volName + "/" + newLunName;
		// Size in bytes is computed with longs: 10 MB gives 10 * 1024 * 1024 = 10485760, and 2048
		// MB or more would overflow an int. A non-numeric size throws NumberFormatException rather
		// than ZapiException.
		Long size =  (Long.valueOf(sizeInMB) * 1024 * 1024 );
		if (filer.getVolumes() == null) {
			loadVolumes(filer);
		}
		if (filer.getLuns() == null) {
			loadLuns(filer);
		}

		Volume volume = filer.getVolume(volName);
		if (volume != null ) {
			while (((filer.getLun(fullPath) != null) || (datastorenames.contains(newLunName)))) {
				num++;
				newLunName = String.format("%s%02d", lunName, num);
				fullPath = "/vol/" + volName + "/" + newLunName;
			}

			NaElement xi = new NaElement("lun-create-by-size");
			xi.addNewChild("ostype" , type);
			xi.addNewChild("path", fullPath);
			xi.addNewChild("size" , size.toString());
			if (spaceReserve.equals(SPACE_RESERVE_NONE)) {
				xi.addNewChild("space-reservation-enabled" , "false");
			}
			else {
				xi.addNewChild("space-reservation-enabled" , "true");
			}

			try {
				getNaServer(filer).invokeElem(xi);
				logger.info("Create " + newLunName + ".");
			} catch (Exception e) {
				logger.error("Failed to create lun " + newLunName + ".", e);
				throw new ZapiException(e.getMessage());
			}
		}
		else {
			throw new ZapiException("volume not found. " + volName);
		}
		if (comment != null) {
			setLunComment(filer, fullPath, comment);
		}
		loadLun(filer, fullPath);
		return filer.getLun(fullPath);

	}


	/**
	 * Turns an existing file at lunPath into a LUN, sending the reservation flag as "true" or
	 * "false". Unlike createLun, there is no name search and no volume check, so a bad path shows
	 * up as the controller's error. The comment, if any, is set before the LUN is reloaded and
	 * returned.
	 */
	public static Lun createLunFromFile(Filer filer, String lunPath, String type, Boolean spaceReserved, String comment) throws ZapiException {
		logger.debug("createLunFromFile: " + lunPath + " " + (spaceReserved.toString()));
		if (filer.getVolumes() == null) {
			loadVolumes(filer);
		}
		if (filer.getLuns() == null) {
			loadLuns(filer);
		}
		NaElement xi = new NaElement("lun-create-from-file");
		xi.addNewChild("ostype" , type);
		xi.addNewChild("path", lunPath);
		xi.addNewChild("space-reservation-enabled" , spaceReserved.toString());
		try {
			getNaServer(filer).invokeElem(xi);
			logger.info("Create " + lunPath + ".");
		} catch (Exception e) {
			logger.error("Failed to create lun from file " + lunPath + ".", e);
			throw new ZapiException(e.getMessage());
		}
		if (comment != null) {
			setLunComment(filer, lunPath, comment);
		}
		loadLun(filer, lunPath);

		return filer.getLun(lunPath);
	}

	/**
	 * Failures are logged and swallowed, so the creation methods that call this still succeed when
	 * the comment cannot be set.
	 */
	public static void setLunComment(Filer filer, String lunPath, String comment)  {
		NaElement xi = new NaElement("lun-set-comment");
		xi.addNewChild("comment" , comment);
		xi.addNewChild("path", lunPath);
		try {
			getNaServer(filer).invokeElem(xi);
			logger.info("Added comment to " + lunPath + ".");
		} catch (Exception e) {
			logger.error("Failed to set comment on lun " + lunPath + ".");
		}
	}


	/**
	 * Takes the LUN offline and then destroys it with force; if the offline step throws, the
	 * destroy is never sent.
	 */
	public static void trashLun(Filer filer, String path) throws ZapiException {
		logger.debug("trashLun: " + path);
		offlineLun(filer, path);

		NaElement xi = new NaElement("lun-destroy");
		xi.addNewChild("path", path);
		xi.addNewChild("force", "true");

		try {
			getNaServer(filer).invokeElem(xi);
			logger.info("destroyed  " + path + ".");
		} catch (Exception e) {
			logger.error("Failed to destroy lun " + path + ".", e);
			throw new ZapiException(e.getMessage());
		}
	}

	/**
	 * Size is sent in bytes computed with longs: "2048" gives 2147483648, which would not fit in
	 * an int.
	 */
	public static void resizeLun(Filer filer, String path, String sizeInMB) throws ZapiException {
		logger.debug("resizeLun: " + path + " to " + sizeInMB + " MB.");
		NaElement xi = new NaElement("lun-resize");
		xi.addNewChild("path", path);
		xi.addNewChild("size", String.valueOf(Long.parseLong(sizeInMB) * 1024L * 1024L));
		try {
			getNaServer(filer).invokeElem(xi);
		} catch (Exception e) {
			logger.error("Failed to resize lun " + path + " to " + sizeInMB + " MB.", e);
			throw new ZapiException(e.getMessage());
		}
	}

	/**
	 * Sends the new size with an "m" suffix, so "500" becomes "500m". Returns the reply's
	 * volume-size text, which is null if that child is absent.
	 */
	public static String  resizeFlexVolume(Filer filer, String volName, String sizeInMB) throws ZapiException {
		logger.debug("resizeFlexVolume: " + volName + " to "+ sizeInMB + " MB.");
		String size = null;
		NaElement xi = new NaElement("volume-size");
		xi.addNewChild("volume",volName);
		xi.addNewChild("new-size", sizeInMB +"m");
		try {
			NaElement xo = getNaServer(filer).invokeElem(xi);
			size = xo.getChildContent("volume-size");

		} catch (Exception e) {
			logger.error("Failed to resize volume " + volName + " to " + sizeInMB + " MB." , e);
			throw new ZapiException(e.getMessage());
		}
		return size;
	}

	/**
	 * Creates a volume on the named aggregate under a name that matches neither a cached volume
	 * nor a datastore, adding a two-digit counter on collision ("vol", then "vol01", "vol02"). The
	 * size with an "m" suffix and spaceReserve are passed through unchanged. The new volume is
	 * loaded into the cache, and its actual name is returned; callers must use that name rather
	 * than volName.
	 */
	public static String  createFlexVolume(Filer filer, String volName, String aggrName, String sizeInMB,Datastore[] datastores, String spaceReserve ) throws ZapiException {
		logger.debug("createFlexVolume: " + volName + " " + aggrName + " " + sizeInMB + " " + spaceReserve );
		NaElement xo = null;
		int volumeNum = 0;
		ArrayList<String> datastorenames = new ArrayList<String>();
		for (Datastore datastore : datastores) {
			datastorenames.add(datastore.getInfo().getName());
		}
		String newName = volName;
		while ( ((filer.getVolume(newName) != null)) || (datastorenames.contains(newName))) {
			volumeNum++;
			newName = String.format("%s%02d", volName, volumeNum);
		}

		NaElement xi = new NaElement("volume-create");
		xi.addNewChild("containing-aggr-name", aggrName);
		xi.addNewChild("volume", newName);
		xi.addNewChild("size", sizeInMB + "m");
		xi.addNewChild("space-reserve", spaceReserve);

		try {
			xo = getNaServer(filer).invokeElem(xi);
			logger.info("Create " + volName + ":" + xo.getAttr("status") + ".");
		} catch (Exception e) {
			logger.error("Failed to create volume " + volName + ".", e);
			throw new ZapiException(e.getMessage());
		}
		loadVolume(filer, newName);
		return newName;
	}

	/**
	 * Enable or disable deduplication. Once deduplication is enabled on a volume, 
	 * we can turn it on or off.
	 * 
	 * @param filer to work against
	 * @param volume to manage deduplication on
	 * @param dedupeEnabled should dedupe be enabled on the volume?
	 * @param dedupeOn should dedupe be running?
	 * @param rescan should we scan previously written data?
	 * @throws ZapiException
	 */
	public static void setVolSis (Filer filer, Volume volume, boolean dedupeEnabled, boolean dedupeOn, boolean rescan) throws ZapiException {
		logger.debug("Enter setVolSis");
		// Every decision below reads the cached Volume's sis flags rather than querying the
		// controller, and every request uses the path "/vol/" plus the volume name.
		NaServer naServer = getNaServer(filer);
		NaElement xi;

		//If we want to enable deduplication...
		if (dedupeEnabled) {
			//If dedupe is supposed to be enabled but isn't yet, enable it.
			if(!volume.isSisEnabled()) {
				xi = new NaElement("sis-enable");
				xi.addNewChild("path", "/vol/" + volume.getName());
				try {
					naServer.invokeElem(xi);
				} catch (Exception ex) {
					logger.error("Failed to enable sis", ex);
					throw new ZapiException(ex.getMessage());		
				}
			}
			//After dedupe has been enabled, we may want to turn it on 
			//and perhaps also rescan past blocks.
			if(dedupeOn) {
				// Start is sent whenever dedupeOn is true, regardless of the cached active flag;
				// scan carries rescan as "true" or "false".
				xi = new NaElement("sis-start");
				xi.addNewChild("path", "/vol/" + volume.getName());
				xi.addNewChild("scan", rescan ? "true" : "false");
				try {
					naServer.invokeElem(xi);
				} catch (Exception ex) {
					logger.error("Failed to start sis", ex);
					throw new ZapiException(ex.getMessage());		
				}				
			} 
			//If we want it turned off but it's on...
			if (!dedupeOn && volume.isSisActive()) {
				logger.debug("Issuing the sis-stop command");
				xi = new NaElement("sis-stop");
				xi.addNewChild("path", "/vol/" + volume.getName());
				try {
					naServer.invokeElem(xi);
				} catch (Exception ex) {
					logger.error("Failed to stop sis", ex);
					throw new ZapiException(ex.getMessage());		
				}					
			} 
		} else {
			//If we want it turned off but it's on...
			boolean dedupeStopped = false;
			if (!dedupeOn && volume.isSisActive()) {
				logger.debug("Issuing the sis-stop command");
				xi = new NaElement("sis-stop");
				xi.addNewChild("path", "/vol/" + volume.getName());
				try {
					naServer.invokeElem(xi);
					dedupeStopped = true;
				} catch (Exception ex) {
					logger.error("Failed to stop sis", ex);
					throw new ZapiException(ex.getMessage());		
				}					
			} 			
			//Let things settle before disabling dedupe.
			if(dedupeStopped) {
				// The pause happens only after a stop sent in this call succeeds. An interrupt
				// ends it early without notice, and the disable step still runs.
				try {
					Thread.sleep(3000);
				} catch (InterruptedException ex) {

				}
			}
			//Disable it if it is enabled.
			if(volume.isSisEnabled()) {
				logger.debug("Issuing the sis-disable command");
				xi = new NaElement("sis-disable");
				xi.addNewChild("path", "/vol/" + volume.getName());
				try {
					naServer.invokeElem(xi);
				} catch (Exception ex) {
					logger.error("Failed to disable sis", ex);
					throw new ZapiException(ex.getMessage());		
				}	
			} 
		}
		logger.debug("Exit setVolSis");
	}
	
	/**
	 * Set various options on volumes.
	 * 
	 * @param filer to work on
	 * @param volName name of volume to set options on
	 * @param options Strings arrays of options
	 * @throws ZapiException
	 */
	public static void setVolOptions(Filer filer, String volName, String[][] options) throws ZapiException {
		logger.debug("Enter setVolOptions: " + volName);
		NaServer naServer = getNaServer(filer);
		// Each entry is a name/value pair in elements 0 and 1, and each is sent as its own
		// request. The first failure throws, and options sent before it stay applied. An entry
		// shorter than two elements throws ArrayIndexOutOfBoundsException.
		for (String[] option : options) {
			NaElement xi = new NaElement("volume-set-option");
			xi.addNewChild("volume", volName);
			xi.addNewChild("option-name", option[0]);
			xi.addNewChild("option-value", option[1]);
			try {
				naServer.invokeElem(xi);
			} catch (Exception e) {
				logger.error("Failed to set volume options.", e);
				throw new ZapiException(e.getMessage());
			}
			logger.info("Applied option "+ option[0] + " " + option[1] + " to " + volName + ".");
		}
	}

	/**
	 * percent is sent as its decimal text, so 20 becomes "20". The logged outcome is the reply's
	 * status attribute.
	 */
	public static void setVolSnapReserve(Filer filer, String volName, Integer percent) throws ZapiException {
		logger.debug("setVolSnapReserve: " + volName + " " + percent.toString());
		NaElement xo = null;
		NaElement xi = new NaElement("snapshot-set-reserve");
		xi.addNewChild("volume", volName);
		xi.addNewChild("percentage", percent.toString());
		try {
			xo = getNaServer(filer).invokeElem(xi);
			logger.info("Set SnapReserve to " + percent.toString() + "% for " + volName + ":" + xo.getAttr("status") + ".");
		} catch (Exception e) {
			logger.error("Failed to set volume snap reserve for " + volName + ".",e);
			throw new ZapiException(e.getMessage());
		}
	}

	/**
	 * Increment and maximum are sent, each with an "m" suffix, only when both are non-null;
	 * otherwise the request carries only the volume and is-enabled.
	 */
	public static void setVolAutoSize(Filer filer, String volName, Long increamentInMB, Long maxInMB, Boolean enabled) throws ZapiException {
		logger.debug("setVolAutoSize: " + volName + " inc " + increamentInMB + " max " + maxInMB + " enable " + enabled.toString());

		NaElement xo = null;
		NaElement xi = new NaElement("volume-autosize-set");
		xi.addNewChild("volume", volName);
		xi.addNewChild("is-enabled", enabled.toString());
		if (increamentInMB != null && maxInMB != null) {
			xi.addNewChild("increment-size", increamentInMB.toString() + "m");
			xi.addNewChild("maximum-size", maxInMB.toString() + "m");
		}
		try {
			xo = getNaServer(filer).invokeElem(xi);
			logger.info("AutoSize for " + volName + ":" + xo.getAttr("status") + ".");
		} catch (Exception e) {
			logger.error("Failed to set AutoSize for " + volName + ".",e);
			throw new ZapiException(e.getMessage());
		}
	}

	/**
	 * Starts a file clone on the controller and polls it about once a second until it stops
	 * reporting running. If a running poll shows percent-done below 99 with more than one block
	 * copied, the clone is stopped, the file is copied with ndmpCopy instead, and 0 is returned.
	 * Otherwise the result is blocks-copied from the last running poll, or 0 when the first poll
	 * already shows the clone finished. The clone-start status attribute must read "passed".
	 */
	public static long sisClone(Filer filer, String sourcePath, String destPath,boolean createSnapshotFirst) throws ZapiException {
		logger.debug("clone: " + sourcePath + " " + destPath + " starting.");
		long blkscp = 0;
		NaElement xi = new NaElement("clone-start");
		xi.addNewChild("source-path", sourcePath);
		xi.addNewChild("destination-path", destPath);
		// no-snap is the inverse of createSnapshotFirst.
		if (createSnapshotFirst) {
			xi.addNewChild("no-snap","false");
		}
		else {
			xi.addNewChild("no-snap","true");
		}
		try {
			NaServer naServer = getNaServer(filer);
			NaElement xo = naServer.invokeElem(xi);
			String status = xo.getAttr("status");
			if (status.equals("passed") != true) {
				logger.error("clone of " + sourcePath + " to " + destPath + " failed.") ;
				throw new ZapiException("clone of " + sourcePath + " to " + destPath + " failed.") ;
			} 

			// The clone-id-info element from the start reply is sent again inside a new clone-id
			// wrapper on each poll, and that same wrapper is reused for clone-stop.
			NaElement cloneID = xo.getChildByName("clone-id").getChildByName("clone-id-info");
			boolean running = true;
			int failures = 0;
			NaElement cloneOpsInfo = null;
			// Polling ends when the state is no longer running or after 10 failed status queries.
			// Failures are counted over the whole loop and never reset. If the clone still shows
			// running after that, it is reported as failed.
			while (running && failures < 10) {
				xi = new NaElement("clone-list-status");
				NaElement ci = new NaElement("clone-id");
				ci.addChildElem(cloneID);
				xi.addChildElem(ci);
				try {
					xo = naServer.invokeElem(xi);
					cloneOpsInfo = xo.getChildByName("status").getChildByName("ops-info");
					if (cloneOpsInfo.getChildContent("clone-state").equals("running") == false) {
						running = false;
					}
					else {
						logger.debug(cloneOpsInfo.getChildContent("destination-file") + " clone is " + cloneOpsInfo.getChildContent("clone-state") + " and is " + cloneOpsInfo.getChildContent("percent-done") +"% done. " + cloneOpsInfo.getChildContent("blocks-copied") + " blocks have required duplication.");

						blkscp = cloneOpsInfo.getChildLongValue("blocks-copied", 0);
						// Fallback trace: a poll at 40 percent with 5 blocks copied stops the
						// clone and copies instead. A poll at 99 percent, or with 0 or 1 blocks
						// copied, keeps waiting. A failed clone-stop is only logged before the
						// copy starts.
						if(cloneOpsInfo.getChildIntValue("percent-done", 0) < 99  &&    cloneOpsInfo.getChildIntValue("blocks-copied", 0) > 1){
							logger.info(cloneOpsInfo.getChildContent("destination-file") + " hit max shared blocks early in the source.  Stopping clone and initiating copy for better performance");
							try {
								logger.debug("requesting clone-stop on " + cloneID);
								xi = new NaElement("clone-stop");
								xi.addChildElem(ci);
								xo = naServer.invokeElem(xi);
								
							}
							catch (Exception e) {
								logger.warn("clone-stop request returned " + e.getMessage() + " for " + cloneID);
							}
							logger.debug("requesting copy in place of clone " + cloneID);
							ndmpCopy(filer, sourcePath, destPath);
							running = false;
							blkscp = 0;
						}
						Thread.sleep(1000);

					}           
				} catch (Exception e) {
					logger.error("get clone status of " + sourcePath + " to " + destPath +" failed. " + e.getMessage());
					// A ZapiException, such as one thrown by ndmpCopy, ends the method at once
					// instead of counting as a poll failure; the outer catch rewraps it with the
					// same message.
					if (e instanceof ZapiException) {
						throw (ZapiException) e;
					}
					failures++;
				}
			}
			if (running) {
				throw new ZapiException("clone of " + sourcePath + " to " + destPath + " failed.");
			}
		} catch (Exception e) {
			logger.error("clone of " + sourcePath + " to " + destPath +" failed. - " + e.getMessage(), e);
			throw new ZapiException(e.getMessage());
		}
		logger.debug("clone " + sourcePath + " " + destPath + " finished, " + blkscp + " blocks were duplicated.");
		return blkscp;
	}


	public static void exportVolume(Filer filer, String volName, Set<String> vmKernelNics ) throws ZapiException {
		logger.debug("Enter exportVolume: " + volName);

		// Writes a persistent NFS export rule for /vol/volName that gives every address in
		// vmKernelNics both read-write and root access, with nosuid and sys security. The existing
		// rules are listed first. If one already has this pathname, the request becomes
		// modify-rule-2 with a single rule element; otherwise it is append-rules-2 with a rules
		// element. After a successful write, the exports are reloaded.
		NaElement listRules = new NaElement("nfs-exportfs-list-rules-2");
		NaElement xo = null;
		NaElement xiRules = null;
		NaServer naServer = getNaServer(filer);
		NaElement xi = new NaElement("nfs-exportfs-append-rules-2");
		xiRules = new NaElement("rules");
		try {    
			xo = naServer.invokeElem(listRules);
			// A list reply whose status is not "passed" leaves the append request in place. The
			// content test on exports-rule-info-2 is the presence check before the rules are
			// walked, and the walk stops at the first rule whose pathname matches.
			if (xo.getAttr("status").equals("passed") == true) {
				NaElement rule;
				if (xo.getChildByName("rules").getChildContent("exports-rule-info-2") != null) {
					Iterator<NaElement> ruleIterator = xo.getChildByName("rules").getChildren().iterator();
					while (ruleIterator.hasNext()) {
						rule = ruleIterator.next();
						if (rule.getChildContent("pathname").equals("/vol/" + volName)) {
							xi = new NaElement("nfs-exportfs-modify-rule-2");
							xiRules = new NaElement("rule");
							break;
						}
					}
				}
			}
		}
		catch (Exception e) {
			logger.error("Failed to list exports " + volName + ".",e);
			throw new ZapiException(e.getMessage());
		}

		xi.addChildElem(xiRules);
		xi.addNewChild("persistent", "true");
		NaElement eri2 = new NaElement("exports-rule-info-2");
		xiRules.addChildElem(eri2);
		eri2.addNewChild("pathname", "/vol/" + volName);
		NaElement xiSecRules = new NaElement("security-rules");
		eri2.addChildElem(xiSecRules);
		NaElement xiSecRuleInfo = new NaElement("security-rule-info");
		xiSecRules.addChildElem(xiSecRuleInfo);
		NaElement xiReadWrite = new NaElement("read-write");
		xiSecRuleInfo.addChildElem(xiReadWrite);
		NaElement xiRoot = new NaElement("root");
		xiSecRuleInfo.addChildElem(xiRoot);

		// Each address is added twice, under root and under read-write, as separate
		// exports-hostname-info entries. An empty set produces a rule with empty host lists.
		Iterator<String> iterator = vmKernelNics.iterator();
		while (iterator.hasNext()) {
			String ip = iterator.next();
			NaElement xiRootExpHostInfo = new NaElement("exports-hostname-info");
			xiRoot.addChildElem(xiRootExpHostInfo);
			xiRootExpHostInfo.addNewChild("name", ip);
			logger.debug("adding root access to " + volName + " for " + ip);
			NaElement xiRwExpHostInfo = new NaElement("exports-hostname-info");
			xiReadWrite.addChildElem(xiRwExpHostInfo);
			xiRwExpHostInfo.addNewChild("name", ip);
			logger.debug("adding rw access to " + volName + " for " + ip);
		}

		// These flags are added to the security rule after its host lists.
		xiSecRuleInfo.addNewChild("nosuid", "true");
		xiSecRuleInfo.addNewChild("sec-flavor", "sys");
		try {
			// The exports reload is sent only after the rule write returns; a failure in either
			// step becomes ZapiException.
			xo = naServer.invokeElem(xi);
			logger.info("Export " + volName + ":" + xo.getAttr("status") + ".");
			xi = new NaElement("nfs-exportfs-load-exports");
			xo = naServer.invokeElem(xi);
			logger.debug("Reload exports :" + xo.getAttr("status") + ".");
		} catch (Exception e) {
			logger.error("Failed to export " + volName + ".",e);
			throw new ZapiException(e.getMessage());
		}       
	}

	/**
	 * Runs "qtree security <path> <type>" through system-cli at admin privilege, with path and
	 * type passed as separate args. A cli-result-value other than 1 puts the CLI output into the
	 * exception message, and the catch below rewraps it.
	 */
	public static void setQtreeSecurity(Filer filer, String fullPath, String type) throws ZapiException {
		logger.debug("setQtreeSecurity: "+ fullPath +  " " + type);
		NaElement xi = new NaElement("system-cli");
		xi.addNewChild("priv","admin");
		NaElement xa = new NaElement("args");
		xa.addNewChild("arg","qtree");
		xa.addNewChild("arg","security");
		xa.addNewChild("arg",fullPath);
		xa.addNewChild("arg",type);
		xi.addChildElem(xa);

		try {
			NaElement xo = getNaServer(filer).invokeElem(xi);
			int rc = xo.getChildIntValue("cli-result-value", 0);
			String output = xo.getChildContent("cli-output");
			if (rc != 1) {
				logger.error("Qtree (volume) security set to " + type + " on " + fullPath + " failed. - " + output);
				throw new ZapiException("Qtree (volume) security set to " + type + " on " + fullPath + " failed. - " + output);
			}
		}
		catch (Exception e) {
			logger.error("Qtree (volume) security set to " + type + " on " + fullPath + " failed.", e);
			throw new ZapiException(e.getMessage());
		}
	}

	/**
	 * Overload that always generates clone names from CLONE_NAME_FORMAT.
	 */
	public static ArrayList<String> createVolumeClone(Filer filer, String volName, String snapname, String spaceReserve,
							  int numClones, Datastore[] datastores ) throws ZapiException {
		return createVolumeClone(filer, volName, snapname, spaceReserve, numClones, datastores, null );
	}


	/**
	 * Creates numClones clones of a cached volume from one snapshot, one request each, and returns
	 * their names in creation order; returns null when the parent volume is not cached. When
	 * datastoreNames is given, the i-th name is tried first for the i-th clone, so the list needs
	 * at least numClones entries. Any name already taken by a cached volume or a datastore falls
	 * back to the format counter.
	 */
	public static ArrayList<String> createVolumeClone(Filer filer, String volumeName, String snapname, String spaceReserve,
							  int numClones, Datastore[] datastores, List<String> datastoreNames ) throws ZapiException {
		logger.debug("createVolumeClone: " + volumeName + " " + snapname + " " + spaceReserve);

		int clone = 0;
		String clonename;
		ArrayList<String> names = new ArrayList<String>();
		ArrayList<String> dsNames = new ArrayList<String>();
		try {
			// A failure while reading datastore names is only logged; the names read so far are
			// still used in the collision check.
			for (Datastore datastore : datastores) {
				dsNames.add(datastore.getInfo().getName());
			}
		}
		catch (Exception e) {
			logger.error("Exception occured getting datastore names.", e);
		}
		NaServer naServer = getNaServer(filer);
		Volume volume = filer.getVolume(volumeName);
		if (volume != null) {
			String shortName = volumeName;
			for (int i = 0; i < numClones; i++) {
				if (datastoreNames != null ) {
					clonename = datastoreNames.get(i);
				}
				else {
					clonename = String.format(CLONE_NAME_FORMAT, shortName, clone);
				}
				// The counter persists across iterations, and each clone is loaded into the cache
				// right after it is created. Trace with base "vol": the first clone is "vol_000".
				// For the second, "vol_000" is now cached, so the counter moves to 1 and gives
				// "vol_001". A failure partway leaves earlier clones created and cached.
				while (((filer.getVolume(clonename) != null)) || (dsNames.contains(clonename))) {
					clone ++;
					clonename = String.format(CLONE_NAME_FORMAT, shortName, clone);
				}

				NaElement xi = new NaElement("volume-clone-create");
				xi.addNewChild("parent-snapshot", snapname);
				xi.addNewChild("parent-volume", volumeName);
				xi.addNewChild("space-reserve", spaceReserve);
				xi.addNewChild("volume", clonename);

				try {
					naServer.invokeElem(xi);
				} catch (Exception e) {
					logger.error("Failed to create clone of volume " + volumeName + ".", e) ;
					throw new ZapiException(e.getMessage());
				}
				names.add(clonename);
				loadVolume(filer, clonename);
			}
			return names;
		}

		return null;
	}


	/**
	 * Creates a snapshot named snapname plus "." and the first unused counter from 0, using a
	 * terse listing of the volume's snapshots. If "nightly.0" and "nightly.1" exist, "nightly.2"
	 * is created and returned. When the volume is not in the filer's cache, returns null without
	 * sending any request.
	 */
	public static String createSnapshot(Filer filer, String volumeName, String snapname) throws ZapiException {
		logger.debug("Enter createSnapshot: " + volumeName + "," + snapname);

		ArrayList<String> snapnames = new ArrayList<String>();
		int version = 0;
		String name = snapname + "." + version ;

		NaServer naServer = getNaServer(filer);
		Volume volume = filer.getVolume(volumeName);
		if (volume != null) {
			NaElement xi = new NaElement("snapshot-list-info");
			xi.addNewChild("volume", volumeName);
			xi.addNewChild("terse", "true");
			try {    
				NaElement xo = naServer.invokeElem(xi);
				List<NaElement> elementsL1 = xo.getChildByName("snapshots").getChildren();
				for (NaElement el1 : elementsL1) {
					snapnames.add(el1.getChildContent("name"));
				}
			}
			catch (Exception e) {
				logger.error("List Snapshot " + volumeName + " failed.",e);
				throw new ZapiException(e.getMessage());
			}

			while (snapnames.contains(name)) {
				version++;
				name =  snapname + "." + version ;
			}

			xi = new NaElement("snapshot-create");
			xi.addNewChild("volume", volumeName);
			xi.addNewChild("snapshot", name);
			try {    
				naServer.invokeElem(xi);
			}
			catch (Exception e) {
				logger.error("Created Snapshot " + name + " failed.",e);
				throw new ZapiException(e.getMessage());
			}
			logger.info("Created Snapshot " + name + ".");
			return name;
		}
		return null ;
	}

	public static void trashVolume(Filer filer, String volumeName) throws ZapiException {
		trashVolume(filer, volumeName, false);
	}

	/**
	 * Offlines and destroys a cached volume; an uncached name does nothing. For a clone, the
	 * parent is reloaded to count its remaining clone children. When none remain and
	 * trashParentIfLastClone is set, the parent is destroyed too through the two-argument
	 * overload, so the chain stops after one parent. A volume without a parent is removed from the
	 * filer's cache.
	 */
	public static void trashVolume(Filer filer, String volumeName, boolean trashParentIfLastClone) throws ZapiException {
		logger.debug("trashVolume: " +volumeName);
		Volume volume = filer.getVolume(volumeName);
		if (volume != null) {
			offlineVolume(filer, volumeName);
			try {    
				logger.info("Destroy " + volumeName +".");
				NaElement xi = new NaElement("volume-destroy");
				xi.addNewChild("name", volumeName);
				getNaServer(filer).invokeElem(xi);
				logger.debug(volumeName + " has been destroyed.");
			}
			catch (Exception e) {
				logger.error("Failed to destroy  " + volumeName +".",e);
				throw new ZapiException(e.getMessage());
			}
			if(volume.getParentVolumeName() != null) {
				loadVolume(filer, volume.getParentVolumeName());
				Volume parent = filer.getVolume(volume.getParentVolumeName());
				if (parent.getCloneChildrenNames().size() == 0 ) {
					if (trashParentIfLastClone) {
						logger.debug("trashVolume removing parent " + parent.getName());
						trashVolume(filer, parent.getName());
					}
					else {
						logger.debug("trashVolume leaving parent " + parent.getName());
					}
				}
				else {
					logger.debug("trashVolume leaving parent " + parent.getName() + " becuase of " + parent.getCloneChildrenNames().size() + " clones.");
				}
			}
			else {
				filer.removeVolume(volumeName);
			}

		}

	}


	/**
	 * Maps the node name of each iSCSI initiator with a session to the distinct interface names
	 * its connections use. An initiator with several sessions or connections over one interface
	 * lists that interface once. A session without connection entries still gets an empty list.
	 */
	public static Map<String, List<String>>   getIscsiDevInUse(Filer filer) throws ZapiException{

		Map<String, List<String>> returnMap = new HashMap < String, List<String>> ();
		logger.debug("getIscsiDevInUse");   
		NaElement xi = new NaElement("iscsi-session-list-info");
		try {
			NaElement xo = getNaServer(filer).invokeElem(xi);
			List<NaElement> sessionInfoList = xo.getChildByName("iscsi-session-list-entries").getChildren();

			for ( NaElement sessionInfo:sessionInfoList) {
				String nodename = sessionInfo.getChildContent("initiator-nodename");


				if (!returnMap.containsKey(nodename)) {
					returnMap.put(nodename, new ArrayList<String>());
				}

				if (sessionInfo.getChildByName("iscsi-session-connection-list-entries").getChildContent("iscsi-session-connection-list-entry-info") != null) {
					for (NaElement el1 : sessionInfo.getChildByName("iscsi-session-connection-list-entries").getChildren()){
						String dev = el1.getChildContent("interface-name");
						if (dev != null) {
							if  (! returnMap.get(nodename).contains(dev)) {
								returnMap.get(nodename).add(dev);
							}
						}
					}
				}
			}
		} catch (Exception e) {
			logger.error("Unable to getIscsiDevInUse.", e);
			throw new ZapiException(e.getMessage());
		}
		return returnMap;
	}


	/**
	 * Does nothing for a volume that is not in the cache. After a successful offline request, the
	 * cached state is set to "offline", so later code sees the change without a reload.
	 */
	public static void offlineVolume(Filer filer, String volumeName) throws ZapiException{
		logger.debug("offlineVolume: " +volumeName);
		Volume volume = filer.getVolume(volumeName);
		if (volume != null) {
			try {    
				logger.info("Offline " + volumeName +".");	
				NaElement xi = new NaElement("volume-offline");
				xi.addNewChild("name", volumeName);
				getNaServer(filer).invokeElem(xi);
				logger.debug(volumeName + "is now offline.");	
			}
			catch (Exception e) {
				logger.error("Failed to offline " + volumeName +".",e);
				throw new ZapiException(e.getMessage());
			}
			volume.setState("offline");
		}
	}
	
	/**
	 * Without a cluster license, the status is set to true and no request is sent.
	 */
	public static void updateClusterStatus(Filer filer) throws ZapiException {
		logger.debug("isClusterOk: " + filer.getName());
		logger.debug("isClusterOk: checking for cluster license...");
		if (filer.getLicenses().contains("cluster")) {
			filer.setClusterStatus(isClusterOk(getNaServer(filer)));
		}
		else {
			filer.setClusterStatus(true);
			logger.info("cluster license was not present, clusterOK status is set to true.");
		}
	}

	/**
	 * Returns true when cf-status reports is-enabled as anything but "true"; when it is enabled,
	 * returns true only if state equals "CONNECTED" exactly. A failed query throws ZapiException
	 * instead of returning false.
	 */
	private static boolean isClusterOk(NaServer naServer) throws ZapiException {
		logger.debug("isClusterOk: ");
		boolean ok = false;
		try {
			NaElement xi = new NaElement("cf-status");
			NaElement xo = naServer.invokeElem(xi);
			xo.getChildContent("is-enabled");
			if (Boolean.parseBoolean(xo.getChildContent("is-enabled"))) {
				String state = xo.getChildContent("state");
				logger.info("Cluster is enabled and the state is "  + state);
				if (state.equals("CONNECTED")) {
					ok = true;
					logger.info("isClusterOk: will return true.");
				}
				else {
					ok = false;
					logger.warn("isClusterOk: will return false.");
				}
			}
			else {
				logger.info("Cluster is not enabled.");
				ok = true;
			}
		} catch (Exception e) {
			logger.error("isClusterOk: Failed.", e);
			throw new ZapiException(e.getMessage());
		}
		return ok;

	}

	/**
	 * Reads one file's metadata; missing numeric children default to 0. Any failure, including a
	 * reply without file-info, becomes ZapiException, so a successful call always returns a
	 * non-null File.
	 */
	public static File getFile(Filer filer, String path) throws ZapiException {
		logger.debug("Enter getFile: " + path);
		NaElement xi = new NaElement("file-get-file-info");
		xi.addNewChild("path", path);
		File file = null;
		try {
			NaElement fileInfo = getNaServer(filer).invokeElem(xi).getChildByName("file-info");
			String name = fileInfo.getChildContent("name");
			// The aclType field is filled from the "acl-type" child.
			String aclType = fileInfo.getChildContent("acl-type");
			String fileType = fileInfo.getChildContent("type");
			int accessedTimestamp = fileInfo.getChildIntValue("accessed-timestamp", 0);
			int changedTimestamp = fileInfo.getChildIntValue("changed-timestamp", 0);
			int creationTimestamp = fileInfo.getChildIntValue("creation-timestamp", 0);
			long fileSize = fileInfo.getChildLongValue("file-size", 0);
			int groupID = fileInfo.getChildIntValue("group-id", 0);
			int hardLinksCount = fileInfo.getChildIntValue("hard-links-count", 0);
			int inodeNumber = fileInfo.getChildIntValue("inode-number", 0);
			int modifiedTimeStamp = fileInfo.getChildIntValue("modified-timestamp", 0);
			int ownerID = fileInfo.getChildIntValue("owner-id", 0);
			int perm = fileInfo.getChildIntValue("perm", 0);
			
			file = new File(accessedTimestamp, aclType, changedTimestamp, creationTimestamp, fileSize, fileType, groupID, hardLinksCount,  inodeNumber, modifiedTimeStamp, 
				        name, ownerID, perm, path); 
			logger.debug("getFile request " + path + " passed.");
		} catch (Exception e) {
			logger.error("Failed to get file " + path + ".",e);
			throw new ZapiException(e.getMessage());
		}

		return file;
	}


	/**
	 * Moves a file by running "mv <source> <destination>" through system-cli at admin privilege. A
	 * cli-result-value of 1 counts as success, but any non-empty output is logged as a warning and
	 * the destination is then checked with getFile; if that check fails, the move throws
	 * ZapiException. Null output is accepted as success.
	 */
	public static void moveFile(Filer filer, String source, String destination) throws ZapiException {
		logger.debug("moveFile: " +source + " " + destination);
		NaElement xi = new NaElement("system-cli");
		xi.addNewChild("priv","admin");
		NaElement xa = new NaElement("args");
		xa.addNewChild("arg","mv");
		xa.addNewChild("arg",source);
		xa.addNewChild("arg", destination);
		xi.addChildElem(xa);

		try {
			NaElement xo = getNaServer(filer).invokeElem(xi);
			int rc = xo.getChildIntValue("cli-result-value", 0);
			String output = xo.getChildContent("cli-output");
			if (rc != 1) {
				logger.error("Move of " + source + " to " + destination + " failed. - " + output);
				throw new ZapiException("Move of " + source + " to " + destination + " failed. - " + output);
			}
			else {
				if (output != null){
					if  (output.length() > 0) {
						logger.warn("moveFile result was... " + output.replace("\n", ""));
						logger.debug("moveFile is checking for destination file...");
						if (getFile(filer, destination) == null) {
							throw new ZapiException("Move of " + source + " to " + destination + " failed. - " + output);
						}
					}
				}
				else {
					logger.debug("mv request did not return anything.");
				}
			}
		}
		catch (Exception e) {
			logger.error("Move of " + source + " to " + destination + " failed.", e);
			throw new ZapiException(e.getMessage());
		}
	}

	/**
	 * Creates one directory with permission string "0755".
	 */
	public static void mkdir(Filer filer, String path) throws ZapiException {
		logger.debug("mkdir: " + path);
		NaElement xi = new NaElement("file-create-directory");
		xi.addNewChild("path", path);
		xi.addNewChild("perm", "0755");
		try {    
			getNaServer(filer).invokeElem(xi);
			logger.info("Make Directory " + path +".");
		} catch (Exception e) {
			logger.error("Make Directory " + path +" failed. " + e.getMessage());
			throw new ZapiException(e.getMessage());
		}
	}

	/**
	 * The reply's status attribute is logged only after the request succeeds; failures are
	 * rethrown first.
	 */
	public static void rmdir(Filer filer, String path) throws ZapiException {
		logger.debug("rmdir: " + path);
		NaElement xo = null;
		NaElement xi = new NaElement("file-delete-directory");
		xi.addNewChild("path", path);
		try {    
			xo = getNaServer(filer).invokeElem(xi);
		} catch (Exception e) {
			logger.error("Remove Directory " + path +"failed.", e);
			throw new ZapiException(e.getMessage());
		}
		logger.info("Remove Directory " + path +":" + xo.getAttr("status") + ".");
	}



	/**
	 * Copies a file with ndmpcopy run on the controller. It stages the copy in a hidden
	 * .tmpNdmpDir beside the destination, renames the file into place, deletes restore_symboltable
	 * and removes the staging directory. "ndmpd on" is run first, and a cli-result-value other
	 * than 1 aborts. The copy request runs on its own thread while this thread checks the
	 * controller's address, so an unreachable controller shortens the final wait.
	 */
	public static void ndmpCopy(Filer filer, String ndmpSourcePath, String destPath) throws ZapiException {
		logger.debug("ndmpcopy: " + ndmpSourcePath + " " + destPath + " starting.");
		// The greedy first group keeps everything up to the last slash, so "/vol/v1/dir/a.vmdk"
		// splits into "/vol/v1/dir" and "a.vmdk". Both paths must contain a slash, or the group
		// lookup throws IllegalStateException.
		Pattern fileName = Pattern.compile("^(/.*)/(.*)$");
		Matcher m = fileName.matcher(ndmpSourcePath); 
		m.find();
		String sourceFileName = m.group(2);
		m = fileName.matcher(destPath); 
		m.find();
		String destDirName = m.group(1);

		// Staging sits in the destination's directory: destination "/vol/v2/d/b.vmdk" stages in
		// "/vol/v2/d/.tmpNdmpDir", where the copy keeps the source's name until moveFile renames
		// it to "b.vmdk".
		final String ndmpDestDirNameTemp = destDirName + "/.tmpNdmpDir";

		String destFileName = m.group(2);

		NaServer naServer = getNaServer(filer);
		NaElement xi = new NaElement("system-cli");
		xi.addNewChild("priv","admin");
		NaElement xa = new NaElement("args");
		xa.addNewChild("arg","ndmpd");
		xa.addNewChild("arg","on");
		xi.addChildElem(xa);
		try {
			NaElement xo = naServer.invokeElem(xi);
			int rc = xo.getChildIntValue("cli-result-value", 0);
			String output = xo.getChildContent("cli-output");
			if (rc != 1) {
				logger.error("Unable to enable ndmp. Copy of " + ndmpSourcePath + " to " + destPath + " not possible. - " + output);
				throw new ZapiException("Copy of " + ndmpSourcePath + " to " + destPath + " failed. - " + output);
			}
		}
		catch (Exception e) {
			logger.error("Unable to enable ndmp. Copy of " + ndmpSourcePath + " to " + destPath + " not possible. - " + e.getMessage(), e);
			throw new ZapiException(e.getMessage());
		}

		try {
			// The Callable throws ZapiException when the request fails or when cli-result-value is
			// not 1; get below returns that exception wrapped.
			FutureTask<Integer> ndmpCopyTask = new FutureTask<Integer>(
					new Callable<Integer>() {
						public Integer call() throws Exception {
							NaElement xi = new NaElement("system-cli");
							xi.addNewChild("priv","admin");
							NaElement xa = new NaElement("args");
							xa.addNewChild("arg","ndmpcopy");
							xa.addNewChild("arg",ndmpSourcePath);
							xa.addNewChild("arg", ndmpDestDirNameTemp);
							xi.addChildElem(xa);
							NaElement xo;
							try {
								xo = getNaServer(filer).invokeElem(xi);
							} catch (Exception e) {
								logger.error("Copy of " + ndmpSourcePath + " to " + ndmpDestDirNameTemp + " failed. - " + e.getMessage(), e);
								throw new ZapiException(e.getMessage());
							}
							int rc = xo.getChildIntValue("cli-result-value", 0);
							String output = xo.getChildContent("cli-output");
							if (rc != 1) {
								logger.error("ndmpcopy of " + ndmpSourcePath + " to " + ndmpDestDirNameTemp + " failed. - " + output);
								throw new ZapiException("ndmpcopy of " + ndmpSourcePath + " to " + ndmpDestDirNameTemp + " failed. - " + output);
							}
							return rc;
						}});
			new Thread(ndmpCopyTask).start();
			boolean stillUp = true;
			// Polls every 30 seconds. isDone is checked before each sleep, so a copy that finishes
			// 5 seconds in is noticed only after the first 30-second sleep. A failed reachability
			// probe ends the watch early.
			while ((! ndmpCopyTask.isDone()) && stillUp ) {
				if (! ipIsReachable(filer.getIpAddress())) {
					stillUp = false;
				}
				try {
					Thread.sleep(30000);
				}catch(Exception e) {
					logger.debug("Woke up while waiting for ndmpCopyTask");
				}
			}

			// If the controller stayed reachable, the wait is up to 30 more minutes; after a
			// failed probe it is only 30 seconds. A finished task returns at once. A timeout
			// becomes ZapiException "timeout", and the copy thread is not cancelled.
			if (stillUp) {
				ndmpCopyTask.get(30, TimeUnit.MINUTES);
			}
			else {  
				ndmpCopyTask.get(30, TimeUnit.SECONDS);
			}

		}
		catch (TimeoutException ex) {
			//handle timeout here
			logger.error("Copy of " + ndmpSourcePath + " to " + destPath + " timed out. - " , ex);
			throw new ZapiException("timeout");
		}
		catch (Exception e) {
			logger.error("Copy of " + ndmpSourcePath + " to " + destPath + " failed. - " , e);
			throw new ZapiException(e.getMessage());
		}

		// Cleanup runs only after a successful copy: rename into place, delete the
		// restore_symboltable file in the staging directory, then remove that directory. A failure
		// in any step throws and skips the steps after it.
		moveFile(filer, ndmpDestDirNameTemp + "/"+  sourceFileName, destDirName + "/"+  destFileName);
		// need to remove restore_symboltable from the temp dir
		File file = new File(ndmpDestDirNameTemp + "/restore_symboltable");
		fileDeleteFile(filer, file); 
		rmdir(filer, ndmpDestDirNameTemp);
		logger.info("ndmpcopy " + ndmpSourcePath + " " + destPath + " finished.");
	}



	/**
	 * Uses InetAddress.isReachable with a 3-second limit; lookup errors and unreachable hosts both
	 * return false and are logged.
	 */
	private static boolean ipIsReachable(String ip) {
		try {
			InetAddress byIP = InetAddress.getByName(ip);
			if (byIP.isReachable(3000)) {
				logger.debug(ip + " is reachable.");
				return true;
			}
			else {
				logger.error("Failed to reach " + ip);
			}
		} catch (Exception e) {
			logger.error("Failed to reach " + ip, e);
		}
		return false;
	}

	/**
	 * Reads a byte range and decodes the reply's hex data into text with the platform default
	 * charset. A length of 0 means the whole file, taken from the File's size and cast to int.
	 * Returns null when status is not "passed", when the reply's length is zero, or when data is
	 * empty.
	 */
	public static String fileReadFile(Filer filer,File file, int length, int offset) throws ZapiException {
		logger.debug("fileReadFile :" + file.getFullPath());
		NaElement xi = new NaElement("file-read-file");
		NaElement xo = null;
		String data = null;
		String dataString = null;

		if( length == 0) length = (int) file.getFileSize();
		xi.addNewChild("path", file.getFullPath());
		xi.addNewChild("offset", Integer.toString(offset));
		xi.addNewChild("length", Integer.toString(length));

		try {
			xo = getNaServer(filer).invokeElem(xi);
			if (xo.getAttr("status").equals("passed") == true) {
				if (xo.getChildIntValue("length",0) > 0) {
					data = xo.getChildContent("data");            
				}
			}
		} catch (Exception e) {
			logger.error("readFile failed " + file.getFullPath());
			throw new ZapiException("readFile failed " + file.getFullPath());

		}

		if (data != null) {
			if (data.length() > 0) {
				// Two hex digits make one byte: "4869" gives bytes 0x48 and 0x69, which decode to
				// "Hi".
				int len = data.length()/2;
				byte[] dataBytes = new byte[len];
				int x=0;
				String mychar = null;
				for (int i = 0; i < len; i++){
					mychar = data.substring(x, x+2);
					x = x+2;
					dataBytes[i] = (byte)Integer.parseInt(mychar, 16);
				}
				dataString = new String(dataBytes);
			}
		}
		return dataString;
	}

	/**
	 * Sends the same request as fileReadFile but takes a long offset and returns the hex data
	 * undecoded; returns null when nothing was read.
	 */
	public static String fileReadFileBin(Filer filer, File file, int length, long offset) throws ZapiException {
		NaElement xi = new NaElement("file-read-file");
		NaElement xo = null;
		String data = null;

		if(length ==0) {
			length = (int) file.getFileSize();
		}
		xi.addNewChild("path", file.getFullPath());
		xi.addNewChild("offset", Long.toString(offset));
		xi.addNewChild("length", Integer.toString(length));

		try {
			xo = getNaServer(filer).invokeElem(xi);
			if (xo.getAttr("status").equals("passed") == true) {
				if (xo.getChildIntValue("length",0) > 0) {
					data = xo.getChildContent("data");
				}
			}
		} catch (Exception e) {
			logger.error("readFileBin failed " + file.getFullPath());
			throw new ZapiException("readFileBin failed " + file.getFullPath());
		}
		return data;
	}


	/**
	 * Appends the port-name of every listed FCP port to the filer's WWPN list, creating the list
	 * if it is absent. Ports are added whatever their is-used value, and entries already in the
	 * list stay.
	 */
	public static void  loadFcpPortNames(Filer filer) throws ZapiException {
		logger.debug("Enter loadFcpPortNames.");
		List<String>  wwpns = filer.getFcpWWPNs();
		if (wwpns == null) {
			wwpns = new ArrayList<String>();
			filer.setFcpWWPNs(wwpns);
		}
		NaElement xi = new NaElement("fcp-port-name-list-info");
		try {
			List<NaElement> fcpPorts = getNaServer(filer).invokeElem(xi).getChildByName("fcp-port-names").getChildren();
			for (NaElement infoList : fcpPorts) {
				String adapter = infoList.getChildContent("fcp-adapter");
				String used = infoList.getChildContent("is-used");
				String wwpn = infoList.getChildContent("port-name");
				logger.debug("loadFcpPortNames found " + adapter + " : "  + wwpn + " (used=" + used + ").");
				wwpns.add(wwpn);
			}
		} catch (Exception e) {
			logger.error("loadFcpPortNames failed.",e);
			throw new ZapiException(e.getMessage());
		}
	}

	/**
	 * Gathers the port names of all initiators connected to any FCP adapter into one new list;
	 * adapter and node name are only logged. An initiator seen on two adapters appears twice.
	 */
	public static List<String>  getFcpInitiators(Filer filer) throws ZapiException {
		logger.debug("Enter getFcpInitiators.");
		List<String>  wwpns = new ArrayList<String>();

		NaElement xi = new NaElement("fcp-adapter-initiators-list-info");
		try {
			List<NaElement> fcpPorts = getNaServer(filer).invokeElem(xi).getChildByName("fcp-adapters" ).getChildren();
			for (NaElement infoList : fcpPorts) {
				String adapter = infoList.getChildContent("adapter");
				List<NaElement> inits = infoList.getChildByName("fcp-connected-initiators").getChildren();
				for (NaElement initInfo : inits) {
					String nodeName = initInfo.getChildContent("node-name");
					String wwpn = initInfo.getChildContent("port-name");
					wwpns.add(wwpn);
					logger.debug("getFcpInitiators found " + adapter + " : "  + wwpn + " (nodeName=" + nodeName + ").");
				}
			}
		} catch (Exception e) {
			logger.error("getFcpInitiators failed.",e);
			throw new ZapiException(e.getMessage());
		}
		return wwpns;
	}

	/**
	 * Reads 4 bytes at offset and returns them as a little-endian int. The 8-character hex reply
	 * is reversed one byte pair at a time, so "78563412" becomes "12345678", which is 305419896. A
	 * null read returns 0. bin first holds the byte count and is then reused for the result.
	 */
	public static int fileReadFileLittleByte(Filer filer,File file, long offset) throws ZapiException {
		int bin = 4; 
		String data = fileReadFileBin(filer, file, bin, offset);
		if (data != null) {
			String flipped = data.substring(6,8) + data.substring(4,6)+(data.substring(2,4))+(data.substring(0,2));
			Integer bina = Integer.parseInt(flipped, 16);
			bin = bina.intValue();  
		} else {
			bin = 0;
		}
		return bin;
	}

	/**
	 * Default write: offset 0, overwrite false, and delete-first set to true.
	 */
	public static void fileWriteFile(Filer filer, File file, String fileData) throws ZapiException{
		fileWriteFile(filer, file, fileData, 0, false, true);
	}

	/**
	 * Encodes the text's bytes, using the platform default charset, as two hex digits each and
	 * writes them with file-write-file. With update set, the file is deleted first, and a failed
	 * delete, such as for a missing file, is ignored. A null fileData throws NullPointerException
	 * before any request.
	 */
	public static void fileWriteFile(Filer filer, File file, String fileData, int offset, boolean overwrite, boolean update) throws ZapiException {
		if(fileData == null) {
			throw new NullPointerException();
		}
		byte[] fileDataBytes = fileData.getBytes();

		StringBuffer data = new StringBuffer();
		String hexValue = null;
		int len = 0;
		for(int i=0; i<fileDataBytes.length; i++) {
			// Masking with 0xff maps a signed byte to 0 through 255, so -1 becomes "ff"; a single
			// digit gets a leading zero, so 10 becomes "0a".
			hexValue = Integer.toHexString(fileDataBytes[i] & 0xff);
			len = hexValue.length();
			while(len++ < 2) {
				data.append("0");
			}
			data.append(hexValue);
		}

		if (update) {
			try {
				fileDeleteFile(filer, file);
			} catch (ZapiException iofe) {
			}
		}
		NaElement xi = new NaElement("file-write-file");

		xi.addNewChild("path", file.getFullPath());
		xi.addNewChild("offset", Integer.toString(offset));
		xi.addNewChild("overwrite", Boolean.toString(overwrite));
		xi.addNewChild("data", data.toString());

		try {
			getNaServer(filer).invokeElem(xi);
		} catch (Exception e) {
			throw new ZapiException("writeFile failed " + file.getFullPath());
		}

	}

	/**
	 * Both delete overloads send file-delete-file and report only the path in ZapiException,
	 * without the cause.
	 */
	public static void fileDeleteFile(Filer filer, File file) throws ZapiException {
		NaElement xi = new NaElement("file-delete-file");
		xi.addNewChild("path", file.getFullPath());
		try {
			getNaServer(filer).invokeElem(xi);
		} catch (Exception e) {
			throw new ZapiException("deleteFile failed " + file.getFullPath());
		}
	}

	public static void fileDeleteFile(Filer filer, String fullPath) throws ZapiException{
		NaElement xi = new NaElement("file-delete-file");
		xi.addNewChild("path", fullPath);
		try {
			getNaServer(filer).invokeElem(xi);
		} catch (Exception e) {
			throw new ZapiException("deleteFile failed " + fullPath);
		}

	}

	/**
	 * Offlines a LUN by path; trashLun calls this before the destroy.
	 */
	public static void offlineLun(Filer filer, String path) throws ZapiException {

		NaElement xi = new NaElement("lun-offline");
		xi.addNewChild("path", path);
		try {
			getNaServer(filer).invokeElem(xi);
			logger.info("offlined  " + path + ".");
		} catch (Exception e) {
			logger.error("Failed to offline lun " + path + ".", e);
			throw new ZapiException(e.getMessage());
		}
	}

	/**
	 * For each initiator, runs "iscsi interface accesslist add -f <initiator> <dev>..." through
	 * system-cli with every usable device appended, one request per initiator. A cli-result-value
	 * other than 1, or any request error, throws; initiators handled earlier keep their entries.
	 */
	public static void applyIscsiAccessList(Filer filer, Set<String> iscsiInitiators, List<String> usableNetworkDev) throws ZapiException {
		logger.debug("Enter applyIscsiAccessList");

		for (String init : iscsiInitiators) {
			StringBuilder sb = new StringBuilder();
			NaElement xi = new NaElement("system-cli");
			xi.addNewChild("priv","admin");
			NaElement xa = new NaElement("args");
			xa.addNewChild("arg","iscsi");
			xa.addNewChild("arg","interface");
			xa.addNewChild("arg","accesslist");
			xa.addNewChild("arg","add");
			xa.addNewChild("arg","-f");
			xa.addNewChild("arg", init);
			sb.append(init);
			for (String usable : usableNetworkDev) {
				xa.addNewChild("arg", usable);
				sb.append(" " + usable);
			}
			logger.debug("applyIscsiAccessList will submit:" + sb.toString());
			xi.addChildElem(xa);
			try {
				NaElement xo = getNaServer(filer).invokeElem(xi);
				int rc = xo.getChildIntValue("cli-result-value", 0);
				String output = xo.getChildContent("cli-output");
				if (rc != 1) {
					logger.error("Unable to applyIscsiAccessList." + output);
					throw new ZapiException("applyIscsiAccessList failed.");
				}
			}
			catch (Exception e) {
				logger.error("Unable to applyIscsiAccessList.", e);
				throw new ZapiException("applyIscsiAccessList failed.");
			}
		}
	}


	/**
	 * Replaces the filer's license list with the services reported as licensed, using the same
	 * filtering as buildFiler. Unlike buildFiler, a failure here throws and leaves the previous
	 * list in place.
	 */
	public static void loadLicenses(Filer filer) throws ZapiException {
		logger.debug("Enter loadLicenses");
		try {
			List<String> licenses = new ArrayList<String>();
			NaElement result = getNaServer(filer).invokeElem(new NaElement("license-list-info"));
			List<NaElement> licenseInfos = result.getChildByName("licenses").getChildren();
			for (NaElement licenseInfo : licenseInfos) {
				String service = licenseInfo.getChildContent("service");
				boolean isLicensed = Boolean.parseBoolean(licenseInfo.getChildContent("is-licensed"));
				if (service != null && isLicensed) {
					licenses.add(service);
				}
			}
			filer.setLicenses(licenses);
		} catch (Exception ex) {
			logger.error("Unable to load the filer licenses: ", ex);
			throw new ZapiException("loadLicenses failed.");
		}
		logger.debug("Exit loadLicenses");
	}



	/**
	 * Capability set for the filer's stored user, read over its cached connection.
	 */
	public static Set<String> getAvailableZapis(Filer filer) throws ZapiException {
		return getAvailableZapis(getNaServer(filer), filer.getUsername());
	}

	/**
	 * The user "root" gets "*" without a query. For other users, the allowed capability names of
	 * the first useradmin-user-info entry are collected. A reply without that entry throws, and
	 * the error is wrapped as ZapiException.
	 */
	private static Set<String> getAvailableZapis(NaServer naServer, String username) throws ZapiException {
		Set<String> availableZapis = new HashSet<String>();
		if ("root".equals(username)) {
			availableZapis.add("*");
		} else {
			NaElement xi = new NaElement("useradmin-user-list");
			xi.addNewChild("user-name", username);
			xi.addNewChild("verbose", "true");
			try {
				NaElement result = naServer.invokeElem(xi);
				NaElement userInfo = result.getChildByName("useradmin-users").getChildByName("useradmin-user-info");
				List<NaElement> capabilities = userInfo.getChildByName("allowed-capabilities").getChildren();
				for (NaElement capability : capabilities) {
					availableZapis.add(capability.getChildContent("name"));
				}
			} catch (Exception ex) {
				logger.error("Failed to get the available zapis for user " + username + ".", ex);
				throw new ZapiException(ex.getMessage());
			}
		}
		return availableZapis;
	}

	/**
	 *
	 * @return ZAPIs that are required to perform this operation.
	 */
	private static Set<String> buildCreateClonesRole() {
		// Capability names needed for the clone workflow; buildFiler requires every one of them
		// unless wildcards cover them. Entries are matched as exact strings, so "api-clone-*" must
		// itself appear among the user's capabilities.
		Set<String> createClonesRole = new HashSet<String>();
		createClonesRole.add("api-useradmin-user-list");
		createClonesRole.add("api-system-get-version");
		createClonesRole.add("api-system-get-info");
		createClonesRole.add("login-http-admin");
		createClonesRole.add("api-license-list-info");

		createClonesRole.add("api-system-cli");
		createClonesRole.add("cli-ifconfig");

		createClonesRole.add("api-aggr-list-info");
		createClonesRole.add("api-volume-list-info");
		createClonesRole.add("api-lun-list-info");
		createClonesRole.add("api-lun-map-list-info");
		createClonesRole.add("api-igroup-list-info");
		createClonesRole.add("api-ems-autosupport-log");
		createClonesRole.add("api-file-get-file-info");
		createClonesRole.add("api-clone-*");
		createClonesRole.add("api-file-create-directory");
		createClonesRole.add("api-file-read-file");
		createClonesRole.add("api-file-delete-file");
		createClonesRole.add("api-file-write-file");
		createClonesRole.add("cli-mv");
		createClonesRole.add("api-file-delete-directory");
		createClonesRole.add("cli-ndmpd");
		createClonesRole.add("cli-ndmpcopy");

		createClonesRole.add("api-cf-status");
		createClonesRole.add("api-snapshot-list-info");
		createClonesRole.add("api-volume-autosize-get");
		createClonesRole.add("api-iscsi-session-list-info");
		createClonesRole.add("api-iscsi-portal-list-info");
		createClonesRole.add("api-fcp-service-status");
		createClonesRole.add("api-iscsi-service-status");
		return createClonesRole;
	}

	/**
	 * Capabilities for creating storage. buildFiler attaches them to the Filer but does not check
	 * them.
	 */
	private static Set<String> buildCreateStorageRole() {
		Set<String> createStorageRole = new HashSet<String>();
		createStorageRole.add("api-volume-create");
		createStorageRole.add("api-volume-set-option");
		createStorageRole.add("api-volume-autosize-set");
		createStorageRole.add("api-sis-enable");
		createStorageRole.add("api-sis-start");
		createStorageRole.add("api-snapshot-create");
		createStorageRole.add("api-snapshot-set-reserve");
		createStorageRole.add("api-volume-clone-create");
		createStorageRole.add("api-nfs-exportfs-list-rules-2");
		createStorageRole.add("api-nfs-exportfs-modify-rule-2");
		createStorageRole.add("api-nfs-exportfs-load-exports");
		createStorageRole.add("api-igroup-create");
		createStorageRole.add("api-lun-create-by-size");
		createStorageRole.add("api-lun-map");
		createStorageRole.add("api-lun-set-comment");
		createStorageRole.add("api-igroup-add");
		createStorageRole.add("cli-qtree");
		createStorageRole.add("cli-iscsi");
		return createStorageRole;
	}

	/**
	 * Capabilities for resizing volumes and for stopping or disabling sis; buildFiler attaches
	 * them to the Filer.
	 */
	private static Set<String> buildModifyStorageRole() {
		Set<String> modifyStorageRole = new HashSet<String>();
		modifyStorageRole.add("api-volume-size");
		modifyStorageRole.add("api-sis-disable");
		modifyStorageRole.add("api-sis-stop");
		return modifyStorageRole;
	}

	/**
	 * Capabilities for offlining and destroying volumes and LUNs; buildFiler attaches them to the
	 * Filer.
	 */
	private static Set<String> buildDestroyStorageRole() {
		Set<String> destroyStorageRole = new HashSet<String>();
		destroyStorageRole.add("api-volume-offline");
		destroyStorageRole.add("api-volume-destroy");
		destroyStorageRole.add("api-lun-offline");
		destroyStorageRole.add("api-lun-destroy");
		return destroyStorageRole;
	}

	/**
	 * Passes on "*", on holding all three of "login-*", "cli-*" and "api-*", or on holding every
	 * role entry exactly. Example: a user with "api-*" and "cli-*" but no "login-*" fails the
	 * second test, and passes the third only if every role name is also listed. No prefix matching
	 * is done.
	 */
	private static boolean hasMinimumRequirements(Set<String> availableZapis, Set<String> createClonesRole) {
		if (availableZapis.contains("*")) {
			return true;
		}

		if (availableZapis.contains("login-*") && availableZapis.contains("cli-*") && availableZapis.contains("api-*")) {
			return true;
		}

		if (availableZapis.containsAll(createClonesRole)) {
			return true;
		}

		return false;
	}
}
