/*
 * Refreshes one distribution target. It updates the target's SnapMirror destination from the
 * group's source, replaces the target's NFS datastore with a new volume clone of the group's
 * snapshot, registers the group's VMs and templates from it in vCenter, and then repoints each
 * VM's network adapters through the target's network mapping. call() runs these steps in order and
 * reports progress on a vCenter task. updateReferences() fills the datastore, folder and name
 * fields that later steps read, and it runs a second time after mounting. Any failure is logged,
 * the vCenter task is marked failed and the exception is rethrown.
 */
package com.soltevo.kamino.server.distributor;

import com.soltevo.kamino.data.DatastoreProtocol;
import com.soltevo.kamino.data.DistributionNetworkMapping;
import com.soltevo.kamino.data.DistributionSourceInfo;
import com.soltevo.kamino.data.DistributionTargetInfo;
import com.soltevo.kamino.data.Host;
import com.soltevo.kamino.data.ProvisioningController;
import com.soltevo.kamino.data.ZapiException;
import com.soltevo.kamino.server.ControllerManagerInstance;
import com.soltevo.kamino.server.duplicator.DatastoreUtil;
import com.soltevo.kamino.server.duplicator.EsxHostTaskManager;
import com.soltevo.kamino.server.duplicator.UserPreferences;
import com.soltevo.kamino.server.duplicator.VcConnectionManager;
import com.soltevo.kamino.server.duplicator.VcInventory;
import com.soltevo.kamino.server.duplicator.VmCloner;
import com.soltevo.kamino.server.jzapi.SnapMirrorUtil;
import com.soltevo.offtap.ControllerManager;
import com.soltevo.offtap.data.NtapController;
import com.soltevo.offtap.data.NtapFiler;
import com.vmware.vim25.DistributedVirtualSwitchPortConnection;
import com.vmware.vim25.InvalidProperty;
import com.vmware.vim25.RuntimeFault;
import com.vmware.vim25.TaskInfoState;
import com.vmware.vim25.VirtualDevice;
import com.vmware.vim25.VirtualDeviceBackingInfo;
import com.vmware.vim25.VirtualDeviceConfigSpec;
import com.vmware.vim25.VirtualDeviceConfigSpecOperation;
import com.vmware.vim25.VirtualEthernetCard;
import com.vmware.vim25.VirtualEthernetCardDistributedVirtualPortBackingInfo;
import com.vmware.vim25.VirtualEthernetCardNetworkBackingInfo;
import com.vmware.vim25.VirtualMachineConfigSpec;
import com.vmware.vim25.mo.Datacenter;
import com.vmware.vim25.mo.Datastore;
import com.vmware.vim25.mo.DistributedVirtualPortgroup;
import com.vmware.vim25.mo.DistributedVirtualSwitch;
import com.vmware.vim25.mo.Folder;
import com.vmware.vim25.mo.HostSystem;
import com.vmware.vim25.mo.InventoryNavigator;
import com.vmware.vim25.mo.ManagedEntity;
import com.vmware.vim25.mo.ManagedObject;
import com.vmware.vim25.mo.Network;
import com.vmware.vim25.mo.ResourcePool;
import com.vmware.vim25.mo.ServerConnection;
import com.vmware.vim25.mo.ServiceInstance;
import com.vmware.vim25.mo.Task;
import com.vmware.vim25.mo.VirtualMachine;
import com.vmware.vim25.mo.util.MorUtil;

import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Logger;

/**
 * Returns true when every step succeeds; a failure surfaces as a thrown exception, so call() never
 * returns false.
 */
