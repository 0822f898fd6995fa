/*
 * Serves the cloning workflow for virtual machines: it answers limit and template queries, checks
 * privileges, space and alignment, builds clone and redeploy specifications, and hands them to the
 * ServerServiceImpl passed to the constructor. Destination inventory items are converted from API
 * models with InventoryItemToKaminoInventoryItemTransformer, with their parent chain attached, and
 * resolved to a host list by getDestinationHosts. That host list then drives processor limits,
 * datastore intersection, host-version checks and hardware-version upgrades. A clone request flows
 * from createClones through getControllerSpec, getVmFileSpec and getCloneSpec before being
 * submitted with or without a connection-broker spec. Storage controllers are looked up by id in
 * the ControllerManagerInstance singleton captured at construction, and server-layer failures are
 * rethrown as ApiException carrying either a message or a translation key.
 */
package com.soltevo.kamino.server.rmi.virtualmachine.service;

import com.soltevo.kamino.data.AccessMode;
import com.soltevo.kamino.data.ConnectionBrokerType;
import com.soltevo.kamino.data.Datastore;
import com.soltevo.kamino.data.DatastoreProtocol;
import com.soltevo.kamino.data.GuestCustomization;
import com.soltevo.kamino.data.Host;
import com.soltevo.kamino.data.KaminoPrivilegeResult;
import com.soltevo.kamino.data.LDAPException;
import com.soltevo.kamino.data.PoolType;
import com.soltevo.kamino.data.ProvisioningController;
import com.soltevo.kamino.data.Size;
import com.soltevo.kamino.data.VMWareSession;
import com.soltevo.kamino.data.VirtualMachine;
import com.soltevo.kamino.data.ZapiException;
import com.soltevo.kamino.data.spec.CloneSpec;
import com.soltevo.kamino.data.spec.ConnectionBrokerSpec;
import com.soltevo.kamino.data.spec.ControllerSpec;
import com.soltevo.kamino.data.spec.DatastoreSpec;
import com.soltevo.kamino.data.spec.VmFileSpec;
import com.soltevo.kamino.data.spec.VmSpec;
import com.soltevo.kamino.server.ControllerManagerInstance;
import com.soltevo.kamino.server.ServerServiceImpl;
import com.soltevo.kamino.server.rmi.datastore.service.DatastoreProvisioningAPI;
import com.soltevo.kamino.server.rmi.datastore.service.DatastoreProvisioningApiImpl;
import com.soltevo.kamino.server.rmi.datastore.service.NFSDatastoreProvisioningAPIImpl;
import com.soltevo.kamino.server.rmi.datastore.service.VMFSDatastoreProvisioningAPIImpl;
import com.soltevo.kamino.server.rmi.domain.GuestCustomizationSpecToKaminoGuestCustomizationSpec;
import com.soltevo.kamino.server.rmi.domain.InventoryItemToKaminoInventoryItemTransformer;
import com.soltevo.kamino.server.rmi.domain.KaminoGuestCustomizationToGuestCustomizationSpecTransformer;
import com.soltevo.kamino.server.rmi.domain.KaminoVirtualMachineFileToVirtualMachineFileTransformer;
import com.soltevo.kamino.server.rmi.domain.KaminoVirtualMachineToVirtualMachineTransformer;
import com.soltevo.kamino.server.rmi.util.ServerServiceExceptionUtil;
import com.soltevo.nvpf.api.model.ApiException;
import com.soltevo.nvpf.api.model.cb.ConnectionBroker;
import com.soltevo.nvpf.api.model.datastore.DatastoreType;
import com.soltevo.nvpf.api.model.datastore.provisioning.ProvisioningMessage;
import com.soltevo.nvpf.api.model.datastore.provisioning.ProvisioningTargetController;
import com.soltevo.nvpf.api.model.storagesystem.ControllerTypeEnum;
import com.soltevo.nvpf.api.model.virtualmachine.DatastoreVmUsage;
import com.soltevo.nvpf.api.model.virtualmachine.VirtualMachineFile;
import com.soltevo.nvpf.api.model.virtualmachine.cloning.CloningLimits;
import com.soltevo.nvpf.api.model.virtualmachine.cloning.CloningModel;
import com.soltevo.nvpf.api.model.virtualmachine.cloning.DesktopPool;
import com.soltevo.nvpf.api.model.virtualmachine.cloning.GuestCustomizationSpec;
import com.soltevo.nvpf.api.model.virtualmachine.cloning.InventoryItem;
import com.soltevo.nvpf.api.model.virtualmachine.cloning.RedeployClones;
import com.soltevo.nvpf.subplugin.tools.vsphere.privilege.client.VSpherePrivilegeValidationException;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.Set;

import org.apache.log4j.Logger;

public class VirtualMachineCloningService {

    /**
     * Upper bound on clones per request; getMaxClones returns the smaller of this and the
     * template's available ports, so 10000 ports gives 8000 and 120 ports gives 120.
     */
    private static final int MAX_CLONES = 8000;
    /**
     * Memory ceiling in megabytes for templates below VMX_08, built from 255 gigabytes via
     * Size.convert and narrowed to int; getMaxMemory picks it unless the template is VMX_08 or its
     * hardware is being upgraded.
     */
    private static final int MAX_VIRTUAL_MEMORY_V7 = (int) Size.convert(255, Size.GIGABYTE, Size.MEGABYTE);
    /**
     * Ceiling used for VMX_08 templates or upgraded hardware, 1011 gigabytes expressed in
     * megabytes and narrowed to int.
     */
    private static final int MAX_VIRTUAL_MEMORY_V8 = (int) Size.convert(1011, Size.GIGABYTE, Size.MEGABYTE);
    /**
     * Display strings for power state: a powerState of 1 maps to ON and any other value to OFF
     * when baseline candidates are listed.
     */
    public static final String ON = "On";
    public static final String OFF = "Off";
    /**
     * Server facade that every query and clone operation delegates to; set once by the
     * constructor.
     */
    public ServerServiceImpl serverService;
    private static Logger _logger = Logger.getLogger(VirtualMachineCloningService.class);
    /**
     * Localized texts; only some errors are resolved through this bundle, while others are thrown
     * as raw keys such as vsc.cloning.noVDiskError for the caller to translate.
     */
    private static ResourceBundle messages = ResourceBundle.getBundle("com.soltevo.kamino.server.i18n.MessagesBundle");
    /**
     * Process-wide controller registry, used to look up a ProvisioningController by the id carried
     * in the cloning model.
     */
    public ControllerManagerInstance controllerManagerInstance;

    public VirtualMachineCloningService(ServerServiceImpl serverService) {
        controllerManagerInstance = ControllerManagerInstance.getInstance();
        this.serverService = serverService;
    }

    /**
     * Converts the session's guest customizations into API specs. Returns null, not an empty list,
     * when the server reports none or null, which getCloningLimits treats as no specs to publish.
     */
    private List<GuestCustomizationSpec> getCustomizationSpecification(VMWareSession session) {
        List<GuestCustomizationSpec> guestCustomizationSpecs = null;
        List<GuestCustomization> kaminoGuestCustomizationList = serverService.getCustSpecs(session);
        if (kaminoGuestCustomizationList != null && !kaminoGuestCustomizationList.isEmpty()) {
            KaminoGuestCustomizationToGuestCustomizationSpecTransformer transformer = new KaminoGuestCustomizationToGuestCustomizationSpecTransformer();
            guestCustomizationSpecs = new ArrayList<GuestCustomizationSpec>();
            for (GuestCustomization kaminoGuestCustomization : kaminoGuestCustomizationList) {
                guestCustomizationSpecs.add((GuestCustomizationSpec) transformer.transform(kaminoGuestCustomization));
            }
        }
        return guestCustomizationSpecs;
    }

    /**
     * Builds the limits shown before cloning: processors are the minimum across destination hosts,
     * or 0 when no inventory item is given; clones are capped by ports and MAX_CLONES; memory
     * depends on hardware version; customization specs and existing VM names come from the
     * session.
     */
    public CloningLimits getCloningLimits(VMWareSession vmWareSession, CloningLimits inputCloningLimits) {
        CloningLimits resultCloningLimits = new CloningLimits();
        int maxProcessors = 0;
        if (inputCloningLimits.getInventoryItem() != null) {
            maxProcessors = getMaxProcessors(inputCloningLimits.getInventoryItem());
        }
        resultCloningLimits.setMaxProcessor(maxProcessors);
        int maxClones = getMaxClones(inputCloningLimits.getVmMaxAvailablePorts());
        resultCloningLimits.setMaxClones(maxClones);
        int maxMemory = getMaxMemory(inputCloningLimits.getVmHardwareVersion(), inputCloningLimits.isUpgradedHardwareVersion());
        resultCloningLimits.setMaxMemory(maxMemory);
        List<GuestCustomizationSpec> guestCustSpecs = getCustomizationSpecification(vmWareSession);
        if (guestCustSpecs != null && !guestCustSpecs.isEmpty()) {
            resultCloningLimits.setGuestCustomizationSpecs(guestCustSpecs.toArray(new GuestCustomizationSpec[guestCustSpecs.size()]));
        }
        // getExistingVMNames must not return null here, since the result is converted to an array
        // unconditionally; an empty list yields an empty array.
        List<String> existingVMNames = serverService.getExistingVMNames(vmWareSession);
        resultCloningLimits.setExistingVMNames(existingVMNames.toArray(new String[existingVMNames.size()]));
        return resultCloningLimits;
    }

    private int getMaxClones(int vmMaxAvailablePorts) {
        return Math.min(vmMaxAvailablePorts, MAX_CLONES);
    }

