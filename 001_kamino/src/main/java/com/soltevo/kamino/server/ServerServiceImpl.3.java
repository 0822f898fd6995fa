package com.soltevo.kamino.server;
import com.google.common.collect.Lists;
import com.soltevo.kamino.data.GuestCustomization;
import com.soltevo.kamino.data.Host;
import com.soltevo.kamino.data.InventoryItem;
import com.soltevo.kamino.data.KaminoPrivilegeResult;
import com.soltevo.kamino.data.ProvisioningController;
import com.soltevo.kamino.data.StoragePod;
import com.soltevo.kamino.data.VMWareSession;
import com.soltevo.kamino.server.duplicator.DatastoreUtil;
import com.soltevo.kamino.server.duplicator.Privilege;
import com.soltevo.kamino.server.duplicator.VcInventory;
import com.soltevo.kamino.server.duplicator.VcTreeItem;
import com.soltevo.nvpf.api.model.NvpfApplicationErrorCodes;
import com.soltevo.nvpf.api.modelv2.datastore.provisioning.DatastoreCluster;
import com.soltevo.nvpf.subplugin.tools.SharedSubPluginContext;
import com.soltevo.nvpf.subplugin.tools.vsphere.FailedPrivilegeFormatter;
import com.soltevo.nvpf.subplugin.tools.vsphere.VSpherePrivilegeValidator;
import com.soltevo.nvpf.subplugin.tools.vsphere.privilege.client.VSpherePrivilegeValidationException;
import com.soltevo.nvpf.subplugin.tools.vsphere.privilege.client.VSpherePrivilegeValidationResult;
import com.soltevo.offtap.data.NtapController;
import com.soltevo.offtap.data.NtapLun;
import com.soltevo.vasa.vvol.api0_4.beans.exceptions.VPServerException;
import com.vmware.vijava.vim25.OptionValue;
import com.vmware.vijava.vim25.mo.Datacenter;
import com.vmware.vijava.vim25.mo.Folder;
import com.vmware.vijava.vim25.mo.HostStorageSystem;
import com.vmware.vijava.vim25.mo.ManagedEntity;
import com.vmware.vijava.vim25.mo.ServiceInstance;
import java.net.URL;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import javax.servlet.http.HttpServlet;
import org.apache.log4j.Logger;

public class ServerServiceImpl extends HttpServlet{

	private static Logger logger = Logger.getLogger(ServerServiceImpl.class);
    private final SharedSubPluginContext spContext;


	public KaminoPrivilegeResult isUserPrivileged(VMWareSession session,String moref, String privId, String actionDescription)
            throws VSpherePrivilegeValidationException {
        logger.debug("Enter isUserPrivileged");
        VSpherePrivilegeValidator vSpherePrivilegeValidator = spContext
                .getVSpherePrivilegeServiceFactory()
                .getVSpherePrivilegeValidator();
        // Perform the privilege check:
        //  1. Define the privileges we want to check, using the Privilege enum
        //  This could be iterated through for checking more than one privilege
        //  2. Call getVSpherePrivilegeValidator().hasPrivileges to perform the check
        ServiceInstance serviceInstance = getServiceInstance(session);
        logger.debug("Checking privilege " +  Privilege.valueOf(privId).getId() + " for user " + session.getVCUser() + " for managed object " + session.getMoref());
        VSpherePrivilegeValidationResult validResult = vSpherePrivilegeValidator
                .hasPrivileges(serviceInstance.getServerConnection().getUrl(),
                        session.getSessionID(), moref, new String[] { Privilege.valueOf(privId).getId()
                        });
        KaminoPrivilegeResult data = null;
        if (validResult.hasSufficientPrivileges()) {
        	data = new KaminoPrivilegeResult(true);
            logger.debug("Privilege " +  Privilege.valueOf(privId).getId() + " satisfied for user " + session.getVCUser() + " for managed object " + session.getMoref());
        } else {
            FailedPrivilegeFormatter f = spContext
                    .getVSpherePrivilegeServiceFactory()
                    .getFailedPrivilegeMessageFormatter();
            // The user does not have sufficient privilges to perform the
            // operation
            logger.error(f.formatMessage(actionDescription, validResult));
            data = new KaminoPrivilegeResult(false, f.formatMessage(actionDescription, validResult));
        }

        logger.debug("Exit isUserPrivileged");
        return data;
	}

