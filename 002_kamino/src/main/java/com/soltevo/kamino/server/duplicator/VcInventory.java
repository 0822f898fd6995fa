package com.soltevo.kamino.server.duplicator;

import com.soltevo.kamino.client.model.DataStore;
import com.soltevo.kamino.client.model.VmInfo;
import com.soltevo.kamino.server.jzapi.Controller;
import com.soltevo.kamino.server.jzapi.JzApiException;
import com.soltevo.kamino.server.jzapi.Volume;
import com.vmware.vim25.CustomizationSpecInfo;
import com.vmware.vim25.Description;
import com.vmware.vim25.Extension;
import com.vmware.vim25.ExtensionClientInfo;
import com.vmware.vim25.ExtensionServerInfo;
import com.vmware.vim25.HostRuntimeInfo;
import com.vmware.vim25.HostSystemConnectionState;
import com.vmware.vim25.HostSystemPowerState;
import com.vmware.vim25.InvalidProperty;
import com.vmware.vim25.ManagedObjectReference;
import com.vmware.vim25.NasDatastoreInfo;
import com.vmware.vim25.RuntimeFault;
import com.vmware.vim25.TaskInfo;
import com.vmware.vim25.TaskInfoState;
import com.vmware.vim25.VirtualDevice;
import com.vmware.vim25.VirtualDisk;
import com.vmware.vim25.VirtualDiskFlatVer2BackingInfo;
import com.vmware.vim25.VirtualDiskRawDiskMappingVer1BackingInfo;
import com.vmware.vim25.VirtualDiskRawDiskVer2BackingInfo;
import com.vmware.vim25.mo.CustomizationSpecManager;
import com.vmware.vim25.mo.Datacenter;
import com.vmware.vim25.mo.Datastore;
import com.vmware.vim25.mo.ExtensionManager;
import com.vmware.vim25.mo.Folder;
import com.vmware.vim25.mo.HostSystem;
import com.vmware.vim25.mo.InventoryNavigator;
import com.vmware.vim25.mo.ManagedEntity;
import com.vmware.vim25.mo.ManagedObject;
import com.vmware.vim25.mo.ServiceInstance;
import com.vmware.vim25.mo.Task;
import com.vmware.vim25.mo.util.MorUtil;
import com.vmware.vim25.mo.util.PropertyCollectorUtil;

import java.net.InetAddress;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;

/**
 * This class is responsible for inventory operations.  The shape of the inventory is 
 * stored here as well as a variety of query functions that handle inventory questions.
 *
 */
public class VcInventory {
    private static Logger logger = Logger.getLogger(VcInventory.class);

    /**
     * Builds a mini inventory tree.
     * Descends each of the interesting managed entities rooted by the 
     * Folder passed to us, retrieving the selected properties and storing
     * the interesting items in the map we return.
     * @param folder - root folder of the inventory tree to load into map
     * @return - the map into which we loaded the inventory tree.
     * @throws InvalidProperty
     * @throws RuntimeFault
     * @throws RemoteException
     */
    public static HashMap<String, VcTreeItem> buildMiniTree(Folder folder) throws InvalidProperty, RuntimeFault, RemoteException {
        HashMap<String, VcTreeItem> map = new HashMap<String, VcTreeItem>();
        // Each call adds one entity type to the same map. The Datacenter pass also adds every
        // datastore under the key its hosts use in their kids lists.
        VcInventory.loadMiniItemsWithKids(folder, "Folder", new String[]{"name", "parent", "childEntity"}, map);
        logger.debug("Loaded Folder");
        VcInventory.loadMiniItemsNoKids(folder, "Datacenter", new String[]{"name", "parent", "hostFolder"}, map);
        logger.debug("Loaded Datacenter (and datastore)");
        VcInventory.loadMiniItemsWithKids(folder, "ComputeResource", new String[]{"name", "parent", "host", "resourcePool"}, map);
        logger.debug("Loaded ComputeResource");
        VcInventory.loadMiniItemsWithKids(folder, "ClusterComputeResource", new String[]{"name", "parent", "host", "resourcePool"}, map);
        logger.debug("Loaded ClusterComputeResource");
        VcInventory.loadMiniItemsWithKids(folder, "ResourcePool", new String[]{"name", "parent", "resourcePool"}, map);
        logger.debug("Loaded ResourcePool");
        // Host properties must keep this order, because loadMiniItemsWithKids reads them by index
        // 2 to 5.
        VcInventory.loadMiniItemsWithKids(folder, "HostSystem", new String[]{"name", "parent", "runtime.connectionState", "runtime.inMaintenanceMode", "runtime.powerState", "datastore"}, map);
        logger.debug("Loaded HostSystem");
        return map;
    }