    /**
     * vmHardwareVersion must be non-null because equals is called on it; any string other than the
     * text of VMX_08, without the upgrade flag, gets the V7 ceiling.
     */
    private int getMaxMemory(String vmHardwareVersion, boolean isUpgradedHardwareVersion) {
        int memory = MAX_VIRTUAL_MEMORY_V7;
        if ((vmHardwareVersion.equals(VirtualMachine.HardwareVersion.VMX_08.toString())) || (isUpgradedHardwareVersion)) {
            memory = MAX_VIRTUAL_MEMORY_V8;
        }
        return memory;
    }

    /**
     * Resolves the item to hosts and keeps the smallest processor count, so hosts with 8 and 16
     * processors give 8. If the item resolves to no hosts, Integer.MAX_VALUE is returned
     * unchanged.
     */
    private int getMaxProcessors(InventoryItem inventoryItem) {
        Integer maxProcessors = Integer.MAX_VALUE;

        InventoryItemToKaminoInventoryItemTransformer transformer = new InventoryItemToKaminoInventoryItemTransformer();

        com.soltevo.kamino.data.InventoryItem destination = (com.soltevo.kamino.data.InventoryItem) transformer.transform(inventoryItem);
        // The parent chain is attached so getDestinationHosts can walk upward from resource pools
        // and virtual apps to the host or cluster that owns them.
        destination.setParent(transformer.getKParentInventoryItem(inventoryItem));

        List<Host> hosts = getDestinationHosts(destination);

        for (Host host : hosts) {
            if (host.getProcessors().intValue() < maxProcessors.intValue()) {
                maxProcessors = host.getProcessors();
            }
        }
        return maxProcessors;
    }

    /**
     * Maps an inventory item to the hosts it covers, using the numeric type codes labelled by the
     * inline comments. Pools and virtual apps are first replaced by their nearest ancestor that is
     * neither; a host yields itself, a cluster yields its direct Host children, and a datacenter,
     * or in the outer branch any other type, is searched recursively through all descendants. A
     * new list is built on each call and may be empty.
     */
    private List<Host> getDestinationHosts(com.soltevo.kamino.data.InventoryItem destination) {
        List<Host> hosts = new ArrayList<Host>();

        if (destination.getType() == 5 || destination.getType() == 6) { //RES_POOL || VIRTUALAPP
            _logger.debug("1. VirtualMachineCloningService.getDestinationHosts() ----> Destination is a RES_POOL | VIRTUALAPP ---> " + destination);
            // The walk relies on every pool or virtual app having a parent set; a null parent
            // would fail at getType on the next loop test.
            while (destination.getType() == 5 || destination.getType() == 6) {
                destination = destination.getParent();
                _logger.debug("2. VirtualMachineCloningService.getDestinationHosts() --> Inside while loop --> Parent Destination --> " + destination);
            }
            // Here a host is detected by instanceof rather than by type code; an ancestor that is
            // neither a host, a cluster nor a datacenter leaves the list empty.
            if (destination instanceof Host)//HOST
            {
                _logger.debug("3. VirtualMachineCloningService.getDestinationHosts() --> Destination is a HOST --> " + destination);
                hosts.add((Host) destination);
            } else if (destination.getType() == 3) //CLUSTER
            {
                _logger.debug("4. VirtualMachineCloningService.getDestinationHosts() --> Destination is a CLUSTER --> " + destination);
                // Only direct children count, so hosts nested deeper under a cluster are not
                // collected.
                for (com.soltevo.kamino.data.InventoryItem child : destination.getChildren()) {
                    if (child instanceof Host) {
                        _logger.debug("5. VirtualMachineCloningService.getDestinationHosts() --> Cluster's Child is a HOST --> " + child);
                        hosts.add((Host) child);
                    }
                }
            } else if (destination.getType() == 2) { //DATACENTER
                _logger.debug("6. VirtualMachineCloningService.getDestinationHosts() --> Destination child is a DATA_CENTER --> " + destination);
                getDestinationHosts(hosts, destination);
            }
        } else if (destination.getType() == 4) // HOST
        {
            _logger.debug("7. VirtualMachineCloningService.getDestinationHosts.getDestinationHostsstinationHosts() --> Destination is a HOST --> " + destination);
            hosts.add((Host) destination);
        } else if (destination.getType() == 3) // CLUSTER
        {
            _logger.debug("8. VirtualMachineCloningService.getDestinationHosts() --> Destination is a CLUSTER --> " + destination);
            for (com.soltevo.kamino.data.InventoryItem item : destination.getChildren()) {
                if (item instanceof Host) {
                    _logger.debug("8. VirtualMachineCloningService.getDestinationHosts() --> Destination child is a HOST --> " + destination);
                    hosts.add((Host) item);
                }
            }
        } else // DATACENTER
        {
            // Reached for every type code not handled above, not only datacenters, and collects
            // every Host found at any depth below the item.
            _logger.debug("9. VirtualMachineCloningService.getDestinationHosts() --> Destination is a DataCenter --> " + destination);
            getDestinationHosts(hosts, destination);
        }
        _logger.debug("10. getDestinationHosts() --> the host list is ----> " + hosts);
        return hosts;
    }

    /**
     * Depth-first walk that appends each Host under root into the caller's list and descends into
     * every non-host child; the same list instance is returned, so the reassignment inside the
     * loop leaves it unchanged.
     */
    private List<Host> getDestinationHosts(List<Host> hosts, com.soltevo.kamino.data.InventoryItem root) {
        for (com.soltevo.kamino.data.InventoryItem item : root.getChildren()) {
            if (item instanceof Host) {
                hosts.add((Host) item);
            } else {
                hosts = getDestinationHosts(hosts, item);
            }
        }
        return hosts;
    }

    /**
     * Requires the RapidClone privilege and then the Provision privilege. A missing RapidClone
     * privilege throws with the server's error message, while a missing Provision privilege only
     * makes the method return false; a validation failure in either check becomes an ApiException
     * with a translation key.
     */
    public boolean checkCreateRapidClonePrivilege(VMWareSession vmWareSession) throws ApiException {
        try {
            KaminoPrivilegeResult kaminoPrivilegeResult = serverService.isUserPrivileged(vmWareSession, "RapidClone",
                    "Unable to create rapid clones");
            if (!kaminoPrivilegeResult.getResult()) {
                throw new ApiException(kaminoPrivilegeResult.getErrorMessage());
            }
            return checkProvisioningPrivilege(vmWareSession);
        } catch (VSpherePrivilegeValidationException e) {
            throw new ApiException("vsc.cloning.rapidClonePrivilegeError");
        }
    }

    /**
     * Returns the Provision privilege result as is, leaving the handling of false to the caller.
     */
    private boolean checkProvisioningPrivilege(VMWareSession vmWareSession) throws ApiException {
        try {
            KaminoPrivilegeResult kaminoPrivilegeResult = serverService.isUserPrivileged(vmWareSession, "Provision", "Unable to provision");
            return kaminoPrivilegeResult.getResult();
        } catch (VSpherePrivilegeValidationException e) {
            throw new ApiException("vsc.cloning.provisionPrivilegeError");
        }
    }
    // if virtualMachine null, then show message noSuchTemplate
    // this refers to a translation key found in <MessagesBundle.properties>
    // if the total vdisk size of the virtual machine is <= 0, then show message noVDiskError
    // if the virtual machine uses RDM, then show message isRDMError
    // connectionState !=connected, show message connectedStateError

    public com.soltevo.nvpf.api.model.virtualmachine.VirtualMachine getVirtualMachine(VMWareSession vmWareSession, String moref) throws ApiException {
        // The result is filled only after checkResult has accepted the template, so a missing,
        // disk-less, RDM or disconnected template throws before any field is read.
        com.soltevo.nvpf.api.model.virtualmachine.VirtualMachine virtualMachine = new com.soltevo.nvpf.api.model.virtualmachine.VirtualMachine();
        com.soltevo.kamino.data.VirtualMachine kaminoVirtualMachine = serverService.getTemplateInfo(vmWareSession, moref, null);
        checkResult(kaminoVirtualMachine);
        virtualMachine.setName(kaminoVirtualMachine.getName());
        virtualMachine.setHardwareVersion(kaminoVirtualMachine.getHardwareVersion().toString());
        virtualMachine.setMaxAvailablePorts(kaminoVirtualMachine.getMaxAvailablePorts());
        virtualMachine.setVmMemoryInMb(kaminoVirtualMachine.getVmemInMb());
        virtualMachine.setInstanceUuid(kaminoVirtualMachine.getInstanceUuid());
        virtualMachine.setUuid(kaminoVirtualMachine.getUUid());
        // vmFiles stays unset when the template reports no files, whereas the datastore usage
        // array below is always set, empty if there is no usage.
        if (kaminoVirtualMachine.getFiles() != null && !kaminoVirtualMachine.getFiles().isEmpty()) {
            VirtualMachineFile[] virtualMachineFile = new VirtualMachineFile[kaminoVirtualMachine.getFiles().size()];
            int count = 0;
            for (com.soltevo.kamino.data.VirtualMachineFile vmFile : kaminoVirtualMachine.getFiles()) {
                // Files are copied into the array in the order the list yields them, one new
                // transformer per file.
                virtualMachineFile[count] = (VirtualMachineFile) new KaminoVirtualMachineFileToVirtualMachineFileTransformer().transform(vmFile);
                count++;
            }
            virtualMachine.setVmFiles(virtualMachineFile);
        }
        List<DatastoreVmUsage> datastoreVmUsage = new ArrayList<DatastoreVmUsage>();
        _logger.debug("Virtual machine transformer");
        if (kaminoVirtualMachine.getDatastoreUsage() != null && !kaminoVirtualMachine.getDatastoreUsage().isEmpty()) {
            _logger.debug("kaminoVirtualMachine.getDatastoreUsage().size() > 0 ");
            for (com.soltevo.kamino.data.DatastoreVmUsage dsUsage : kaminoVirtualMachine.getDatastoreUsage()) {
                _logger.debug("dsUsage.getDatastoreMoref() " + dsUsage.getDatastoreMoref() + "dsUsage.getCommittedBytes()" + dsUsage.getCommittedBytes());
                datastoreVmUsage.add(new DatastoreVmUsage(dsUsage.getDatastoreMoref(), dsUsage.getCommittedBytes(), dsUsage.getUncommittedBytes(), dsUsage.getUnsharedBytes()));
            }
            _logger.debug("datastoreVmUsage size " + datastoreVmUsage.size());
        }
        virtualMachine.setDatastoreUsage(datastoreVmUsage.toArray(new DatastoreVmUsage[datastoreVmUsage.size()]));
        _logger.debug("virtualMachine.setDatastoreUsage size " + virtualMachine.getDatastoreUsage().length);
        virtualMachine.setEntirelySparse(kaminoVirtualMachine.isEntirelySparse());
        virtualMachine.setEntirelyFlat(kaminoVirtualMachine.isEntirelyFlat());
        return virtualMachine;
    }

