package com.soltevo.kamino.server;

import com.soltevo.kamino.data.DatastoreType;
import com.soltevo.kamino.data.DistributionSourceInfo;
import com.soltevo.kamino.data.DistributionTargetInfo;
import com.soltevo.kamino.data.ImportVirtualMachineSpecException;
import com.soltevo.kamino.data.ImportVirtualMachineSpecException.ErrorCode;
import com.soltevo.kamino.data.NetworkInfo;
import com.soltevo.kamino.data.ProvisioningController;
import com.soltevo.kamino.data.VMWareSession;
import com.soltevo.kamino.data.ZapiException;
import com.soltevo.kamino.data.spec.GuestCustomizationSpec;
import com.soltevo.kamino.data.spec.VmSpec;
import com.soltevo.kamino.server.distributor.DistributionManager;
import com.soltevo.kamino.server.duplicator.DatastoreUtil;
import com.soltevo.kamino.server.duplicator.EsxHostTaskManager;
import com.soltevo.kamino.server.duplicator.VcConnectionManager;
import com.soltevo.kamino.server.duplicator.VcInventory;
import com.soltevo.kamino.server.jzapi.IPAddressUtil;
import com.soltevo.kamino.server.util.Utils2;
import com.soltevo.nvpf.subplugin.tools.SharedSubPluginContext;
import com.soltevo.nvpf.subplugin.tools.vsphere.VSphereConfiguration;
import com.soltevo.offtap.ControllerManager;
import com.soltevo.offtap.data.NtapFiler;
import com.soltevo.offtap.data.NtapSnapMirrorInfo;
import com.soltevo.offtap.data.NtapSnapMirrorSchedule;
import com.vmware.vijava.vim25.DatastoreHostMount;
import com.vmware.vijava.vim25.DatastoreInfo;
import com.vmware.vijava.vim25.NasDatastoreInfo;
import com.vmware.vijava.vim25.mo.Datastore;
import com.vmware.vijava.vim25.mo.HostSystem;
import com.vmware.vijava.vim25.mo.ManagedEntity;
import com.vmware.vijava.vim25.mo.Network;
import com.vmware.vijava.vim25.mo.ServiceInstance;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.net.InetAddress;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorCompletionService;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import javax.servlet.http.HttpServlet;
import org.apache.log4j.Logger;

@SuppressWarnings("serial")
public class ServerServiceImpl extends HttpServlet {
    private static Logger logger = Logger
            .getLogger(ServerServiceImpl.class);

    private static ControllerManager controllerManager;

    private final SharedSubPluginContext spContext;



    private static final Object CONTROLLER_SYNC = new Object();

    private static final String NFS = "NFS";