    /**
     * Used during buildMiniTree - 
     * Retrieve the named properties for the named entities found below the Folder root 
     * specified.  As each of these managed entities is read in, we populate a VcTreeItem
     * and store it into map.
     * 
     * @param folder - root to search for all ManagedEntity of mtype named
     * @param mtype - named type to read
     * @param properties - array of properties to read for each named type
     * @param map - into which we store a VcTreeItem for each of the mtypes found under Folder.
     * @throws InvalidProperty
     * @throws RuntimeFault
     * @throws RemoteException
     */
    private static void loadMiniItemsWithKids(Folder folder, String mtype, String[] properties, HashMap<String, VcTreeItem> map)
            throws InvalidProperty, RuntimeFault, RemoteException {
        ManagedEntity[] mes = (new InventoryNavigator(folder)).searchManagedEntities(mtype);
        // When no entity of this type exists, the property retrieval is skipped and nothing is
        // added.
        if (mes.length > 0) {
            Hashtable[] pTables =
                    PropertyCollectorUtil.retrieveProperties(
                    (ManagedObject[]) mes,
                    mtype,
                    properties);
            for (int i = 0; i < pTables.length; i++) {
                boolean usable = false;
                String resKey = null;
                List<String> kids = new ArrayList<String>();
                List<String> dsKeys = new ArrayList<String>();
                // Only ComputeResource and ClusterComputeResource put "resourcePool" at index 3.
                // For them resKey holds that pool's "Type:value" key. ResourcePool has the
                // property at index 2, so its pools become kids instead.
                if (properties.length > 3 && properties[3].equals("resourcePool")) {
                    ManagedObjectReference poolMor = (ManagedObjectReference) pTables[i].get(properties[3]);
                    resKey = poolMor.getType() + ":" + poolMor.get_value();
                }
                // Only the HostSystem property list is longer than five entries. For a host,
                // indexes 2, 3 and 4 are connection state, maintenance mode and power state, and
                // index 5 is the datastore list.
                if (properties.length > 5) {
                    // This is a Host
                    if (properties[5].equals("datastore")) {
                        if (pTables[i].get(properties[5]) instanceof ManagedObjectReference[]) {
                            for (ManagedObjectReference mor : (ManagedObjectReference[]) (ManagedObjectReference[]) pTables[i].get(properties[5])) {
                                dsKeys.add(mor.getType() + ":" + mor.get_value());
                            }
                        }
                        HostSystemConnectionState hscs = (HostSystemConnectionState) pTables[i].get(properties[2]);
                        Boolean ims = (Boolean) pTables[i].get(properties[3]);
                        HostSystemPowerState hsps = (HostSystemPowerState) pTables[i].get(properties[4]);
                        // A host is usable only when it is out of maintenance mode, powered on and
                        // connected. If any check fails, usable stays false.
                        if (!ims.booleanValue() && hsps.equals(HostSystemPowerState.poweredOn) && hscs.equals(HostSystemConnectionState.connected)) {
                            usable = true;
                        }
                    }
                } else {
                    // For non-host types, index 2 is the child list: childEntity, host or
                    // resourcePool. Children are kept only when the property comes back as an
                    // array of references. Anything else leaves kids empty.
                    if (pTables[i].get(properties[2]) instanceof ManagedObjectReference[]) {
                        for (ManagedObjectReference mor : (ManagedObjectReference[]) (ManagedObjectReference[]) pTables[i].get(properties[2])) {
                            kids.add(mor.getType() + ":" + mor.get_value());
                        }
                    }
                }
                // Only the root folder has no parent. It is stored as "Hosts & Clusters" with the
                // parent key "ROOT", using the constructor that takes no usable flag.
                if (pTables[i].get("parent") != null) {
                    ManagedObjectReference pmor = (ManagedObjectReference) pTables[i].get("parent");
                    // A host with no datastores lands here too, so it is stored with an empty kids
                    // list.
                    if (dsKeys.isEmpty()) {
                        // Every map key has the form "Type:value", for example
                        // "HostSystem:host-12". Keys are unique across types, so later loads never
                        // overwrite earlier ones.
                        map.put(mes[i].getMOR().getType() + ":" + mes[i].getMOR().get_value(),
                                new VcTreeItem(pTables[i].get("name").toString(),
                                mes[i].getMOR().getType(),
                                mes[i].getMOR().getType() + ":" + mes[i].getMOR().get_value(),
                                kids,
                                pmor.getType() + ":" + pmor.get_value(),
                                resKey,
                                usable));
                    } else {
                        // Hosts carry their datastore keys as kids.
                        map.put(mes[i].getMOR().getType() + ":" + mes[i].getMOR().get_value(),
                                new VcTreeItem(pTables[i].get("name").toString(),
                                mes[i].getMOR().getType(),
                                mes[i].getMOR().getType() + ":" + mes[i].getMOR().get_value(),
                                dsKeys,
                                pmor.getType() + ":" + pmor.get_value(),
                                resKey,
                                usable));
                    }
                } else {
                    map.put(mes[i].getMOR().getType() + ":" + mes[i].getMOR().get_value(),
                            new VcTreeItem("Hosts & Clusters",
                            mes[i].getMOR().getType(),
                            mes[i].getMOR().getType() + ":" + mes[i].getMOR().get_value(),
                            kids,
                            "ROOT",
                            resKey));
                }
            }
        }
    }