    /**
     * Checks run in this order and the first failing one throws: null template, total virtual disk
     * of zero or less, raw device mapping, then any connection state other than the exact string
     * connected. Only the first message is resolved from the bundle; the others are thrown as
     * keys.
     */
    private void checkResult(VirtualMachine virtualMachine) throws ApiException {
        if (virtualMachine == null) {
            throw new ApiException(messages.getString("virtualMachineCloningService.noSuchTemplate"));
        } else if (virtualMachine.getTotalVdiskInMb() <= 0) {
            throw new ApiException("vsc.cloning.noVDiskError");
        } else if (virtualMachine.isRDM()) {
            throw new ApiException("vsc.cloning.isRDMError");
        } else if (!virtualMachine.getConnectionState().equals("connected")) {
            throw new ApiException("vsc.cloning.connectedStateError");
        }
    }

    /**
     * Returns a map rather than throwing for server-side failures. On success it holds isAligned
     * and vmdkFileNames, the names of all files reported as misaligned; on any exception it holds
     * only alignmentWarningMessage. An empty result from checkAlignment gives isAligned true with
     * an empty list.
     */
    public Map<String, Object> isAligned(VMWareSession vmWareSession) throws ApiException {
        Map<String, Object> resultMap = new HashMap<String, Object>();
        try {
            Map<String, Boolean> checkAlignmentResultMap = serverService.checkAlignment(vmWareSession);
            List<String> vmdkFileNames = new ArrayList<String>();
            boolean isAligned = true;
            for (String name : checkAlignmentResultMap.keySet()) {
                // A null Boolean value here fails on unboxing and is caught by the generic
                // handler, turning the whole result into a warning message.
                if (!checkAlignmentResultMap.get(name)) {
                    vmdkFileNames.add(name);
                    isAligned = false;
                }
            }
            resultMap.put("isAligned", isAligned);
            resultMap.put("vmdkFileNames", vmdkFileNames);
            return resultMap;
        } catch (ZapiException zapiException) {
            resultMap.put("alignmentWarningMessage", ServerServiceExceptionUtil.getMessageForException(zapiException));
            return resultMap;
        } catch (Exception exception) {
            // The exception text is inserted into the localized unableCheckAlignment pattern
            // through MessageFormat.
            resultMap.put("alignmentWarningMessage", MessageFormat.format(messages.getString("virtualMachineCloningService.unableCheckAlignment"), exception.getMessage()));
            return resultMap;
        }
    }

    /**
     * Copies a storage controller into its API form, including credentials and model version, and
     * returns null for null input. Cluster controllers are converted recursively, each child
     * becoming an entry in a HashSet, so the order of children is not kept.
     */
    public ProvisioningTargetController transformController(ProvisioningController provController) {
        if (provController == null) {
            return null;
        }
        ProvisioningTargetController provTargetController = new ProvisioningTargetController();
        provTargetController.setId(provController.getId());
        provTargetController.setIpAddress(provController.getIpAddress());
        provTargetController.setName(provController.getName());
        provTargetController.setUsername(provController.getUsername());
        provTargetController.setPassword(provController.getPassword());
        provTargetController.setSsl(provController.isSsl());
        // getModel must be non-null for every controller passed in, children included, since its
        // version is read without a check.
        provTargetController.setVersion(provController.getModel().getVersion());

        ControllerTypeEnum controllerType = getControllerType(provController);
        provTargetController.setControllerType(controllerType);
        // Only controllers typed CLUSTER, which getControllerType assigns to admin vservers, get
        // their children converted.
        if (controllerType.equals(ControllerTypeEnum.CLUSTER)) {
            Map<String, ProvisioningController> childrenControllerMap = provController.getVControllers();
            if (childrenControllerMap != null) {
                Set<ProvisioningTargetController> childrenList = new HashSet<ProvisioningTargetController>();
                Iterator<ProvisioningController> it = childrenControllerMap.values().iterator();
                while (it.hasNext()) {
                    ProvisioningController childController = it.next();
                    childrenList.add(transformController(childController));
                }
                provTargetController.setChildren(childrenList);
            }

        }

        // The four passes run in a fixed order: common, NFS, FCP, then iSCSI. Each pass leaves
        // errors and warnings on the target controller, which are moved into these maps under
        // their own keys and then reset to null, so the finished controller carries them only
        // through the two maps.
        Map<String, Set<ProvisioningMessage>> cloningErrors = new HashMap<String, Set<ProvisioningMessage>>();
        Map<String, Set<ProvisioningMessage>> cloningWarnings = new HashMap<String, Set<ProvisioningMessage>>();
        addCloningErrors(provController, provTargetController, cloningErrors, cloningWarnings);
        addNFSCloningErrors(provController, provTargetController, cloningErrors, cloningWarnings);
        addVMFSCloningErrors(provController, provTargetController, cloningErrors, cloningWarnings);
        provTargetController.setCloningWarnings(cloningWarnings);
        provTargetController.setCloningErrors(cloningErrors);

        return provTargetController;
    }

    /**
     * Runs the protocol-neutral provisioning checks in cloning mode, passing no protocol, and
     * files the outcome under commonerror and commonwarning.
     */
    private void addCloningErrors(ProvisioningController provController,
            ProvisioningTargetController provTargetController, Map<String, Set<ProvisioningMessage>> cloningErrors, Map<String, Set<ProvisioningMessage>> cloningWarnings) {
        DatastoreProvisioningAPI datastoreProvisioningAPI = new DatastoreProvisioningApiImpl(serverService);
        datastoreProvisioningAPI.setDatastoreProvisioningData(provController, provTargetController, null, "cloning");
        cloningErrors.put("commonerror", provTargetController.getErrors());
        cloningWarnings.put("commonwarning", provTargetController.getWarnings());
        provTargetController.setErrors(null);
        provTargetController.setWarnings(null);

    }

    /**
     * Same as addCloningErrors but with the NFS implementation and protocol, stored under nfserror
     * and nfswarning.
     */
    private void addNFSCloningErrors(ProvisioningController provController,
            ProvisioningTargetController provTargetController, Map<String, Set<ProvisioningMessage>> cloningErrors, Map<String, Set<ProvisioningMessage>> cloningWarnings) {
        DatastoreProvisioningAPI datastoreProvisioningAPI = new NFSDatastoreProvisioningAPIImpl(serverService);
        datastoreProvisioningAPI.setDatastoreProvisioningData(provController, provTargetController, DatastoreProtocol.NFS.toString(), "cloning");
        cloningErrors.put("nfserror", provTargetController.getErrors());
        cloningWarnings.put("nfswarning", provTargetController.getWarnings());
        provTargetController.setErrors(null);
        provTargetController.setWarnings(null);

    }

    //add VMFS cloning errors
    private void addVMFSCloningErrors(ProvisioningController provController,
            ProvisioningTargetController provTargetController, Map<String, Set<ProvisioningMessage>> cloningErrors, Map<String, Set<ProvisioningMessage>> cloningWarnings) {
        // The FCP and iSCSI passes both use the VMFS implementation and differ only in the
        // protocol string and the map keys they fill.
        DatastoreProvisioningAPI datastoreProvisioningAPI = new VMFSDatastoreProvisioningAPIImpl(serverService);
        datastoreProvisioningAPI.setDatastoreProvisioningData(provController, provTargetController, DatastoreProtocol.FCP.toString(), "cloning");
        cloningErrors.put("fcperror", provTargetController.getErrors());
        cloningWarnings.put("fcpwarning", provTargetController.getWarnings());
        provTargetController.setErrors(null);
        provTargetController.setWarnings(null);
        // A fresh VMFS API object for iSCSI: the FCP one keeps its findings in its own error set.
        datastoreProvisioningAPI = new VMFSDatastoreProvisioningAPIImpl(serverService);
        datastoreProvisioningAPI.setDatastoreProvisioningData(provController, provTargetController, DatastoreProtocol.ISCSI.toString(), "cloning");
        cloningErrors.put("iscsierror", provTargetController.getErrors());
        cloningWarnings.put("iscsiwarning", provTargetController.getWarnings());
        provTargetController.setErrors(null);
        provTargetController.setWarnings(null);

    }

