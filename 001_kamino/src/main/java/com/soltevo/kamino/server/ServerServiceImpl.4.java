package com.soltevo.kamino.server;
import com.soltevo.kamino.data.Host;
import com.soltevo.kamino.data.InventoryItem;
import com.soltevo.kamino.data.ManagedObjectReferenceNotFoundException;
import com.soltevo.kamino.data.ProvisioningController;
import com.soltevo.kamino.data.ProvisioningPrivilege;
import com.soltevo.kamino.data.Result;
import com.soltevo.kamino.data.VMWareSession;
import com.soltevo.kamino.data.ZapiException;
import com.soltevo.kamino.server.duplicator.DatastoreUtil;
import com.soltevo.kamino.server.duplicator.VcConnectionManager;
import com.soltevo.kamino.server.duplicator.VcInventory;
import com.soltevo.kamino.server.duplicator.VcTreeItem;
import com.soltevo.nvpf.api.modelv3.storagesystem.VolumeStyle;
import com.soltevo.offtap.ControllerManager;
import com.soltevo.offtap.data.NtapAggregate;
import com.soltevo.offtap.data.NtapController;
import com.soltevo.offtap.data.NtapFiler;
import com.soltevo.offtap.data.NtapLun;
import com.soltevo.offtap.data.NtapVolume;
import com.vmware.vijava.vim25.NasDatastoreInfo;
import com.vmware.vijava.vim25.VmfsDatastoreInfo;
import com.vmware.vijava.vim25.mo.Datastore;
import com.vmware.vijava.vim25.mo.HostSystem;
import com.vmware.vijava.vim25.mo.ServiceInstance;
import java.rmi.RemoteException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import javax.servlet.http.HttpServlet;
import org.apache.log4j.Logger;

@SuppressWarnings("serial")
public class ServerServiceImpl extends HttpServlet {

    private static Logger logger = Logger.getLogger(ServerServiceImpl.class);

    private static ControllerManager controllerManager;