    /**
     * Gets the VM specs, which are typically uploaded from the web GUI.
     *
     * @return the VM specs keyed by clone name
     * @throws ImportVirtualMachineSpecException
     */
    public Map<String, VmSpec> getImportedVirtualMachineSpecs()
            throws ImportVirtualMachineSpecException {
        logger.trace("getImportedVirtualMachineSpec: enter");
        Map<String, VmSpec> vmspecs = new LinkedHashMap<String, VmSpec>();
        File specFile = Upload.getLastUpload();
        if (specFile == null) {
            throw new ImportVirtualMachineSpecException(
                    ErrorCode.GENERAL_UPLOAD_ERROR);
        }

        // try-with-resources closes the reader on every exit path, including the format exceptions
        // thrown inside the loop.
        try (BufferedReader reader = new BufferedReader(new FileReader(specFile))) {
            String line;
            int lineNumber = 0;
            while ((line = reader.readLine()) != null) {
                line = line.trim();
                // Blank lines and lines starting with "#" are skipped and do not advance
                // lineNumber. Logged numbers therefore count data lines only, not file lines.
                if (!line.isEmpty() && !line.startsWith("#")) {
                    lineNumber++;
                    // Each data line must hold exactly four comma-separated fields: clone name,
                    // customization spec name, use-VM-name flag, and the VmSpec flag. Because
                    // split drops trailing empty strings, "a,,," gives one token and is rejected.
                    String[] tokens = line.split(",");
                    if (tokens.length != 4) {
                        logger.error("getImportedVirtualMachineSpec: invalid number of tokens on line "
                                + lineNumber);
                        throw new ImportVirtualMachineSpecException(
                                ErrorCode.INVALID_FILE_FORMAT);
                    }

                    String cloneName = tokens[0].trim();
                    if (cloneName.isEmpty()) {
                        logger.error("getImportedVirtualMachineSpec: no clone name on line "
                                + lineNumber);
                        throw new ImportVirtualMachineSpecException(
                                ErrorCode.INVALID_FILE_FORMAT);
                    }

                    String gcspecName = tokens[1].trim();
                    GuestCustomizationSpec gcspec = null;
                    // An empty spec name leaves the customization spec null, and the third field
                    // is then ignored.
                    if (!gcspecName.isEmpty()) {
                        gcspec = new GuestCustomizationSpec();
                        gcspec.setName(gcspecName);
                        // parseBoolean returns true only for "true", ignoring case. Any other
                        // text, including typos, becomes false without an error.
                        gcspec.setUseVmName(Boolean.parseBoolean(tokens[2]
                                .trim()));
                    }

                    VmSpec vmspec = new VmSpec(Boolean.parseBoolean(tokens[3]
                            .trim()));
                    vmspec.setCustSpec(gcspec);
                    // A repeated clone name overwrites the earlier line's spec but keeps that
                    // name's first position in the LinkedHashMap.
                    vmspecs.put(cloneName, vmspec);
                }
            }
        } catch (IOException ioe) {
            logger.error(ioe.getMessage(), ioe);
            throw new ImportVirtualMachineSpecException(
                    ErrorCode.ERROR_READING_FILE);
        }
        logger.trace("getImportedVirtualMachineSpec: exit");
        return vmspecs;
    }

    public Set<DistributionSourceInfo> getDistributions() throws ZapiException {
        return new HashSet<DistributionSourceInfo>(
                getDistributionsMap().values());
    }

    private Map<String, DistributionSourceInfo> getDistributionsMap()
            throws ZapiException {
        logger.trace("getDistributions: enter");
        // Starts from an empty map, so the lag loop below runs over nothing and this method always
        // returns an empty map.
        Map<String, DistributionSourceInfo> sources =
                new HashMap<String, DistributionSourceInfo>();
        // set lag
        for (DistributionSourceInfo source : sources.values()) {
            for (DistributionTargetInfo target : source.getTargets()) {
                // -1 marks an unknown lag. It stays -1 when the status lookup fails or when no
                // SnapMirror entry has this target's location as its destination.
                target.setLag(-1L);
                try {
                    Set<NtapSnapMirrorInfo> infos = controllerManager
                            .getSnapMirrorStatus(target.getController()
                                    .getModel().getId(), target.getLocation());
                    if (!infos.isEmpty()) {
                        for (NtapSnapMirrorInfo info : infos) {
                            if (info.getDestinationLocation().equals(
                                    target.getLocation())) {
                                target.setLag(info.getLagTime());
                            }
                        }
                    }
                } catch (Exception ex) {
                    logger.error("Could not get SnapMirror lag for " + target,
                            ex);
                }
            }
        }
        logger.debug("getDistributions: found " + sources.size()
                + " distribution sources");
        logger.trace("getDistributions: exit");
        return sources;
    }

    public List<NetworkInfo> getDistributionNetworks(VMWareSession session,
            String mor) throws ZapiException {
        logger.trace("getDistributionNetworks: enter");
        ServiceInstance si = getServiceInstance(session);
        try {
            // A live user session on the cached instance is reused directly. Otherwise a temporary
            // connection is opened with the stored credentials.
            if (si.getServerConnection().getUserSession() != null) {
                return getDistributionNetworks(si, mor);
            } else {
                try {
                    VcConnectionManager vcm = new VcConnectionManager(
                            session.getServiceURL(), session.getVCUser(),
                            session.getVCPass());
                    List<NetworkInfo> networks = getDistributionNetworks(
                            vcm.getServiceInstance(), mor);
                    // cleanUp is skipped if the network lookup throws, so the temporary connection
                    // then stays open.
                    vcm.cleanUp();
                    return networks;
                } catch (Exception ex) {
                    logger.error(ex.getMessage(), ex);
                    throw new ZapiException(ex);
                }
            }
        } finally {
            logger.trace("getDistributionNetworks: exit");
        }
    }