    public com.soltevo.kamino.data.VirtualMachine getTemplateInfo(VMWareSession session, String moref, com.soltevo.kamino.data.VirtualMachine vm) {
        logger.debug("Enter getTemplateInfo.");
        try {
            ServiceInstance si = this.getServiceInstance(session);
            com.soltevo.kamino.data.VirtualMachine templateInfo = com.soltevo.kamino.server.duplicator.VcInventory.updateTemplateInfo(si, moref, vm);
            logger.debug("Template total vdisk in MB: " + templateInfo.getTotalVdiskInMb());
            logger.debug("Template vmem in MB: " + templateInfo.getVmemInMb());
            return templateInfo;
        } catch (Exception ex) {
            logger.error("getTemplateInfo failed with Exception.", ex);
            logger.debug("Exit getTemplateInfo.");
            return null;
        }
    }

    public List<StoragePod> getStoragePods(VMWareSession session) {
        logger.debug("Enter getStoragePods");
        List<StoragePod> storagePods = Lists.newArrayList();
        try{
            ServiceInstance si = this.getServiceInstance(session);
            storagePods = DatastoreUtil.getStoragePods(si);
            logger.debug("Returning storage pods: " + storagePods);
        } catch (Exception ex) {
            logger.error("getStoragePods failes with Exception", ex);
        }
        logger.debug("Exit getStoragePods");
        return storagePods;

    }

    public List<DatastoreCluster> getDatastoreClustersList(String targetMoref, String datastoreType, VMWareSession session) throws VPServerException  {
        logger.info("Entered getDatastoreClustersList in ServerServiceImpl");
        List<DatastoreCluster> datastoreClusters = null;
        try {
            ServiceInstance si = this.getServiceInstance(session);
            datastoreClusters=  DatastoreUtil.getDatastoreClustersList(si, targetMoref, datastoreType);            
            return datastoreClusters;
        } catch (Exception ex) {
            logger.info("Caught Exception : getDatastoreClustersList - ServerServiceImpl");
            throw new VPServerException(
                    NvpfApplicationErrorCodes.DatastoreClustersGenericError.errorCodeLevel(), ex.getLocalizedMessage()); 
        }
    }

    public List<GuestCustomization> getCustSpecs(VMWareSession session) {
        logger.debug("Enter getCustSpecs.");

        List<GuestCustomization> custSpecs = Lists.newArrayList();

        try {
            ServiceInstance si = this.getServiceInstance(session);
            custSpecs = com.soltevo.kamino.server.duplicator.VcInventory.getCustSpecNames(si.getCustomizationSpecManager());
            logger.debug("Returning custSpecs: " + custSpecs);
        } catch (Exception ex) {
            logger.error("getCustSpecs failed with Exception.", ex);
        }
        logger.debug("Exit getCustSpecs.");
        return custSpecs;
    }

    public List<String> getExistingVMNames(VMWareSession session) {

        logger.debug("Enter getExistingVMNames.");

        List<String> existingVMNames = Lists.newArrayList();

        try {
            ServiceInstance si = this.getServiceInstance(session);
            existingVMNames = com.soltevo.kamino.server.duplicator.VcInventory.getVmNames(si.getRootFolder());
        } catch (Exception ex) {
            logger.error("getExistingVMNames failed with Exception.", ex);
        }
        logger.debug("Exit getExistingVMNames.");

        return existingVMNames;
    }

    public Map<String, List<String>> getExistingVolumeNames(String id, String username, String password, boolean useSSL) {

        logger.debug("Enter getExistingVolumeNames.");

        Map<String, List<String>> existingVolumeMap = new HashMap<String, List<String>>();
        List<String> existingVolumeNames = Lists.newArrayList();
        try {
            ControllerManagerInstance cmi = ControllerManagerInstance.getInstance();
            NtapController controller = cmi.getController(id).getModel();
            logger.debug("loading volumes from " + controller.getName());
            cmi.updateController(id, ControllerManagerInstance.Resources.VOLUMES);
            existingVolumeNames.addAll(controller.getVolumes().keySet());
            existingVolumeMap.put(id, existingVolumeNames);

        } catch (Exception ex) {
            logger.error("Exception thrown when getting volume names", ex);
        }
        logger.debug("Exiting getExistingVolumeNames");
        return existingVolumeMap;
    }