    private void addToInventory(ServiceInstance si,
            VcTreeItem resource,
            List<InventoryItem> children,
            List<InventoryItem> inventory,
            HashMap<String, VcTreeItem> resources,
            HashMap<String, com.soltevo.kamino.data.Datastore> datastoreCache) {
        InventoryItem inventoryItem;

        if (resource.getType().equals("HostSystem")) {
            inventoryItem = new Host(resource.getName(),
                    resource.getMoref());

            Host host = (Host) inventoryItem;

            host.setSupportedProtocols(resource.isNfsSupported(),
                    resource.isIscsiSupported(),
                    resource.isFcpSupported());

            host.setVersion(resource.getVersion());
            host.setProcessors(resource.getProcessors());
            host.setHealth(resource.isInMaintenanceMode(),
                    false,
                    resource.getPowerState());

            for (String dsMoref : resource.getDatastores()) {
                VcTreeItem ds = resources.get(dsMoref);
                com.soltevo.kamino.data.Datastore datastore;

                // A null cache turns caching off, and every datastore is rebuilt from vCenter.
                // With a cache, a datastore shared by several hosts is built once and the same
                // object is reused.
                if (datastoreCache != null && datastoreCache.containsKey(dsMoref)) {
                    datastore = datastoreCache.get(dsMoref);
                    logger.debug("addToInventory: cache hit, no need to look up "+dsMoref);
                }
                else {
                    datastore = DatastoreUtil.buildDatastore(si, dsMoref);
                    if (datastoreCache != null) {
                        datastoreCache.put(dsMoref, datastore);
                    }
                }

                // ds is the tree entry for the datastore moref and must be present in resources,
                // or this throws a NullPointerException. If the datastore is inaccessible from any
                // host, the shared cached object is marked inaccessible for all hosts.
                if (!ds.isAccessible()) {
                    datastore.setAccessible(false);
                }

                host.add(datastore);
            }
        }
        else if (resource.getType().equals("ComputeResource") &&
                !resource.getType().equals("ClusterComputeResource")) {
            inventoryItem = new Host(resource.getName(),
                    resource.getMoref());

            Host host = (Host) inventoryItem;
            // protocol, version and processor details come from the first host only
            VcTreeItem kid = resources.get(resource.getChildren().get(0));

            host.setSupportedProtocols(kid.isNfsSupported(),
                    kid.isIscsiSupported(),
                    kid.isFcpSupported());

            host.setVersion(kid.getVersion());
            host.setProcessors(kid.getProcessors());
            host.setHealth(resource.isInMaintenanceMode(),
                    false,
                    resource.getPowerState());

            // The datastores of every child host are collected under the single Host entry. A
            // datastore seen through two children is added twice.
            for (String childKey: resource.getChildren()) {
                for (String dsMoref : resources.get(childKey).getDatastores()) {
                    VcTreeItem ds = resources.get(dsMoref);
                    com.soltevo.kamino.data.Datastore datastore;

                    if (datastoreCache != null && datastoreCache.containsKey(dsMoref)) {
                        datastore = datastoreCache.get(dsMoref);
                        logger.debug("addToInventory: cache hit, no need to look up "+dsMoref);
                    }
                    else {
                        datastore = DatastoreUtil.buildDatastore(si, dsMoref);
                        if (datastoreCache != null) {
                            datastoreCache.put(dsMoref, datastore);
                        }
                    }

                    if (!ds.isAccessible()) {
                        datastore.setAccessible(false);
                    }

                    host.add(datastore);
                }
            }
        }
        else {
            inventoryItem = new InventoryItem(resource.getName(),
                    resource.getMoref(),
                    getType(resource.getType()));
        }

        // Children are attached only when the list is non-empty, so leaf items get no child list.
        if (children != null && children.size() > 0) {
            inventoryItem.add(children);
        }
        //add this item
        inventory.add(inventoryItem);
        logger.debug("Added this to tree: " + inventoryItem);
    }

    /**
     * This maps a vSphere type name to the numeric type code used by InventoryItem. An unknown
     * name falls back to 1.
     */
    private int getType(String viType) {
        if ("Datacenter".equals(viType)) {
            return 2;
        }
        else if ("ClusterComputeResource".equals(viType)) {
            return 3;
        }
        else if ("HostSystem".equals(viType)
                || "ComputeResource".equals(viType)) {
            return 4;
        }
        else if ("ResourcePool".equals(viType)) {
            return 5;
        }
        else if ("VirtualApp".equals(viType)) {
            return 6;
        }
        else if ("vCenterServer".equals(viType)) {
            return 7;
        }
        else {
            return 1; //unexpected
        }
    }