    private List<NetworkInfo> getDistributionNetworks(ServiceInstance si,
            String mor) throws ZapiException {
        logger.trace("getDistributionNetworks: enter");
        try {
            Set<NetworkInfo> networkBackings = new HashSet<NetworkInfo>();
            Set<HostSystem> allHosts = new HashSet<HostSystem>();
            ManagedEntity me;
            // For a datastore moref, the hosts are those mounting the datastore. For any other
            // entity, they are the hosts under that entity.
            if (mor.contains("Datastore")) {
                Datastore datastore = (Datastore) VcInventory.getMo(si, mor);
                DatastoreHostMount[] dsHostMounts = datastore.getHost();
                for (DatastoreHostMount dhm : dsHostMounts) {
                    ManagedEntity me1 = VcInventory.getMe(si,
                            VcInventory.getMoRef(dhm.getKey()));
                    allHosts.addAll(EsxHostTaskManager.getHostSystems(me1));
                }
                me = VcInventory.getMe(si, mor);
            } else {
                me = VcInventory.getMe(si, mor);
                allHosts.addAll(EsxHostTaskManager.getHostSystems(me));
            }
            Map<HostSystem, Set<NetworkInfo>> hostNetworks =
                    new HashMap<HostSystem, Set<NetworkInfo>>();
            for (HostSystem host : allHosts) {

                Set<NetworkInfo> networkInfos = new HashSet<NetworkInfo>();
                for (Network network : host.getNetworks()) {
                    NetworkInfo ni = new NetworkInfo();
                    ni.setNetworkName(network.getName());
                    ni.setNetworkMoref(network.getMOR().getType() + ":" +
                            network.getMOR().getVal());
                    networkInfos.add(ni);
                }
                hostNetworks.put(host, networkInfos);
                networkBackings.addAll(networkInfos);
            }
            for (Map.Entry<HostSystem, Set<NetworkInfo>> entry : hostNetworks
                    .entrySet()) {
                // Intersects the per-host sets so that only networks present on every host
                // survive. A single host with no networks empties the result. NetworkInfo equality
                // is what decides whether two hosts' networks count as the same one.
                networkBackings.retainAll(entry.getValue());
            }
            logger.debug("getDistributionNetworks: found " + networkBackings +
                    " for " + me.getName());
            return new ArrayList<NetworkInfo>(networkBackings);
        } catch (Exception ex) {
            logger.error(ex.getMessage(), ex);
            throw new ZapiException(ex);
        } finally {
            logger.trace("getDistributionNetworks: exit");
        }
    }

    private void saveDistributions(Map<String, DistributionSourceInfo> sources) {
        // The prefix embeds the whole map's toString and is built even when debug logging is off.
        String prefix = "saveDistributions(" + sources + "): ";
        logger.debug(prefix + "enter");
        try {
            // Write failures are only logged, so callers cannot tell that the save did not happen.
            writeSerializedObject("distributions.ser", sources);
        } catch (IOException ex) {
            logger.error(prefix + "failed with IOException.", ex);
        } finally {
            logger.debug(prefix + "exit");
        }
    }