    /**
     * First match wins: vFilers, direct-connect vFilers and plain filers all map to UNKNOWN, data
     * and direct-connect vservers to their own types, and admin vservers to CLUSTER, which
     * transformController uses to decide whether to convert children.
     */
    private ControllerTypeEnum getControllerType(ProvisioningController provController) {
        if (provController.isVFiler()) {
            return ControllerTypeEnum.UNKNOWN;
        } else if (provController.isDirectConnectVFiler()) {
            return ControllerTypeEnum.UNKNOWN;
        } else if (provController.isDataVServer()) {
            return ControllerTypeEnum.VSERVER;
        } else if (provController.isDirectConnectVServer()) {
            return ControllerTypeEnum.DIRECT_VSERVER;
        } else if (provController.isAdminVServer()) {
            return ControllerTypeEnum.CLUSTER;
        } else if (provController.isFiler()) {
            return ControllerTypeEnum.UNKNOWN;
        } else {
            return ControllerTypeEnum.UNKNOWN;
        }
    }

    /**
     * Returns the datastores usable by every destination host, or null when the selection resolves
     * to no hosts. Fresh data from updateDatastores replaces each host's same-named entries, the
     * first host's list is filtered to those on the controller, writable and accessible, and
     * retainAll with every host keeps only those all hosts share. With host A holding ds1 and ds2
     * and host B only ds2, the result is ds2 if it passes the filter.
     */
    public List<Datastore> getUsableDatastores(
            VMWareSession session,
            String controllerId,
            com.soltevo.kamino.data.InventoryItem rootInventoryItem,
            com.soltevo.kamino.data.InventoryItem selectedInventoryItem) throws ApiException {
        List<Datastore> resultDatastores = null;
        _logger.debug("controller id " + controllerId);
        List<Datastore> datastores = serverService.updateDatastores(
                session,
                controllerId,
                rootInventoryItem,
                selectedInventoryItem);
        // updateDatastores must not return null, since its size is read before any check.
        _logger.debug("datastore " + datastores.size());
        List<Host> hosts = getDestinationHosts(selectedInventoryItem);
        if (hosts != null && !hosts.isEmpty()) {
            List<Datastore> datastoresToRemove = new ArrayList<Datastore>();
            List<Datastore> datastoresToAdd = new ArrayList<Datastore>();
            for (Host host : hosts) {
                // Matches are by name. Because each host receives the same fresh object from
                // datastores, the later retainAll can match entries across hosts.
                for (Datastore hostDatastore : host.getDatastores()) {
                    for (Datastore newDatastore : datastores) {
                        if (hostDatastore.getName().equals(newDatastore.getName())) {
                            datastoresToRemove.add(hostDatastore);
                            datastoresToAdd.add(newDatastore);
                        }
                    }
                }
                // Removals and additions are gathered first and applied after the scan of the
                // host's datastores, then the buffers are cleared for the next host.
                for (Datastore datastoreToRemove : datastoresToRemove) {
                    host.remove(datastoreToRemove);
                }
                for (Datastore datastoreToAdd : datastoresToAdd) {
                    host.add(datastoreToAdd);
                }
                datastoresToRemove.clear();
                datastoresToAdd.clear();
            }
            // The first host's list is the starting candidate set; the loop below intersects it
            // with every host, the first one included.
            List<Datastore> allDatastores = hosts.get(0).getDatastores();
            resultDatastores = new ArrayList<Datastore>();
            for (Datastore datastore : allDatastores) {
                if (datastore.isOnController()
                        && !datastore.isReadOnly()
                        && datastore.isAccessible()) {
                    resultDatastores.add(datastore);
                }
            }
            _logger.debug("resultDatastores size " + resultDatastores.size());
            for (Host host : hosts) {
                resultDatastores.retainAll(host.getDatastores());
            }
            _logger.debug("resultDatastores size second " + resultDatastores.size());
        }
        return resultDatastores;
    }

    /**
     * Builds one VmFileSpec per template file. In basic cloning every file is first pointed at the
     * single datastore chosen in the model, which changes the model's file objects. A datastore
     * with a moref exists and is referenced by it; one without is to be created, as NFS or as VMFS
     * over FCP or iSCSI, either as one named datastore or as several from getDatastoreNames.
     */
    private List<VmFileSpec> getVmFileSpec(CloningModel cloningModel, ControllerSpec controllerSpec, com.soltevo.kamino.data.InventoryItem destination) {
        if (!cloningModel.isAdvancedCloning()) {
            for (VirtualMachineFile vmFile : cloningModel.getVirtualMachine().getVmFiles()) {
                vmFile.setDatastore(cloningModel.getDatastore());
            }
        }
        List<VmFileSpec> fileSpecs = new ArrayList<VmFileSpec>();
        for (VirtualMachineFile vmFile : cloningModel.getVirtualMachine().getVmFiles()) {
            com.soltevo.nvpf.api.model.datastore.Datastore datastore = vmFile.getDatastore();
            DatastoreSpec datastoreSpec = null;
            if (datastore.getMor() != null) {
                datastoreSpec = new DatastoreSpec(datastore.getMor(), controllerSpec);

            } else {
                // The type comparison ignores case; any type other than NFS falls to the VMFS
                // branch.
                if (datastore.getDatastoreType().equalsIgnoreCase(DatastoreType.NFS.toString())) {
                    if (datastore.getNumberOfDatastores() == 1) {
                        datastoreSpec = new DatastoreSpec(
                                datastore.getName(),
                                datastore.getContainerName(),
                                Long.valueOf(datastore.getFreeSpace()),
                                datastore.isThinProvision(),
                                datastore.isAutoGrow(),
                                Long.valueOf(datastore.getGrowIncrement()),
                                Long.valueOf(datastore.getMaxGrowSize()),
                                controllerSpec);
                        // For a single new datastore its own name is also used as the gold volume.
                        datastoreSpec.setGoldVolume(datastore.getName());
                    } else {
                        // When getDatastoreNames is null the spec receives a null name list rather
                        // than an empty one.
                        List<String> datastoreNames = null;
                        if (datastore.getDatastoreNames() != null) {
                            datastoreNames = new ArrayList<String>();
                            for (String dsName : datastore.getDatastoreNames()) {
                                datastoreNames.add(dsName);
                            }
                        }
                        datastoreSpec = new DatastoreSpec(
                                datastore.getName(),
                                datastore.getContainerName(),
                                Long.valueOf(datastore.getFreeSpace()),
                                datastore.isThinProvision(),
                                datastore.isAutoGrow(),
                                Long.valueOf(datastore.getGrowIncrement()),
                                Long.valueOf(datastore.getMaxGrowSize()),
                                datastoreNames,
                                controllerSpec);
                    }
                } else {
                    DatastoreProtocol protocol = null;
                    // Any protocol text other than FCP or ISCSI, compared ignoring case, leaves
                    // protocol null in the spec.
                    if ("FCP".equalsIgnoreCase(datastore.getProtocol())) {
                        protocol = DatastoreProtocol.FCP;
                    } else if ("ISCSI".equalsIgnoreCase(datastore.getProtocol())) {
                        protocol = DatastoreProtocol.ISCSI;
                    }
                    if (datastore.getNumberOfDatastores() == 1) {
                        List<String> datastoreNames = new ArrayList<String>();
                        datastoreNames.add(datastore.getName());

                        datastoreSpec = new DatastoreSpec(datastore.getContainerName(),
                                Long.valueOf(datastore.getFreeSpace()),
                                datastore.isThinProvision(),
                                datastoreNames,
                                protocol,
                                controllerSpec);
                        datastoreSpec.setBlockSize(datastore.getVmfsBlockSizeMB());
                        datastoreSpec.setWrapperVol(datastore.isWrapperVol());
                        datastoreSpec.setGoldVolume(datastore.getName());
                    } else {
                        List<String> datastoreNames = null;
                        if (datastore.getDatastoreNames() != null) {
                            datastoreNames = new ArrayList<String>();
                            for (String dsName : datastore.getDatastoreNames()) {
                                datastoreNames.add(dsName);
                            }
                        }
                        datastoreSpec = new DatastoreSpec(
                                datastore.getContainerName(),
                                Long.valueOf(datastore.getFreeSpace()),
                                datastore.isThinProvision(),
                                datastoreNames,
                                protocol,
                                controllerSpec);
                        datastoreSpec.setBlockSize(datastore.getVmfsBlockSizeMB());
                        datastoreSpec.setWrapperVol(datastore.isWrapperVol());
                        datastoreSpec.setGoldVolume(datastore.getName());
                    }
                }

            }
            // A storage pod moref is attached only when every destination host has major version 5
            // and the datastore has a pod; the host list is resolved again for each file.
            if (areDestinationsAllVSphere5(destination) && datastore.getProvisioningTargetStoragePod() != null) {
                datastoreSpec.setPodMoref(datastore.getProvisioningTargetStoragePod().getMoref());
            }
            VmFileSpec vmFileSpec = new VmFileSpec(vmFile.getName(), datastoreSpec);
            fileSpecs.add(vmFileSpec);
        }
        return fileSpecs;
    }