public class DistributionTask
        implements Callable<Boolean> {
    private static final Logger logger = Logger.getLogger(DistributionTask.class);

    private DistributionTaskGroup taskGroup;
    private DistributionTargetInfo target;
    private VcConnectionManager vcConnection;
    private ProvisioningController targetController;
    private ServerConnection conn;
    /**
     * Null when updateReferences finds no datastore for this target; unregisterVMs and
     * updateNetworkMappings dereference it without a check.
     */
    private Datastore datastore;
    /**
     * Set together with vmFolder only when a datastore is found, so both keep their old values
     * when it is not.
     */
    private String datastoreName;
    private Folder vmFolder;
    /**
     * Holds two keys per mapping, the source moref and the source network name, both pointing to
     * the same destination moref.
     */
    private Map<String, String> sourceNetworktoTargetMorefMap = new HashMap<String, String>();

    private static final ControllerManager controllerManager = ControllerManagerInstance.getInstance().getControllerManager();

    protected DistributionTask(DistributionTaskGroup group, DistributionTargetInfo target, VcConnectionManager vcConnection) {
        this.taskGroup = group;
        this.target = target;
        this.targetController = target.getController();
        this.vcConnection = vcConnection;
        this.conn = vcConnection.getServiceInstance().getServerConnection();

        // A later mapping with the same source moref or name overwrites the earlier entry. For
        // example, a mapping from "VM Network" (moref "network-12") to "network-40" adds
        // "network-12" -> "network-40" and "VM Network" -> "network-40".
        for (DistributionNetworkMapping mapping : target.getNetworkMapping()) {
            /* Add hash for MO reference strings */
            sourceNetworktoTargetMorefMap.put(mapping.getSourceNetwork().getNetworkMoref(),
                    mapping.getDestinationNetwork().getNetworkMoref());

            /* Add hash for network name (distributed vswitch subnet name associated with MO reference) */
            sourceNetworktoTargetMorefMap.put(mapping.getSourceNetwork().getNetworkName(),
                    mapping.getDestinationNetwork().getNetworkMoref());
        }
    }

    @Override
    public Boolean call()
            throws Exception {
        // Declared outside the try so the catch block can mark it failed; it is still null if the
        // failure happens before the task is created.
        Task vCenterTask = null;

        ControllerManagerInstance cmi = ControllerManagerInstance.getInstance();

        try {
            /* make sure volumes are up to date */
            NtapController controller = cmi.updateController(target.getController().getId(), ControllerManagerInstance.Resources.VOLUMES).getModel();

            // This first lookup decides which branch runs below: replace an existing datastore or
            // mount a new one.
            updateReferences();
            // The mirror transfer has to finish before mountDatastore clones the snapshot from the
            // mirrored volume.
            updateSnapMirror(taskGroup.getSource());

            vCenterTask = DistributionManager.createTask(taskGroup.getSourceDatastore(), VmCloner.SYNCHRONIZE_TASK_ID);
            vCenterTask.setTaskState(TaskInfoState.running, null, null);

            /* if datastore exists*/
            DatastoreUtil dsu;

            if (this.datastore != null) {
                String dsMoref = VcInventory.getMoRef(this.datastore.getMOR());
                dsu = new DatastoreUtil(vcConnection, controller, dsMoref, DatastoreProtocol.NFS, false);

                // Hosts are read before the datastore is destroyed, so the new mount can go to the
                // same host set.
                List<Host> hosts = dsu.getDatastoreHosts(vcConnection.getServiceInstance(), dsMoref);

                vCenterTask.updateProgress(0);
                // VMs are unregistered before the datastore under them is destroyed.
                unregisterVMs();
                vCenterTask.updateProgress(20);
                destroyDatastore(dsu);
                dsu = new DatastoreUtil(vcConnection, controller, hosts, DatastoreProtocol.NFS);
            } else {
                // Without an existing datastore, the mount targets the configured destination MOR.
                dsu = new DatastoreUtil(vcConnection, controller, target.getDestinationMor(), DatastoreProtocol.NFS, false);
            }

            vCenterTask.updateProgress(40);
            mountDatastore(dsu, DatastoreProtocol.NFS);
            // Refinds the datastore so that datastoreName and vmFolder refer to the newly mounted
            // one; registerVMs builds its paths from them.
            updateReferences();
            vCenterTask.updateProgress(60);
            registerVMs();
            vCenterTask.updateProgress(80);
            // Runs after registration because it reads the VMs now registered on the datastore.
            updateNetworkMappings();

            VcInventory.completeTask(vCenterTask);

        } catch (Exception e) {
            handleError(e);
            if (vCenterTask != null) {
                VcInventory.failTask(vCenterTask);
            }

            // The exception is rethrown after logging and failing the task, so the caller still
            // sees it.
            throw e;
        }

        return true;
    }

    private void updateReferences()
        throws ZapiException {
        final String prefix = "updateReferences(): ";
        logger.debug(prefix + "enter");
        ServiceInstance si = vcConnection.getServiceInstance();

        try {
            // A null result is not an error here; only exceptions are wrapped as ZapiException
            // below.
            this.datastore = DistributionTaskGroup.findDatastore(this.targetController.getModel(), target.getId(), si);

            if (this.datastore == null) {
                logger.debug(prefix + "datastore does not exist " + target.getId());
            } else {
                Datacenter dc = VcInventory.getDatacenter(this.datastore);

                this.vmFolder = dc.getVmFolder();
                this.datastoreName = this.datastore.getName();
            }
        } catch (Exception e) {
            logger.error(prefix + "could not find datastore " + target.getId());
            throw new ZapiException(e);
        } finally {
            logger.debug(prefix + "exit");
        }
    }

    private void updateSnapMirror(DistributionSourceInfo source)
            throws ZapiException {
        // The preference is in minutes and is converted to milliseconds; for example, 5 becomes
        // 300000 ms. The 500 ms is passed as the poll interval.
        long timeout = TimeUnit.MINUTES.toMillis(UserPreferences.getInstance().getSnapMirrorIdleCheckTimeout());
        // Assumes the target controller's model is an NtapFiler; any other model throws
        // ClassCastException, which is wrapped below.
        NtapFiler ntapFiler = (NtapFiler) this.targetController.getModel();

        try {
            // Waits for the mirror to be idle before starting the update; the second wait after
            // the update has no timeout argument.
            SnapMirrorUtil.waitUntilIdle(ntapFiler, target.getLocation(), 500L, timeout);

            controllerManager.updateSnapMirror(ntapFiler.getId(), target.getLocation(), source.getLocation());

            SnapMirrorUtil.waitUntilIdle(ntapFiler, target.getLocation(), 500L);

        } catch (Exception ex) {
            String msg = "Error updating SnapMirror " + source;
            logger.error(msg, ex);

            throw new ZapiException(ex);
        }
    }

    private void unregisterVMs()
            throws ZapiException, InvalidProperty, RuntimeFault, RemoteException {
        /* unregister VMs from vCenter if they are registered */
        logger.debug("unregisterVMs: enter");
        // Requires datastore to be non-null, which call() checks before calling this.
        VirtualMachine[] vms = datastore.getVms();

        for (VirtualMachine vm : vms) {
            // Unregistering removes each VM from the vCenter inventory and leaves its files on the
            // datastore.
            vm.unregisterVM();
        }

        logger.debug("unregisterVMs: exit");
    }

    /**
     * Builds one reconfiguration per VM on the datastore. Each Ethernet adapter's source network
     * is looked up in the mapping, and the adapter gets a new backing of the destination's kind.
     */
    private void updateNetworkMappings()
            throws Exception {
        final String prefix = "updateNetworkMappings(): ";
        logger.debug(prefix + "enter");

        VirtualMachine[] vms = datastore.getVms();

        if (logger.isDebugEnabled()) {
            logger.debug(prefix + sourceNetworktoTargetMorefMap.size() + " network mappings found:");

            for (Map.Entry<String, String> entry : sourceNetworktoTargetMorefMap.entrySet()) {
                logger.debug(entry.getKey() + " -> " + entry.getValue());
            }
        }

        for (VirtualMachine vm : vms) {
            VirtualMachineConfigSpec vmConfigSpec = new VirtualMachineConfigSpec();
            // Stays empty for a VM without mappable adapters; that VM is still reconfigured, with
            // an empty change list.
            List<VirtualDeviceConfigSpec> deviceChanges = new ArrayList<VirtualDeviceConfigSpec>();

            for (VirtualDevice vDevice : vm.getConfig().getHardware().getDevice()) {
                if (vDevice instanceof VirtualEthernetCard) {
                    VirtualEthernetCard vNetworkDevice = (VirtualEthernetCard) vDevice;
                    VirtualDeviceBackingInfo backing = vNetworkDevice.getBacking();
                    // In the unrecognized-backing branch both values are still empty when logged.
                    String sourceName = "";
                    String destinationMor = "";

                    // src network is std switch network
                    if (backing instanceof VirtualEthernetCardNetworkBackingInfo) {
                        VirtualEthernetCardNetworkBackingInfo networkBacking = (VirtualEthernetCardNetworkBackingInfo) backing;
                        sourceName = networkBacking.getDeviceName();
                        // A standard-switch adapter is matched by its network name, so only the
                        // name keys added in the constructor can match it.
                        destinationMor = sourceNetworktoTargetMorefMap.get(sourceName);

                        logger.debug(prefix + "working on mapping for " + vm.getName() + "." + vNetworkDevice.getDeviceInfo().getLabel());
                        logger.debug(prefix + "mapped: " + sourceName + " -> " + destinationMor);

                    } else if (backing instanceof VirtualEthernetCardDistributedVirtualPortBackingInfo) {
                        VirtualEthernetCardDistributedVirtualPortBackingInfo dvPortGroupInfo = (VirtualEthernetCardDistributedVirtualPortBackingInfo) backing;

                        DistributedVirtualSwitchPortConnection dvsc = dvPortGroupInfo.getPort();
                        // The key has the form "DistributedVirtualPortgroup:<portgroupKey>" and
                        // matches only a mapping whose source moref or name is written that way.
                        sourceName = "DistributedVirtualPortgroup:" + dvsc.getPortgroupKey();
                        destinationMor = sourceNetworktoTargetMorefMap.get(sourceName);

                        logger.debug(prefix + "working on mapping for " + vm.getName() + "." + vNetworkDevice.getDeviceInfo().getLabel());
                        logger.debug(prefix + "mapped: " + sourceName + " -> " + destinationMor);
                    } else {
                        logger.warn(prefix + vm.getName() + "." + backing + "(" + sourceName + ") was unrecognized; network backing may be invalid.");
                        continue;
                    }

                    // destinationMor is null when no mapping matched; the null check below also
                    // covers a lookup that finds nothing.
                    ManagedObject destinationMo = VcInventory.getMo(vcConnection.getServiceInstance(), destinationMor);

                    if (destinationMo != null) { // would be cool to see if it exists maybe?
                        if (destinationMo instanceof DistributedVirtualPortgroup) {
                            DistributedVirtualPortgroup dvp = (DistributedVirtualPortgroup) destinationMo;
                            VirtualEthernetCardDistributedVirtualPortBackingInfo newBacking = new VirtualEthernetCardDistributedVirtualPortBackingInfo();

                            // The new port connection needs the UUID of the switch that owns the
                            // destination portgroup.
                            DistributedVirtualSwitch vSwitch = (DistributedVirtualSwitch) VcInventory.getMo(vcConnection.getServiceInstance(), dvp.getConfig().getDistributedVirtualSwitch());
                            DistributedVirtualSwitchPortConnection connection = new DistributedVirtualSwitchPortConnection();

                            connection.setSwitchUuid(vSwitch.getUuid());
                            connection.setPortgroupKey(dvp.getMOR().getVal());
                            newBacking.setPort(connection);
                            // Changes the device object in place; that same object is sent below
                            // as an edit.
                            vDevice.setBacking(newBacking);

                            logger.debug(prefix + vm.getName());
                            logger.debug(prefix + "mapping " + sourceName + " to " + destinationMor + " (" + dvp.getName() + ")");

                        } else if (destinationMo instanceof Network) {
                            Network newNetwork = (Network) destinationMo;
                            VirtualEthernetCardNetworkBackingInfo newBacking = new VirtualEthernetCardNetworkBackingInfo();
                            newBacking.setDeviceName(newNetwork.getName());
                            newBacking.setNetwork(newNetwork.getMOR());
                            vDevice.setBacking(newBacking);

                            logger.debug(prefix + vm.getName());
                            logger.debug(prefix + "mapping " + sourceName + " to " + destinationMor + " (" + newNetwork.getName() + ")");

                        } else {
                            logger.warn(prefix + destinationMor + " is not an instance of Network nor DistributedVirtualPortgroup; network backing may be invalid.");
                            // Skips adding an edit, so this adapter keeps its old backing.
                            continue;
                        }

                        VirtualDeviceConfigSpec vdeviceConfigSpec = new VirtualDeviceConfigSpec();
                        vdeviceConfigSpec.setDevice(vDevice);
                        vdeviceConfigSpec.setOperation(VirtualDeviceConfigSpecOperation.edit);
                        deviceChanges.add(vdeviceConfigSpec);

                    } else {
                        // The adapter is left unchanged and not added to the change list.
                        logger.warn(prefix + "destination managed object is null. ");
                        logger.warn(prefix + sourceName + " -> " + destinationMor + "; network backing may be invalid.");
                    }
                }
            }

            vmConfigSpec.setDeviceChange(deviceChanges.toArray(new VirtualDeviceConfigSpec[] {}));
            // The returned reconfiguration task is not awaited, so call() can complete the vCenter
            // task while reconfiguration is still running.
            vm.reconfigVM_Task(vmConfigSpec);
        }

        logger.debug(prefix + "exit");
    }

    /**
     * Registers each VM or template from the group on the mounted datastore, using one qualified
     * host under the destination and the datacenter's VM folder.
     */
    private void registerVMs()
            throws Exception {
        final String prefix = "registerVMs(): ";
        logger.debug(prefix + "enter");
        /* register VMs or templates with vCenter */
        ServiceInstance si = vcConnection.getServiceInstance();
        ManagedEntity entity = VcInventory.getMe(si, this.target.getDestinationMor());

        // Only the first qualified host is used; an empty result throws NoSuchElementException.
        Host qualifiedHost = EsxHostTaskManager.getQualifiedHosts(si, entity, false).iterator().next();
        ManagedObject hostObject = VcInventory.getMo(si, qualifiedHost.getMOR());
        HostSystem hostSystem = (HostSystem) (MorUtil.createExactManagedEntity(this.conn, hostObject.getMOR()));

        List<Task> registerTasks = new ArrayList<Task>();

        List<DistributionTaskGroup.VirtualMachineInfo> vmis = this.taskGroup.getVirtualMachines();

        for (DistributionTaskGroup.VirtualMachineInfo vmi : vmis) {
            // Builds a datastore path of the form "[name] relative/path.vmx" from the name set by
            // the second updateReferences call.
            String path = "[" + this.datastoreName + "] " + vmi.vmxFilePath;
            logger.debug("registerVMs: registering " + path);

            Task task;

            if (!vmi.isTemplate) {
                // find the "Resources" default resource pool on the host
                InventoryNavigator in = new InventoryNavigator(hostSystem.getParent());
                ManagedEntity[] entities = in.searchManagedEntities("ResourcePool");

                ResourcePool rp = null;

                // If no pool is named "Resources", rp ends as the last pool found, or null if the
                // search returns none.
                for (ManagedEntity me : entities) {
                    rp = (ResourcePool) me;

                    if (rp.getName().equals("Resources")) {
                        break;
                    }
                }

                // The null name makes vCenter use the name in the .vmx file, and false registers
                // it as a VM placed in the chosen pool.
                task = this.vmFolder.registerVM_Task(path, null, false, rp, hostSystem);

                logger.debug(prefix + "registering " + path + " in " + this.vmFolder.getName());
            } else {
                // Templates are registered with no resource pool.
                task = this.vmFolder.registerVM_Task(path, null, true, null, hostSystem);

                logger.debug(prefix + "registering " + path + " in " + this.vmFolder.getName());
            }
            registerTasks.add(task);
        }

        // All registrations are started before any is awaited, so they run concurrently;
        // waitForTask does not throw when a task ends in error.
        for (Task task : registerTasks) {
            task.waitForTask();
        }
        logger.debug("registerVMs: exit");
    }

    /**
     * Clones the mirrored volume at the group's snapshot into the datastore volume, then mounts
     * that volume over NFS through the given DatastoreUtil.
     */
    private void mountDatastore(DatastoreUtil datastoreUtil, DatastoreProtocol protocol)
            throws ZapiException {
        logger.debug("mountDatastore: enter");
        String controllerId = this.targetController.getModel().getId();
        ControllerManagerInstance cmi = ControllerManagerInstance.getInstance();

        try {
            // Volumes are refreshed before cloning so the controller state reflects the completed
            // mirror update.
            cmi.updateController(controllerId, ControllerManagerInstance.Resources.VOLUMES);

            // Arguments: source mirror volume, snapshot name, space reservation for the clone, an
            // empty list, and the name of the new clone volume.
            controllerManager.createVolumeClone(controllerId,
                    target.getSnapMirrorVolumeName(),
                    taskGroup.getSnapshotName(),
                    DatastoreUtil.getVolCloneSpaceReserve(this.targetController.getModel(),
                            true),
                    new ArrayList<>(),
                    target.getDatastoreVolumeName());

            logger.debug("mountDatastore: volume clone " + target.getDatastoreVolumeName() + " created.");

            // Refreshes again so the new clone is known before it is mounted.
            cmi.updateController(controllerId, ControllerManagerInstance.Resources.VOLUMES);
        }
        catch (Exception ex) {
            logger.error(ex);
            throw new ZapiException(ex);
        }

        // The clone volume name is used both as the export and as the datastore name, so
        // updateReferences later finds it under that name.
        datastoreUtil.mountNFSDatastore(this.target.getDatastoreVolumeName(),
                this.target.getDatastoreVolumeName(), protocol);

        logger.debug("mountDatastore: datastore " + target.getDatastoreVolumeName() + " mounted.");
        logger.debug("mountDatastore: exit.");
    }

    private void destroyDatastore(DatastoreUtil datastoreUtil)
        throws ZapiException {
        logger.debug("destroyDatastore: enter");
        // Destroys through the DatastoreUtil that was built from the existing datastore's moref.
        datastoreUtil.destroyDatastore(false);
        logger.debug("destroyDatastore: exit");
    }

    private void handleError(Exception e) {
        // Only logs; failing the task and rethrowing are done by call().
        logger.error("Error: " + e.getLocalizedMessage(), e);
    }
}