    /**
     * Utility function for use after issuing asynchronous VC calls.  Having a VC call
     * return a task doesn't always mean the underlying job ran to completion.  wait
     * helps you know how things turned out.
     * @param task
     * @return the final task state, or "unknown"
     */
    public static String waitOnTask(Task task) {
        logger.debug("Entering waitOnTask");
        try {
            if (task != null) {
                TaskInfo ti = null;
                TaskInfoState tis = null;
                String descriptionId = null;
                int sleepCount = 1;
                int tries = 0;
                int maxTries = 3;
                // The first read is retried after one-second sleeps. It gives up once tries passes
                // maxTries, which allows at most four sleeps, about four seconds. InvalidProperty
                // stops the retries at once, because it will not clear by waiting.
                while (ti == null && sleepCount != 0) {
                    try {
                        ti = task.getTaskInfo();
                        tis = ti.getState();
                        descriptionId = ti.getDescriptionId();
                    } catch (InvalidProperty ex) {
                        sleepCount = 0;
                        logger.error("waitOnTask caught InvalidProperty trying to get info for wait.", ex);
                    } catch (RuntimeFault ex) {
                        logger.error("waitOnTask caught RuntimeFault trying to get info for wait.", ex);
                    } catch (RemoteException ex) {
                        logger.error("waitOnTask caught RemoteException trying to get info for to wait.", ex);
                    } catch (Exception ex) {
                        logger.error("waitOnTask caught Exception trying to get info for wait.", ex);
                    }
                    if (ti == null) {
                        try {
                            logger.warn("waitOnTask sleeping 1 second becuase TASK info was null.");
                            Thread.sleep(1000);
                        } catch (InterruptedException e) {
                            logger.debug("waitOnTask caught InterruptedException while sleeping.");
                        }
                        tries++;
                        if (tries > maxTries) {
                            sleepCount = 0;
                            logger.error("waitOnTask is giving up trying to get info for wait.");
                        }
                    }
                }
                if (ti != null) {
                    logger.debug("waiting on " + descriptionId + " which is in the following state: " + tis.toString());
                    // A running task is polled every 500 ms and a queued task every second, until
                    // the state is neither running nor queued.
                    while (tis.equals(TaskInfoState.running) || tis.equals(TaskInfoState.queued)) {
                        if (tis.equals(TaskInfoState.running)) {
                            try {
                                Thread.sleep(500);
                            } catch (InterruptedException e) {
                                logger.debug("waitOnTask caught InterruptedException while sleeping.");
                            }
                        } else {
                            try {
                                Thread.sleep(1000);
                            } catch (InterruptedException e) {
                                logger.debug("waitOnTask caught InterruptedException while sleeping.");
                            }
                        }
                        // Mark us as null to fall into the next loop.
                        tis = null;
                        sleepCount = 1;
                        tries = 0;
                        // The state is re-read with the same retry rule. If every retry fails, tis
                        // stays null. The next equals call then throws, the outer catch takes it,
                        // and "unknown" is returned.
                        while (tis == null && sleepCount != 0) {
                            try {
                                tis = task.getTaskInfo().getState();
                            } catch (InvalidProperty ex) {
                                sleepCount = 0;
                                logger.error("waitOnTask caught InvalidProperty trying to get STATE info.", ex);
                            } catch (RuntimeFault ex) {
                                logger.error("waitOnTask caught RuntimeFault trying to get STATE info.", ex);
                            } catch (RemoteException ex) {
                                logger.error("waitOnTask caught RemoteException trying to get STATE info.", ex);
                            } catch (Exception ex) {
                                logger.error("waitOnTask caught Exception trying to get STATE info.", ex);
                            }
                            if (tis == null) {
                                try {
                                    logger.warn("waitOnTask sleeping 1 second becuase STATE info was null.");
                                    Thread.sleep(1000);
                                } catch (InterruptedException e) {
                                    logger.debug("waitOnTask caught InterruptedException while sleeping.");
                                }
                                tries++;
                                if (tries > maxTries) {
                                    sleepCount = 0;
                                    logger.error("waitOnTask is giving up trying to get STATE info.");
                                }
                            }
                        }
                    }
                    logger.debug(descriptionId + " has ended with " + tis.toString());
                    // Returns the TaskInfoState name, for example "success" or "error".
                    return tis.toString();
                } else {
                    logger.error("waitOnTask found TaskInfo to be null.");
                }
            } else {
                logger.error("waitOnTask was asked to wait on a null Task.");
            }
        } catch (Exception ex) {
            logger.error("waitOnTask caught an unexpected exception (second level try).", ex);
        }
        // Reached for a null task, for task info that could not be read, or for any exception
        // during the wait.
        return "unknown";
    }