    /**
     * Turns the model into a CloneSpec for the session's template moref and the destination. A
     * customization spec is made only when a name other than none, ignoring case, is given, and it
     * does not reuse the VM name. The disk format is mapped to a transform, an explicit VM folder
     * is set when requested, and the hardware version is raised to the oldest destination host's
     * maximum only when that is newer than the source and the user asked for it.
     */
    private CloneSpec getCloneSpec(VMWareSession session, CloningModel cloningModel, List<VmFileSpec> vmFileSpecs, com.soltevo.kamino.data.InventoryItem destination) {
        com.soltevo.kamino.data.spec.GuestCustomizationSpec custSpec = null;
        if (cloningModel.getCustSpecification() != null) {
            if (!cloningModel.getCustSpecification().equalsIgnoreCase("none")) {
                custSpec = new com.soltevo.kamino.data.spec.GuestCustomizationSpec();
                custSpec.setName(cloningModel.getCustSpecification());
                custSpec.setUseVmName(false);
            }
        }

        VmSpec vmSpec = new VmSpec(cloningModel.isPowerOn(), custSpec, null);
        // Clone names are passed in the order of getNewCloneNames, the same order createClones
        // uses to split them into pools.
        CloneSpec cloneSpec = new CloneSpec(session.getMoref(), cloningModel.getDestination().getMor(), Arrays.asList(cloningModel.getNewCloneNames()), vmSpec, vmFileSpecs);

        cloneSpec.setVmTransform(mapDiskFormatToTransformType(cloningModel.getDiskFormat()));

        if (cloningModel.isSpecifyDestVmFolder()) {
            cloneSpec.setDestVmFolderMoref(cloningModel.getDestVmFolder().getMor());
        }

        if (doesHardwareVersionUpgradeApply(destination, cloningModel.getVirtualMachine())
                && cloningModel.isUpgradeHardwareVersion()) {

            cloneSpec.setHardwareVersion(convertIntVmx(getMaxHardwareVersion(destination)));
        }

        cloneSpec.setNumberCPU(cloningModel.getVirtualProcessors());
        cloneSpec.setMemMB(cloningModel.getMemorySizeInMB());
        cloneSpec.setBootsPerMinute(cloningModel.getBootsPerMinute());

        return cloneSpec;
    }

    /**
     * Resolves the destination with its parents, looks up the controller by id, builds file and
     * clone specs, and submits them through serverService, with a connection-broker spec unless
     * the broker type is none. A ZapiException from the server is rethrown as ApiException with
     * its mapped message.
     */
    public void createClones(VMWareSession session, CloningModel cloningModel) throws ApiException {

        _logger.debug("createClones start  ");
        InventoryItemToKaminoInventoryItemTransformer transformer = new InventoryItemToKaminoInventoryItemTransformer();
        com.soltevo.kamino.data.InventoryItem destination = (com.soltevo.kamino.data.InventoryItem) transformer.transform(cloningModel.getDestination());
        destination.setParent(transformer.getKParentInventoryItem(cloningModel.getDestination()));
        // The controller found for this id is dereferenced in getControllerSpec, so the id must
        // resolve to a registered controller.
        ProvisioningController controller = controllerManagerInstance.getController(cloningModel.getControllerID());
        ControllerSpec controllerSpec = getControllerSpec(controller, cloningModel.isUseVFilerContext(), cloningModel.getvFilerContext());
        List<VmFileSpec> vmFileSpecs = getVmFileSpec(cloningModel, controllerSpec, destination);
        CloneSpec cloneSpec = getCloneSpec(session, cloningModel, vmFileSpecs, destination);
        PoolType poolType = null;

        if (!cloningModel.isNewDesktopPool()) {
            poolType = PoolType.EXISTING;
        } else {
            poolType = PoolType.NEW;
        }
        Map<String, List<String>> map = new HashMap<String, List<String>>();
        List<String> cloneNames = new ArrayList<String>();
        cloneNames.addAll(Arrays.asList(cloningModel.getNewCloneNames()));
        // Existing pools keep DEDICATED; only new pools take the model's dedicated or floating
        // choice.
        AccessMode accessMode = AccessMode.DEDICATED;

        if (poolType.equals(PoolType.NEW)) {
            if (cloningModel.isDedicated()) {
                accessMode = AccessMode.DEDICATED;
            } else {
                accessMode = AccessMode.FLOATING;
            }
            // Names are sliced in order by each pool's size: pools A of 2 and B of 3 over names n1
            // to n5 give A n1, n2 and B n3, n4, n5. A pool name listed twice receives both slices,
            // and sizes adding up past the number of names throw IndexOutOfBoundsException from
            // get.
            int from = 0;
            int to = 0;
            for (DesktopPool desktopPool : cloningModel.getDesktopPools()) {
                to = from + desktopPool.getVmsInPool();
                List<String> vms = new ArrayList<String>(to);
                for (int i = from; i < to; i++) {
                    vms.add(cloneNames.get(i));
                }
                if (!map.containsKey(desktopPool.getPoolName())) {
                    map.put(desktopPool.getPoolName(), new ArrayList<String>());
                }
                map.get(desktopPool.getPoolName()).addAll(vms);
                from = to;
            }
        } else if (poolType.equals(PoolType.EXISTING)) {
            // An existing pool receives every clone name under the given pool name.
            map.put(cloningModel.getExistingDesktopPoolName(), cloneNames);
        }
        // The none test reads the model's broker type, while the switch below reads the type from
        // the view server object; ConnectionBrokerType.valueOf throws IllegalArgumentException for
        // a name it does not know.
        if (!cloningModel.getConnectionBrokerType().equalsIgnoreCase("none")) {
            ConnectionBrokerSpec connectionBrokerSpec = null;
            ConnectionBroker connectionBroker = cloningModel.getViewServer();
            String connectionBrokerType = cloningModel.getViewServer().getConnectionBrokerType();
            switch (ConnectionBrokerType.valueOf(connectionBrokerType)) {
                case VMWARE_VIEW_4_5:
                case VMWARE_VIEW_4_6:
                case VMWARE_VIEW_5_0:
                case VMWARE_VIEW_5_1:
                case VMWARE_VIEW_5_2:
                    // View versions get the full spec with credentials, access mode, pool type and
                    // the pool-to-names map converted to arrays.
                    Map<String, String[]> importMap = new HashMap<String, String[]>();
                    for (String key : map.keySet()) {
                        importMap.put(key, map.get(key).toArray(new String[0]));
                    }
                    connectionBrokerSpec = new ConnectionBrokerSpec(
                            ConnectionBrokerType.valueOf(connectionBrokerType),
                            connectionBroker.getHost(),
                            connectionBroker.getDomain(),
                            connectionBroker.getUsername(),
                            connectionBroker.getPassword(),
                            accessMode,
                            poolType,
                            importMap);

                    break;
                // XenDesktop needs only the domain and connection name; every other broker type
                // gets the domain alone.
                case XEN_DESKTOP_5_0:
                    connectionBrokerSpec = new ConnectionBrokerSpec(ConnectionBrokerType.valueOf(connectionBrokerType), connectionBroker.getDomain(), connectionBroker.getConnectionName());
                    break;
                default:
                    connectionBrokerSpec = new ConnectionBrokerSpec(ConnectionBrokerType.valueOf(connectionBrokerType), connectionBroker.getDomain());
                    break;
            }
            try {
                serverService.createClones(
                        session,
                        cloningModel.getVirtualMachine().getInstanceUuid(),
                        cloneSpec,
                        connectionBrokerSpec);
            } catch (ZapiException e) {
                throw new ApiException(ServerServiceExceptionUtil.getMessageForException(e));
            }
        } else {
            try {
                serverService.createClones(session,
                        cloningModel.getVirtualMachine().getInstanceUuid(),
                        cloneSpec);
            } catch (ZapiException e) {
                throw new ApiException(ServerServiceExceptionUtil.getMessageForException(e));
            }
        }
        _logger.debug("createClones end  ");
    }

    /**
     * True when the source's hardware version text sorts before the text of the maximum version
     * supported by the oldest destination host. The comparison is lexicographic on the version
     * strings, so it follows their text, not a numeric value.
     */
    public boolean doesHardwareVersionUpgradeApply(com.soltevo.kamino.data.InventoryItem destination, com.soltevo.nvpf.api.model.virtualmachine.VirtualMachine cloneSource) {
        int maxHWVersion = getMaxHardwareVersion(destination);
        return (cloneSource.getHardwareVersion().toString().compareTo(convertIntVmx(maxHWVersion)) < 0);
    }

    /**
     * Package-private. Converts an integer to the VMX version text through HardwareVersion.fromInt
     * and throws IllegalArgumentException when the number has no matching version.
     */
    String convertIntVmx(int num) {
        VirtualMachine.HardwareVersion version = VirtualMachine.HardwareVersion.fromInt(num);
        if (version == null) {
            throw new IllegalArgumentException(num + " is not a recognized/supported VMX version");
        }
        return version.toString();
    }

    //returns the host with the older version
    public Host compareHostVersionOldest(Host apple, Host orange) {
        Host oldest = null;
        // On equal versions the second argument, orange, is returned.
        if ((apple.getVersion().compareTo(orange.getVersion()) < 0)) {
            oldest = apple;
        } else {
            oldest = orange;
        }
        return oldest;
    }

    //returns the oldest Host
    public Host getOldestHost(com.soltevo.kamino.data.InventoryItem destination) {
        // Folds over the destination hosts, keeping the one with the lower version; with no hosts
        // the result is null.
        Host oldestHost = null;

        for (Host host : getDestinationHosts(destination)) {
            if (oldestHost == null) {
                oldestHost = host;
                _logger.debug("getOldestHost() --->> The if block --->> " + oldestHost);
            } else {
                oldestHost = compareHostVersionOldest(oldestHost, host);
                _logger.debug("getOldestHost() --->> The else block --->> " + oldestHost);
            }
        }
        return oldestHost;
    }

    //returns the max HW Version for the oldest Host
    public int getMaxHardwareVersion(com.soltevo.kamino.data.InventoryItem destination) {
        // The destination must resolve to at least one host, since the oldest host is dereferenced
        // below without a null check.
        Host oldestHost = getOldestHost(destination);

        _logger.debug("Oldest Host --->> " + oldestHost);
        _logger.debug("Oldest Host Version --->> " + oldestHost.getVersion());

        return oldestHost.getVersion().getHWVersion();
    }