    public DistributionSourceInfo initializeDistribution(VMWareSession session,
            DistributionSourceInfo source, DistributionTargetInfo target,
            Boolean synchronize)
            throws ZapiException {
        String prefix = "initializeDistribution(" + session + ", " + source +
                ", " + target + ", " + synchronize + "): ";
        logger.debug(prefix + "enter");

        // add source and target first
        Map<String, DistributionSourceInfo> sources = getDistributionsMap();
        String key = source.getId();
        if (!sources.containsKey(key)) {
            sources.put(key, source);
        }
        DistributionSourceInfo savedSource = sources.get(key);

        // initialize target and optionally synchronize
        if (!savedSource.getTargets().contains(target)) {
            savedSource.getTargets().add(target);
            try {
                DistributionManager.getInstance().initializeDistribution(
                        savedSource, target);
                if (synchronize) {
                    Set<DistributionTargetInfo> targets =
                            new HashSet<DistributionTargetInfo>();
                    targets.add(target);
                    logger.debug(prefix +
                            "synchronizing as part of initialization...");
                    synchronizeDistributions(session, savedSource, targets);
                } else {
                    logger.debug(prefix +
                            "skipping synchronization per user request.");
                }

            } catch (ZapiException ze) {
                logger.error(prefix + ze.getMessage() +
                        ": removing distribution", ze);
                throw ze;
            }
            sources.put(key, savedSource);
            saveDistributions(sources);
        }
        logger.debug(prefix + "exit");
        // Returns the argument, not savedSource, so the caller does not see targets that were
        // added to an existing entry.
        return source;
    }

    public void forceRemoveDistributions(DistributionSourceInfo source,
            Set<DistributionTargetInfo> targets) {
        try {
            // Errors from terminating individual targets are ignored, so every listed target is
            // removed from the saved state even when termination fails.
            removeDistributions(source, targets, true);
        } catch (ZapiException ze) {
        }
    }

    public DistributionSourceInfo removeDistributions(
            DistributionSourceInfo source, Set<DistributionTargetInfo> targets)
            throws ZapiException {
        return removeDistributions(source, targets, false);
    }

    private DistributionSourceInfo
            removeDistributions(DistributionSourceInfo source,
                    Set<DistributionTargetInfo> targets, boolean ignore)
                    throws ZapiException {
        logger.debug("Enter removeDistribution:");
        Map<String, DistributionSourceInfo> sources = getDistributionsMap();
        String key = source.getId();
        if (!sources.containsKey(key)) {
            logger.warn("Unknown source " + source + ".  Bailing out.");
            return source;
        }
        DistributionSourceInfo savedSource = sources.get(key);
        for (DistributionTargetInfo target : targets) {
            try {
                DistributionManager.getInstance().terminateDistribution(
                        savedSource, target);
            } catch (Exception ex) {
                logger.error("removeDistribution: error removing " + target);
                // In strict mode the first failure aborts the loop. Targets already removed in
                // memory are not saved, because saveDistributions is never reached.
                if (!ignore) {
                    throw new ZapiException(ex);
                }
            }
            savedSource.getTargets().remove(target);
        }
        // A source whose last target is removed is dropped from the map entirely.
        if (savedSource.getTargets().isEmpty()) {
            sources.remove(key);
        } else {
            sources.put(key, savedSource);
        }
        saveDistributions(sources);
        logger.debug("Exit removeDistribution:");
        return savedSource;
    }

    public void synchronizeDistributions(VMWareSession session,
            DistributionSourceInfo source, Set<DistributionTargetInfo> targets)
            throws ZapiException {
        logger.debug("Enter synchronizeDistribution: " + targets);
        DistributionManager.getInstance().synchronize(
                getServiceInstance(session), source, targets);
        logger.debug("Exit synchronizeDistribution: " + targets);
    }

    public Set<VMWareSession> getVCenters() throws ZapiException {
        return new HashSet<VMWareSession>(getVCentersMap().values());
    }

    private Map<String, VMWareSession> getVCentersMap() throws ZapiException {
        logger.debug("Enter loadVCenters.");
        Map<String, VMWareSession> vCenters = null;
        try {
            // A missing file means no vCenters have been saved yet, which yields an empty map. Any
            // other read failure raises ZapiException code 27.
            vCenters = readSerializedObject("vcenters.ser");
        } catch (FileNotFoundException ex) {
            logger.debug("loadVCenters ignoring FileNotFoundException");
        } catch (Exception ex) {
            logger.error("loadVCenters failed", ex);
            throw new ZapiException(27);
        }
        if (vCenters == null) {
            vCenters = new HashMap<String, VMWareSession>();
        }
        logger.debug("Exit loadVCenters.");
        return vCenters;
    }