    /**
     * Used during buildMiniTree - 
     * Reads selected properties of named type managed entity rooted by the 
     * Folder root specified.  These are formed into a VcTreeItem and stored
     * into map.  
     * 
     * When reading Datacenters, a VcTreeItem is also stored for each of
     * their Datastores.
     * 
     * @param folder - directory of ManagedEntity
     * @param mtype - name of the ManagedEntity type to read.
     * @param properties - Array of properties of the named mtype to return
     * from the mothership.
     * @param map - HashMap into which we store all VcTreeItems created.
     * @throws InvalidProperty
     * @throws RuntimeFault
     * @throws RemoteException
     */
    private static void loadMiniItemsNoKids(Folder folder, String mtype, String[] properties, HashMap<String, VcTreeItem> map) throws InvalidProperty, RuntimeFault, RemoteException {
        ManagedEntity[] mes = (new InventoryNavigator(folder)).searchManagedEntities(mtype);
        Hashtable[] pTables =
                PropertyCollectorUtil.retrieveProperties(
                (ManagedObject[]) mes,
                mtype,
                properties);
        for (int i = 0; i < pTables.length; i++) {
            ManagedObjectReference pMor = null;
            ManagedObjectReference mor;
            pMor = (ManagedObjectReference) pTables[i].get("parent");
            List<String> dsKinds = null;
            // Datacenters also contribute their Datastores
            if (properties[2].equals("hostFolder")) {
                // Only the Datacenter property list has "hostFolder" at index 2, so this cast
                // holds.
                Datacenter dcent = (Datacenter) mes[i];
                Datastore[] dstores = dcent.getDatastores();
                for (Datastore ds : dstores) {
                    boolean foundNfs = false;
                    // Flags NFS datastores, so their tree items carry foundNfs together with the
                    // datastore URL.
                    if (ds.getSummary().getType().equals("NFS")) {
                        foundNfs = true;
                    }
                    String dsKey = ds.getMOR().getType() + ":" + ds.getMOR().get_value();
                    map.put(dsKey,
                            new VcTreeItem(ds.getInfo().getName(),
                            ds.getMOR().getType(),
                            dsKey, foundNfs, ds.getSummary().getUrl()));
                }
            }
            // Build a VcTreeItem for the ManagedEntity read.
            mor = (ManagedObjectReference) pTables[i].get(properties[2]);
            // Entities loaded here carry no kids. The index-2 reference (hostFolder for a
            // datacenter) becomes the item's extra key.
            map.put(mes[i].getMOR().getType() + ":" + mes[i].getMOR().get_value(),
                    new VcTreeItem(
                    pTables[i].get("name").toString(),
                    mes[i].getMOR().getType(),
                    mes[i].getMOR().getType() + ":" + mes[i].getMOR().get_value(),
                    null,
                    pMor.getType() + ":" + pMor.get_value(),
                    mor.getType() + ":" + mor.get_value()));
        }
    }

    /**
     * Find the NAS volume name listed in the Summary.RemotePath.
     * Parse the volume out of the path.
     * @param nasInfo
     * @return null (no name we can parse) or the volume name.
     */
    public static String getDSVolumeName(NasDatastoreInfo nasInfo) {
        logger.debug("Enter getDSVolumeName");
        String volName = null;
        // The volume is everything after a leading "/vol/". For example, "/vol/vol1" gives "vol1"
        // and "/vol/a/b" gives "a/b". A path without that prefix gives null.
        Matcher volMatcher = Pattern.compile("^/vol/(.*)$").matcher(nasInfo.
                getNas().
                getRemotePath());
        if (volMatcher.find()) {
            volName = volMatcher.group(1);
            logger.debug("returning " + volName);
            return volName;
        }
        return null;
    }

    /**
     * Return the IP to use to talk to this NAS DS.  A host name is resolved to
     * its IP.
     * @param nasInfo 
     * @return  The IP of the NAS as stored in remoteHost - or its IP if we're resolving it.
     */
    public static String getDSHostIP(NasDatastoreInfo nasInfo) {
        logger.debug("Enter getDSHostIP");
        String theHost = null;
        String hostIp = nasInfo.getNas().getRemoteHost();
        // Only the dotted-digit form counts as an address here. Anything else is resolved through
        // DNS. If resolution fails, the unresolved name is returned.
        if (!hostIp.matches("[0-9]+\\.[0-9]+\\.[0-9]+\\.[0-9]+")) {
            try {
                hostIp = InetAddress.getByName(hostIp).getHostAddress();
            } catch (Exception ex) {
                logger.error("Unable to get IP for " + hostIp, ex);
            }
        }
        logger.debug("returning " + hostIp);
        return hostIp;
    }