    /**
     * Matching is case-sensitive, unlike the equalsIgnoreCase checks on disk format elsewhere, so
     * thin in lower case is logged and mapped to null, the same no-transform result used for SAME.
     */
    private String mapDiskFormatToTransformType(String diskFormat) {
        if ("SAME".equals(diskFormat)) {
            return null;
        } else if ("THIN".equals(diskFormat)) {
            return "sparse";
        } else if ("THICK".equals(diskFormat)) {
            return "flat";
        } else {
            _logger.error("Disk format transform of '" + diskFormat + "' was not recognized.  Mapping to null, which will be treated as no transform.");
            return null;
        }
    }

    /**
     * The vFiler context is passed through only when the flag is set; otherwise the passthrough
     * context is null even if a context string was supplied.
     */
    private ControllerSpec getControllerSpec(ProvisioningController controller, boolean isUseVFilerContext, String vFilerContext) {
        ControllerSpec controllerSpec = new ControllerSpec(controller.getIpAddress(), controller.getUsername(),
                controller.getPassword(), controller.isSsl());
        controllerSpec.setPassthroughContext(isUseVFilerContext ? vFilerContext : null);
        return controllerSpec;
    }

    /**
     * True only if every destination host has a version with major 5; a missing version makes it
     * false, and an empty host list makes it true.
     */
    private boolean areDestinationsAllVSphere5(com.soltevo.kamino.data.InventoryItem destination) {
        for (Host host : getDestinationHosts(destination)) {
            if (host.getVersion() != null && host.getVersion().getMajor() == 5) {
                //ok
            } else {
                return false;
            }
        }
        return true;
    }

    /**
     * Same pattern as areDestinationsAllVSphere5 but requires exactly VERSION_51, compared by
     * identity.
     */
    private boolean areDestinationsAllVSphere51(com.soltevo.kamino.data.InventoryItem destination) {
        for (Host host : getDestinationHosts(destination)) {
            if (host.getVersion() != null && host.getVersion() == Host.HostVersion.VERSION_51) {
                //ok
            } else {
                return false;
            }
        }
        return true;
    }

    /**
     * True when every host has a version and none is VERSION_3_5; an empty host list gives true.
     * checkDatastoreSpace uses it to choose between the two VMFS space formulas.
     */
    private boolean areDestinationsAllVSphere(com.soltevo.kamino.data.InventoryItem destination) {
        for (Host host : getDestinationHosts(destination)) {
            if (host.getVersion() != null && host.getVersion() != Host.HostVersion.VERSION_3_5) {
                //ok
            } else {
                return false;
            }
        }
        return true;
    }

    /**
     * Estimates the space the clones need and throws ApiException with
     * notEnoughSpaceForClonesError|| followed by the required bytes plus one gigabyte of overhead
     * when a datastore falls short; otherwise returns true. The check is only enforced when a
     * connection broker other than none is chosen. Advanced cloning checks each datastore holding
     * template files; basic cloning checks the single model datastore and skips the check when it
     * is null.
     */
    public boolean checkDatastoreSpace(VMWareSession session, CloningModel cloningModel) throws ApiException {

        // One gigabyte in bytes, added only to the size reported in the error, never to the
        // comparison itself.
        double overhead = Size.convert(1, Size.GIGABYTE, Size.BYTE);
        double totalVmSpace = 0;
        ProvisioningController controller = controllerManagerInstance.getController(cloningModel.getControllerID());
        com.soltevo.kamino.data.InventoryItem destination;
        InventoryItemToKaminoInventoryItemTransformer transformer = new InventoryItemToKaminoInventoryItemTransformer();

        if (cloningModel.isAdvancedCloning()) {
            Map<com.soltevo.nvpf.api.model.datastore.Datastore, List<VirtualMachineFile>> fileMap = buildFileMap(cloningModel.getVirtualMachine().getVmFiles());
            // If any target datastore is VMFS, every datastore in the map, NFS included, is sized
            // with the VMFS formula below.
            boolean anyVmfs = areAnyDatastoresVmfs(fileMap.keySet());
            for (com.soltevo.nvpf.api.model.datastore.Datastore key : fileMap.keySet()) {

                List<VirtualMachineFile> files = fileMap.get(key);
                double totalFileSize = getFileSpace(files, cloningModel);
                double freeSpace = key.getFreeSpace();
                if (anyVmfs) {
                    // A new datastore group without a moref splits the clones across its
                    // datastores by integer division, so 10 clones over 3 datastores count as 3
                    // each.
                    int numberOfClones = 0;
                    if (key.getMor() != null) {
                        numberOfClones = cloningModel.getNumberOfClones();
                    } else {
                        numberOfClones = cloningModel.getNumberOfClones() / key.getNumberOfDatastores();
                    }
                    destination = (com.soltevo.kamino.data.InventoryItem) transformer.transform(cloningModel.getDestination());
                    destination.setParent(transformer.getKParentInventoryItem(cloningModel.getDestination()));

                    // When all hosts pass areDestinationsAllVSphere and the format is not THICK,
                    // each clone needs the source size: 10 GB and 4 clones give 40 GB. Otherwise
                    // one more full copy is added, giving 50 GB.
                    if (areDestinationsAllVSphere(destination) && !cloningModel.getDiskFormat().equalsIgnoreCase("THICK")) {
                        totalFileSize *= numberOfClones;
                    } else {
                        totalFileSize += (totalFileSize * numberOfClones);
                    }
                } else {
                    // A qtree with a quota is charged a full copy per clone plus the source.
                    if (key.isMappedToQtreeWithQuota()) {
                        int numberOfClones = cloningModel.getNumberOfClones();
                        totalFileSize += (totalFileSize * numberOfClones);
                    } else {
                        // Without a quota, clones are counted as sharing blocks, so only one copy
                        // per sharedBlocksLimit clones is charged: 500 clones with a limit of 250
                        // give 2 copies, and 10 GB becomes 30 GB.
                        double sharedBlocksLimit = getSharedBlocksLimit(controller.getModel().getVersion());
                        double numberOfCopies = 0;
                        if (key.getMor() != null) {
                            numberOfCopies = cloningModel.getNumberOfClones() / sharedBlocksLimit;
                        } else {
                            double clonesPerDatastore = cloningModel.getNumberOfClones() / key.getNumberOfDatastores();
                            numberOfCopies = clonesPerDatastore / sharedBlocksLimit;
                        }
                        totalFileSize += (totalFileSize * numberOfCopies);
                    }
                    // In this branch an existing datastore is compared with its free shared space;
                    // the check after the if-else compares every datastore in the map the same
                    // way, with or without a moref.
                    if (!cloningModel.getConnectionBrokerType().equalsIgnoreCase("none") && totalFileSize > key.getFreeSharedSpace() && key.getMor() != null) {
                        double requiredSize = totalFileSize + overhead;
                        throw new ApiException("notEnoughSpaceForClonesError||" + requiredSize);
                    }
                }
                // The advanced path compares against free shared space for every datastore type,
                // while the basic path below compares its final total with plain free space.
                if (!cloningModel.getConnectionBrokerType().equalsIgnoreCase("none") && totalFileSize > key.getFreeSharedSpace()) {
                    double requiredSize = totalFileSize + overhead;
                    throw new ApiException("notEnoughSpaceForClonesError||" + requiredSize);
                }
            }

        } else {
            com.soltevo.nvpf.api.model.datastore.Datastore datastore = cloningModel.getDatastore();
            if (datastore != null) {
                double virtualMachineSpace = getVirtualMachineSpace(cloningModel);
                double freeSpace = datastore.getFreeSpace();
                _logger.debug("virtualmachinespace  " + virtualMachineSpace + " freespace " + freeSpace);
                // The type is compared case-sensitively with NFS here; anything else is sized as
                // VMFS.
                if (datastore.getDatastoreType().equals(DatastoreType.NFS.toString())) {
                    _logger.debug("Datastore is NFS  ");
                    if (datastore.isMappedToQtreeWithQuota()) {
                        int numberOfClones = cloningModel.getNumberOfClones();
                        totalVmSpace = virtualMachineSpace + (virtualMachineSpace * numberOfClones);
                        _logger.debug("datastore.isMappedToQtreeWithQuota() " + datastore.isMappedToQtreeWithQuota() + "no of clones" + cloningModel.getNumberOfClones() + " totalvmspace " + totalVmSpace);
                    } else {
                        double sharedBlocksLimit = getSharedBlocksLimit(controller.getModel().getVersion());
                        double numberOfCopies = 0;
                        _logger.debug("datastore.getMor()  " + datastore.getMor() + "no of clones" + cloningModel.getNumberOfClones());
                        if (datastore.getMor() != null) {
                            numberOfCopies = cloningModel.getNumberOfClones() / sharedBlocksLimit;
                        } else {
                            double clonesPerDatastore = cloningModel.getNumberOfClones() / datastore.getNumberOfDatastores();
                            numberOfCopies = clonesPerDatastore / sharedBlocksLimit;
                        }
                        totalVmSpace = virtualMachineSpace + (virtualMachineSpace * numberOfCopies);
                        _logger.debug("controller version " + controller.getModel().getVersion() + "sharedBlocksLimit" + sharedBlocksLimit + " totalvmspace " + totalVmSpace + " numberOfCopies " + numberOfCopies + " datastore.getFreeSharedSpace() " + datastore.getFreeSharedSpace());
                    }
                    // Existing NFS datastores are also checked against free shared space, before
                    // the common free-space check below.
                    if (!cloningModel.getConnectionBrokerType().equalsIgnoreCase("none") && totalVmSpace > datastore.getFreeSharedSpace() && datastore.getMor() != null) {
                        double requiredSize = totalVmSpace + overhead;
                        throw new ApiException("notEnoughSpaceForClonesError||" + requiredSize);
                    }
                } else {
                    _logger.debug("Datastore is VMFS  ");
                    int numberOfClones = 0;
                    if (datastore.getMor() != null) {
                        numberOfClones = cloningModel.getNumberOfClones();
                    } else {
                        // Integer division again: new datastore groups share the clone count
                        // evenly, dropping any remainder.
                        numberOfClones = cloningModel.getNumberOfClones() / datastore.getNumberOfDatastores();
                    }
                    // The destination is rebuilt with its parents only on this VMFS path, since
                    // only the host-version test needs it.
                    destination = (com.soltevo.kamino.data.InventoryItem) new InventoryItemToKaminoInventoryItemTransformer().transform(cloningModel.getDestination());
                    destination.setParent(transformer.getKParentInventoryItem(cloningModel.getDestination()));
                    if (areDestinationsAllVSphere(destination) && !cloningModel.getDiskFormat().equalsIgnoreCase("THICK")) {
                        totalVmSpace = virtualMachineSpace * numberOfClones;
                    } else {
                        totalVmSpace = virtualMachineSpace + (virtualMachineSpace * numberOfClones);
                    }
                }
                if (!cloningModel.getConnectionBrokerType().equalsIgnoreCase("none") && totalVmSpace > freeSpace) {
                    double requiredSize = totalVmSpace + overhead;
                    throw new ApiException("notEnoughSpaceForClonesError||" + requiredSize);
                }
            } else {
                _logger.debug("datastore is null");
            }

        }

        return true;
    }