    /**
     * Method to get the controller, volume, and lun information
     * for the selected data store to fill the datastore delete wizard
     *
     * @param session the VMWareSession
     * @throws ZapiException
     * @return Result
     */
    public Result getDatastoreDestroyInfo(VMWareSession session, String controllerId) throws ZapiException {
        logger.debug("Enter getDatastoreDestroyInfo.");
        ServiceInstance si = getServiceInstance(session);
        Datastore ds = (Datastore) VcInventory.getMo(si, session.getMoref());

        try {
            // Calling getInfo() is used as an existence probe. Any failure to fetch the info is
            // reported as a missing managed object reference.
            if (null != ds.getInfo()) {
                logger.debug("In getDatastoreDestroyInfo managed Object refrence found!");
            }
        } catch (Exception ex) {
            throw new ManagedObjectReferenceNotFoundException(ex.getLocalizedMessage());
        }

        Result result = new Result();

        ControllerManagerInstance cmi = ControllerManagerInstance.getInstance();
        ProvisioningController provController = cmi.getController(controllerId);
        // getName() runs before the null check below, so an unknown controllerId fails here with a
        // NullPointerException rather than reaching error 8.
        String name = provController.getName();

        // The controller is stored before its volume or LUN is checked. Because of this, a lookup
        // failure that is only logged still returns a result that names the controller, with no
        // volume.
        result.setController(provController);

        if (provController != null) {
            try {
                if (ds.getInfo() instanceof NasDatastoreInfo) {
                    NtapController localNtapController = refreshController(provController, null, ControllerManagerInstance.Resources.SYSTEM_INFO, ControllerManagerInstance.Resources.VOLUMES).getModel();

                    if (localNtapController == null) {
                        throw new NullPointerException("Unable to create provController from controller named " + name);
                    }

                    String volumeName = DatastoreUtil.getDSVolumeName(localNtapController, (NasDatastoreInfo) ds.getInfo());
                    // A path that includes a qtree cannot be destroyed as a volume, so the user is
                    // told with error 22.
                    if (volumeName.contains("/")) {
                        throw new ZapiException(22);
                    }

                    NtapVolume volume = localNtapController.getVolumes().get(volumeName);

                    // A volume that still holds qtrees is refused with error 24.
                    if (volume.getQtrees() != null && !volume.getQtrees().isEmpty()){
                        throw new ZapiException(24);
                    }

                    // The volume is refused with error 23 if any LUN on the controller lives in
                    // it.
                    for (NtapLun lun : localNtapController.getLuns().values()) {
                        if (lun.getVolumeName().equals(volumeName)) {
                            throw new ZapiException(23);
                        }
                    }

                    logger.debug("Available privileges for controller " + provController.getName() + ": " + provController.getPrivileges());

                    if (!provController.getPrivileges().contains(ProvisioningPrivilege.DESTROY_STORAGE.getId())) {
                        throw new ZapiException(20, provController.getUsername());
                    }

                    result.setVolume(localNtapController.getVolumes().get(volumeName));
                }
                else {
                    NtapController localNtapController = refreshController(provController, null, ControllerManagerInstance.Resources.SYSTEM_INFO, ControllerManagerInstance.Resources.LUNS).getModel();

                    // On a VMFS datastore, this only confirms that the LUN can be resolved. No
                    // volume is stored in the result.
                    DatastoreUtil.getLun(ds, localNtapController, si);

                    if (!provController.getPrivileges().contains(ProvisioningPrivilege.DESTROY_STORAGE.getId())) {
                        throw new ZapiException(20, provController.getUsername());
                    }
                }
            } catch (ZapiException ex) {
                // Only errors 20, 22, 23 and 24 reach the caller. Any other ZapiException, for
                // example a missing volume, is logged and the partial result is returned.
                if ((ex.getExceptionType() == 23)
                        || (ex.getExceptionType() == 24)
                        || (ex.getExceptionType() == 22)
                        || (ex.getExceptionType() == 20)) {
                    //rethrow those the user should be told about
                    throw ex;
                }
                logger.debug("Volume/LUN not found on filer: " + name);
            } catch (Exception ex) {
                logger.debug("Unable to load volume/lun on filer (" + name + ")");
                logger.debug("Received an exception other than ZapiException", ex);
            }
        }

        if (result.getController() != null) {
            logger.debug("Exit getDatastoreDestroyInfo with filer: " + result.getController());
            return result;
        }
        else {
            logger.debug("The datastore is not on netapp storage");
            logger.debug("Exit getDatastoreDestroyInfo.");
            throw new ZapiException(8);
        }
    }