    /**
     * Once we know we have an NFS datastore, populate its controller information.
     * @param vci VC connection
     * @param ds dataStore to be populated from NAS information
     * @param vtemMor template which we'll use to judge at how many Vms could be
     * started.
     * @param rcr Kamino Controller against which this data store is queried.
     * @throws InvalidProperty
     * @throws RuntimeFault
     * @throws RemoteException
     * @throws JzApiException
     */
    public static void updateNasDataStore(ServiceInstance vci, DataStore ds, String vtemMor, Controller rcr) throws JzApiException, InvalidProperty, RuntimeFault, RemoteException {
        logger.debug("Enter updateNasDataStore");
        VmInfo vi = getTemplateInfo(vci, vtemMor);
        Datastore mDataStore = (Datastore) VcInventory.getMo(vci, ds.getMor());
        String dsHost = null;
        String dsVolname = null;
        NasDatastoreInfo bdsinfo = (NasDatastoreInfo) mDataStore.getInfo();
        dsHost = VcInventory.getDSHostIP(bdsinfo);
        dsVolname = VcInventory.getDSVolumeName(bdsinfo);
        // If the host or volume cannot be found, ds is left unchanged.
        if (dsHost != null && dsVolname != null) {
            if (rcr.owns(dsHost, dsVolname)) {
                ds.setIsOnController(true);
                // The space one VM needs is its disks plus its memory plus 10 MB. For example,
                // 20480 + 4096 + 10 = 24586 MB.
                double totalVmSpace = vi.getTotalVdiskInMb() + vi.getVmemInMb() + 10;
                StringBuilder sb = new StringBuilder(dsVolname + "\ntotalVmSpace = " + totalVmSpace);
                // TODO: cache this in a data area
                Volume vol = rcr.getVolume(dsVolname);
                // Converts the controller's GB limit to MB. For example, 100 GB becomes 102400 MB.
                int gotMax = rcr.getMaxDenseSharedVolGB() * 1024;
                sb.append("\n" + dsVolname + " maxSharedMB = " + gotMax);
                // The shared-space headroom left on the volume. For example, 102400 - 2400 =
                // 100000 MB.
                int maxXrDataMB = gotMax - vol.getSharedSizeMB();
                sb.append("\n" + dsVolname + " getSharedSizeMB  = " + vol.getSharedSizeMB());
                sb.append("\n" + dsVolname + " freeSharedMB = " + maxXrDataMB);
                double freeSpace = vol.getAvailableMB();
                sb.append("\n" + dsVolname + " getAvailableMB  = " + vol.getAvailableMB());
                // If the volume cannot hold even one VM's full footprint, the count is set to
                // zero.
                if (freeSpace < totalVmSpace) {
                    sb.append("\n" + dsVolname + " free was less than needed.  Setting possible to 0.");
                    ds.setPossibleVms(0);
                } else {
                    sb.append("\n" + dsVolname + " free was greater than needed.");
                    // The count is the smaller of two limits: shared headroom divided by the VM
                    // footprint, and the free space left after one full copy divided by 1/250 of a
                    // footprint. With the numbers above and 500000 MB free: min(100000/24586 = 4,
                    // 475414/98.344 = 4834) = 4.
                    ds.setPossibleVms(Math.min((int) (maxXrDataMB / totalVmSpace),
                            (int) ((freeSpace - totalVmSpace) / (totalVmSpace / 250.0))));
                }
                logger.debug(sb.toString());
            } else {
                ds.setIsOnController(false);
                // -1 marks a datastore that the given controller does not own.
                ds.setPossibleVms(-1);
            }
        }
    }

    /**
     * Turn a datastore MOR into a dataStore that the end user can use for selection
     * @param vci
     * @param mor
     * @param vi
     * @param rcr
     * @return
     * @throws JzApiException
     */
    public static DataStore populateDataStore(ServiceInstance vci, String mor, VmInfo vi, Controller rcr) throws JzApiException {
        logger.debug("Enter getPossibleVmsNaNfsDatastore");
        Datastore mDataStore = (Datastore) VcInventory.getMo(vci, mor);
        String dsHost = null;
        String dsVolname = null;
        NasDatastoreInfo bdsinfo;
        // Stays 0 for a datastore that is not NFS, has no parseable volume, or is not owned by the
        // controller.
        int possibleVms = 0;
        boolean isNfs = false;
        boolean okIp = false;

        if (mDataStore.getSummary().getType().equals("NFS")) {
            isNfs = true;
            // The volume and host are parsed inline, using the same rules as getDSVolumeName and
            // getDSHostIP.
            bdsinfo = (NasDatastoreInfo) mDataStore.getInfo();
            dsHost = bdsinfo.getNas().getRemoteHost();
            Matcher volMatcher = Pattern.compile("^/vol/(.*)$").matcher(bdsinfo.getNas().getRemotePath());
            if (volMatcher.find()) {
                dsVolname = volMatcher.group(1);
            }
            if (!dsHost.matches("[0-9]+\\.[0-9]+\\.[0-9]+\\.[0-9]+")) {
                try {
                    dsHost = InetAddress.getByName(dsHost).getHostAddress();
                } catch (Exception ex) {
                    logger.error("Unable to get IP for " + dsHost, ex);
                }
            }
            if (dsHost != null && dsVolname != null) {
                if (rcr.owns(dsHost, dsVolname)) {
                    okIp = true;
                    // Integer arithmetic here, unlike updateNasDataStore, so line 485 truncates.
                    int totalVmSpace = vi.getTotalVdiskInMb() + vi.getVmemInMb() + 10;
                    StringBuilder sb = new StringBuilder(dsVolname + "\ntotalVmSpace = " + totalVmSpace);
                    // TODO: cache this in a data area
                    Volume vol = rcr.getVolume(dsVolname);
                    int gotMax = rcr.getMaxDenseSharedVolGB() * 1024;
                    sb.append("\n" + dsVolname + " maxSharedMB = " + gotMax);
                    int maxXrDataMB = gotMax - vol.getSharedSizeMB();
                    sb.append("\n" + dsVolname + "getSharedSizeMB  = " + vol.getSharedSizeMB());
                    sb.append("\n" + dsVolname + "freeSharedMB = " + maxXrDataMB);
                    logger.debug(sb.toString());
                    // Only the shared-space limit is used here, not free space. For example,
                    // 100000 / 24586 = 4.
                    possibleVms = maxXrDataMB / totalVmSpace;
                }
            }
        }
        return new DataStore(mDataStore.getSummary().getName(),
                mor,
                mDataStore.getSummary().getUrl(),
                possibleVms, okIp, isNfs);
    }