    public VMWareSession testConnection(VMWareSession session) {
        VMWareSession newSession = null;
        try {
            VcConnectionManager vccm = new VcConnectionManager(
                    session.getServiceURL(), session.getVCUser(),
                    session.getVCPass());
            ServiceInstance si = vccm.getServiceInstance();
            // Builds a fresh session from the live connection's URL and session string, then
            // copies over the caller's mode and credentials.
            newSession = new VMWareSession("Folder:group-d1", si
                    .getServerConnection().getUrl().toExternalForm(), si
                    .getServerConnection().getSessionStr());
            newSession.setHostedMode(session.isHostedMode());
            newSession.setVCUser(session.getVCUser());
            newSession.setVCPass(session.getVCPass());

            vccm.cleanUp();
            logger.debug("Connection to " + session.getHost()
                    + " was successful");
            return newSession;
        } catch (Exception ex) {
            logger.warn("Connection to " + session.getHost()
                    + " failed: " + ex.getMessage());
        }
        return newSession;
    }

    public void
            addVCenter(VMWareSession session)
                    throws ZapiException {
        logger.debug("Enter addVCenter: " + session.getHost());
        Map<String, VMWareSession> vcs = getVCentersMap();
        // Keyed by host, so adding a vCenter with an existing host replaces the older entry.
        vcs.put(session.getHost(), session);
        saveVCenters(vcs);
    }

    public void updateSnapMirrorSchedule(DistributionSourceInfo source,
            Set<DistributionTargetInfo> targets, NtapSnapMirrorSchedule schedule)
            throws ZapiException {
        String prefix = "updateSnapMirrorSchedule(" + source + ", " + targets +
                ", " + schedule + "): ";
        logger.debug(prefix + "enter");
        Map<String, DistributionSourceInfo> sources = getDistributionsMap();
        String key = source.getId();
        if (!sources.containsKey(key)) {
            logger.warn(prefix + "unknown source " + source + ".  Bailing out.");
            return;
        }
        DistributionSourceInfo savedSource = sources.get(key);
        // Only targets already stored on the saved source are updated. Requested targets not found
        // there are silently ignored.
        for (DistributionTargetInfo target : savedSource.getTargets()) {
            if (targets.contains(target)) {
                target.setSchedule(schedule);
                // Passes the caller's source, not savedSource, while the target object comes from
                // the saved set.
                DistributionManager.getInstance().updateSnapMirrorSchedule(
                        source,
                        target);
            }
        }
        saveDistributions(sources);
        logger.debug(prefix + "exit");
    }

    public void removeVCenterWithIPAddress(String ip) throws ZapiException {
        logger.debug("Enter removeVCenterWithIPAddress: " + ip);
        Map<String, VMWareSession> vcs = getVCentersMap();
        vcs.remove(ip);
        saveVCenters(vcs);
        logger.debug("Exit removeVCenterWithIPAddress.");
    }

    private void saveVCenters(Map<String, VMWareSession> vCenters) {
        logger.debug("Enter saveVCenters.");
        try {
            writeSerializedObject("vcenters.ser", vCenters);
            logger.debug("Exit saveVCenters.");
        } catch (IOException ex) {
            logger.error("saveVCenters failed with IOException.", ex);
        }
    }