    public Map<String, List<String>> getLunPaths(String id) {
        logger.debug("Entering getLunPaths");

        Map<String, List<String>> existingLunMap = new HashMap<String, List<String>>();
        List<String> lunPaths = Lists.newArrayList();
        ControllerManagerInstance cmi = ControllerManagerInstance.getInstance();
        try {
            ProvisioningController provController = cmi.getController(id);
            logger.debug("loading luns and volumes from " + provController.getName());
            cmi.updateController(provController.getId(), ControllerManagerInstance.Resources.LUNS, ControllerManagerInstance.Resources.VOLUMES);
            NtapController controller1 = provController.getModel();
            for (NtapLun lun : controller1.getLuns().values()) {
                lunPaths.add(lun.getPath());
            }
            existingLunMap.put(controller1.getConnectIpAddress(), lunPaths);
        } catch (Exception ex) {
            logger.error("Exception thrown when getting existing lun paths", ex);
        }
        logger.debug("Exiting getLunPaths");
        return existingLunMap;
    }

    public List<com.soltevo.kamino.data.Datastore> updateDatastores(VMWareSession session, String controllerId, InventoryItem root, InventoryItem chosen) {

        logger.debug("Enter updateDatastores. root:" + root.toString() + " " + "chosen:" + chosen.toString());

        ControllerManagerInstance cmi = ControllerManagerInstance.getInstance();
        NtapController controller = cmi.getController(controllerId).getModel();
        logger.debug("Filer: " + controller.getName());
        List<com.soltevo.kamino.data.Datastore> datastores = Lists.newArrayList();
        List<com.soltevo.kamino.data.Datastore> returnMe = Lists.newArrayList();

        // Resource pools (5) and virtual applications (6) are replaced by their parent.
        if (chosen.getType() == 5 || chosen.getType() == 6) {
            while (chosen.getParent() != null && chosen.getType() == 5 || chosen.getType() == 6) {
                chosen = chosen.getParent();
            }
            logger.debug("Selected item was a resource pool or a virtual application.  The parent will be used instead - " + chosen.toString());
        }
        int hostCount = getDataStores(0, chosen, datastores);
        logger.debug("hostCount is " + Integer.toString(hostCount) + " there are " + datastores.size() + " datastores.");

        ServiceInstance si = this.getServiceInstance(session);
        HostStorageSystem hss = null;
        for (com.soltevo.kamino.data.Datastore datastore : datastores) {
            // Find only those that have enough hosts...they must all be
            // able to provision to any host selected.
            if (datastore.getHostCount() == hostCount) {
                try {
                    hss = com.soltevo.kamino.server.duplicator.DatastoreUtil.updateDatastores(si, datastore, controller, chosen.getMOR(), hss);
                    returnMe.add(datastore);
                    logger.debug("Adding  " + datastore.getName() + " to Possible Datastores.");
                } catch (Exception ex) {
                    logger.error("VcInventory.updateDatastores failed with Exception.", ex);
                }
            }
        }
        logger.debug("Exit updateDatastores. Count is " + returnMe.size());
        return returnMe;
    }

    private int getDataStores(int hostCount, InventoryItem ii, List<com.soltevo.kamino.data.Datastore> datastores) {
        if (ii.getType() == 4) {
            hostCount++;
            Host host = (Host) ii;
            // count how many hosts see each datastore
            for (com.soltevo.kamino.data.Datastore ds : host.getDatastores()) {
                if (datastores.contains(ds)) {
                    //if we have seen it before, find it in the collection and increase the hostcount
                    for (com.soltevo.kamino.data.Datastore datastore : datastores) {
                        if (datastore.equals(ds)) {
                            datastore.setHostCount(datastore.getHostCount() + 1);
                            break;
                        }
                    }
                } else {
                    ds.setHostCount(1);
                    datastores.add(ds);
                }
            }
        } else {
            if (null != ii.getChildren()) {
                for (InventoryItem child : ii.getChildren()) {
                    hostCount = getDataStores(hostCount, child, datastores);
                }
            }
        }
        return hostCount;
    }