    /**
     * Return all of the NFS Datastores and the number of VMs that could be 
     * started in that Datastore given the template passed to us.
     * @param vci
     * @param vtemMor
     * @param rcrName
     * @param rcr
     * @return
     * @throws InvalidProperty
     * @throws RuntimeFault
     * @throws RemoteException
     * @throws JzApiException
     */
    public static List<DataStore> getNfsDataStores(ServiceInstance vci, String vtemMor, String rcrName, Controller rcr) throws InvalidProperty, RuntimeFault, RemoteException, JzApiException {
        logger.debug("Enter getNfsDataStores");
        List<DataStore> dsList = new ArrayList<DataStore>();
        VmInfo vi = VcInventory.getTemplateInfo(vci, vtemMor);

        // The true flag makes the search recursive, so datacenters in nested folders are found as
        // well.
        ManagedEntity[] mes = (new InventoryNavigator(vci.getRootFolder())).searchManagedEntities(
                new String[][]{{"Datacenter", "name"}}, true);

        int len = mes.length;
        for (int i = 0; i < len; i++) {
            Datacenter dcent = (Datacenter) mes[i];
            Datastore[] dstores = dcent.getDatastores();
            for (Datastore ds : dstores) {
                if (ds.getSummary().getType().equals("NFS")) {
                    // Only NFS datastores are listed. Each one is sized against the same template
                    // info.
                    dsList.add(populateDataStore(vci,
                            ds.getMOR().getType()
                            + ":" + ds.getMOR().get_value(), vi, rcr));
                }
            }
        }
        return dsList;
    }

    /**
     * Since the DataStore object held by the inventory tree doesn't have any of 
     * the information you'd need to present /select from, when we populate these 
     * pick and choose lists we need to extract the DataStore list the hard way.
     * @param vci 
     * @return
     * @throws RemoteException
     */
    public static List<String> getDataStoreNames(ServiceInstance vci) throws RemoteException {
        logger.debug("Enter getDataStoreNames");
        List<String> dataStoreNames = new ArrayList<String>();
        ManagedEntity[] mes = null;

        try {
            mes = (new InventoryNavigator(vci.getRootFolder())).searchManagedEntities(
                    new String[][]{{"Datacenter", "name"}}, true);
        } catch (InvalidProperty ex) {
            logger.error("InvalidProperty thrown by InventoryNavigator.", ex);
            // InvalidProperty is rethrown at once, without a retry.
            throw ex;
        } catch (RuntimeFault ex) {
            logger.error("RuntimeFault thrown by InventoryNavigator.", ex);
            // Try the lookup one more time
            try {
                mes = (new InventoryNavigator(vci.getRootFolder())).searchManagedEntities(
                        new String[][]{{"Datacenter", "name"}}, true);
            } catch (Exception ex2) {
                logger.fatal("Exception thrown by InventoryNavigator on second try. (throwing original RuntimeFault)", ex2);
                throw ex;
            }
        } catch (RemoteException ex) {
            logger.error("RemoteException thrown by InventoryNavigator.", ex);
            // Try the lookup one more time
            try {
                mes = (new InventoryNavigator(vci.getRootFolder())).searchManagedEntities(
                        new String[][]{{"Datacenter", "name"}}, true);
            } catch (Exception ex2) {
                logger.fatal("Exception thrown by InventoryNavigator on second try. (throwing original RemoteException)", ex2);
                throw ex;
            }
        }

        if (mes != null) {
            for (ManagedEntity me : mes) {
                Datacenter dcent = (Datacenter) me;
                Datastore[] dstores = dcent.getDatastores();
                for (Datastore ds : dstores) {
                    dataStoreNames.add(ds.getInfo().getName());
                }
            }
            logger.debug("getDataStoreNames will return " + dataStoreNames.size() + " names");
        } else {
            logger.debug("getDataStoreNames will return null.");
        }
        logger.debug("Exit getDataStoreNames.");
        // Always returns a list, empty when the search yields nothing.
        return dataStoreNames;
    }

    /**
     * Debugging aid: logs the name and MOR of every managed entity of the
     * given type (VirtualMachine when type is null) found under the folder.
     * 
     * @param folder
     * @param type
     */
    public static void logNamedMors(Folder folder, String type) {
        logger.debug("Enter logNamedMors");
        // When no type is given, virtual machines are logged.
        if (type == null) {
            type = "VirtualMachine";
        }
        logger.debug("Name, MOR.type, MOR.value");
        try {
            ManagedEntity[] href = (new InventoryNavigator(folder)).searchManagedEntities(
                    new String[][]{
                new String[]{type, "name"},}, true);
            for (ManagedEntity me : href) {
                logger.debug(me.getName() + " - " + me.getMOR().getType() + ":" + me.getMOR().get_value());
            }
        } catch (Exception ex) {
            // Any failure is only logged, because this method exists only as a debugging aid.
            logger.debug("Exception: ", ex);
        }
    }

    /**
     * Extract the list of Vm Names held under the datacenter passed to us.
     *  
     * @param vci
     * @param dcMor
     * @return
     * @throws InvalidProperty
     * @throws RuntimeFault
     * @throws RemoteException
     */
    public static List<String> getVmNames(ServiceInstance vci, String dcMor) throws InvalidProperty, RuntimeFault, RemoteException {
        return getVmNames(
                ((Datacenter) VcInventory.getMo(vci, dcMor))
                .getVmFolder());
    }