    public Set<DistributionSourceInfo>
            getDistributionSources(VMWareSession session) throws ZapiException {
        String prefix = "getDistributionSources(" + session.getHost() + "): ";
        logger.debug(prefix + "enter");
        // A TreeSet relies on DistributionSourceInfo's ordering to sort and deduplicate. Two
        // sources that compare as equal collapse into one.
        Set<DistributionSourceInfo> sources =
                new TreeSet<DistributionSourceInfo>();
                 ServiceInstance si = getServiceInstance(session);

                 VMWareSession vmwareSession;

        // In hosted mode the sources carry the plug-in's vSphere URL and credentials, combined
        // with the caller's moref and session id. Otherwise the caller's session is used
        // unchanged.
        if (session.isHostedMode()) {
            VSphereConfiguration vsphereConfig =
                    spContext.getVSphereConfiguration();
             vmwareSession = new VMWareSession(session.getMoref(),
                    vsphereConfig.getServiceURL().toString(),
                    session.getSessionID());
            vmwareSession.setVCUser(vsphereConfig.getUsername());
            vmwareSession.setVCPass(vsphereConfig.getPassword());
        } else {
            vmwareSession = session;
        }

         int taskCount = 0;
         // Uses at most 10 worker threads, whatever the number of datastores.
         final ExecutorService execService = Executors.newFixedThreadPool(10,
                                                                          new Utils2.KaminoThreadFactory(
                                                                                  "GetDistributionSourcesPool"));
         final ExecutorCompletionService<Set<DistributionSourceInfo>>
                 completionService = new ExecutorCompletionService<Set<DistributionSourceInfo>>(
                 execService);
         final Set<ProvisioningController> controllers
                 = new HashSet<ProvisioningController>(getControllers().values());
        Iterator<ProvisioningController> iterator = controllers.iterator();
        // Filters the controller set in place through the iterator, dropping every controller that
        // cannot act as a SnapMirror source. It must finish before any task is submitted, because
        // every task reads the same controllers set without locking.
        synchronized (CONTROLLER_SYNC) {
            while (iterator.hasNext()) {
                final ProvisioningController provController = iterator.next();
                String name = provController.getName();
                // Cluster-mode controllers are always excluded here, before licenses are checked.
                if (provController.isClusterMode()) {
                    iterator.remove();
                    continue;
                }
                NtapFiler ntapFiler = (NtapFiler) provController.getModel();
                Set<String> licenses;
                try {
                    // Refreshes the license list on the controller model first, so getLicenses
                    // reads current data. Any failure in the refresh or the read drops the
                    // controller instead of failing the whole listing.
                    ControllerManagerInstance.getInstance().updateController(
                            ntapFiler.getId(),
                            ControllerManagerInstance.Resources.LICENSES);
                    licenses = ntapFiler.getLicenses();
                } catch (Exception ex) {
                    logger.error("Could not load licenses for " + name);
                    iterator.remove();
                    continue;
                }
                // License names are matched exactly and case-sensitively.
                if (!licenses.contains("snapmirror")) {
                    logger.warn(prefix + "SnapMirror is not licensed on " +
                            name + ", skipping");
                    iterator.remove();
                    continue;
                }
                if (!licenses.contains("nfs")) {
                    logger.warn(prefix + "NFS is not licensed on " + name +
                            ", skipping");
                    iterator.remove();
                    continue;
                }
                try {
                    // An exception here removes the controller just as an unavailable answer does.
                    if (!controllerManager.isSnapMirrorAvailable(ntapFiler
                            .getId())) {
                        logger.debug(prefix + name +
                                "'s SnapMirror is not available.");
                        iterator.remove();
                    }
                } catch (Exception e) {
                    logger.error(e.getMessage(), e);
                    iterator.remove();
                }
            }
        }
        try {
            logger.debug(prefix + "getting datastores...");
            // Only RemoteException from the inventory scan is turned into ZapiException. Any other
            // exception propagates unchanged after the pool is shut down.
            List<Datastore> datastores = DatastoreUtil.getDatastores(si, null);
            logger.debug(prefix + "found " + datastores.size()
                    + " datastores");

            for (final Datastore ds : datastores) {
                logger.debug(prefix + "checking " + ds.getName());
                final DatastoreInfo dsInfo = ds.getInfo();
                // Only NFS datastores are considered, and of those only ones vCenter reports as
                // accessible.
                if (!(dsInfo instanceof NasDatastoreInfo)) {
                    logger.debug(prefix + ds.getName() + " is not NFS, skipping");
                } else if (!ds.getSummary().isAccessible()) {
                    logger.debug(prefix + ds.getName() + " is not accessible, skipping");
                } else {
                    // for each datastore get the ntap filer that owns it
                    Callable<Set<DistributionSourceInfo>> task =
                            new Callable<Set<DistributionSourceInfo>>() {
                                // Runs on a pool thread and checks every remaining controller
                                // against this one datastore. Many controllers can own the same
                                // datastore, so one task may yield several sources.
                                public Set<DistributionSourceInfo> call()
                                        throws Exception {
                                    Set<DistributionSourceInfo> dsis =
                                            new HashSet<DistributionSourceInfo>();
                                    for (ProvisioningController provController :
                                            controllers) {
                                        NtapFiler ntapFiler = (NtapFiler) provController.getModel();
                                        NasDatastoreInfo nasdsInfo =
                                                (NasDatastoreInfo) dsInfo;
                                        String ip = nasdsInfo.getNas().getRemoteHost();
                                        String vol = DatastoreUtil
                                                .getDSVolumeName(ntapFiler,
                                                        nasdsInfo);
                                        boolean dsOnFiler = ntapFiler.owns(ip, vol);
                                        logger.debug(prefix + "Checking if " +
                                                ds.getName() + " is on " +
                                                ntapFiler.getName() + ": " +
                                                dsOnFiler);
                                        if (dsOnFiler) {
                                            // check if it is already a SM destination
                                            if (controllerManager
                                                    .isSnapMirrorDestination(
                                                            ntapFiler.getId(),
                                                            vol)) {
                                                logger.warn(prefix +
                                                        ntapFiler
                                                                .getConnectIpAddress() +
                                                        ":" + vol +
                                                        " is a SM destination; it cannot be used as a SM source.");
                                                continue;
                                            }
                                            com.soltevo.kamino.data.Datastore kds = new com.soltevo.kamino.data.Datastore(
                                                    nasdsInfo.getName(),
                                                    VcInventory.getMoRef(ds
                                                            .getMOR()),
                                                    nasdsInfo.getUrl(),
                                                    DatastoreType.NFS);
                                            kds.setTotalSpace(nasdsInfo
                                                    .getNas()
                                                    .getCapacity());

                                            InetAddress remoteHost = IPAddressUtil
                                                    .getInetAddress(nasdsInfo
                                                            .getNas()
                                                            .getRemoteHost());
                                            String key = remoteHost
                                                    .getHostAddress()
                                                    + ":"
                                                    + nasdsInfo.getNas()
                                                    .getRemotePath();
                                            DistributionSourceInfo info =
                                                    new DistributionSourceInfo(
                                                            vmwareSession,
                                                            provController,
                                                            kds, vol);
                                            info.setId(key);

                                            dsis.add(info);
                                            logger.debug(prefix
                                                    + "building new distribution source: "
                                                    + info);
                                        }
                                    }
                                    return dsis;
                                }
                            };
                    taskCount++;
                    // taskCount is incremented only for submitted tasks, so skipped datastores add
                    // nothing to the collection loop below.
                    completionService.submit(task);
                }
            }
        } catch (RemoteException re) {
            logger.error(prefix + re.getMessage(), re);
            throw new ZapiException(re);
        } finally {
            // already submitted tasks still run to completion
            execService.shutdown();
        }
        // Collects exactly one result per submitted task, so taskCount must match the number of
        // submit calls. A failed task is logged and skipped rather than aborting the rest, so the
        // returned set may be partial. If the datastore scan threw before this loop, the method
        // has already left and any submitted tasks are abandoned.
        for (int i = 0; i < taskCount; i++) {
            try {
                sources.addAll(completionService.take().get());
            } catch (Exception e) {
                logger.error(prefix + e.getMessage(), e);
            }
        }
        logger.debug(prefix + sources.size() +
                " NFS datastores are usable as sources");
        logger.debug(prefix + "exit");
        return sources;
    }
}