    public InventoryItem getVmFolderTreeModel(VMWareSession session) {
        logger.debug("Enter getVmFolderTreeModel");
        InventoryItem root = null;
        ServiceInstance si = this.getServiceInstance(session);
        ManagedEntity entity = VcInventory.getMe(si, session.getMoref());
        Datacenter datacenter = VcInventory.getDatacenter(entity);
        logger.debug("datacenter: " + datacenter);

        try {
            root = new InventoryItem("root", "", 0);

            // Put this under vCenter name
            OptionValue optionValue = (OptionValue)si.getOptionManager().getPropertyByPath("setting[\"VirtualCenter.InstanceName\"]");

            String treeItemName = "Virtual Machine Folders";
            
            if (optionValue != null) {
                treeItemName = (String)optionValue.getValue();
            }
            InventoryItem vCenter = new InventoryItem(treeItemName,"", 7);
            root.add(vCenter);

            // Datacenter
            String datacenterMor = datacenter.getMOR().getType() + ":" + datacenter.getMOR().get_value();
            InventoryItem datacenterItem = new InventoryItem(datacenter.getName(),datacenterMor,2);
            this.buildFolders(datacenterItem, datacenter.getVmFolder().getChildEntity());
            vCenter.add(datacenterItem);
        } catch (Exception ex) {
            logger.error("getVmFolderTreeModel failed with Exception.", ex);
        }
        logger.debug("Exit getVmFolderTreeModel");
        return root;
    }

    private void buildFolders(InventoryItem parent, ManagedEntity entities[]) throws Exception {
        for (ManagedEntity entity : entities) {
            if (entity instanceof Folder) {
                String folderMor = entity.getMOR().getType() + ":" + entity.getMOR().get_value();
                InventoryItem ii = new InventoryItem(entity.getName(),folderMor,8);
                parent.add(ii);
                this.buildFolders(ii, ((Folder) entity).getChildEntity());
            }
        }
    }

    public InventoryItem getDestinationTree(VMWareSession session) {
        logger.debug("Enter getDestinationTree");
        InventoryItem root = null;
        try {
            ServiceInstance si = new ServiceInstance(new URL(session.getServiceURL()), session.getVCUser(), session.getVCPass(), true);
            HashMap<String, VcTreeItem> resources = VcInventory.buildMiniTree(si);
            ArrayList<InventoryItem> inventory = Lists.newArrayList();
            HashMap<String, com.soltevo.kamino.data.Datastore> datastoreCache = new HashMap<String, com.soltevo.kamino.data.Datastore>();
            for (String resourceKey : resources.keySet()) {
                VcTreeItem resource = resources.get(resourceKey);
                if (resource.getParentMoref().equals("ROOT")) {
                    addToTree(si, resources, resourceKey, inventory, null, false, datastoreCache);
                }
            }
            root = new InventoryItem("root", "", 0);
            root.add(inventory);
            logger.debug("Added this to destination tree: " + root);
        } catch (Exception ex) {
            logger.error("getDestinationTree failed with Exception.", ex);
        }
        logger.debug("Finished building destination tree.  Returning root.");
        return root;
    }

    public InventoryItem getTreeModel(VMWareSession session) {
        String messPrefix = "getTreeModel: ";
        logger.debug(messPrefix + "session moref=" + session.getMoref());
        InventoryItem root = null;
        ServiceInstance si = this.getServiceInstance(session);
        ManagedEntity entity = VcInventory.getMe(si, session.getMoref());
        Datacenter datacenter = VcInventory.getDatacenter(entity);
        logger.debug(messPrefix + "datacenter: " + datacenter);

        try {
            HashMap<String, VcTreeItem> resources = VcInventory.buildMiniTree(si);
            HashMap<String, com.soltevo.kamino.data.Datastore> datastoreCache = new HashMap<String, com.soltevo.kamino.data.Datastore>();
            ArrayList<InventoryItem> inventory = Lists.newArrayList();
            for (String resourceKey : resources.keySet()) {
                VcTreeItem resource = resources.get(resourceKey);
                if (resource.getParentMoref().equals("ROOT")) {
                    addToTree(si, resources, resourceKey, inventory, datacenter, false, datastoreCache);
                }
            }
            root = new InventoryItem("root", "", 0);
            root.add(inventory);
            logger.debug(messPrefix + "Added this to tree: " + root);
        } catch (Exception ex) {
            logger.error(messPrefix + "failed with Exception.", ex);
        }
        logger.debug(messPrefix + "Finished building tree.  Returning root.");
        return root;
    }