    /**
     * Extract the VM names for the Datacenter passed in.
     * @param dcent
     * @return
     * @throws InvalidProperty
     * @throws RuntimeFault
     * @throws RemoteException
     */
    static List<String> getVmNames(Datacenter dcent) throws InvalidProperty, RuntimeFault, RemoteException {
        return getVmNames(
                dcent.getVmFolder());
    }

    /**
     * Walk the VM folder that is passed to us and return the list of VMs
     * found in it.
     * 
     * 
     * @param vmf
     * @return
     * @throws java.rmi.RemoteException
     */
    public static List<String> getVmNames(Folder vmf) throws InvalidProperty, RuntimeFault, RemoteException {
        logger.debug("Enter getVmNames");
        List<String> vmNames = new ArrayList<String>();
        Hashtable[] pTables =
                PropertyCollectorUtil.retrieveProperties(
                (ManagedObject[]) (new InventoryNavigator(vmf)).searchManagedEntities("VirtualMachine"),
                "VirtualMachine",
                new String[]{"name"});
        for (Hashtable ht : pTables) {
            vmNames.add((String) ht.get("name"));
        }
        return vmNames;
    }

    /**
     * Extract a list of the customization specification names from the target vCenter.
     * @param csm Customization Specification Manager
     * @return List of the customization specifications found in the CSM.
     */
    public static List<String> getCustSpecNames(CustomizationSpecManager csm) {
        logger.debug("Enter getCustSpecNames");
        List<String> custSpecNames = new ArrayList<String>();
        // A manager with no specs returns null info, which gives an empty list.
        if (csm.getInfo() != null) {
            for (CustomizationSpecInfo asi : csm.getInfo()) {
                custSpecNames.add(asi.getName());
            }
        }
        return custSpecNames;
    }

    /**
     * For our purposes (returning the name, total vDisk size, and
     * vMem for a given template) our template properties are kinda limited.  Except,
     * of course, in the case that we find that this VM has an RDM on it or an
     * independent non-persistent disk; those are flagged in the returned VmInfo.
     * @param vci
     * @param vtemMor
     * @return
     * @throws InvalidProperty
     * @throws RuntimeFault
     * @throws RemoteException
     */
    public static VmInfo getTemplateInfo(ServiceInstance vci, String vtemMor) throws InvalidProperty, RuntimeFault, RemoteException {
        logger.debug("Enter getTemplateInfo");
        ManagedEntity[] mEntities = new ManagedEntity[1];
        mEntities[0] = VcInventory.getMe(vci, vtemMor);
        int numVDisksMB = 0;
        int numVDisks = 0;
        int powerState = 0;
        Boolean hasRDM = false;
        Boolean hasInNonPersistent = false;
        Hashtable[] pTables
                = PropertyCollectorUtil.retrieveProperties(
                (ManagedObject[]) mEntities,
                "VirtualMachine",
                new String[]{
                    "config.name",
                    "config.hardware.memoryMB",
                    "config.hardware.device",
                    "runtime.powerState",
                    "runtime.connectionState"});
        String name = pTables[0].get("config.name").toString();
        int curMem = Integer.valueOf(pTables[0].get("config.hardware.memoryMB").toString());
        long vDiskSize = 0;

        for (VirtualDevice vd : (VirtualDevice[]) ((VirtualDevice[]) pTables[0].get("config.hardware.device"))) {
            // Disks are found by their label containing "Hard Disk". The match ignores case.
            if (vd.getDeviceInfo().getLabel().toLowerCase().contains("hard disk")) {
                VirtualDisk vDisk = (VirtualDisk) vd;
                // Backings are matched by exact class name, so a subclass of these types falls
                // through to the unsupported branch.
                if (vDisk.getBacking().getClass().getName().equals("com.vmware.vim25.VirtualDiskFlatVer2BackingInfo")) {
                    VirtualDiskFlatVer2BackingInfo cbi = (VirtualDiskFlatVer2BackingInfo) vDisk.getBacking();
                    if (cbi.getDiskMode().equals("independent_nonpersistent")) {
                        hasInNonPersistent = true;
                        logger.debug(cbi.getFileName() + " caused hasInNonPersistent to be set to true.");
                    }
                } else if (vDisk.getBacking().getClass().getName().equals("com.vmware.vim25.VirtualDiskRawDiskMappingVer1BackingInfo")) {
                    // A raw mapping counts as RDM only when it names a device.
                    if (((VirtualDiskRawDiskMappingVer1BackingInfo) vDisk.getBacking()).getDeviceName() != null) {
                        hasRDM = true;
                        logger.debug("hasRdm has been set to true.");
                    }
                } else if (vDisk.getBacking().getClass().getName().equals("com.vmware.vim25.VirtualDiskRawDiskVer2BackingInfo")) {
                    if (((VirtualDiskRawDiskVer2BackingInfo) vDisk.getBacking()).getDeviceName() != null) {
                        hasRDM = true;
                    }
                } else {
                    logger.debug("Unsupported backing: " + vDisk.getBacking().getClass().getName());
                }
                // Capacity is converted from KB to whole MB per disk, and fractions are dropped.
                // For example, 1048575 KB gives 1023 MB. Unsupported backings are still counted.
                vDiskSize += vDisk.getCapacityInKB() / (1024);
            }
        }
        numVDisksMB += (int) vDiskSize;
        logger.debug("hasRDM = " + hasRDM + " hasInNonPersistent = " + hasInNonPersistent);
        // Any state other than poweredOff, including suspended, is reported as 1.
        if (pTables[0].get("runtime.powerState").toString().equals("poweredOff")) {
            powerState = 0;
        } else {
            powerState = 1;
        }
        return new VmInfo(name, numVDisksMB, curMem, powerState, hasRDM, hasInNonPersistent, pTables[0].get("runtime.connectionState").toString());
    }