    /**
     * @param session the VMWareSession
     * @throws ZapiException
     * @return Result
     */
    public Result getDatastoreDedupeInfo(VMWareSession session) throws ZapiException {

        logger.debug("Enter getDatastoreDedupeInfo");
        Result result = new Result();
        boolean authenticationError = false;
        ServiceInstance si = getServiceInstance(session);
        Datastore ds = (Datastore) VcInventory.getMo(si, session.getMoref());	// get the right kind of vim25.mo Datastore from moref
        String dsName = ds.getInfo().getName();

        ControllerManagerInstance cmi = ControllerManagerInstance.getInstance();

        for (NtapController ntapController : getRawControllers().values()) {
            ProvisioningController provController = cmi.getController(ntapController.getId());

            try {
                String volumeName;
                if (ds.getInfo() instanceof NasDatastoreInfo) {

                    NtapController localNtapController = refreshController(provController, null, ControllerManagerInstance.Resources.SYSTEM_INFO, ControllerManagerInstance.Resources.VOLUMES).getModel();
                    // The loop variable is replaced with the refreshed model. The ownership check,
                    // the volume lookup and the log messages in the catch blocks all use the
                    // refreshed copy.
                    ntapController = localNtapController;

                    volumeName = DatastoreUtil.getDSVolumeName(localNtapController, (NasDatastoreInfo) ds.getInfo());
                    if (volumeName == null) {
                        continue;
                    }

                    // Only the part before the first slash is kept, so "vol1/qtree" becomes
                    // "vol1". Because of this, a datastore on a qtree still maps to its volume for
                    // dedupe. The resize and destroy paths reject such a path with error 22
                    // instead.
                    if (volumeName.contains("/")) {
                        volumeName = volumeName.split("/")[0];
                    }

                    // The volume is refreshed before the ownership check, so that owns() and the
                    // later volume lookup see current data from the controller.
                    controllerManager.updateVolume(ntapController.getId(), volumeName);
                    if (!ntapController.owns(volumeName)) {
                        continue;
                    }

                    if (!provController.getPrivileges().contains(ProvisioningPrivilege.MODIFY_STORAGE.getId())) {
                        throw new ZapiException(20, provController.getUsername());
                    }
                }
                else {
                    NtapController localNtapController = refreshController(provController, null, ControllerManagerInstance.Resources.SYSTEM_INFO, ControllerManagerInstance.Resources.LUNS).getModel();
                    ntapController = localNtapController;

                    NtapLun lun = DatastoreUtil.getLun(ds, localNtapController, si);
                    if (lun == null) {
                        continue;
                    }

                    volumeName = lun.getVolumeName();
                    if (volumeName.contains("/")) {
                        volumeName = volumeName.split("/")[0];
                    }

                    controllerManager.updateVolume(ntapController.getId(), volumeName);
                    if (!ntapController.owns(volumeName)) {
                        continue;		// switch over to next loop here.
                    }

                    if (!provController.getPrivileges().contains(ProvisioningPrivilege.MODIFY_STORAGE.getId())) {
                        throw new ZapiException(20, provController.getUsername());
                    }
                }

                result.setController(provController);
                result.setVolume(ntapController.getVolumes().get(volumeName));
                result.setDatastoreName(dsName);
                // The first controller that owns the volume, and on which the user holds the
                // privilege, wins. Later controllers are not examined.
                break;

            } catch (ZapiException ex) {
                // Errors 19, 20 and 22 end the whole search at once. Any other ZapiException only
                // skips this controller.
                if ((ex.getExceptionType() == 19)
                        || (ex.getExceptionType() == 20)
                        || (ex.getExceptionType() == 22)) {
                    throw ex;
                }
                else if (ex.getMessage().contains("Authorization failed")) {
                    logger.debug(ntapController.getName() + " cannot be authenticated.  Perhaps the password has changed.");
                    authenticationError = true;
                }
                logger.debug("Unable to load volume for datastore (" + dsName + ") on filer (" + ntapController + ")");
            } catch (Exception ex) {
                logger.debug("Unable to load volume/lun for datastore (" + dsName + ") on filer (" + ntapController + ")");
                logger.debug("Received an exception other than ZapiException", ex);
            }
        }

        if (authenticationError) {
            throw new ZapiException(17);
        }

        if (result.getController() == null) {
            logger.debug("The datastore is not on netapp storage");
            logger.debug("Exit getDatastoreDedupeInfo.");
            throw new ZapiException(8);
        }

        logger.debug("Exit getDatastoreDedupeInfo");
        return result;
    }