    private boolean addToTree(ServiceInstance si, HashMap<String, VcTreeItem> resources, String resourceKey, List<InventoryItem> inventory,
            Datacenter datacenter, boolean addParent, HashMap<String, com.soltevo.kamino.data.Datastore> datastoreCache) throws RemoteException {
        VcTreeItem resource = resources.get(resourceKey);
        boolean ok = true;


        // Make sure we can handle this resource.
        if (resource != null) {
            if (resource.getType() == null) {
                logger.error("addToTree got a null in getType for resource." + resourceKey);
                ok = false;
            }

            // Skip empty clusters.
            if (resource.getType().equals("ClusterComputeResource") && !resource.hasChildren()) {
                logger.debug("Skipped (empty ClusterComputeResource): " + resource.getName());
                ok = false;
            }

            // Skip datacenters with an empty VM folder or that are not the session's datacenter
            if (resource.getType().equals("Datacenter")) {
                String datacenterName = resource.getName();
                if (datacenter != null) {
                    datacenterName = datacenter.getName();
                }
                if (resources.get(resource.getFolderMoref()) != null) {
                    if (!resources.get(resource.getFolderMoref()).hasChildren() || !resource.getName().equals(datacenterName)) {
                        logger.debug("Skipped (empty Datacenter): " + resource.getName());
                        ok = false;
                    }
                } else {
                    // Skip datacenters whose VM folder is missing.
                    logger.debug("Skipped Datacenter w/ empty folder: " + resource.getName());
                    ok = false;
                }
            }

            // Skip empty folders.
            if (resource.getType().equals("Folder") && !resource.hasChildren()) {
                logger.debug("Skipped (empty Folder): " + resource.getName());
                ok = false;
            }

            // Skip empty default resource pools named Resources
            if (resource.getType().equals("ResourcePool") && !resource.hasChildren() && resource.getName().equals("Resources")) {
                logger.debug("Skipped (default ResourcePool): " + resource.getName());
                ok = false;
            }
        } else {
            logger.error("addToTree unable to find resource for " + resourceKey);
            ok = false;
        }

        // First add any node that has both sets of children (in mor and in folder).
        if (ok) {
            if (resource.hasChildren() && resource.hasChildrenInFolder()) {
                List<InventoryItem> children = Lists.newArrayList();
                // Control activeness based on state of compute resources - all hosts in resource pool must be in a good state.
                if (resource.getType().equals("ComputeResource")) {
                    for (String childKey : resource.getChildren()) {
                        if (resources.get(childKey).isReady()) {
                            addParent = true;
                        } else {
                            logger.warn("Skipped ComputeResource : " + resource.getName() + " because of bad state. in "
                                    + resources.get(childKey).getName() + ".");
                            return false;
                        }
                    }
                } else {
                    for (String childKey : resource.getChildren()) {
                        if (addToTree(si, resources, childKey, children, datacenter, false, datastoreCache)) {
                            addParent = true;
                        }
                    }
                }
                for (String childKey : resources.get(resource.getFolderMoref()).getChildren()) {
                    if (addToTree(si, resources, childKey, children, datacenter, false, datastoreCache)) {
                        addParent = true;
                    }
                }
                if (addParent) {
                    this.addToInventory(si, resource, children, inventory, resources, datastoreCache);
                }
            } else {
                // Now if there is anything in mor children.
                if (resource.hasChildren()) {
                    List<InventoryItem> children = Lists.newArrayList();
                    for (String childKey : resource.getChildren()) {
                        if (addToTree(si, resources, childKey, children, datacenter, false, datastoreCache)) {
                            addParent = true;
                        }
                    }
                    if (addParent) {
                        this.addToInventory(si, resource, children, inventory, resources, datastoreCache);
                    }
                } else {
                    // Check for in folder children.
                    if (resource.hasChildrenInFolder()) {
                        List<InventoryItem> children = Lists.newArrayList();
                        if (resources.get(resource.getFolderMoref()) != null) {
                            for (String childKey : resources.get(resource.getFolderMoref()).getChildren()) {
                                if (addToTree(si, resources, childKey, children, datacenter, false, datastoreCache)) {
                                    addParent = true;
                                }
                            }
                        }
                        if (addParent) {
                            this.addToInventory(si, resource, children, inventory, resources, datastoreCache);
                        }
                    } else {
                        this.addToInventory(si, resource, null, inventory, resources, datastoreCache);
                        // Resource pools, ready hosts, compute resources and virtual apps
                        // keep their parent subtree even without children.
                        if (resource.getType().equals("ResourcePool") || resource.getType().equals("HostSystem")
                                || resource.getType().equals("ComputeResource") || resource.getType().equals("VirtualApp")) {
                            if (resource.getType().equals("HostSystem")) {
                                if (resource.isReady()) {
                                    addParent = true;
                                } else {
                                    logger.warn("Skipped ComputeResource : " + resource.getName() + " because of bad state.");
                                }
                            } else {
                                addParent = true;
                            }
                        }
                    }
                }
            }
        }
        return addParent;
    }

}