    /**
     * Sums committed bytes over every datastore the VM uses; getDatastoreUsage must be non-null,
     * which getVirtualMachine ensures by always setting an array.
     */
    public long getCommittedBytes(com.soltevo.nvpf.api.model.virtualmachine.VirtualMachine virtualMachine) {
        long committedBytes = 0;
        for (DatastoreVmUsage usage : virtualMachine.getDatastoreUsage()) {
            committedBytes += usage.getCommittedBytes();
        }
        return committedBytes;
    }

    /**
     * Same sum, limited to usages whose datastore moref is in the given list; morefs absent from
     * the usage contribute nothing.
     */
    public long getCommittedBytes(List<String> datastoreMorefs, com.soltevo.nvpf.api.model.virtualmachine.VirtualMachine virtualMachine) {

        long committedBytes = 0;
        for (DatastoreVmUsage usage : virtualMachine.getDatastoreUsage()) {
            if (datastoreMorefs.contains(usage.getDatastoreMoref())) {
                committedBytes += usage.getCommittedBytes();
            }
        }
        return committedBytes;
    }

    /**
     * Sum of the sizes of all files as a long; an empty array gives 0.
     */
    public long getTotalFileSize(VirtualMachineFile[] vmFiles) {
        long totalFileSize = 0;

        for (VirtualMachineFile file : vmFiles) {
            totalFileSize = totalFileSize + file.getSize();
        }

        return totalFileSize;
    }

    /**
     * For SAME or THIN, the space for a group of files is the lesser of their total size and the
     * committed bytes on their datastores: 40 GB of files with 12 GB committed gives 12 GB. Any
     * other format, such as THICK, charges the full file size.
     */
    private double getFileSpace(List<VirtualMachineFile> files, CloningModel cloningModel) {

        double totalFileSize = 0;
        List<String> datastoreMorefs = new ArrayList<String>();
        for (VirtualMachineFile file : files) {
            totalFileSize += (double) file.getSize();
            // The list is filled with datastore morefs, which getCommittedBytes matches against
            // usage morefs.
            datastoreMorefs.add(file.getDatastore().getMor());
        }
        double usedFileSize = 0;
        if (cloningModel.getDiskFormat().equalsIgnoreCase("SAME") || cloningModel.getDiskFormat().equalsIgnoreCase("THIN")) {
            usedFileSize = Math.min(totalFileSize, getCommittedBytes(datastoreMorefs, cloningModel.getVirtualMachine()));
        } else {
            usedFileSize = totalFileSize;
        }
        return usedFileSize;
    }

    //Groups the virtual machine files by their datastore
    private Map<com.soltevo.nvpf.api.model.datastore.Datastore, List<VirtualMachineFile>> buildFileMap(VirtualMachineFile[] virtualMachineFiles) {
        // Keys use the Datastore's equals and hashCode, so files count as sharing a datastore only
        // when their datastore objects compare equal; the order of files within each group follows
        // the input array.
        Map<com.soltevo.nvpf.api.model.datastore.Datastore, List<VirtualMachineFile>> fileMap = new HashMap<com.soltevo.nvpf.api.model.datastore.Datastore, List<VirtualMachineFile>>();
        for (VirtualMachineFile file : virtualMachineFiles) {
            com.soltevo.nvpf.api.model.datastore.Datastore key = file.getDatastore();
            if (!fileMap.containsKey(key)) {
                fileMap.put(key, new ArrayList<VirtualMachineFile>());
            }
            fileMap.get(key).add(file);
        }
        return fileMap;
    }