    /**
     * Gets the Filer Information, Volumes, Aggregate, LUNs for the selected NFS/VMFS Datastore.
     * @param session the VMWareSession
     * @throws ZapiException
     * @return Result
     */
    public Result getDatastoreResizeInfo(VMWareSession session) throws ZapiException {

        logger.debug("Enter getDatastoreResizeInfo");
        Result result = new Result();
        boolean authenticationError = false;
        ServiceInstance si = getServiceInstance(session);
        Datastore ds = (Datastore) VcInventory.getMo(si, session.getMoref());	// get the right kind of vim25.mo Datastore from moref.
        String dsName = ds.getInfo().getName();

        ControllerManagerInstance cmi = ControllerManagerInstance.getInstance();

        // for each filer multi-controller
        for (NtapController ntapController : getRawControllers().values()) {
            ProvisioningController provController = cmi.getController(ntapController.getId());
            try {
                /* ---   Grow NFS DS   --- */
                if (ds.getInfo() instanceof NasDatastoreInfo) {

                    String volumeName = DatastoreUtil.getDSVolumeName(ntapController, (NasDatastoreInfo) ds.getInfo());
                    if (volumeName == null) {
                        continue;
                    }

                    if (volumeName.contains("/")) {
                        throw new ZapiException(22);
                    }

                    if (!ntapController.owns(volumeName)) {
                        continue;
                    }

                    NasDatastoreInfo nasDatastoreInfo = (NasDatastoreInfo) ds.getInfo();

                    result.setDatastoreName(dsName);
                    Map<String, NtapVolume> volumes = ntapController.getVolumes();
                    NtapAggregate aggr = new NtapAggregate();
                    String aggrName = new String();
                    // A FlexGroup volume has no single aggregate. Its constituents are found by
                    // the shared FlexGroup UUID, and every aggregate backing one of them is
                    // collected into a set, so each aggregate appears only once.
                    if (volumes.get(volumeName).getFlexGroupStyle().equalsIgnoreCase("flexgroup")) {
                        String flexGroupUuid = volumes.get(volumeName).getFlexGroupUuid();
                        Set<NtapAggregate> aggrlist = new HashSet<NtapAggregate>();
                        for (Map.Entry<String, NtapVolume> vol : volumes.entrySet()){
                            // This loop assumes every volume on the controller returns a non-null
                            // style and UUID. If either is null, this throws, and the whole
                            // controller is skipped through the generic catch.
                            if (vol.getValue().getFlexGroupStyle().equalsIgnoreCase("flexgroup_constituent") && vol.getValue().getFlexGroupUuid().equals(flexGroupUuid)
                             ) {
                                aggrName = vol.getValue().getContainingAggregate();
                                controllerManager.updateAggregate(ntapController.getId(), aggrName);
                                aggrlist.add(ntapController.getAggregates().get(aggrName));
                            }
                        }
                        result.setAggrList(aggrlist);
                        result.setVolumeStyle(VolumeStyle.FLEXGROUP.getType());
                    }
                    else {
                        aggrName = volumes.get(volumeName).getContainingAggregate();
                        controllerManager.updateAggregate(ntapController.getId(), aggrName);
                        aggr = ntapController.getAggregates().get(aggrName);
                        result.setAggregate(aggr);
                        result.setVolumeStyle(VolumeStyle.FLEXVOL.getType());
                    }

                    // For a pass-through vFiler, the aggregate is read from the physical filer,
                    // because the vFiler's own map may not hold it. In the FlexGroup branch,
                    // aggrName is the last constituent's aggregate, and aggr is not stored in the
                    // result here.
                    if (provController.isPassThroughVFiler()) {
                        aggr = ((NtapFiler) ntapController).getPhysicalFiler().getAggregates().get(aggrName);
                    }

                    if (!provController.getPrivileges().contains(ProvisioningPrivilege.MODIFY_STORAGE.getId())) {
                        throw new ZapiException(20, provController.getUsername());
                    }

                    HostSystem hostSystem = DatastoreUtil.getHostFromDatastore(si, session.getMoref());
                    String hostmoref = null;
                    if (hostSystem != null) {
                        if(hostSystem.getMOR().get_value() != null) {
                            hostmoref = hostSystem.getMOR().get_value();
                        }
                    }
                    logger.info("Checking the host system moref - Hostmoref is :"+hostmoref);
                    result.setHostmoref(hostmoref);

                    if (nasDatastoreInfo.getNas().getType() != null) {
                        result.setProtocol(nasDatastoreInfo.getNas().getType());
                    }

                    result.setController(provController);
                    result.setVolume(ntapController.getVolumes().get(volumeName));
                    result.setDatastoreName(dsName);
                }
                else {
                    /* ---   Grow VMFS DS   --- */
                    logger.info("Checking LUN");
                    NtapLun lun = DatastoreUtil.getLun(ds, ntapController, si);
                    if (lun == null) {
                        continue;
                    }

                    // keep only the volume part of the name
                    String volumeName = lun.getVolumeName();
                    if (volumeName.contains("/")) {
                        volumeName = volumeName.split("/")[0];
                    }

                    if (!ntapController.owns(volumeName)) {
                        continue;
                    }

                    controllerManager.updateLun(ntapController.getId(), lun.getPath());
                    lun = ntapController.getLuns().get(lun.getPath());
                    result.setDatastoreName(dsName);
                    result.setVolumeStyle(VolumeStyle.FLEXVOL.getType());

                    String aggrName = ntapController.getVolumes().get(volumeName).getContainingAggregate();
                    controllerManager.updateAggregate(ntapController.getId(), aggrName);
                    NtapAggregate aggr = ntapController.getAggregates().get(aggrName);

                    if (provController.isPassThroughVFiler()) {
                        aggr = ((NtapFiler) ntapController).getPhysicalFiler().getAggregates().get(aggrName);
                    }

                    if (!provController.getPrivileges().contains(ProvisioningPrivilege.MODIFY_STORAGE.getId())) {
                        throw new ZapiException(20, provController.getUsername());
                    }

                    VmfsDatastoreInfo vmfs = (VmfsDatastoreInfo) ds.getInfo();

                    result.setController(provController);
                    result.setVolume(ntapController.getVolumes().get(volumeName));
                    result.setAggregate(aggr);
                    result.setLun(lun);
                    result.setDatastoreName(dsName);
                    try {
                        result.setDatastore(DatastoreUtil.getDatastoreVmfsInfo(si, session.getMoref()));
                    }
                    catch (Exception ex) {
                        logger.error("Unable to build vmfs info for datastore", ex);
                        throw new ZapiException(3);
                    }

                    HostSystem hostSystem = DatastoreUtil.getHostFromDatastore(si, session.getMoref());
                    String version = null;
                    String hostmoref = null;
                    if (hostSystem != null) {
                        version = hostSystem.getConfig().getProduct().getVersion();
                        if(hostSystem.getMOR().get_value() != null) {
                            hostmoref = hostSystem.getMOR().get_value();
                        }
                    }
                    logger.info("Checking the host system version - version is :"+version);
                    logger.info("Checking the host system moref - Hostmoref is :"+hostmoref);
                    // If hostSystem is non-null, version must be non-null here, or startsWith
                    // throws a NullPointerException. That exception bypasses the error-30 path and
                    // is caught below as an ordinary per-controller failure.
                    if (hostSystem == null || version.startsWith("3")){
                        throw new ZapiException(30);
                    }

                    if (vmfs.getVmfs().getType() != null) {
                        result.setProtocol(vmfs.getVmfs().getType());
                    }
                    result.setHostmoref(hostmoref);
                }
                break;

            } catch (ZapiException ex) {
                // Errors 3, 20, 22 and 30 are shown to the user and stop the search. Other errors
                // move on to the next controller.
                if ((ex.getExceptionType() == 3)
                        || (ex.getExceptionType() == 20)
                        || (ex.getExceptionType() == 22)
                        || (ex.getExceptionType() == 30)) {
                    //rethrow those the user should be told about
                    throw ex;
                }
                else if (ex.getMessage().contains("Authorization failed")) {
                    logger.debug(ntapController.getName() + " cannot be authenticated.  Perhaps the password has changed.");
                    authenticationError = true;
                }
                logger.debug("Unable to load volume/lun for datastore (" + dsName + ") on filer (" + ntapController.getName() + ")");
            } catch (Exception ex) {
                logger.debug("Unable to load volume/lun for datastore (" + dsName + ") on filer (" + ntapController.getName() + ")");
                logger.debug("Received an exception other than ZapiException", ex);
            }
        }

        if (authenticationError) {
            throw new ZapiException(17);
        }

        if (result.getController() == null) {
            logger.debug("The datastore is not on netapp storage");
            logger.debug("Exit getDatastoreResizeInfo.");
            throw new ZapiException(8);
        }

        logger.debug("Exit getDatastoreResizeInfo");
        return result;
    }