    /**
     * Returns true only when the host is out of maintenance mode, powered on and connected. Only
     * the first failing check is logged, in that order.
     */
    public static boolean hostHealthy(HostSystem hs) {
        HostRuntimeInfo hri = hs.getRuntime();
        boolean maint = hri.isInMaintenanceMode();
        int pon = 1;
        int con = 1;
        boolean canEnter = true;

        if (hri.getPowerState().equals(HostSystemPowerState.poweredOn)) {
            pon = 0;
        }
        if (hri.getConnectionState().equals(HostSystemConnectionState.connected)) {
            con = 0;
        }
        if (maint) {
            logger.warn(hs.getName() + " is in Maintenance Mode.");
            canEnter = false;
        } else if (pon != 0) {
            logger.warn(hs.getName() + " is powered off.");
            canEnter = false;
        } else if (con != 0) {
            logger.warn(hs.getName() + " is not connected.");
            canEnter = false;
        }
        return canEnter;
    }

    public static ManagedObject getMo(ServiceInstance vci, String morString) {
        logger.debug("Enter getMo");
        // Split on the last colon, because the first group is greedy. For example,
        // "Datastore:ds-1" gives type "Datastore" and value "ds-1". A string with no colon makes
        // group() throw IllegalStateException.
        Pattern pattern = Pattern.compile("(.*):(.*)");
        Matcher matcher = pattern.matcher(morString);
        matcher.find();
        ManagedObjectReference mor = new ManagedObjectReference();
        mor.setType(matcher.group(1));
        mor.set_value(matcher.group(2));
        return MorUtil.createExactManagedObject(vci.getServerConnection(), mor);
    }

    public static ManagedEntity getMe(ServiceInstance vci, String morString) {
        logger.debug("Enter getMe");
        // Same parsing as getMo, but the result is returned as a ManagedEntity.
        Pattern pattern = Pattern.compile("(.*):(.*)");
        Matcher matcher = pattern.matcher(morString);
        matcher.find();
        ManagedObjectReference mor = new ManagedObjectReference();
        mor.setType(matcher.group(1));
        mor.set_value(matcher.group(2));
        return MorUtil.createExactManagedEntity(vci.getServerConnection(), mor);
    }

    /**
     * Test-only registration of the plugin extension with vCenter.
     * @param vci
     * @throws Exception
     */
    public static void staticReg(ServiceInstance vci) throws Exception {
        // Registers the plugin extension under a fixed key, for tests.
        logger.debug("Enter staticReg TEST ONLY TEST ONLY");

        final String company = "Example Corp.";
        final String version = "2";
        final String extKey = "com.soltevo.kamino";
        final String extUrl = "https://203.0.113.10:61921/kamino/plugin.xml";
        final String extSummary = "RCU Plugin";

        Description desc = new Description();
        desc.setLabel("RCU, a VC Plugin from Example Corp.");
        desc.setSummary(extSummary);

        ExtensionClientInfo clientInfo = new ExtensionClientInfo();
        clientInfo.setCompany(company);
        clientInfo.setDescription(desc);
        clientInfo.setVersion(version);
        clientInfo.setType("com.vmware.vim.viClientScripts");
        clientInfo.setUrl(extUrl);

        ExtensionServerInfo serverInfo = new ExtensionServerInfo();
        serverInfo.setCompany(company);
        serverInfo.setDescription(desc);
        serverInfo.setType("com.vmware.vim.viClientScripts");
        serverInfo.setAdminEmail(new String[]{"root@localhost"});
        serverInfo.setUrl(extUrl);

        Extension extension = new Extension();
        extension.setDescription(desc);
        extension.setKey(extKey);
        extension.setVersion(version);
        extension.setSubjectName("VC Extensibility");
        extension.setServer(new ExtensionServerInfo[]{serverInfo});
        extension.setClient(new ExtensionClientInfo[]{clientInfo});
        extension.setLastHeartbeatTime(Calendar.getInstance());

        try {
            ExtensionManager eManager = vci.getExtensionManager();
            try {
                // Any existing registration with this key is removed first so the register call
                // does not collide with it. Failures, such as the key not being registered, are
                // ignored.
                eManager.unregisterExtension(extKey);
            } catch (Exception ex) {
                // Ignored; the extension is registered over it below.
            }
            eManager.registerExtension(extension);
        } catch (Exception ex) {
            // Logs the trace and then rethrows, so the caller still sees the failure.
            ex.printStackTrace();
            throw ex;
        }
    }
}