    /**
     * Returns true as soon as one datastore's type text equals VMFS exactly, case included; an
     * empty set gives false.
     */
    private boolean areAnyDatastoresVmfs(Set<com.soltevo.nvpf.api.model.datastore.Datastore> datastores) {

        for (com.soltevo.nvpf.api.model.datastore.Datastore datastore : datastores) {
            if (datastore.getDatastoreType().equals(DatastoreType.VMFS.toString())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Lists candidate VMs to redeploy from a baseline after checking the Redeploy privilege on the
     * moref. Candidates are fetched twice, first by instance UUID and then by UUID, and each set
     * keeps only VMs whose datastores are all NFS and have room for their committed bytes. An
     * empty final list throws noChildrenForBaseLineError.
     */
    public List<com.soltevo.nvpf.api.model.virtualmachine.VirtualMachine> getVirtualMachinesFromBaseline(VMWareSession session, String moref, String instanceUuid, String uuid) throws ApiException {
        List<com.soltevo.nvpf.api.model.virtualmachine.VirtualMachine> virtualMachineList = null;
        _logger.info("calling getVirtualMachinesFromBaseline inside  VirtualMachineCloningService :");
        try {
            KaminoPrivilegeResult result = serverService.isUserPrivileged(session, moref, "Redeploy",
                    messages.getString("virtualMachineCloningService.unableRedeployClones"));
            // This check uses hasPrivilege, while the clone privilege checks above use getResult.
            if (!result.hasPrivilege()) {
                throw new ApiException(result.getErrorMessage());
            }
            // Anything thrown inside, including the noChildrenForBaseLineError below, is rewrapped
            // as an ApiException carrying only the original message.
            try {
                virtualMachineList = new ArrayList<com.soltevo.nvpf.api.model.virtualmachine.VirtualMachine>();
                KaminoVirtualMachineToVirtualMachineTransformer virtualMachineTransformer
                        = new KaminoVirtualMachineToVirtualMachineTransformer();
                _logger.info("VM instanceUuid  :" + instanceUuid);
                Set<com.soltevo.kamino.data.VirtualMachine> vms = serverService.getVirtualMachinesFromBaseline(session, instanceUuid);
                _logger.info("Size of Candidate VM list for baseline's instance UUID (" + instanceUuid + ")  :"
                        + vms.size());
                for (com.soltevo.kamino.data.VirtualMachine vm : vms) {
                    // The display state is set on every candidate, including those filtered out
                    // next.
                    vm.setDisplayPowerState((vm.getPowerState() == 1) ? ON : OFF);
                    if (vm.isAllDatastoresAreNFS() && hasSufficientSpace(vm)) {
                        com.soltevo.nvpf.api.model.virtualmachine.VirtualMachine virtualMachineObj = (com.soltevo.nvpf.api.model.virtualmachine.VirtualMachine) virtualMachineTransformer.transform(vm);
                        virtualMachineList.add(virtualMachineObj);
                    }
                }
                _logger.info("VM virtualMachine.getUuid()  :" + uuid);
                Set<com.soltevo.kamino.data.VirtualMachine> vmsc = serverService.getVirtualMachinesFromBaseline(session, uuid);
                _logger.info("Size of Candidate VM list using baseline's UUID (" + uuid + ") :"
                        + vmsc.size());
                for (com.soltevo.kamino.data.VirtualMachine vm : vmsc) {
                    vm.setDisplayPowerState((vm.getPowerState() == 1) ? ON : OFF);
                    if (vm.isAllDatastoresAreNFS() && hasSufficientSpace(vm)) {
                        com.soltevo.nvpf.api.model.virtualmachine.VirtualMachine virtualMachineObj = (com.soltevo.nvpf.api.model.virtualmachine.VirtualMachine) virtualMachineTransformer.transform(vm);
                        virtualMachineList.add(virtualMachineObj);
                    }
                }
                _logger.info("Final number of VMs to be redeployed :" + virtualMachineList.size());

                if (virtualMachineList.size() <= 0) {
                    throw new ApiException("vsc.cloning.noChildrenForBaseLineError");
                }
                return virtualMachineList;
            } catch (Exception ex) {
                throw new ApiException(ex.getMessage());
            }
        } catch (VSpherePrivilegeValidationException caught) {
            throw new ApiException("vsc.cloning.provisionPrivilegeError");
        }
    }

    /**
     * Checks each datastore of the VM on its own: if the bytes committed on that one datastore
     * exceed its free space, the VM is dropped with a warning. A VM with no datastores passes.
     */
    private boolean hasSufficientSpace(com.soltevo.kamino.data.VirtualMachine vm) {
        for (Datastore ds : vm.getDatastores()) {
            List<String> morefs = new ArrayList<String>();
            morefs.add(ds.getMor());
            if (vm.getCommittedBytes(morefs) > ds.getFreeSpace()) {
                _logger.warn("Removing VM (" + vm.getMoref() + ") due to insufficient space in datastore ("
                        + ds.getMor() + ") which has " + ds.getFreeSpace() + " free.");
                return false;
            }
        }
        return true;
    }

    /**
     * Builds a redeploy spec with one VmSpec per clone, keyed by VM name, so two clones with the
     * same name leave only the later one. With current settings each clone keeps its own
     * customization spec, if any, and its present power state; otherwise all clones share one
     * customization spec, or none when not applying one, and the requested power-on flag.
     */
    public void redeployClones(VMWareSession session, RedeployClones redeployClones) throws ApiException {
        _logger.info("calling redeployClones inside  VirtualMachineCloningService :");
        com.soltevo.kamino.data.spec.GuestCustomizationSpec custSpec = null;

        // The shared spec is built once and reused for every clone; it is not consulted when
        // current settings are kept.
        if (!redeployClones.isUseCurrentSettings()) {
            boolean applyCustSpec = redeployClones.isApplyCustSpec();
            if (applyCustSpec) {
                custSpec = new com.soltevo.kamino.data.spec.GuestCustomizationSpec();
                custSpec.setName(redeployClones.getGuestCustomizationSpec().getName());
                custSpec.setUseVmName(redeployClones.isUseVmName());
            }
        }

        Map<String, VmSpec> cloneSpecs = new HashMap<String, VmSpec>();
        GuestCustomizationSpecToKaminoGuestCustomizationSpec guestCustomizationSpecToKaminoGuestCustomizationSpec = new GuestCustomizationSpecToKaminoGuestCustomizationSpec();

        for (com.soltevo.nvpf.api.model.virtualmachine.VirtualMachine vm : redeployClones.getClones()) {
            VmSpec vmSpec = new VmSpec();

            _logger.info("calling vm.getMoref() : " + vm.getMoref());

            vmSpec.setVmMoref(vm.getMoref());
            _logger.info("calling redeployClones.isUseCurrentSettings() : " + redeployClones.isUseCurrentSettings());
            if (redeployClones.isUseCurrentSettings()) {
                if (vm.getGuestCustomizationSpec() != null) {
                    com.soltevo.kamino.data.spec.GuestCustomizationSpec guestCustomizationSpec = (com.soltevo.kamino.data.spec.GuestCustomizationSpec) guestCustomizationSpecToKaminoGuestCustomizationSpec.transform(vm.getGuestCustomizationSpec());
                    vmSpec.setCustSpec(guestCustomizationSpec);
                }

                // Power state 1 is treated as powered on, matching the ON mapping used for
                // display.
                vmSpec.setPowerOn(vm.getPowerState() == 1 ? true : false);
            } else {
                vmSpec.setCustSpec(custSpec);
                vmSpec.setPowerOn(redeployClones.isPowerOn());
            }
            cloneSpecs.put(vm.getName(), vmSpec);
        }
        CloneSpec cloneSpec = new CloneSpec();
        _logger.info("redeployClones.getMoref() : " + redeployClones.getMoref());
        cloneSpec.setTemplateMoref(redeployClones.getMoref());
        cloneSpec.setClones(cloneSpecs);
        // The boot rate comes from the VMs-per-minute setting of the request.
        cloneSpec.setBootsPerMinute(redeployClones.getvMsPerMinute());
        try {
            serverService.redeployClones(session, cloneSpec);
        } catch (ZapiException ex) {
            throw new ApiException(ServerServiceExceptionUtil.getMessageForException(ex));
        }
    }

    /**
     * For SAME or THIN only committed bytes across all the VM's datastores count; other formats
     * charge the full file sizes.
     */
    private double getVirtualMachineSpace(CloningModel cloningModel) {
        double vmSpace = 0;

        if (cloningModel.getDiskFormat().equalsIgnoreCase("SAME") || cloningModel.getDiskFormat().equalsIgnoreCase("THIN")) {
            vmSpace = getCommittedBytes(cloningModel.getVirtualMachine());
        } else {
            vmSpace = getTotalFileSize(cloningModel.getVirtualMachine().getVmFiles());
        }

        return vmSpace;
    }

    private double getSharedBlocksLimit(String controllerVersion) {

        double sharedBlocksLimit = 250;
        // A null controller version keeps the default of 250.
        if (controllerVersion != null) {
            String[] digits = controllerVersion.split("\\.");
            try {
                int major = Integer.valueOf(digits[0]);
                int minor = Integer.valueOf(digits[1]);
                // Versions from 8.1 on, such as "8.1", "9.0" and "9.2", reach 32000, and earlier
                // ones stay at 250. A version with no dot makes digits[1] throw
                // ArrayIndexOutOfBoundsException, which this catch does not handle. A non-numeric
                // part is swallowed and the default of 250 is kept.
                if (major > 8 || (major == 8 && minor >= 1)) {
                    sharedBlocksLimit = 32000;
                }
            } catch (NumberFormatException ex) {
            }

        }
        return sharedBlocksLimit;
    }

    /**
     * Delegates to the server; LDAP and ZAPI failures are both rethrown as ApiException with their
     * mapped message.
     */
    public List<String> getExistingViewPoolNames(VMWareSession session, String viewServerNameOrIp, String domain, String username, String password, boolean manualPoolsOnly) throws ApiException {
        try {
            return serverService.getExistingViewPoolNames(session, viewServerNameOrIp, domain, username, password, manualPoolsOnly);
        } catch (LDAPException e) {
            throw new ApiException(ServerServiceExceptionUtil.getMessageForException(e));
        } catch (ZapiException e) {
            throw new ApiException(ServerServiceExceptionUtil.getMessageForException(e));
        }
    }

    /**
     * Returns the template's files with datastores remapped to usable ones: a file whose datastore
     * name is not among the usable datastores is moved to the first usable one, and a file whose
     * name matches gets the refreshed usable object. The file objects of the fetched template are
     * changed in place.
     */
    public List<com.soltevo.kamino.data.VirtualMachineFile> getVirtualMachineFiles(
            VMWareSession session,
            String moref,
            String controllerId, com.soltevo.kamino.data.InventoryItem rootInventoryItem,
            com.soltevo.kamino.data.InventoryItem selectedInventoryItem) throws ApiException {
        List<Datastore> usableDatastores = getUsableDatastores(
                session,
                controllerId,
                rootInventoryItem,
                selectedInventoryItem);
        com.soltevo.kamino.data.VirtualMachine kaminoVirtualMachine = serverService.getTemplateInfo(session, moref, null);
        List<com.soltevo.kamino.data.VirtualMachineFile> vmFiles = kaminoVirtualMachine.getFiles();
        for (com.soltevo.kamino.data.VirtualMachineFile file : vmFiles) {
            if (!usableDatastores.isEmpty() && usableDatastores != null && !containsDatastoreName(usableDatastores, file.getDatastore().getName())) {
                file.setDatastore(usableDatastores.get(0));
            } else {
                for (Datastore datastore : usableDatastores) {
                    if (file.getDatastore().getName().equals(datastore.getName())) {
                        file.setDatastore(datastore);
                    }
                }
            }
        }
        return vmFiles;
    }

    /**
     * Exact, case-sensitive name match; an empty list gives false.
     */
    private boolean containsDatastoreName(List<Datastore> potentials, String name) {
        for (Datastore datastore : potentials) {
            if (datastore.getName().equals(name)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Collects names that new NFS datastores and volumes should avoid: every datastore name on the
     * destination hosts, deduplicated by the set, and the volume names from the controller. Either
     * array stays unset when there is nothing to report.
     */
    public CloningLimits getCloningLimitsForNFSDatastoreConfiguration(InventoryItem inventoryItem,
            String controllerID, VMWareSession session) throws ApiException {
        _logger.debug("Enter getCloningLimitsForNFSDatastoreConfiguration   ");
        ProvisioningController controller = controllerManagerInstance.getController(controllerID);
        InventoryItemToKaminoInventoryItemTransformer transformer = new InventoryItemToKaminoInventoryItemTransformer();
        com.soltevo.kamino.data.InventoryItem kDestination = (com.soltevo.kamino.data.InventoryItem) transformer.transform(inventoryItem);
        kDestination.setParent(transformer.getKParentInventoryItem(inventoryItem));

        CloningLimits resultCloningLimits = new CloningLimits();

        Set<String> existingDatastores = new HashSet<String>();
        List<Host> hosts = getDestinationHosts(kDestination);
        for (Host host : hosts) {
            for (Datastore datastore : host.getDatastores()) {
                existingDatastores.add(datastore.getName());
            }
        }
        if (existingDatastores != null && !existingDatastores.isEmpty()) {
            _logger.debug("existingDatastores size   " + existingDatastores.size());
            resultCloningLimits.setExistingDatastoreNames(existingDatastores.toArray(new String[existingDatastores.size()]));
        }

        // The controller must resolve for the id, since its fields are read here without a check.
        Map<String, List<String>> existingVolumeMap = serverService.getExistingVolumeNames(controller.getId(), controller.getUsername(), controller.getPassword(), controller.isSsl());
        // Only the first value of the map is used; the map's iteration order decides which that
        // is, and an empty map makes next throw NoSuchElementException.
        List<String> existingVolumes = existingVolumeMap.values().iterator().next();
        if (existingVolumes != null && !existingVolumes.isEmpty()) {
            _logger.debug("existingVolumes size   " + existingVolumes.size());
            resultCloningLimits.setExistingVolumeNames(existingVolumes.toArray(new String[existingVolumes.size()]));
        }
        _logger.debug("Exit getCloningLimitsForNFSDatastoreConfiguration   ");
        return resultCloningLimits;
    }
}