    /**
     * Get a list of destroyable VMs
     *
     * @param session the VMWareSession
     * @throws ZapiException
     * @return Result
     */
    public Result getDestroyableVMs(VMWareSession session, ProvisioningController controller) throws ZapiException {

        logger.debug("Enter getDestroyableVMs.");

        Map<String, List<com.soltevo.kamino.data.VirtualMachine>> destroyableMap = null;
        boolean authenticationError = false;
        ServiceInstance serviceInst = getServiceInstance(session);
        DatastoreUtil du = null;
        VcConnectionManager vcConnection = new VcConnectionManager(serviceInst);

        logger.debug("building DatastoreUtil with filerInfo: " + controller.getModel().getName());

        try {
            // A failure to build the helper is only logged. With du left null, the method falls
            // through to error 8.
            du = new DatastoreUtil(vcConnection, controller.getModel(), session.getMoref());
        } catch (IllegalStateException e) {
            logger.error("IllegalStateException creating DatastoreUtil", e);
        } catch (RemoteException e) {
            logger.error("RemoteException creating DatastoreUtil", e);
        }

        logger.debug("finished building DatastoreUtil");

        if (du != null) {
            try {
                destroyableMap = du.getDestroyableVMs();
            } catch (IllegalStateException ex) {
                logger.debug(controller.getName() + " didn't own " + session.getMoref());
            } catch (ZapiException ex) {
                if (ex.getMessage().contains("Authorization failed")) {
                    logger.debug(controller.getName() + " cannot be authenticated.  Perhaps the password has changed.");
                    authenticationError = true;
                }
                logger.debug("ZapiException caught when attempting to get destroyable vms", ex);
            } finally {
                // The vCenter connection is cleaned up only when du was built. If construction
                // failed, it is not cleaned up on that path.
                vcConnection.cleanUp();
            }

            if (destroyableMap != null) {
                Result result = new Result();

                // Only the first map entry is used. The map's iteration order decides which
                // datastore name and VM list are returned, so a map with several entries gives an
                // arbitrary pair.
                result.setDatastoreName(destroyableMap.keySet().iterator().next());
                result.setVms(destroyableMap.values().iterator().next());

                logger.debug("Exit getDestroyableVMs, result = " + result.toString());
                return result;
            }
            else {
                if (authenticationError) {
                    throw new ZapiException(17);
                }
            }
        }
        logger.debug("The datastore is not on netapp storage");
        logger.debug("Exit getDestroyableVMs.");
        throw new ZapiException(8);
    }
}
