/*
 * Static helpers that sit between the server and the vCenter vim25 API. They read inventory into
 * flat maps keyed by "Type:value" reference strings, turn property-collector hashtables into the
 * server's VirtualMachine data objects, and drive vCenter tasks, snapshots, power changes and
 * extension registration. Reference strings built by getMoRef are parsed back by getMo, getMe and
 * getMOR, so nearly every method trades in that one format. Long operations wait through
 * waitOnTask and report through updateTask, failTask and completeTask, with retries gated by the
 * keepGoing check of a KaminoCountDownLatch passed down each recursive call. Power changes, space
 * reclamation and alignment checks fan work out to fixed thread pools and collect it through a
 * CompletionService; the only shared state is the static logger and message bundle.
 */
package com.soltevo.kamino.server.duplicator;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.soltevo.kamino.data.DatastoreType;
import com.soltevo.kamino.data.DatastoreVmUsage;
import com.soltevo.kamino.data.GuestCustomization;
import com.soltevo.kamino.data.Host;
import com.soltevo.kamino.data.HostPowerState;
import com.soltevo.kamino.data.Initiator;
import com.soltevo.kamino.data.LoggerLogLevel;
import com.soltevo.kamino.data.ProvisioningController;
import com.soltevo.kamino.data.ProvisioningPrivilege;
import com.soltevo.kamino.data.VirtualMachineFile;
import com.soltevo.kamino.data.VirtualMachineSnapShot;
import com.soltevo.kamino.data.ZapiException;
import com.soltevo.kamino.server.ControllerManagerInstance;
import com.soltevo.kamino.server.jzapi.OnTapVersionUtil;
import com.soltevo.kamino.server.util.OnTapErrorMessageSwap;
import com.soltevo.kamino.server.util.Utils2;
import com.soltevo.nvpf.subplugin.tools.NonlocalizedMessageBuilder;
import com.soltevo.offtap.data.NtapController;
import com.soltevo.offtap.data.NtapVServer;
import com.vmware.vim25.AlreadyExists;
import com.vmware.vim25.AlreadyUpgraded;
import com.vmware.vim25.AuthMinimumAdminPermission;
import com.vmware.vim25.AuthorizationRole;
import com.vmware.vim25.CannotAccessFile;
import com.vmware.vim25.CannotAccessLocalSource;
import com.vmware.vim25.CannotCreateFile;
import com.vmware.vim25.CannotDeleteFile;
import com.vmware.vim25.CannotDisconnectHostWithFaultToleranceVm;
import com.vmware.vim25.CannotMoveFaultToleranceVm;
import com.vmware.vim25.CannotMoveHostWithFaultToleranceVm;
import com.vmware.vim25.ConcurrentAccess;
import com.vmware.vim25.CustomFieldDef;
import com.vmware.vim25.CustomFieldStringValue;
import com.vmware.vim25.CustomFieldValue;
import com.vmware.vim25.CustomizationFault;
import com.vmware.vim25.CustomizationSpec;
import com.vmware.vim25.CustomizationSpecInfo;
import com.vmware.vim25.CustomizationSysprepText;
import com.vmware.vim25.DasConfigFault;
import com.vmware.vim25.DatabaseError;
import com.vmware.vim25.DatastoreInfo;
import com.vmware.vim25.DatastoreSummary;
import com.vmware.vim25.Description;
import com.vmware.vim25.DisallowedOperationOnFailoverHost;
import com.vmware.vim25.DistributedVirtualPortgroupPortgroupType;
import com.vmware.vim25.DistributedVirtualSwitchPortConnection;
import com.vmware.vim25.DrsDisabledOnVm;
import com.vmware.vim25.DuplicateName;
import com.vmware.vim25.DvsFault;
import com.vmware.vim25.ExtendedFault;
import com.vmware.vim25.Extension;
import com.vmware.vim25.ExtensionClientInfo;
import com.vmware.vim25.ExtensionResourceInfo;
import com.vmware.vim25.ExtensionServerInfo;
import com.vmware.vim25.ExtensionTaskTypeInfo;
import com.vmware.vim25.FileAlreadyExists;
import com.vmware.vim25.FileFault;
import com.vmware.vim25.FileLocked;
import com.vmware.vim25.FileNotFound;
import com.vmware.vim25.FileNotWritable;
import com.vmware.vim25.FileTooLarge;
import com.vmware.vim25.GenericDrsFault;
import com.vmware.vim25.GuestInfo;
import com.vmware.vim25.HostCommunication;
import com.vmware.vim25.HostConfigFault;
import com.vmware.vim25.HostConnectFault;
import com.vmware.vim25.HostFibreChannelHba;
import com.vmware.vim25.HostHostBusAdapter;
import com.vmware.vim25.HostIncompatibleForRecordReplay;
import com.vmware.vim25.HostInternetScsiHba;
import com.vmware.vim25.HostPowerOpFailed;
import com.vmware.vim25.HostRuntimeInfo;
import com.vmware.vim25.HostStorageDeviceInfo;
import com.vmware.vim25.HostSystemConnectionState;
import com.vmware.vim25.HostSystemPowerState;
import com.vmware.vim25.HostVirtualNic;
import com.vmware.vim25.IncorrectFileType;
import com.vmware.vim25.InsufficientResourcesFault;
import com.vmware.vim25.InvalidAffinitySettingFault;
import com.vmware.vim25.InvalidArgument;
import com.vmware.vim25.InvalidBmcRole;
import com.vmware.vim25.InvalidCollectorVersion;
import com.vmware.vim25.InvalidDatastore;
import com.vmware.vim25.InvalidEvent;
import com.vmware.vim25.InvalidFolder;
import com.vmware.vim25.InvalidIpmiLoginInfo;
import com.vmware.vim25.InvalidIpmiMacAddress;
import com.vmware.vim25.InvalidLicense;
import com.vmware.vim25.InvalidLocale;
import com.vmware.vim25.InvalidLogin;
import com.vmware.vim25.InvalidName;
import com.vmware.vim25.InvalidPrivilege;
import com.vmware.vim25.InvalidProperty;
import com.vmware.vim25.InvalidRequest;
import com.vmware.vim25.InvalidState;
import com.vmware.vim25.KeyValue;
import com.vmware.vim25.LicenseAssignmentFailed;
import com.vmware.vim25.LicenseEntityNotFound;
import com.vmware.vim25.LicenseServerUnavailable;
import com.vmware.vim25.LimitExceeded;
import com.vmware.vim25.LocalizableMessage;
import com.vmware.vim25.LocalizedMethodFault;
import com.vmware.vim25.LogBundlingFailed;
import com.vmware.vim25.ManagedObjectNotFound;
import com.vmware.vim25.ManagedObjectReference;
import com.vmware.vim25.MethodDisabled;
import com.vmware.vim25.MigrationFault;
import com.vmware.vim25.MismatchedBundle;
import com.vmware.vim25.MissingBmcSupport;
import com.vmware.vim25.NasDatastoreInfo;
import com.vmware.vim25.NetworkCopyFault;
import com.vmware.vim25.NoClientCertificate;
import com.vmware.vim25.NoCompatibleHost;
import com.vmware.vim25.NoDiskFound;
import com.vmware.vim25.NoDiskSpace;
import com.vmware.vim25.NoSubjectName;
import com.vmware.vim25.NotEnoughLicenses;
import com.vmware.vim25.NotFound;
import com.vmware.vim25.NotImplemented;
import com.vmware.vim25.NotSupported;
import com.vmware.vim25.OptionValue;
import com.vmware.vim25.OutOfBounds;
import com.vmware.vim25.OvfFault;
import com.vmware.vim25.PatchBinariesNotFound;
import com.vmware.vim25.PatchMetadataInvalid;
import com.vmware.vim25.PatchNotApplicable;
import com.vmware.vim25.ProfileUpdateFailed;
import com.vmware.vim25.RebootRequired;
import com.vmware.vim25.RecordReplayDisabled;
import com.vmware.vim25.RemoveFailed;
import com.vmware.vim25.RequestCanceled;
import com.vmware.vim25.ResourceInUse;
import com.vmware.vim25.ResourceNotAvailable;
import com.vmware.vim25.RuntimeFault;
import com.vmware.vim25.SSPIChallenge;
import com.vmware.vim25.SecurityError;
import com.vmware.vim25.SnapshotFault;
import com.vmware.vim25.SwapDatastoreUnset;
import com.vmware.vim25.SystemError;
import com.vmware.vim25.TaskInProgress;
import com.vmware.vim25.TaskInfo;
import com.vmware.vim25.TaskInfoState;
import com.vmware.vim25.Timedout;
import com.vmware.vim25.TooManyConsecutiveOverrides;
import com.vmware.vim25.ToolsUnavailable;
import com.vmware.vim25.UnexpectedFault;
import com.vmware.vim25.UnrecognizedHost;
import com.vmware.vim25.UnsupportedVimApiVersion;
import com.vmware.vim25.UserNotFound;
import com.vmware.vim25.VAppConfigFault;
import com.vmware.vim25.VimFault;
import com.vmware.vim25.VirtualDevice;
import com.vmware.vim25.VirtualDisk;
import com.vmware.vim25.VirtualDiskFlatVer1BackingInfo;
import com.vmware.vim25.VirtualDiskFlatVer2BackingInfo;
import com.vmware.vim25.VirtualDiskRawDiskMappingVer1BackingInfo;
import com.vmware.vim25.VirtualDiskRawDiskVer2BackingInfo;
import com.vmware.vim25.VirtualDiskSparseVer1BackingInfo;
import com.vmware.vim25.VirtualDiskSparseVer2BackingInfo;
import com.vmware.vim25.VirtualEthernetCard;
import com.vmware.vim25.VirtualEthernetCardDistributedVirtualPortBackingInfo;
import com.vmware.vim25.VirtualMachineFileLayoutDiskLayout;
import com.vmware.vim25.VirtualMachinePowerState;
import com.vmware.vim25.VirtualMachineQuestionInfo;
import com.vmware.vim25.VirtualMachineSnapshotInfo;
import com.vmware.vim25.VirtualMachineSnapshotTree;
import com.vmware.vim25.VirtualMachineToolsStatus;
import com.vmware.vim25.VirtualMachineUsageOnDatastore;
import com.vmware.vim25.VmConfigFault;
import com.vmware.vim25.VmEventArgument;
import com.vmware.vim25.VmFaultToleranceIssue;
import com.vmware.vim25.VmMessageWarningEvent;
import com.vmware.vim25.VmToolsUpgradeFault;
import com.vmware.vim25.VmValidateMaxDevice;
import com.vmware.vim25.mo.ClusterComputeResource;
import com.vmware.vim25.mo.ComputeResource;
import com.vmware.vim25.mo.CustomFieldsManager;
import com.vmware.vim25.mo.CustomizationSpecManager;
import com.vmware.vim25.mo.Datacenter;
import com.vmware.vim25.mo.Datastore;
import com.vmware.vim25.mo.DistributedVirtualPortgroup;
import com.vmware.vim25.mo.ExtensionManager;
import com.vmware.vim25.mo.FileManager;
import com.vmware.vim25.mo.Folder;
import com.vmware.vim25.mo.HostStorageSystem;
import com.vmware.vim25.mo.HostSystem;
import com.vmware.vim25.mo.InventoryNavigator;
import com.vmware.vim25.mo.ManagedEntity;
import com.vmware.vim25.mo.ManagedObject;
import com.vmware.vim25.mo.OptionManager;
import com.vmware.vim25.mo.ResourcePool;
import com.vmware.vim25.mo.ServerConnection;
import com.vmware.vim25.mo.ServiceInstance;
import com.vmware.vim25.mo.Task;
import com.vmware.vim25.mo.VirtualApp;
import com.vmware.vim25.mo.VirtualMachine;
import com.vmware.vim25.mo.VirtualMachineSnapshot;
import com.vmware.vim25.mo.util.MorUtil;
import com.vmware.vim25.mo.util.PropertyCollectorUtil;

import java.net.MalformedURLException;
import java.nio.charset.Charset;
import java.rmi.RemoteException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;
import java.util.concurrent.CompletionService;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorCompletionService;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;

import org.apache.log4j.Logger;

public class VcInventory {
	static final Logger					logger										= Logger.getLogger(VcInventory.class);
	/**
	 * Bundle for user-facing exception texts. getString throws MissingResourceException when a key
	 * such as vcInventory.getMoPassedNullPointer is absent, so a missing key replaces the intended
	 * exception with that one.
	 */
	static final ResourceBundle			messages									= ResourceBundle.getBundle("com.soltevo.kamino.server.i18n.MessagesBundle");

	/**
	 * Name and description of the snapshot taken around space reclamation. punchVM spells out the
	 * same two texts as literals, so a change here must be repeated there to stay consistent.
	 */
	public static final String			RECLAIM_SNAPSHOT_NAME		= "VSCSpaceReclaimSnapshot";
	public static final String			RECLAIM_SNAPSHOT_DESC		= "This snapshot will be removed after the space reclaim process finishes.  Do not remove this snapshot while the space reclaim process is running.";

	/**
	 * Build the mini tree about all folders, datacenters, clusters, hosts,
	 * resource pools, and their hierarchical relationship from root to the
	 * specified NODE.
	 * 
	 * @param serviceInst
	 * @return
	 */
	public static HashMap<String, VcTreeItem> buildMiniTree(ServiceInstance serviceInst)
			throws InvalidProperty, RuntimeFault, RemoteException {

		// Each load below adds entries to the same map, keyed by "Type:value". A later load
		// overwrites an earlier entry with the same key, and the ResourcePool pass checks the map
		// to skip pools it already holds, so the order of these calls matters.
		Folder rootFolder = serviceInst.getRootFolder();

		HashMap<String, VcTreeItem> items = new HashMap<String, VcTreeItem>();

		// Folders carry childEntity as their kids; the root folder, the only entity with no
		// parent, becomes the top item of the tree.
		loadMiniItemsWithKids(serviceInst, rootFolder, "Folder", new String[] { "name", "parent", "childEntity" }, items);
		logger.debug("Loaded Folder");

		// TODO - remove properties we don't care about (host, resourcePool).
		loadMiniItemsNoKids(rootFolder, "Datacenter", new String[] { "name", "parent", "hostFolder" }, items);
		logger.debug("Loaded Datacenter (and datastore)");

		// Compute resources list their hosts as kids (props[2] is "host") and store their root
		// resource pool as the folder reference (props[3] is "resourcePool").
		loadMiniItemsWithKids(serviceInst, rootFolder, "ComputeResource", new String[] { "name", "parent", "host", "resourcePool" }, items);
		logger.debug("Loaded ComputeResource");

		loadMiniItemsWithKids(serviceInst, rootFolder, "ClusterComputeResource", new String[] { "name", "parent", "host", "resourcePool" }, items);
		logger.debug("Loaded ClusterComputeResource");

		// Resource pools list child pools and vApps as kids; children not yet in the map are
		// fetched and loaded recursively inside loadMiniItems.
		loadMiniItemsWithKids(serviceInst, rootFolder, "ResourcePool", new String[] { "name", "parent", "resourcePool" }, items);
		logger.debug("Loaded ResourcePool");

		// loadMiniItems reads these host properties by position, props[2] through props[11], so
		// inserting or reordering entries changes which value each index sees. A length above 8 is
		// also how it recognises this list as the host list.
		loadMiniItemsWithKids(serviceInst, rootFolder, "HostSystem", new String[] { "name", "parent", "runtime.connectionState", "runtime.inMaintenanceMode",
                "runtime.powerState", "datastore", "capability.iscsiSupported", "config.network.vnic", "capability.sanSupported",
                "configManager.storageSystem", "config.product.version", "hardware.cpuInfo.numCpuCores" }, items);
		logger.debug("Loaded HostSystem");

		return items;
	}

	/**
	 * Searches below the root folder for entities of the given type and hands them to
	 * loadMiniItems; an empty search result skips the property retrieval and adds nothing.
	 */
	private static void loadMiniItemsWithKids(ServiceInstance serviceInst, Folder rootFolder, String type, String[] props, HashMap<String, VcTreeItem> listToLoad)
			throws InvalidProperty, RuntimeFault, RemoteException {
		ManagedEntity[] mes = new InventoryNavigator(rootFolder).searchManagedEntities(type);
		if (mes.length > 0) {
			loadMiniItems(serviceInst, mes, type, props, listToLoad);
		}
	}

	/**
	 * Fetches the listed properties for all entities in one property-collector call and adds one
	 * VcTreeItem per entity, keyed by "Type:value". The shape of props chooses the branch: more
	 * than 8 entries means hosts, props[3] equal to "resourcePool" marks compute resources, and
	 * otherwise props[2] is read as the child list. Nested resource pools and vApps are loaded by
	 * recursion with the same type and props.
	 */
	private static void loadMiniItems(ServiceInstance serviceInst, ManagedEntity[] mes, String type, String[] props, HashMap<String, VcTreeItem> listToLoad)
			throws InvalidProperty, RuntimeFault, RemoteException {
		// meInfo[i] holds the properties of mes[i]; the two arrays are indexed together throughout
		// the loop.
		Hashtable[] meInfo = PropertyCollectorUtil.retrieveProperties(mes, type, props);
		for (int i = 0; i < meInfo.length; i++) {

			boolean readyState = false;
			String folderMoref = null;
			List<String> kids = new ArrayList<String>();
            List<String> datastores = new ArrayList<String>();

			// snag the folder if this is resourcePool
			if (props.length > 3 && props[3].equals("resourcePool")) {
				// For compute resources this is the root resource pool, stored as the item's
				// folder reference; the cast assumes the property was returned.
				ManagedObjectReference folder = (ManagedObjectReference) meInfo[i].get(props[3]);
				folderMoref = folder.getType() + ":" + folder.get_value();
			}
			// host capabilities (iSCSI, NFS, SAN, FCP) and state
            Boolean iscsi = false;
            // Capability flags start false and the power state unknown, so every entity that is
            // not a host is stored with these defaults.
            Boolean nfs = false;
            Boolean san = false;
            Boolean fcp = false;
            Boolean imm = false;
            Integer virtualProcessors = null;
            Host.HostVersion hostVersion = null;
            HostPowerState powerState = HostPowerState.unknown;

			// Only the host property list has more than 8 entries. For hosts the else-if
			// child-list branch below is never taken, so hosts carry datastores instead of kids.
			if (props.length > 8) {
                if (props[5].equals("datastore")) {
					// datastores
					if(meInfo[i].get(props[5]) instanceof ManagedObjectReference[]) {
                        // Each datastore the host sees is kept as a "Type:value" string and later
                        // stored in the kids slot of the host item.
                        for (ManagedObjectReference mor : (ManagedObjectReference[]) meInfo[i].get(props[5])) {
                            datastores.add(mor.getType() + ":" + mor.get_value());
                        }
                    }
                    logger.debug("working on: "+mes[i].getMOR().get_value());
                    //ready state
                    HostSystemConnectionState hcs = (HostSystemConnectionState) meInfo[i].get(props[2]);
                    // The raw config.product.version string is handed to
                    // Host.HostVersion.parseVersion as it came back from the property collector.
                    String version = (String) meInfo[i].get(props[10]);
                    hostVersion = Host.HostVersion.parseVersion(version);

                    if (meInfo[i].get(props[3]) instanceof Boolean) {
                        imm = (Boolean)meInfo[i].get(props[3]);
                    }

                    if (meInfo[i].get(props[8]) instanceof Boolean) {
                        san = (Boolean) meInfo[i].get(props[8]);
                    }

                    //check for nfs
                    if (meInfo[i].get(props[7]) instanceof HostVirtualNic[]) {
                        // Any vmkernel virtual NIC counts as NFS capability; its purpose and
                        // configuration are not examined, so a host with one vmknic of any kind
                        // reports nfs as true.
                        HostVirtualNic[] vmkVnics = (HostVirtualNic[]) meInfo[i].get(props[7]);
                        if (vmkVnics != null && vmkVnics.length > 0) {
                            nfs = true;
                        }
                    }
                    //Get the storage device information
                    if (meInfo[i].get(props[9]) instanceof ManagedObjectReference) {
                        // Costs an extra round trip per host to read its storage system. Any Fibre
                        // Channel HBA sets fcp; an iSCSI HBA sets iscsi only when it has at least
                        // one configured send target, so an adapter with no targets leaves iscsi
                        // false.
                        HostStorageSystem hss = (HostStorageSystem) VcInventory.getMo(serviceInst, (ManagedObjectReference) meInfo[i].get(props[9]));
                        if (hss != null) {
                            HostStorageDeviceInfo hostStorageDeviceInfo = hss.getStorageDeviceInfo();
                            if (hostStorageDeviceInfo != null) {
                                HostHostBusAdapter[] hhbas = hostStorageDeviceInfo.getHostBusAdapter();
                                if (hhbas != null) {
                                    for (HostHostBusAdapter hhba : hhbas) {
                                        if (hhba instanceof HostFibreChannelHba) {
                                            fcp = true;
                                        } else if (hhba instanceof HostInternetScsiHba) {
                                            HostInternetScsiHba iscsiHba = (HostInternetScsiHba) hhba;
                                            if (iscsiHba.getConfiguredSendTarget() != null && iscsiHba.getConfiguredSendTarget().length > 0) {
                                                iscsi = true;
                                            }
                                        }
                                    }
                                }
                            }
                        }

                    }

                    // readyState needs all three: not in maintenance mode, power state poweredOn
                    // or unknown, and connection state connected. A connected, powered-on host in
                    // maintenance mode is not ready, while a connected host reporting unknown
                    // power is.
                    if (meInfo[i].get(props[4]) instanceof HostSystemPowerState) {
                        HostSystemPowerState hps = (HostSystemPowerState) meInfo[i].get(props[4]);
                        if (!imm && (hps.equals(HostSystemPowerState.poweredOn)||hps.equals(HostSystemPowerState.unknown)) && hcs.equals(HostSystemConnectionState.connected)) {
                            readyState = true;
                        }
                        //powerState
                        if (HostSystemPowerState.poweredOn.equals(hps)) {
                            powerState = HostPowerState.on;
                        } else if (HostSystemPowerState.poweredOff.equals(hps)) {
                            powerState = HostPowerState.off;
                        } else if (HostSystemPowerState.standBy.equals(hps)) {
                            powerState = HostPowerState.standby;
                        }
                    }
                    //# of proc
                    if (meInfo[i].get(props[11]) instanceof Short) {
                        // numCpuCores arrives as a Short; any other type leaves virtualProcessors
                        // null.
                        Short value = (Short) meInfo[i].get(props[11]);
                        virtualProcessors = value.intValue();

                    }
                }
            }
			// kids
            else if(meInfo[i].get(props[2]) instanceof ManagedObjectReference[]) {
                // Reached only for non-host lists: child references of folders (childEntity),
                // compute resources (host) and pools (resourcePool) become kids as "Type:value"
                // strings.
                List<ManagedEntity> tinyMes = new ArrayList<ManagedEntity>();
                for (ManagedObjectReference mor : (ManagedObjectReference[]) meInfo[i].get(props[2])) {
                    kids.add(mor.getType() + ":" + mor.get_value());
                    // Only while loading ResourcePool, each child pool or vApp not yet in the map
                    // is fetched for a second pass; children already present are still listed as
                    // kids but not reloaded.
                    if(type.equals("ResourcePool") && (mor.getType().equals("VirtualApp") || mor.getType().equals("ResourcePool")) && !listToLoad.containsKey(mor.getType() + ":" + mor.get_value())) {
                        ManagedEntity vAppMe = getMe(serviceInst, mor.getType() + ":" + mor.get_value());
                        tinyMes.add(vAppMe);
                    }
                }
                if(!tinyMes.isEmpty()) {
                    ManagedEntity[] meArray = new ManagedEntity[tinyMes.size()];
                    meArray = tinyMes.toArray(meArray);
                    // The recursion reuses this type name and property list for the fetched
                    // children, so vApps are read with the ResourcePool property names; the map
                    // check above keeps each child from being loaded twice.
                    loadMiniItems(serviceInst, meArray, type, props, listToLoad);
                }
            }
			// Every entity except the root folder has a parent, which is stored as a "Type:value"
			// string.
			if (meInfo[i].get("parent") != null) {
				ManagedObjectReference parent = (ManagedObjectReference) meInfo[i].get("parent");

                // Hosts store their datastore list where other items store kids, together with the
                // capability flags, version, core count, maintenance flag and power state gathered
                // above.
                if (mes[i].getMOR().getType().equals("HostSystem")) {
                    listToLoad.put(mes[i].getMOR().getType() + ":" + mes[i].getMOR().get_value(),
                            new VcTreeItem(meInfo[i].get("name").toString(),
                                    mes[i].getMOR().getType(), mes[i].getMOR().getType() + ":" + mes[i].getMOR().get_value(),
                                    datastores,  parent.getType() + ":" + parent.get_value(), folderMoref, readyState,
                                    iscsi.booleanValue(), nfs.booleanValue(),san.booleanValue(), fcp.booleanValue(),
                                    hostVersion, virtualProcessors,imm.booleanValue(),powerState));
                } else {
                    listToLoad.put(mes[i].getMOR().getType() + ":" + mes[i].getMOR().get_value(),
                            new VcTreeItem(meInfo[i].get("name").toString(),
                                    mes[i].getMOR().getType(), mes[i].getMOR().getType() + ":" + mes[i].getMOR().get_value(),
                                    kids,  parent.getType() + ":" + parent.get_value(), folderMoref, readyState,
                                    iscsi.booleanValue(), nfs.booleanValue(),san.booleanValue(), fcp.booleanValue(),
                                    hostVersion, virtualProcessors,imm.booleanValue(),powerState));
                }
			} else {
				// The root folder takes its display name from the vCenter setting
				// VirtualCenter.InstanceName when the server returns it, and gets ROOT as its
				// parent marker.
				OptionManager om = serviceInst.getOptionManager();
				OptionValue ov = (OptionValue) om.getPropertyByPath("setting[\"VirtualCenter.InstanceName\"]");
				// With the setting present the item is named after the instance and typed
				// vCenterServer; without it the item is named "Hosts & Clusters" and typed Folder.
				String treeItemName = (ov != null ? (String) ov.getValue() : "Hosts & Clusters");
				String treeItemType = (ov != null ? "vCenterServer" : "Folder");
				listToLoad.put(mes[i].getMOR().getType() + ":" + mes[i].getMOR().get_value(), new VcTreeItem(treeItemName, treeItemType, mes[i].getMOR().getType()
						+ ":" + mes[i].getMOR().get_value(), kids, "ROOT", folderMoref));
			}
		}
	}

	/**
	 * Loads entities without child lists, here datacenters. For each one it first adds every
	 * datastore of the datacenter as its own item, then adds the datacenter itself with null kids,
	 * its parent and props[2] (hostFolder) as its folder reference.
	 */
	private static void loadMiniItemsNoKids(Folder rootFolder, String type, String[] props, HashMap<String, VcTreeItem> listToLoad) throws InvalidProperty,
			RuntimeFault, RemoteException {
		ManagedEntity[] mes = new InventoryNavigator(rootFolder).searchManagedEntities(type);
		Hashtable[] meInfo = PropertyCollectorUtil.retrieveProperties(mes, type, props);

		for (int i = 0; i < meInfo.length; i++) {
			ManagedObjectReference parent = (ManagedObjectReference) meInfo[i].get("parent");
			ManagedObjectReference folder = null;
			if (props[2].equals("hostFolder")) {
				// Reads each datastore's info and summary separately, two extra calls per
				// datastore; a datastore visible from several datacenters is put again under the
				// same key.
				for (Datastore ds : ((Datacenter) mes.clone()[i]).getDatastores()) {
					DatastoreInfo info = ds.getInfo();
					DatastoreSummary summary = ds.getSummary();
					ManagedObjectReference mor = ds.getMOR();
					// NFS is decided by the info type alone: NasDatastoreInfo means NFS, any other
					// info type is stored as not NFS.
					boolean nfs = (info instanceof NasDatastoreInfo);
					String moref = getMoRef(mor);
					listToLoad.put(moref, new VcTreeItem(info.getName(), mor.getType(), moref, nfs, summary.getUrl(), summary.isAccessible()));
				}

			}
			// props[2] is read for every entity and cast to a reference, so it must name a
			// reference-valued property or the cast throws ClassCastException.
			folder = (ManagedObjectReference) meInfo[i].get(props[2]);
			listToLoad.put(mes[i].getMOR().getType() + ":" + mes[i].getMOR().get_value(), new VcTreeItem(meInfo[i].get("name").toString(), mes[i].getMOR().getType(),
					mes[i].getMOR().getType() + ":" + mes[i].getMOR().get_value(), null, parent.getType() + ":" + parent.get_value(), folder.getType() + ":" + folder.get_value()));
		}
	}

	/**
	 * FOR DEBUGGING
	 */
	public static void logNamedMors(Folder rootFolder, String name) {
		// Debug helper: the parameter is used as an entity type in the search filter, defaulting
		// to VirtualMachine, and every entity of that type below rootFolder is logged as name and
		// reference. Errors are logged, never thrown.
		logger.debug("Enter logNamedMors");
		if (name == null) {
			name = "VirtualMachine";
		}
		logger.debug("Name, MOR.type, MOR.value");

		try {
			for (com.vmware.vim25.mo.ManagedEntity me : new InventoryNavigator(rootFolder).searchManagedEntities(new String[][] { { name, "name" } }, true)) {
				logger.debug(me.getName() + " - " + me.getMOR().getType() + ":" + me.getMOR().get_value());
			}
		} catch (Exception e) {
			logger.debug("Exception: ", e);
		}
	}
    /**
	 * Returns all the vm names in a tree where this datacenter fits.
	 * 
	 * @return set of names.
	 * @throws RemoteException
	 * @throws RuntimeFault
	 * @throws InvalidProperty
	 */
	public static List<String> getVmNames(ServiceInstance serviceInst, String datacenterMoref) throws InvalidProperty, RuntimeFault, RemoteException {
		// Resolves the datacenter reference and lists VM names under its VM folder only; VMs in
		// other datacenters are not included.
		Datacenter datacenter = (Datacenter) getMo(serviceInst, datacenterMoref);
		return getVmNames(datacenter.getVmFolder());
	}

	/**
	 * Returns all the vm names in this datacenter.
	 * 
	 * @param datacenter
	 * @return
	 * @throws RemoteException
	 * @throws RuntimeFault
	 * @throws InvalidProperty
	 */
	static List<String> getVmNames(Datacenter datacenter) throws InvalidProperty, RuntimeFault, RemoteException {
		return getVmNames(datacenter.getVmFolder());
	}

	/**
	 * Returns all the vm names in this tree from rootFolder.
	 * 
	 * @param rootFolder
	 * @return
	 * @throws RemoteException
	 * @throws RuntimeFault
	 * @throws InvalidProperty
	 */
	public static List<String> getVmNames(Folder rootFolder) throws InvalidProperty, RuntimeFault, RemoteException {
		logger.debug("Enter getVmNames");
		List<String> sendNames = new ArrayList<String>();
		// The search is recursive below the folder; names come back in search order and duplicates
		// are kept as returned.
		ManagedEntity[] vms = new InventoryNavigator(rootFolder).searchManagedEntities("VirtualMachine");
		Hashtable<String, String>[] names = PropertyCollectorUtil.retrieveProperties(vms, "VirtualMachine", new String[] { "name" });
		for (Hashtable<String, String> ht : names) {
			sendNames.add(ht.get("name"));
		}

		return sendNames;
	}

	/**
	 * Returns the customization specs that exist in vCenter.
	 * @param custSpecMgr
	 * @return
	 */
	public static List<GuestCustomization> getCustSpecNames(CustomizationSpecManager custSpecMgr) {
		// Fetches each spec's full definition by name, one call per spec, to learn its identity
		// type. A spec whose definition can't be fetched is logged and left out, and a null spec
		// list from the manager yields an empty list.
		logger.debug("Enter getCustSpecNames");
		List<GuestCustomization> gc = Lists.newArrayList();
		if (custSpecMgr.getInfo() != null) {
			for (CustomizationSpecInfo spec : custSpecMgr.getInfo()) {
				CustomizationSpec custSpec = null;
				try {
					custSpec = custSpecMgr.getCustomizationSpec(spec.getName()).getSpec();
				} catch (RemoteException e) {
					logger.error("getCustSpecNames : Error getting " + spec.getName() + " type. " + getRemoteException(e));
				}
				if(custSpec != null){
					// Only a sysprep-text identity marks the entry true; every other identity type
					// is false.
					if (custSpec.getIdentity() instanceof CustomizationSysprepText) {
						gc.add(new GuestCustomization(spec.getName(), true));
					} else {
						gc.add(new GuestCustomization(spec.getName(), false));
					}
				}
			}
		}
		return gc;
	}
	
	/**
	 * Returns the configuration path vmdk datastore path name for a given VM.
	 * 
	 * @param vm
	 * @return
	 */
	public static Map<Integer, String> getFilePaths(ServiceInstance serviceInst, VirtualMachine vm) {
		// Maps device keys to disk file paths, plus the VM's configuration file path under
		// VmdkFile.CONFIG. Both properties come from one call; if it fails the error is logged and
		// an empty map is returned.
		Map<Integer, String> files = new HashMap<Integer, String>();
		Hashtable props = null;
		try {
			props = vm.getPropertiesByPaths(new String[] { "config.files.vmPathName", "config.hardware.device" });
		} catch (InvalidProperty e) {
			logger.error("InvalidProperty: Unable to get information for " + vm.getName(), e);
		} catch (com.vmware.vim25.RuntimeFault e) {
			logger.error("RuntimeFault: Unable to get information for " + vm.getName(), e);
		} catch (RemoteException e) {
			logger.error("RemoteException: Unable to get information for " + vm.getName(), e);
		}

		if (props != null) {
			// The configuration path is stored first and disk keys come from device keys, so this
			// entry survives only while VmdkFile.CONFIG differs from every disk's device key.
			files.put(VmdkFile.CONFIG, props.get("config.files.vmPathName").toString());
			
			for (VirtualDevice vd : (VirtualDevice[]) props
					.get("config.hardware.device")) {
				if (vd instanceof VirtualDisk) {
					Integer diskId = vd.getKey();
					String fileName = null;
					VirtualDisk vDisk = (VirtualDisk) vd;
					// Only flat and sparse backings of versions 1 and 2 are recognised; raw disk
					// mappings and other backings are logged and left out of the map.
					if (vDisk.getBacking() instanceof VirtualDiskFlatVer2BackingInfo) {
						VirtualDiskFlatVer2BackingInfo x = (VirtualDiskFlatVer2BackingInfo) vDisk.getBacking();
						fileName = x.getFileName();
					} else if (vDisk.getBacking() instanceof VirtualDiskSparseVer2BackingInfo) {
						VirtualDiskSparseVer2BackingInfo x = (VirtualDiskSparseVer2BackingInfo) vDisk.getBacking();
						fileName = x.getFileName();
					} else if (vDisk.getBacking() instanceof VirtualDiskFlatVer1BackingInfo) {
						VirtualDiskFlatVer1BackingInfo x = (VirtualDiskFlatVer1BackingInfo) vDisk.getBacking();
						fileName = x.getFileName();
					} else if (vDisk.getBacking() instanceof VirtualDiskSparseVer1BackingInfo) {
						VirtualDiskSparseVer1BackingInfo x = (VirtualDiskSparseVer1BackingInfo) vDisk.getBacking();
						fileName = x.getFileName();
					} else {
						logger.warn(vm.getName() + " as an unsupported backing: " + vDisk.getBacking().getClass().getName());
					}
					
					if (fileName != null) {
						files.put(diskId, fileName);
					}
				}
			}
		}
		return files;
	}
	
	/**
	 * Reads a VM or snapshot, given by reference string or UUID, into a new data object through
	 * updateTemplateInfo.
	 */
	public static com.soltevo.kamino.data.VirtualMachine getTemplateInfo(ServiceInstance serviceInst, String morefOrUUId) 
		throws InvalidProperty, RuntimeFault, RemoteException {
		return updateTemplateInfo(serviceInst, morefOrUUId, null);
	}
	
	    /**
	     * Updates the template information.
	     * @param serviceInst
	     * @param morefOrUUId
	     * @param vmData
	     * @return
	     * @throws InvalidProperty
	     * @throws RuntimeFault
	     * @throws RemoteException
	     */
		public static com.soltevo.kamino.data.VirtualMachine updateTemplateInfo(ServiceInstance serviceInst, String morefOrUUId, com.soltevo.kamino.data.VirtualMachine vmData) 
				throws InvalidProperty, RuntimeFault, RemoteException {
			// Resolves morefOrUUId to a reference, builds the reverse custom-field map and reads
			// the properties into a data object through getVm. Returns null when a UUID matches no
			// VM and throws IllegalStateException when a reference can't be read. vmData is kept
			// only for snapshots; for a plain VM a fresh object replaces it.
			logger.debug("Enter updateTemplateInfo with " + morefOrUUId);
			String templateMoref = null;
			
			//We were passed a valid moref
			if (morefOrUUId.startsWith("VirtualMachine") ) {
				// Any value starting with VirtualMachine is taken as a reference, and that prefix
				// also covers VirtualMachineSnapshot references.
				templateMoref = morefOrUUId;
				//if this is a snapshot, we don't need to worry about searching
				if (!templateMoref.startsWith("VirtualMachineSnapshot")) {
					//check to make sure this is a real moref and not just look alike
					com.vmware.vim25.mo.ManagedEntity me = getMe(serviceInst, templateMoref);
					// Reading the name forces a round trip to the server, which is what checks
					// that the reference names a real VM; any failure becomes
					// IllegalStateException.
					try {
						me.getName();
					} catch (Exception re) {
						logger.error("updateTemplateInfo: unable to find object matching Virtual Machine " + templateMoref, re);
						throw new IllegalStateException("updateTemplateInfo: unable to find object matching Virtual Machine " + templateMoref);
					}
				}
			} else {
				// We were passed a uuid so we'll have to go find this one.
				logger.debug("updateTemplateInfo : looking up uuid " + morefOrUUId);
				// A UUID needs a scan of every VM below the root folder. For each VM the instance
				// UUID is compared before config.uuid, and the first VM matching either one ends
				// the scan; a VM lacking config.uuid only logs an error.
				com.vmware.vim25.mo.ManagedEntity[] mes = new InventoryNavigator(serviceInst.getRootFolder()).searchManagedEntities("VirtualMachine");
				Hashtable[] meInfo = PropertyCollectorUtil.retrieveProperties(mes, "VirtualMachine", new String[] { "config.instanceUuid", "config.uuid" });
				for (int i = 0; i < meInfo.length; i++) {
					if (meInfo[i].containsKey("config.instanceUuid")) {
						if (meInfo[i].get("config.instanceUuid") instanceof String) {
							if (morefOrUUId.equals((String) meInfo[i].get("config.instanceUuid"))) {
								logger.debug("updateTemplateInfo: found " + morefOrUUId + " - " + mes[i].getName());
								templateMoref = mes[i].getMOR().getType() + ":" + mes[i].getMOR().get_value();
								break;
							} else {
								logger.trace("updateTemplateInfo: looking for " + morefOrUUId + " found " + meInfo[i].get("config.instanceUuid"));
							}
						} else 
						{
							logger.error("updateTemplateInfo: config.instanceUuid was not of class String." + meInfo[i].get("config.instanceUuid"));
						}					
					} 
					if(meInfo[i].containsKey("config.uuid"))
					 {
						if(meInfo[i].get("config.uuid") instanceof String){
						 if (morefOrUUId.equals((String) meInfo[i].get("config.uuid"))) {
							logger.debug("updateTemplateInfo: found " + morefOrUUId + " - " + mes[i].getName());
							templateMoref = mes[i].getMOR().getType() + ":" + mes[i].getMOR().get_value();
							break;
						 } else {
							logger.trace("updateTemplateInfo: looking for " + morefOrUUId + " found " + meInfo[i].get("config.uuid"));
						}
						} else {
							logger.error("updateTemplateInfo: config.uuid was not of class String."+meInfo[i].get("config.uuid"));
						}
					} else {
						logger.error("updateTemplateInfo: config.uuid was not returned.");
					}	
				}
			}
			
			//Checking Templatemoref need to be done before cust spec field.
			if (templateMoref == null) {
				// Returning here, before getCustFieldMap, avoids that call's side effect of
				// creating missing custom field definitions on the server when there is nothing to
				// read.
				return null;
			}
			// getCustFieldMap maps field name to key while getVm needs key to name, so the map is
			// inverted. Names still at -1 share that key, and the last one inverted keeps it.
			Map<String, Integer> custFields = getCustFieldMap(serviceInst.getCustomFieldsManager());
			Map<Integer, String> custFieldsR = Maps.newHashMap();
			for(String name :custFields.keySet()){
				custFieldsR.put(custFields.get(name), name);
			}
			
			Hashtable props = null;
			if (templateMoref.startsWith("VirtualMachineSnapshot")) {
				logger.debug("getTemplateInfo is dealing with a Snapshot");
				// A snapshot's configuration is read through the snapshot object. Only memory,
				// devices, configuration path and hardware version are requested, so the result
				// lacks name, UUIDs, power state and datastores.
				VirtualMachineSnapshot vmSnapshot = (VirtualMachineSnapshot) getMo(serviceInst, templateMoref);
				try {
					props = vmSnapshot.getPropertiesByPaths(new String[] {"config.hardware.memoryMB", "config.hardware.device",  "config.files.vmPathName", "config.version" } );
				} catch (Exception re) {
					logger.error("updateTemplateInfo: unable to find object matching Virtual Machine Snapshot " + templateMoref, re);
					throw new IllegalStateException("updateTemplateInfo: unable to find object matching Virtual Machine Snapshot " + templateMoref);
				}
			} else {
				logger.debug("getTemplateInfo is dealing with a VirtualMachine");
				// For a VM a new data object is always created, discarding any vmData passed in,
				// and its moref is set from the resolved reference.
				vmData = new com.soltevo.kamino.data.VirtualMachine();
				vmData.setMoref(templateMoref);
				VirtualMachine vm = (VirtualMachine) VcInventory.getMo(serviceInst, templateMoref);
				// This list feeds getVm; a property left out here simply leaves the matching field
				// unset there.
				props = vm.getPropertiesByPaths(new String[] { "config.name", "config.uuid", "config.instanceUuid", "config.hardware.memoryMB", 
						"config.hardware.device", "config.template", "runtime.powerState", "runtime.connectionState", 
						"runtime.host", "config.files.vmPathName", 
						"snapshot", "datastore", "config.version", "capability.snapshotConfigSupported", "value", 
						"storage.perDatastoreUsage", "guest.toolsStatus"});
			}

			// No UUID and no spec cache are passed, so getVm applies no source filter and never
			// attaches a customization spec to the result.
			return getVm(serviceInst, props, custFieldsR, vmData);
		}

	
	public static List<com.soltevo.kamino.data.VirtualMachine> getVmInfo(ServiceInstance serviceInst, List<String> vmUUIds) 
		throws InvalidProperty, RuntimeFault, RemoteException {
		List<com.soltevo.kamino.data.VirtualMachine> returnme = new ArrayList<com.soltevo.kamino.data.VirtualMachine>();
		
		// Each ID goes through getTemplateInfo on its own, so every UUID may trigger a full VM
		// scan. Failures are logged and skipped, nulls are dropped, and the result keeps the input
		// order of the rest.
		for(String vmUUId : vmUUIds) {
            try {
                com.soltevo.kamino.data.VirtualMachine newVM = getTemplateInfo(serviceInst, vmUUId);
                if (newVM != null) {
                    returnme.add(newVM);
                }
            } catch (Exception ex) {
                logger.error("Failed to get VM info for uuid: " + vmUUId, ex);
            }
        }
		
		return returnme;
	}
	
	/**
	 * Returns every VM whose source custom field, under the current or the old name, equals uUId,
	 * read from one property-collector call over all VMs. The property list is narrower than
	 * updateTemplateInfo's, so UUIDs, memory, template flag and snapshot data are not filled in.
	 */
	public static List<com.soltevo.kamino.data.VirtualMachine> getVmInfo(ServiceInstance serviceInst, String uUId) 
			throws InvalidProperty, RuntimeFault, RemoteException {
		List<com.soltevo.kamino.data.VirtualMachine> returnme = Lists.newArrayList();
		Map<String, Integer> custFields = getCustFieldMap(serviceInst.getCustomFieldsManager());
		Map<Integer, String> custFieldsR = Maps.newHashMap();
		for(String name :custFields.keySet()){
			custFieldsR.put(custFields.get(name), name);
		}
		
		com.vmware.vim25.mo.ManagedEntity[] mes = new InventoryNavigator(serviceInst.getRootFolder()).searchManagedEntities("VirtualMachine");
		Hashtable[] meInfo = PropertyCollectorUtil.retrieveProperties(mes, "VirtualMachine", new String[] { 
				"config.name", "config.hardware.device", "storage.perDatastoreUsage", "runtime.powerState", 
				"runtime.connectionState", "config.version", "datastore", "guest.hostName", "summary.vm", "value"} );
		CustomizationSpecManager custMgr = serviceInst.getCustomizationSpecManager();
		// The spec cache lives only for this call and is shared by all VMs, so each customization
		// spec name is checked against vCenter at most once per call.
		Map<String, Boolean> custCache = new HashMap<String, Boolean>();
		for (int i = 0; i < meInfo.length; i++) {
			com.soltevo.kamino.data.VirtualMachine newVM = getVm(serviceInst, meInfo[i], custFieldsR, uUId, custMgr, custCache);
			if(newVM!=null){
				returnme.add(newVM);
			}
		}
		
		return returnme;
	}
	    /**
	     * Converts a hash table into a virtual machine.
	     * @param props
	     * @param custFieldsR
	     * @param vm
	     * @return
	     */
		private static com.soltevo.kamino.data.VirtualMachine getVm(ServiceInstance serviceInst, Hashtable props, Map<Integer, String> custFieldsR, com.soltevo.kamino.data.VirtualMachine vm){
			return getVm(serviceInst, props, custFieldsR, vm, null, null, null);
		}
	    /**
	     * Converts a hash table into a virtual machine.  Looks for ones that match UUId.
	     * @param props
	     * @param custFieldsR
	     * @param vmUUId
	     * @return null or a VM
	     */
		private static com.soltevo.kamino.data.VirtualMachine getVm(ServiceInstance serviceInst, Hashtable props, Map<Integer, String> custFieldsR, String vmUUId, CustomizationSpecManager custMgr, Map<String, Boolean> custCache){
			return getVm(serviceInst, props, custFieldsR, null, vmUUId, custMgr, custCache);
		}
	
		/**
		 * Converts a hash table into a virtual machine.  Will look for UUId
		 * @param serviceInst
		 * @param props
		 * @param custFieldsR
		 * @param vm
		 * @param vmUUId
		 * @return
		 */
		private static com.soltevo.kamino.data.VirtualMachine getVm(ServiceInstance serviceInst ,Hashtable props, Map<Integer, String> custFieldsR, com.soltevo.kamino.data.VirtualMachine vm, String vmUUId, CustomizationSpecManager custMgr, Map<String, Boolean> custCache ){
			// fall back to the service instance's customization spec manager
			if(custMgr==null){
				custMgr = serviceInst.getCustomizationSpecManager();
			}
			// Fills returnMe from props in a fixed order: custom fields, the UUID filter, identity
			// and state, datastores, files, snapshots, devices and ports. Fields whose property is
			// absent are left untouched, so a passed-in vm keeps its earlier values for them.
			// Returns null if props is null, or if a UUID filter is given and no source field
			// matches it.
			com.soltevo.kamino.data.VirtualMachine returnMe = null;
			if(vm != null){
				returnMe = vm;
			} else {
				returnMe = new com.soltevo.kamino.data.VirtualMachine();
			}
			if (props != null) {
				boolean match = false;
				// Custom values are matched by key through custFieldsR. Both the current and the
				// old field name are accepted for each of the four fields, and values of any other
				// field are ignored.
				if (props.containsKey("value")) {
					if (props.get("value") == null) {
						logger.trace("getVm: Custom Field was null.");
					}else if (props.get("value") instanceof com.vmware.vim25.CustomFieldValue[]) {
						for (com.vmware.vim25.CustomFieldValue custField : (CustomFieldValue[]) props.get("value")) {
							if (custFieldsR
									.containsKey(custField.getKey())) {
								if (custFieldsR
										.get(custField.getKey())
										.equals(VmCloner.CUST_SOURCE) || custFieldsR.get(custField.getKey()).equals(VmCloner.OLD_CUST_SOURCE)) {
									// The source value must equal the UUID exactly to count as a
									// match; it is recorded as the source moref whether or not it
									// matched.
									if (vmUUId != null) {
										// If it's custSource make sure it matches the uuid we're looking for.  If not, skip out.
										String source = ((CustomFieldStringValue) custField).getValue();
										if (vmUUId.equals(source)) {
											match = true;
										}
									}
									returnMe.setSourceMoref(((CustomFieldStringValue) custField).getValue());
									// Get group
								} else if (custFieldsR
										.get(custField.getKey())
										.equals(VmCloner.CUST_GROUP) || custFieldsR.get(custField.getKey()).equals(VmCloner.OLD_CUST_GROUP)) {
									returnMe.setGUid(((CustomFieldStringValue) custField).getValue());
								} else if (custFieldsR.get(custField.getKey())
										.equals(VmCloner.CUST_CUST_SPEC) || custFieldsR.get(custField.getKey()).equals(VmCloner.OLD_CUST_CUST_SPEC)) {
									String custSpec = ((CustomFieldStringValue) custField).getValue();
									if(custSpec!=null){
										GuestCustomization gc = new GuestCustomization();
										logger.debug("getVm: working with "+custSpec);
										// A spec value ending in the VM-name tag is split on that
										// tag and its first part kept as the spec name, with
										// useVmName set; for "Spec1" followed by the tag, the name
										// becomes "Spec1".
										if(custSpec.endsWith(VmCloner.CUST_CUST_VMNAME_TAG)){
											String temp[] = custSpec.split(VmCloner.CUST_CUST_VMNAME_TAG);
											custSpec = temp[0];
											logger.debug("getVm: now working with "+custSpec);
											gc.setUseVmName(true);
										}
										gc.setName(custSpec);
										// The spec is attached only when a cache was passed and
										// vCenter confirms the name, either from the cache or from
										// a fresh check allowed three attempts. Both answers, true
										// and false, are cached; without a cache the spec is never
										// attached.
										if (custCache != null) {
											if (custCache.containsKey(custSpec)) {
												if (custCache.get(custSpec)) {
													returnMe.setCustSpec(gc);
												} else {
													logger.debug(custSpec + " is no longer a valid customization spec.");
												}
											} else {  //not in the cache, do the work
												if(doesCustSpecExist(custMgr, custSpec, new KaminoCountDownLatch(3))){
													custCache.put(custSpec, true);
													returnMe.setCustSpec(gc);
												} else {
													custCache.put(custSpec, false);
												}
											}
										}// else caching not requested, do nothing
									}
								} else if (custFieldsR.get(custField.getKey())
										.equals(VmCloner.CUST_DEPLOY) || custFieldsR.get(custField.getKey()).equals(VmCloner.OLD_CUST_DEPLOY)) {
									returnMe.setLastDeployedDate(((CustomFieldStringValue) custField).getValue());
								} // else any other field is not ours.
							}
						}
					}
				}
				//if looking for UUId and we didn't match, bail out
				if(vmUUId != null && !match){
					return null;
				}
				// Stays at Integer.MAX_VALUE unless a network card sits on an early-binding
				// distributed port group; then it becomes the fewest free ports found among such
				// groups.
				Integer maxPort = Integer.MAX_VALUE; 

				List<VirtualMachineFile> files = new ArrayList<VirtualMachineFile>();
				Map<String, com.soltevo.kamino.data.Datastore> vmDatastores = new HashMap<String, com.soltevo.kamino.data.Datastore>();
				if (props.containsKey("config.name")) {
					returnMe.setName(props.get("config.name").toString());
				}
				if (props.containsKey("guest.hostName")) {
					returnMe.setGuestHostname(props.get("guest.hostName").toString());
				}
				// Tools count as running for every status except not installed and not running, so
				// an old or outdated tools version still counts as running; an absent status
				// leaves the field untouched.
				if (props.containsKey("guest.toolsStatus")&&(props.get("guest.toolsStatus") instanceof VirtualMachineToolsStatus)) {
					VirtualMachineToolsStatus toolsStatus = (VirtualMachineToolsStatus) props.get("guest.toolsStatus");
					if(VirtualMachineToolsStatus.toolsNotInstalled.equals(toolsStatus)||VirtualMachineToolsStatus.toolsNotRunning.equals(toolsStatus)){
						returnMe.setGuestToolsRunning(false);
					} else {
						returnMe.setGuestToolsRunning(true);
					}
				}
				// summary.vm is requested only by getVmInfo(ServiceInstance, String), where it
				// supplies the moref because that path has no resolved reference of its own.
				if (props.containsKey("summary.vm")&&props.get("summary.vm") != null && props.get("summary.vm") instanceof ManagedObjectReference) {
					ManagedObjectReference mor = (ManagedObjectReference)props.get("summary.vm");
					returnMe.setMoref(mor.getType()+":"+mor.get_value());
				}
				if (props.containsKey("config.uuid")) {
					returnMe.setUUid(props.get("config.uuid").toString());
				}
				if (props.containsKey("config.instanceUuid")) {
					returnMe.setInstanceUuid(props.get("config.instanceUuid").toString());
				}
				// Only the exact state poweredOff maps to 0; poweredOn and suspended both map to
				// 1.
				if (props.containsKey("runtime.powerState")) {
					int power = 0;
					if (props.containsKey("runtime.powerState")) {
						if (props.get("runtime.powerState").toString().equals("poweredOff")) {
							power = 0;
						} else {
							power = 1;
						}
						returnMe.setPower(power);
					}
				}

				if (props.containsKey("runtime.connectionState")) {
					returnMe.setConnectionState(props.get("runtime.connectionState").toString());
				}
				
				if (props.containsKey("config.version")) {
					String hardwareVersion = props.get("config.version").toString();
					// An unrecognized version string is logged and stored as null rather than
					// rejected.
					com.soltevo.kamino.data.VirtualMachine.HardwareVersion version = com.soltevo.kamino.data.VirtualMachine.HardwareVersion.fromString(hardwareVersion);
					if (version == null) {
						logger.debug("Received an unrecognized hardware version: " + hardwareVersion);
					}
					
					returnMe.setHardwareVersion(version);
				}


				if (props.containsKey("config.hardware.memoryMB")) {
					returnMe.setMem(Integer.valueOf(props.get("config.hardware.memoryMB").toString()));
				}

				//DATASTORES
				try {
					// Each datastore is built through DatastoreUtil with vmDatastores, the same
					// map passed for the file entries below. Any exception is logged and ends only
					// this datastore step.
					if (props.containsKey("datastore")&&props.get("datastore") != null && props.get("datastore") instanceof ManagedObjectReference[]) {
						List<com.soltevo.kamino.data.Datastore> datastores = Lists.newArrayList();
						boolean allNFS = true;
						for(ManagedObjectReference mor : (ManagedObjectReference[]) props.get("datastore")){
							com.soltevo.kamino.data.Datastore thisDs = DatastoreUtil.buildDatastore(serviceInst, mor, vmDatastores);
							if (!thisDs.getDatastoreType().equals(DatastoreType.NFS)) {
								allNFS = false;
							}
							datastores.add(thisDs);
							logger.debug("The vm datastore "+thisDs.getName()+" moref is "+ mor.getType() + ":" + mor.get_value());
						}
						// The flag is only ever set to true, so a VM with any non-NFS datastore
						// leaves the field at whatever it held; an empty datastore array counts as
						// all NFS.
						if (allNFS) {
							returnMe.setAllDatastoresAreNFS(allNFS);
						}
						returnMe.setDatastores(datastores);
					}
				} catch (Exception e) {
					logger.error("Error gathering datstore info.", e);
				}

				if (props.containsKey("config.files.vmPathName")) {
					String vmxFileName = props.get("config.files.vmPathName").toString();
					// The configuration file entry gets a fixed size of 4096 bytes, and its
					// datastore is derived from the path string rather than from a reference.
					VirtualMachineFile vmx = new VirtualMachineFile(props.get("config.files.vmPathName").toString(),4096L);
					vmx.setDatastore(DatastoreUtil.buildDatastore(serviceInst, vmxFileName, vmDatastores));
					files.add(vmx);
				}


				// Each usage entry carries the committed, uncommitted and unshared byte counts for
				// one datastore reference.
				if (props.containsKey("storage.perDatastoreUsage")) {
					List<DatastoreVmUsage> datastoreUsage = new ArrayList<DatastoreVmUsage>();
					if (props.get("storage.perDatastoreUsage") instanceof VirtualMachineUsageOnDatastore[]) {
						for (VirtualMachineUsageOnDatastore vmuod : (VirtualMachineUsageOnDatastore[]) props.get("storage.perDatastoreUsage")) {
							datastoreUsage.add(new DatastoreVmUsage(
									vmuod.getDatastore().getType() + ":" + vmuod.getDatastore().getVal(), vmuod.getCommitted(), vmuod.getUncommitted(), vmuod.getUnshared()));
						}
						returnMe.setDatastoreUsage(datastoreUsage);
					}
				}

				if (props.containsKey("snapshot")) {
					if (props.get("snapshot") == null) {
						returnMe.setHasSnapshot(false);
					} else {
						returnMe.setHasSnapshot(true);
						// The snapshot tree is listed only when the VM supports snapshot
						// configuration, its host is known and that host reports
						// cloneFromSnapshotSupported; otherwise hasSnapshot is true but the list
						// is left unset.
						if (props.get("capability.snapshotConfigSupported") != null && (Boolean) props.get("capability.snapshotConfigSupported") && props.get("runtime.host") != null) {
							// Should we attempt to get snapshots?
							Boolean hostSupportsSnapshots = false;
							try {
								// The host is read with its own call to learn
								// cloneFromSnapshotSupported; a failure or a non-Boolean value
								// keeps hostSupportsSnapshots false.
								HostSystem hs = (HostSystem) MorUtil.createExactManagedObject(serviceInst.getServerConnection(), (ManagedObjectReference) props.get("runtime.host"));
								Hashtable hostProps = null;
								hostProps = hs.getPropertiesByPaths(new String[] { "name", "capability.cloneFromSnapshotSupported" });

								if (hostProps.get("capability.cloneFromSnapshotSupported") instanceof Boolean) {
									hostSupportsSnapshots = (Boolean) hostProps.get("capability.cloneFromSnapshotSupported");
									logger.debug(hostProps.get("name") + " capability.cloneFromSnapshotSupported is " + hostSupportsSnapshots);
								}
							} catch (Exception x) {
								logger.error("Unable to get host info for VM.", x);
							}
							if (hostSupportsSnapshots && props.get("snapshot") instanceof VirtualMachineSnapshotInfo) {
								VirtualMachineSnapshotInfo vmSnapInfo = (VirtualMachineSnapshotInfo) props.get("snapshot");
								List<VirtualMachineSnapShot> vmSnapList = Lists.newArrayList();
								// Top-level snapshots start with a null parent; buildVmSnapList
								// adds children before their parents.
								buildVmSnapList(null, vmSnapInfo.getRootSnapshotList(), vmSnapList);
								returnMe.setSnapshots(vmSnapList);
							}
						}// else snapshot configuration is not supported or the host is unknown
					}
				} else {
					// When the snapshot property was not returned at all, the list is set empty
					// and hasSnapshot is left as it was.
					returnMe.setSnapshots(new ArrayList<VirtualMachineSnapShot>());
				}
				
				//TODO try to refactor out the extra branch.  Force it always by giving hasRdm and hasInNonPersistent the correct default values and then trying to detect otherwise.
				if (props.containsKey("config.hardware.device")) {
					// Disk flags, capacity and the file list are stored only when the device list
					// was fetched; without it the configuration file entry collected above is
					// dropped too.
					Boolean hasRdm = false;
					Boolean hasInNonPersistent = false;
					
					Integer last = null;
					
					// Sum over every disk that has a file name, in whole megabytes per disk.
					long vDiskCapacityInMB = 0l;
					
					for (VirtualDevice vd : (VirtualDevice[]) props.get("config.hardware.device")) {
						if (vd instanceof VirtualDisk) {
							String fileName = null;
							String parentFileName = null;
							VirtualDisk vDisk = (VirtualDisk) vd;
							ManagedObjectReference datastoreMor = null;
							boolean sparse = false;
							int diskId = vDisk.getKey();
							String diskMode = null;
							// The four file-backed disk kinds are read the same way: file name,
							// datastore, sparse flag and disk mode. Version 2 flat disks report
							// their thin-provisioning flag, version 2 sparse disks are always
							// sparse, and version 1 disks are never treated as sparse.
							if (vDisk.getBacking() instanceof VirtualDiskFlatVer2BackingInfo) {
								VirtualDiskFlatVer2BackingInfo x = (VirtualDiskFlatVer2BackingInfo) vDisk.getBacking();
								fileName = x.getFileName();
								datastoreMor = x.getDatastore();
								sparse = x.getThinProvisioned();
								diskMode = x.getDiskMode();
								// An independent-nonpersistent disk anywhere on the VM sets the
								// flag for the whole VM.
								if(x.getDiskMode().equals("independent_nonpersistent")){
									hasInNonPersistent = true;
									logger.debug(fileName+" caused hasInNonPersistent to be set to "+true+".");
								}
								
								// The loop keeps overwriting, so parentFileName ends as the last
								// file of the backing chain: for a delta disk whose parent is
								// delta1 whose parent is base.vmdk, the result is base.vmdk, not
								// delta1.
								for(VirtualDiskFlatVer2BackingInfo parent=x.getParent();parent!=null;parent=parent.getParent()){
									parentFileName = parent.getFileName();
								}
							} else if (vDisk.getBacking() instanceof VirtualDiskSparseVer2BackingInfo) {
								VirtualDiskSparseVer2BackingInfo x = (VirtualDiskSparseVer2BackingInfo) vDisk.getBacking();
								fileName = x.getFileName();
								datastoreMor = x.getDatastore();
								sparse = true;
								diskMode = x.getDiskMode();
								if(x.getDiskMode().equals("independent_nonpersistent")){
									hasInNonPersistent = true;
									logger.debug(fileName+" caused hasInNonPersistent to be set to "+true+".");
								}
								
								for(VirtualDiskSparseVer2BackingInfo parent=x.getParent();parent!=null;parent=parent.getParent()){
									parentFileName = parent.getFileName();
								}
							} else if (vDisk.getBacking() instanceof VirtualDiskFlatVer1BackingInfo) {
								VirtualDiskFlatVer1BackingInfo x = (VirtualDiskFlatVer1BackingInfo) vDisk.getBacking();
								fileName = x.getFileName();
								datastoreMor = x.getDatastore();
								sparse = false;
								diskMode = x.getDiskMode();
								if(x.getDiskMode().equals("independent_nonpersistent")){
									hasInNonPersistent = true;
									logger.debug(fileName+" caused hasInNonPersistent to be set to "+true+".");
								}
								
								for(VirtualDiskFlatVer1BackingInfo parent=x.getParent();parent!=null;parent=parent.getParent()){
									parentFileName = parent.getFileName();
								}
							} else if (vDisk.getBacking() instanceof VirtualDiskSparseVer1BackingInfo) {
								VirtualDiskSparseVer1BackingInfo x = (VirtualDiskSparseVer1BackingInfo) vDisk.getBacking();
								fileName = x.getFileName();
								datastoreMor = x.getDatastore();
								sparse = false;
								diskMode = x.getDiskMode();
								if(x.getDiskMode().equals("independent_nonpersistent")){
									hasInNonPersistent = true;
									logger.debug(fileName+" caused hasInNonPersistent to be set to "+true+".");
								}
								
								for(VirtualDiskSparseVer1BackingInfo parent=x.getParent();parent!=null;parent=parent.getParent()){
									parentFileName = parent.getFileName();
								}
							} else if (vDisk.getBacking() instanceof VirtualDiskRawDiskMappingVer1BackingInfo) {
								// Raw disk mappings only set hasRdm, and only when a device name
								// is present; they carry no file name, so no file entry is added
								// for them.
								VirtualDiskRawDiskMappingVer1BackingInfo rdm1 = (VirtualDiskRawDiskMappingVer1BackingInfo) vDisk.getBacking();
								if (rdm1.getDeviceName() != null) {
									hasRdm = Boolean.valueOf(true);
									logger.debug("hasRdm has been set to " + true + ".");
								}
							} else if (vDisk.getBacking() instanceof VirtualDiskRawDiskVer2BackingInfo) {
								VirtualDiskRawDiskVer2BackingInfo rdm2 = (VirtualDiskRawDiskVer2BackingInfo) vDisk.getBacking();
								if (rdm2.getDeviceName() != null) {
									hasRdm = Boolean.valueOf(true);
								}
							} else {
								logger.debug("Unsupported backing: " + vDisk.getBacking().getClass().getName());
							}

							if (fileName != null) {
								// Sizes come from capacityInKB: bytes are KB times 1024, megabytes
								// KB divided by 1024 with truncation. A 10485760 KB disk gives
								// 10737418240 bytes and 10240 MB, while a 1500 KB disk adds only 1
								// MB.
								long fileSize = vDisk.getCapacityInKB() * 1024l;
								long fileSizeInMB = vDisk.getCapacityInKB() / 1024l;
								vDiskCapacityInMB += fileSizeInMB;
								VirtualMachineFile file = new VirtualMachineFile(fileName, fileSize, sparse);
								// The datastore is built from the backing's reference with the
								// same map used for the datastores list above.
								file.setDatastore(DatastoreUtil.buildDatastore(serviceInst, datastoreMor, vmDatastores));
								file.setParentName(parentFileName);
								file.setDiskId(diskId);
								file.setDiskMode(diskMode);
								file.setDiskId(diskId);

								files.add(file);
							}
						}else if (vd instanceof VirtualEthernetCard) {
		                    // Only cards backed by a distributed virtual port are examined; cards
		                    // on other backings leave maxPort unchanged.
		                    VirtualEthernetCardDistributedVirtualPortBackingInfo backing = null;
		                    if (vd.getBacking() instanceof VirtualEthernetCardDistributedVirtualPortBackingInfo) {

		                        backing = (VirtualEthernetCardDistributedVirtualPortBackingInfo) vd.getBacking();
		                        DistributedVirtualSwitchPortConnection dvsc = backing.getPort();
		                        try {
			                        DistributedVirtualPortgroup dvp = (DistributedVirtualPortgroup) getMo(serviceInst,
			                                "DistributedVirtualPortgroup:" + dvsc.getPortgroupKey());
									// For early-binding groups the free count is port keys minus
									// VMs attached to the group: 128 ports and 30 VMs give 98,
									// which becomes maxPort if nothing lower was seen. Other
									// binding types are skipped, and any failure reading the group
									// is only logged.
									if (DistributedVirtualPortgroupPortgroupType.earlyBinding.name().equals(dvp.getConfig().getType())) {
										last = (dvp.getPortKeys().length - dvp.getVms().length);
										if (maxPort == null || last < maxPort) {
											maxPort = last;
										}
										logger.info(String
												.format("Detected virtual ethernet card connected to a distributed virtual port in %s which a type of %s which has %d available ports.",
														dvp.getName(), dvp.getConfig().getType(), last));
									}
								} catch (Exception ex) {
									logger.warn(
											"Failed to build the port backing info for a dvPortgroup.  This is probably caused"
													+ "by an invalid backing on the virtual ethernet card.", ex);
								}
		                    }
		                }
					}
					// The megabyte total is narrowed to int here.
					returnMe.setvDiskCapacityInMB((int) vDiskCapacityInMB);
					logger.debug("hasRDM = "+hasRdm+" hasInNonPersistent = "+hasInNonPersistent);
					returnMe.setRDM(hasRdm);
					returnMe.setInNonPersist(hasInNonPersistent);
					returnMe.setFiles(files);
				}

				if (props.containsKey("config.template")) {
					returnMe.setTemplate((Boolean) props.get("config.template"));
				}
				
				// Set on every path, so a VM with no early-binding cards reports
				// Integer.MAX_VALUE.
				returnMe.setMaxAvailablePorts(maxPort);

				logger.trace("getVm will return " + returnMe);
				return returnMe;
			} else {
				logger.error("Hashtable named props was null.  Unable to get info using PropertyCollectorUtil.");
				return null;
			}
		}

	/**
	 * Tries to contact the host and check if the host responds.
	 * 
	 * @param esxHost
	 * @return <code>true</code> if responded <code>false</code> in case of
	 *         timeout or failure
	 */
	public static boolean hostHealthy(HostSystem esxHost) {
		// Lenient check with no host object to update.
		return hostHealthy(esxHost, false, null);
	}
	
	public static boolean hostHealthy(HostSystem esxHost, boolean strict) {
		return hostHealthy(esxHost, strict, null);
	}
	
	/**
	 * Tries to contact the host and check if the host responds.  
	 * Updates host object if one is passed in.
	 * @param esxHost
	 * @param host
	 * @return
	 */
	public static boolean hostHealthy(HostSystem esxHost, Host host) {
		return hostHealthy(esxHost, false, host);
	}

	/**
	 * Tries to contact the host and check if the host responds.
	 * Will return true if powerState is unknown.  If strict = true, returns false if powerState is unknown or standby.
	 * @param esxHost
	 * @param strict - if true must see powerState on to return true.
	 * @param host - Kamino host object to update its health.  Only updates if host object passed is not null.
	 * @return <code>true</code> if responded <code>false</code> in case of
	 *         timeout or failure
	 */
	public static boolean hostHealthy(HostSystem esxHost, boolean strict, Host host) {
		// Reads the host's runtime info and calls it unhealthy when in maintenance mode, outside
		// the accepted power states, or not connected. Any exception, including a second failure
		// to read runtime info, makes the result false and, if host is given, sets its power state
		// to unknown.
		boolean healthy = true;
		try {
			HostRuntimeInfo hri = null;
			try {
				// One immediate retry; if the second call also throws, the outer catch reports the
				// host unhealthy.
				hri = esxHost.getRuntime();
			} catch (Exception e) {
				logger.error("Unable to get runtime information for " + esxHost, e);
				hri = esxHost.getRuntime(); // try again.
			}
			boolean inMantMode = hri.isInMaintenanceMode();
			boolean poweredOff = true;
			boolean notConnected = true;
			String power = null;
			// strict accepts only poweredOn, lenient also accepts unknown; standby and poweredOff
			// count as off in both modes.
			if(strict){
				if(hri.getPowerState().equals(HostSystemPowerState.poweredOn)){
					poweredOff = false;
				}
				power = " is powered off, unknown, or in standby.  Last reported state: "+hri.getPowerState().name();
			} else {
				if(hri.getPowerState().equals(HostSystemPowerState.poweredOn)||hri.getPowerState().equals(HostSystemPowerState.unknown)){
					poweredOff = false;
				}
				power = " is powered off or in standby.  Last reported state: "+hri.getPowerState().name();
			}
			if(hri.getConnectionState().equals(HostSystemConnectionState.connected)){
				notConnected = false;
			}
			
			// The else-if chain only picks which reason is logged; any one of the three conditions
			// makes the host unhealthy.
			if (inMantMode) {
				logger.warn(esxHost.getName() + " is in Maintenance Mode.");
				healthy = false;
			} else if (poweredOff) {
				logger.warn(esxHost.getName() + power);
				healthy = false;
			} else if (notConnected) {
				logger.warn(esxHost.getName() + " is not connected.");
				healthy = false;
			}
			// The host object is updated whatever the verdict, with the maintenance flag, the
			// not-connected flag and the power state mapped to the server's enum.
			if(host!=null){
				HostPowerState hps = HostPowerState.unknown;
				if(hri.getPowerState().equals(HostSystemPowerState.poweredOn)){
					hps = HostPowerState.on;
				} else if(hri.getPowerState().equals(HostSystemPowerState.poweredOff)){
					hps = HostPowerState.off;
				}else if(hri.getPowerState().equals(HostSystemPowerState.standBy)){
					hps = HostPowerState.standby;
				} else if (hri.getPowerState().equals(HostSystemPowerState.unknown)) {
					hps = HostPowerState.unknown;
				}
				host.setHealth(inMantMode, notConnected, hps);
			}
		} catch (Exception e) {
			logger.error("Unable to check on health.", e);
			healthy = false;
			if (host != null) {
				host.setPowerState(HostPowerState.unknown);
			}
		}
		return healthy;
	}

	/**
	 * Takes an MOR and then calls the moref string variant of this routine.
	 * 
	 * @param serviceInst
	 * @param mor
	 * @return
	 */
	public static ManagedObject getMo(ServiceInstance serviceInst, ManagedObjectReference mor) {
		// A null reference yields null; otherwise it is turned into "Type:value" and parsed back
		// by the string form.
		if (mor == null) {
			return null;
		}
		return getMo(serviceInst, mor.getType() + ":" + mor.get_value());
	}

	public static ManagedObject getMo(ServiceInstance serviceInst, String name, String type) throws RemoteException {
		// Resolves the name with getMoRef and returns null when nothing of that type has the name.
		String moref = getMoRef(serviceInst, name, type);
		if (moref != null) {
			ManagedObjectReference mor = getMOR(moref);
			return getMo(serviceInst, mor);
		}
		return null;
	}

	/**
	 * This is a util method that takes a moref MAY NOT ALWAYS WORK as moref can have :
	 * in it.
	 * 
	 * @param serviceInst
	 * @param moref
	 * @return
	 */
	public static ManagedObject getMo(ServiceInstance serviceInst, String moref) {
		// Builds a managed-object proxy from a "Type:value" string. The string must contain a
		// colon: without one, find fails and group throws IllegalStateException.
		logger.debug("Enter getMo with " + moref);
		if (moref == null) {
			return null;
		}
		
		if(serviceInst == null){
			logger.error("getMo was passed a null pointer for ServiceInstance.");
			throw new NullPointerException(messages.getString("vcInventory.getMoPassedNullPointer"));
		}
		
		// The first pattern is greedy and splits at the last colon: "VirtualMachine:vm-42" gives
		// type VirtualMachine and value vm-42.
		java.util.regex.Matcher m = java.util.regex.Pattern.compile("(.*):(.*)").matcher(moref);
		m.find();
		// When the value itself holds a colon, the first split leaves a colon in the type, so the
		// second pattern keeps one colon in the value: "HostSystem:ha:host" becomes type
		// HostSystem and value ha:host.
		if (m.group(1).contains(":")) {
			logger.trace("getMo found ':' in the Type.  This is likely an ESX host we're talking to.");
			java.util.regex.Matcher secondTry = java.util.regex.Pattern.compile("(.*):(.*:.*)").matcher(moref);
			if (secondTry.find()) {
				m = secondTry;
				logger.trace("getMo is using the second expression.");
			}
		}
		ManagedObjectReference mor = new ManagedObjectReference();
		mor.setType(m.group(1));
		mor.set_value(m.group(2));
		return MorUtil.createExactManagedObject(serviceInst.getServerConnection(), mor);
	}

	/**
	 * Takes a MEREF that may not be a moref and returns a ManagedEntity from VC.
	 * 
	 * @param serviceInst
	 * @param meref
	 * @return
	 */
	public static ManagedEntity getMe(ServiceInstance serviceInst, String meref) {
		// Same parsing as getMo but with the first pattern only, so a value holding a colon splits
		// at its last colon: "HostSystem:ha:host" gives type HostSystem:ha and value host. Returns
		// a managed-entity proxy and has the same colon requirement.
		logger.debug("Enter getMe for " + meref);
		if (meref == null) {
			return null;
		}
		
		if (serviceInst == null) {
			logger.error("getMo was passed a null pointer for ServiceInstance.");
			throw new NullPointerException(messages.getString("vcInventory.getMePassedNullPointer"));
		}
		
		java.util.regex.Matcher m = java.util.regex.Pattern.compile("(.*):(.*)").matcher(meref);
		m.find();

		ManagedObjectReference mor = new ManagedObjectReference();
		mor.setType(m.group(1));
		mor.set_value(m.group(2));

		return MorUtil.createExactManagedEntity(serviceInst.getServerConnection(), mor);
	}

	/**
	 * Climbs the ManagedEntity tree for esxHost until it finds a Datacenter.
	 * Returns null if not found.
	 * 
	 * @param serviceInst
	 * 
	 * @param esxHost
	 * @return
	 */
	public static Datacenter getHostDatacenter(ServiceInstance serviceInst, HostSystem esxHost) {
		// Walks parents from the host until an entity of type Datacenter; returns null when the
		// chain ends first.
		logger.debug("Enter getHostDatacenter");
		Datacenter returnme = null;

		ManagedEntity parent = esxHost.getParent();
		while (parent != null) {
			if (parent.getMOR().getType().equals("Datacenter")) {
				returnme = (Datacenter) parent;
				break;
			}
			parent = parent.getParent();
		}

		return returnme;
	}

	/**
	 * Gets ESX hosts by list of filters
	 * 
	 * @param containerMoref
	 * @param set
	 * @param vNets
	 * @param fcpInitiators2
	 * @return
	 * @throws RemoteException
	 * @throws RuntimeFault
	 * @throws InvalidProperty
	 */
	public static List<String> getHostsByMor(String containerMoref, Set<String> set, Set<String> vNets, Set<Initiator> fcpInitiators2, ServiceInstance serviceInst)
			throws InvalidProperty, RuntimeFault, RemoteException {
		// Delegates filtering to EsxHostTaskManager.getQualifiedHosts with its last argument true,
		// then keeps only hosts marked healthy and returns their reference values.
		logger.debug("Entering getHostsByMor.");
		//TODO document why checkPower is set to true.
		List<String> hostsByMor = new ArrayList<String>();

		ManagedEntity me = getMe(serviceInst, containerMoref);
		List<Host> hosts = EsxHostTaskManager.getQualifiedHosts(serviceInst, me, set, vNets, fcpInitiators2, true);
		for (Host host : hosts) {
			if (host.isHealthy()) {
				hostsByMor.add(host.getMorValue());
			}
		}

		return hostsByMor;
	}

	/**
	 * Waits on a task until it completes and returns the state.
	 * 
	 * @param task
	 * @return
	 */
	public static String waitOnTask(Task task) {
		// Waits with up to three attempts allowed by the counter.
		return waitOnTask(task, new KaminoCountDownLatch(3));
	}
	
	/**
	 * Waits on a VC task until it completes and return the state.
	 * @param task
	 * @param counter
	 * @return
	 */
	private static String waitOnTask(Task task, KaminoCountDownLatch counter) {
		// Returns the string from waitForTask, or "Error" for a null task. A fault while waiting
		// starts another wait on the same task with the same counter, and "Error" is returned once
		// that wait ends; when the counter refuses, IllegalStateException is thrown. Callers in
		// this class read TaskInfo afterwards rather than relying on the returned string.
		logger.debug("Entering waitOnTask (which now calls waitForTask)," + counter);
		if (!counter.keepGoing()) {
			throw new IllegalStateException("waitOnTask had too many errors, bailing out of waitOnTask.");
		}

		if (task != null) {
			try {
				logger.debug("waiting on " + task.getTaskInfo().getDescriptionId() + " which is in the following state: " + task.getTaskInfo().getState().toString());
			} catch (Exception e) {
				logger.warn("unable to get task description.", e);
			}
			try {
				String result = task.waitForTask();
				return result;
			} catch (RuntimeFault e) {
				logger.warn("waitOnTask: RuntimeFault while waiting on task.", e);
				waitOnTask(task, counter);
				return "Error";
			} catch (RemoteException e) {
				logger.warn("waitOnTask: RemoteException while waiting on task.", e);
				waitOnTask(task, counter);
				return "Error";
			} catch (InterruptedException e) {
				logger.warn("waitOnTask: InterruptedException while waiting on task.", e);
				waitOnTask(task, counter);
				return "Error";
			}
		} else {
			return "Error";
		}
	}
	
	/**
	 * Maps each of our custom field names to its key, creating missing current fields.
	 * @param custFieldMgr
	 * @return
	 */
	public static Map<String, Integer> getCustFieldMap(CustomFieldsManager custFieldMgr) throws IllegalStateException{
		// Returns a name-to-key map for the four current and four old custom field names.
		// Definitions on the server supply real keys; a current name not found is created as a new
		// VirtualMachine field, while an old name not found stays at -1. With only the old source
		// field defined, the map holds its key, three old names at -1, and four newly created
		// current fields.
		Map<String, Integer> custFieldMap = Maps.newHashMap();
		List<String> tempList = Lists.newArrayList();
		
		custFieldMap.put(VmCloner.OLD_CUST_SOURCE ,-1);
		custFieldMap.put(VmCloner.OLD_CUST_GROUP, -1);
		custFieldMap.put(VmCloner.OLD_CUST_CUST_SPEC, -1);
		custFieldMap.put(VmCloner.OLD_CUST_DEPLOY, -1);
		custFieldMap.put(VmCloner.CUST_SOURCE ,-1);
		custFieldMap.put(VmCloner.CUST_GROUP, -1);
		custFieldMap.put(VmCloner.CUST_CUST_SPEC, -1);
		custFieldMap.put(VmCloner.CUST_DEPLOY, -1);
		
		// Field definitions are read once, and only names already in the map are taken, so
		// unrelated custom fields are ignored.
		if(custFieldMgr.getField()!=null){
			for(CustomFieldDef custFieldDef : custFieldMgr.getField()){
				if(custFieldMap.keySet().contains(custFieldDef.getName())){
					custFieldMap.remove(custFieldDef.getName());
					custFieldMap.put(custFieldDef.getName(),custFieldDef.getKey());
				}
			}
		}
		for(String name : custFieldMap.keySet()){
			if(custFieldMap.get(name) == -1){
				tempList.add(name);
			}
		}
		
		if(tempList.contains(VmCloner.OLD_CUST_SOURCE)){//Don't want to addCustfield back with old name.
			 tempList.remove(VmCloner.OLD_CUST_SOURCE);
		}
		if(tempList.contains(VmCloner.OLD_CUST_GROUP)){//-- same ---
			 tempList.remove(VmCloner.OLD_CUST_GROUP);
		}
		if(tempList.contains(VmCloner.OLD_CUST_CUST_SPEC)){//-- same ---
			 tempList.remove(VmCloner.OLD_CUST_CUST_SPEC);
		}
		if(tempList.contains(VmCloner.OLD_CUST_DEPLOY)){//-- same ---
			 tempList.remove(VmCloner.OLD_CUST_DEPLOY);
		}
		
		// Each current name still at -1 is removed and re-added with the key of its new
		// definition; if the server returns no definition, the name is left out of the map.
		// Creation failure throws IllegalStateException.
		for(String name : tempList){
			custFieldMap.remove(name);
			CustomFieldDef cfd = null;
			try {
				cfd = custFieldMgr.addCustomFieldDef(name, "VirtualMachine", null, null);
			} catch (Exception e) {
				throw new IllegalStateException("Unable to get key for "+name+" custom field.");
			}
			if(cfd != null){
				custFieldMap.put(name, cfd.getKey());
			}
		}
		
		return custFieldMap;
	}
	
	/**
	 * Starts at attempt 0 so the first try counts as attempt 1.
	 */
	public static ManagedObjectReference vmSnapshotTake(VirtualMachine vm, String name, String description, boolean memory, boolean quiesce) throws RemoteException{
		return vmSnapshotTake(vm, name, description, memory, quiesce, 0);
	}
	
	/**
	 * This routine is used to snapshot a VirtualMachine.
	 * @param vm
	 * @param name
	 * @param description
	 * @param memory
	 * @param quiesce
	 * @param attempt
	 * @return
	 */
	static ManagedObjectReference vmSnapshotTake(VirtualMachine vm, String name, String description, boolean memory, boolean quiesce,int attempt) throws RemoteException{
		// Snapshots a non-template VM and returns the snapshot reference from the task result, or
		// null. A failed task whose fault isn't NotSupported is retried under a name with the
		// attempt number appended: "snap", then "snap_1", "snap_1_2", "snap_1_2_3". The call after
		// the fourth attempt throws IllegalStateException, which the catch of a failed-task retry
		// turns into null.
		String vmName = vm.getName();
		String messPrefix = "vmSnapshotTake: ";
		Task snapshotTask = null;
		if(++attempt>4){
			throw new IllegalStateException(messPrefix+"Too many tries.");
		}
		// Templates fall through and return null without any task being started.
		if(!vm.getConfig().isTemplate()){
			snapshotTask = vm.createSnapshot_Task(name, description, memory, quiesce);
			if(snapshotTask != null){
				try {
					waitOnTask(snapshotTask);
					TaskInfo ti = snapshotTask.getTaskInfo();
					if(ti == null){
						logger.error(messPrefix+" unable to create snapshot named "+name+" of VM ("+vmName+").  TaskInfo was null.");
						return null;
					} else if(!ti.getState().equals(TaskInfoState.success)){
						logger.error(messPrefix+" Snapshot "+name+" of VM ("+vmName+") ended with " + ti.getState());
						// A NotSupported fault ends the attempts and returns null.
						if(!(ti.getError().getFault() instanceof NotSupported)){
							return vmSnapshotTake(vm,name+"_"+attempt,description,memory,quiesce,attempt);
						}
						return null;
					} else {
						logger.debug(messPrefix+" created snapshot named "+name+" of VM ("+vmName+").");
						// On success the task result is the new snapshot's reference.
						return (ManagedObjectReference)ti.getResult();
					}
				} catch (Exception e) {
					logger.error(messPrefix+"There was an issue waiting for the task to snapshot "+vmName,e);
					return null;
				}
			} else {
				logger.error(messPrefix+"No task was returned for snapshot of "+vmName);
				// A missing task also retries with a suffixed name; this retry sits outside the
				// try, so the IllegalStateException after four attempts reaches the caller.
				return vmSnapshotTake(vm,name+"_"+attempt,description,memory,quiesce,attempt);
			}
		}
		return null;
	}
	/**
	 * This routine is used to remove a VM snaptshot from a VM.
	 * 
	 * @param vm
	 * @param snapshotName
	 * @throws RemoteException 
	 */
	public static void vmSnapshotRemove(VirtualMachine vm, String snapshotName, ServiceInstance si) throws RemoteException{
		// Finds the first snapshot with this name by depth-first search of the VM's tree and
		// removes it by reference; a VM with no snapshot tree throws IllegalStateException.
		String messPrefix = "vmSnapshotRemove: ";
		if(snapshotName == null){
			throw new NullPointerException(messPrefix+"SnapshotName can not be null.");
		}
		VirtualMachineSnapshotInfo snapshotInfo = vm.getSnapshot();
		if(snapshotInfo != null && snapshotInfo.getRootSnapshotList() != null) {
			vmSnapshotRemove(vm, getSnapshotMOR(snapshotName, snapshotInfo.getRootSnapshotList()), si);
		} else {
			throw new IllegalStateException(messPrefix+"Unable to find snapshot named "+snapshotName+" for VM "+vm.getName());
		}
	}
	/**
	 * This routine is used to remove a VM snaptshot from a VM.
	 * 
	 * @param vm
	 * @param snapMOR
	 * @throws RemoteException 
	 */
	public static void vmSnapshotRemove(VirtualMachine vm, ManagedObjectReference snapMOR, ServiceInstance si) throws RemoteException{
		// Removes one snapshot while keeping its children (removeChildren false) and waits for the
		// task. Task failures are only logged, never thrown, and a null task leads to another call
		// of this method; a VM without snapshots is left alone.
		String messPrefix = "vmSnapshotRemove: ";
		if(vm == null){
			throw new NullPointerException(messPrefix+"VirtualMachine can not be null.");
		}
		VirtualMachineSnapshotInfo snapshotInfo = vm.getSnapshot();
		if(snapshotInfo != null && snapshotInfo.getRootSnapshotList() != null) {
			VirtualMachineSnapshot snap = (VirtualMachineSnapshot) getMo(si, snapMOR);
			Task removeSnapshot = snap.removeSnapshot_Task(false);
			if(removeSnapshot != null){
				try {
					waitOnTask(removeSnapshot);
					TaskInfo ti = removeSnapshot.getTaskInfo();
					if(ti == null){
						logger.error(messPrefix+" unable to remove snapshot of VM ("+vm.getName()+").  TaskInfo was null.");
					} else if(!ti.getState().equals(TaskInfoState.success)){
						logger.error(messPrefix+" remove snapshot of VM ("+vm.getName()+") ended with " + ti.getState());
					} else {
						logger.debug(messPrefix+" removed snapshot of VM ("+vm.getName()+").");
					}
				} catch (Exception e) {
					logger.error(messPrefix+"There was an issue waiting for the task to remove snapshot from VM "+vm.getName(),e);
				}
			} else {
				logger.error(messPrefix+"No task was returned for remove of snapshot of "+vm.getName());
				vmSnapshotRemove(vm,snapMOR, si);
			}
		}
	}
	 /**
     * Looks for snapshot with built in VC name.
     * @param snapshotName
     * @param snapshotTree
     * @return - MOR for the snapshot or null
     */
    public static ManagedObjectReference getSnapshotMOR(String snapshotName, VirtualMachineSnapshotTree[] snapshotTree) {
        // Searches depth-first, each parent before its children, so when names repeat the first
        // match in that order wins; returns null when no name matches.
        for (VirtualMachineSnapshotTree snapTree : snapshotTree) {
            if (snapshotName.equals(snapTree.getName())) {
                return snapTree.getSnapshot();
            } else {
                VirtualMachineSnapshotTree[] kidTree = snapTree.getChildSnapshotList();
                if (kidTree != null) {
                    ManagedObjectReference kidMor = getSnapshotMOR(snapshotName, kidTree);
                    if (kidMor != null) {
                        return kidMor;
                    }
                }//else end of the line
            }
        }
        return null;
    }
	
	/**
	 * Computes the network address by ANDing each octet of the IP with the matching netmask octet,
	 * so octet 37 under mask octet 240 gives 32 and under 255 stays 37. Null input or a part count
	 * other than four returns null; a non-numeric part throws NumberFormatException.
	 */
	static String getIpNetwork(String ipAddress, String netmask){
		if(ipAddress != null && netmask != null){
			String[] ip = ipAddress.split("\\.");
			String[] mask = netmask.split("\\.");
			if(ip.length == 4 && mask.length == 4){
				String[] net = new String[4];
				for(int i=0; i<4; i++){
					int ioctet = Integer.parseInt(ip[i]);
					int moctet = Integer.parseInt(mask[i]);
					Integer noctet = ioctet&moctet;
					net[i] = noctet.toString();
				}
				return net[0]+"."+net[1]+"."+net[2]+"."+net[3];
			} else {
				return null;
			}
		} else {
			return null;
		}
	}
	

	/**
	 * Updates the ExtensionTask.  If the brand plugin already carries the Kamino tasks,
	 * its task IDs are used and this returns.  If not, it does the following:
	 * 1 - gets extension manager
	 * 2 - gets the locale of vcenter
	 * 3 - gets extension register with vcenter.
	 * 4 - checks the ids on the tasks found
	 * 5 - updates the extension manager to have proper id list.
	 * @param rcuVersion 
	 * @param serviceInst
	 * @throws IllegalStateException
	 */
	public static void updateExtensionTask(ServiceInstance serviceInst, String rcuVersion)   throws IllegalStateException{
		// Makes sure vCenter knows this component's task types. When the brand plugin named in
		// brand.properties already lists the rapid clone task, VmCloner is told to use the
		// plugin's task IDs and nothing else changes. Otherwise VmCloner keeps its own IDs, the
		// component's extension is registered as API-only if absent, and its task list and labels
		// are rewritten unless all expected IDs are present. Lookup, registration and update
		// failures become IllegalStateException.
		logger.debug("Enter updateExtensionTask.");
		ExtensionManager extMgr = serviceInst.getExtensionManager();
		String vcLang = serviceInst.getAboutInfo().getLocaleVersion();
		// Task labels are registered for the JVM's default locale; the vCenter locale read above
		// is only logged.
		String locale = Locale.getDefault().toString();
		logger.info("updateExtensionTask: using locale of "+locale+", vCenter is using "+vcLang);
		Extension kaminoExt = null;
		try {
			
			// --------------------------------------------------------------------
			final Properties brandProperties = new Properties();
			logger.info("brandProperties: loading with vendor specific details");
			// Reads brand.properties from the classpath; a missing file makes the load throw, and
			// the catch below turns that into IllegalStateException.
			brandProperties.load(VcInventory.class.getClassLoader().getResourceAsStream("brand.properties"));
			final String BRAND_PLUGIN_KEY = brandProperties.getProperty("brand.plugin.key");
			logger.info("brandProperties: loaded succefully with  :" + BRAND_PLUGIN_KEY);
			Extension nvpf = extMgr.findExtension(BRAND_PLUGIN_KEY);
			if (nvpf != null) { //If NVPF desiring to be used as primary vc plugin
				logger.debug("nvpf is installed");
				String testTaskId = String.format("%s.%s.%s", "com.soltevo.nvpf", "kamino", "RapidCloneVirtualMachine");
				logger.debug("Checking if " + testTaskId + " is already extended in vCenter");
				for (ExtensionTaskTypeInfo task : nvpf.getTaskList()) {
					if (testTaskId.equals(task.getTaskID())) {
						logger.debug("Kamino is part of nvpf.  Using those task IDs for all calls.");
						VmCloner.updateTaskIds(false);
						return;
					}
				}
			}

			VmCloner.updateTaskIds(true);
			// --------------------------------------------------------------------
			kaminoExt = extMgr.findExtension("com.soltevo.kamino");
		} catch (Exception e) {
			logger.error("com.soltevo.kamino was not found.", e);
			throw new IllegalStateException("Unable to find extention com.soltevo.kamino", e);
		}
		// When the extension is missing, a minimal one is registered with the version suffixed "
		// (API only)" and client and server entries of type viClientScripts pointing at a local
		// URL, then read back so the task check below has an object to work on.
		if (kaminoExt == null) {
			// If kaminoExt  is not registered, then registered extension to use as API access point
			logger.debug("com.soltevo.kamino was not found.  Register as API.");
			String pluginUrl = "http://localhost/api.xml";
			String key = "com.soltevo.kamino";
			String desc = "Provisioning Capability API";
			String company = "NetApp, Inc.";
			String adminMail = "root@localhost";

			Description description = new Description();
			description.setLabel(desc + ", a VC Plug-in from " + company + ".");
			description.setSummary(desc);

			ExtensionClientInfo eci = new ExtensionClientInfo();
			eci.setCompany(company);
			eci.setDescription(description);
			eci.setVersion(rcuVersion+" (API only)");
			eci.setType("com.vmware.vim.viClientScripts");
			eci.setUrl(pluginUrl);

			ExtensionServerInfo esi = new ExtensionServerInfo();
			esi.setCompany(company);
			esi.setDescription(description);
			esi.setType("com.vmware.vim.viClientScripts");
			esi.setAdminEmail(new String[] { adminMail });
			esi.setUrl(pluginUrl);
	
			Extension plugin = new Extension();
			plugin.setDescription(description);
			plugin.setKey(key);
			plugin.setVersion(rcuVersion+ " (API only)");
			plugin.setSubjectName("VC Extensibility"); // Should check this for multiple extensions feature.
			plugin.setServer(new ExtensionServerInfo[] { esi });
			plugin.setClient(new ExtensionClientInfo[] { eci });
			plugin.setLastHeartbeatTime(Calendar.getInstance());
			try {
				logger.debug("Execute register.");
				extMgr.registerExtension(plugin);
				kaminoExt = extMgr.findExtension("com.soltevo.kamino");
			} catch (Exception e) {
				throw new IllegalStateException("Unable to register API extention com.soltevo.kamino", e);
			}
		}
		
		// One flag per expected task; datFound and templateDistFound each accept either of two
		// IDs, so a list holding only one of such a pair still counts as complete.
		boolean allTasksFound = false;
		boolean vctFound = false;
		boolean vnsFound = false;
		boolean vns2Found = false;
		boolean vksFound = false;
		boolean vsFound = false;
		boolean iftFound = false;
		boolean datFound = false;
		boolean deployFound = false;
		boolean spaceRecFound = false;
		boolean templateDistFound = false;
        boolean dsmFound = false;

		logger.debug("Loading com.soltevo.kamino.server.i18n.MessagesBundle.");
		ResourceBundle messages = ResourceBundle.getBundle("com.soltevo.kamino.server.i18n.MessagesBundle");
		logger.debug("Loaded com.soltevo.kamino.server.i18n.MessagesBundle.");

		logger.debug("Checking for Tasks...");
		ArrayList<ExtensionTaskTypeInfo> taskId = new ArrayList<ExtensionTaskTypeInfo>();
		if (kaminoExt.getTaskList() != null) {
			for (ExtensionTaskTypeInfo extTaskInfo : kaminoExt.getTaskList()) {
				if (extTaskInfo.getTaskID().equals(VmCloner.VM_CLONER_TASK_ID)) {
					vctFound = true;
				}
				if (extTaskInfo.getTaskID().equals(VmCloner.VM_DEPLOY_TASK_ID)) {
					deployFound = true;
				}
				if (extTaskInfo.getTaskID().equals(VmCloner.VM_NDMP_SUBTASK_ID)) {
					vnsFound = true;
				}
				if (extTaskInfo.getTaskID().equals(VmCloner.VM_NDMP2_SUBTASK_ID)) {
					vns2Found = true;
				}
				if (extTaskInfo.getTaskID().equals(VmCloner.VM_KILL_SUBTASK_ID)) {
					vksFound = true;
				}
				if (extTaskInfo.getTaskID().equals(VmCloner.VMDK_SUBTASK_ID)) {
					vsFound = true;
				}
				if (extTaskInfo.getTaskID().equals(VmCloner.IMPORT_FILE_TASK_ID)) {
					iftFound = true;
				}
				if (extTaskInfo.getTaskID().equals(VmCloner.DATASTORE_ALLOCATE_TASK_ID)) {
					datFound = true;
				}
				if(extTaskInfo.getTaskID().equals(VmCloner.DATASTORE_PROP_CHANGE_TASK_ID)){
					datFound = true;
				}
				if(extTaskInfo.getTaskID().equals(VmCloner.VM_SPACE_RECLAMATION_TASK_ID)){
					spaceRecFound = true;
				}
				if(extTaskInfo.getTaskID().equals(VmCloner.DISTRIBUTION_TASK_ID)){
					templateDistFound = true;
				}
				if(extTaskInfo.getTaskID().equals(VmCloner.SYNCHRONIZE_TASK_ID)){
					templateDistFound = true;
				}
                if (extTaskInfo.getTaskID().equals(VmCloner.DATASTORE_MOUNT_TASK_ID)) {
                    dsmFound = true;
                }
				taskId.add(extTaskInfo);
			}
			// All eleven flags must be true; a null task list leaves allTasksFound false.
			if (vctFound && vnsFound && vns2Found && vksFound && vsFound && iftFound && datFound && deployFound && spaceRecFound && templateDistFound && dsmFound) {
				allTasksFound = true;
			}
		}
		logger.debug("Checking for found all is "+allTasksFound);
		
		// Get tasks and add them to task list.
		if (!allTasksFound) { // add missing tasks todo - check for tasks before
								// adding.
			logger.debug("Tasks need to be updated.");
			// Any missing task rebuilds the whole list from the thirteen IDs below, replacing both
			// the extension's task list and its resource list, so task types added to it by other
			// means are dropped.
			ArrayList<ExtensionTaskTypeInfo> etti = new ArrayList<ExtensionTaskTypeInfo>();

			String[] tasksToAdd = { VmCloner.VM_CLONER_TASK_ID,
									VmCloner.VM_NDMP_SUBTASK_ID, 
									VmCloner.VM_KILL_SUBTASK_ID, 
									VmCloner.VMDK_SUBTASK_ID, 
									VmCloner.IMPORT_FILE_TASK_ID, 
									VmCloner.DATASTORE_ALLOCATE_TASK_ID, 
									VmCloner.DATASTORE_PROP_CHANGE_TASK_ID, 
									VmCloner.VM_DEPLOY_TASK_ID, 
									VmCloner.VM_NDMP2_SUBTASK_ID,
									VmCloner.VM_SPACE_RECLAMATION_TASK_ID,
									VmCloner.DISTRIBUTION_TASK_ID,
									VmCloner.SYNCHRONIZE_TASK_ID,
                                    VmCloner.DATASTORE_MOUNT_TASK_ID
									};

			ExtensionResourceInfo eri = new ExtensionResourceInfo();
			eri.setLocale(locale);
			eri.setModule("task");
			
			List<KeyValue> pairs = new ArrayList<KeyValue>();
			
			// Each ID's text is looked up in the bundle under the ID with its package prefix
			// removed and used as both label and summary; a missing bundle key throws
			// MissingResourceException, which is not caught here.
			for (String taskName : tasksToAdd) {
				ExtensionTaskTypeInfo tmp = new ExtensionTaskTypeInfo();
				tmp.setTaskID(taskName);
				etti.add(tmp);
				// Load labels/summary for each task ID
				String extMessage = (String)messages.getString(taskName.replace("com.soltevo.kamino.", ""));
				
				KeyValue label = new KeyValue();
				label.setKey(taskName+".label");
				label.setValue(extMessage);
				pairs.add(label);
				
				KeyValue summary = new KeyValue();
				summary.setKey(taskName+".summary");
				summary.setValue(extMessage);
				pairs.add(summary);
			}
			if (pairs.size() > 0) {
				logger.debug("Full task pairs is "+pairs.size());
				eri.setData(pairs.toArray(new KeyValue[pairs.size()]));
				// The resource list is replaced with this single entry for one locale.
				kaminoExt.setResourceList(new ExtensionResourceInfo[]{eri});
			}
			kaminoExt.setTaskList(etti.toArray(new ExtensionTaskTypeInfo[etti.size()]));

			// pass in configured pieces to extension.
			try {
				// Sends the modified extension object back to vCenter; failure becomes
				// IllegalStateException.
				extMgr.updateExtension(kaminoExt);
			} catch (Exception e) {
				throw new IllegalStateException("Unable to update extention com.soltevo.kamino", e);
			}

		}
		logger.debug("Leave updateExtensionTask.");
	}
	/**
	 * Put a string representation of a component (Kamino)
	 * subtask ID together with its namespace.
	 * 
	 * @param subPluginTaskTypeId subplugin task type ID
	 * @return VmCloner task type ID in VC
	 */
	public static String transformTaskTypeId(String subPluginTaskTypeId)
	{
		// For example, "Clone" becomes "com.soltevo.kamino.Clone".
		return String.format("%s." + "%s", "com.soltevo.kamino", subPluginTaskTypeId);
	}
	
	/**
	 * Checks whether the current session holds the given privilege on the managed entity.
	 * 
	 * @param serviceInst
	 * @param meref
	 * @param privId
	 * @return
	 */
	public static boolean hasPrivilege(ServiceInstance serviceInst, String meref, String privId) {
            // Answers whether the current session holds privId on the entity. Three privileges can
            // be forced true by user preferences. Otherwise the entity's effective role IDs are
            // read: none means false, -1 means true, and any other ID counts only if the
            // authorization manager's role list gives that role the exact privilege string.
            if (serviceInst == null || meref == null || privId == null) {
			logger.error("hasPrivilege: null value passed. meref=" + meref + " privId=" + privId);
			throw new NullPointerException(MessageFormat.format(messages.getString("vcInventory.nullValuePassed"), meref, privId));
		}
		logger.debug("hasPrivilege: moref=" + meref + " privId=" + privId);
		
		// Overrides are checked before any server call, so with a preference set no entity lookup
		// happens and even an unresolvable meref returns true.
		if (privId.equals(Privilege.Configure.getId()) && UserPreferences.getInstance().isIgnoreMissingPrivilegeConfig()) {
			logger.info("hasPrivilege: overridden by UserPreferences.  IgnoreMissingPrivilegeConfig is true.");
			return true;
		} else if (privId.equals(Privilege.Redeploy.getId()) && UserPreferences.getInstance().isIgnoreMissingPrivilegeRedeploy()) {
			logger.info("hasPrivilege: overridden by UserPreferences.  isIgnoreMissingPrivilegeRedeploy is true.");
			return true;
		} else if (privId.equals(Privilege.Provision.getId()) && UserPreferences.getInstance().isIgnoreMissingPrivilegeProvision()) {
			logger.info("hasPrivilege: overridden by UserPreferences.  isIgnoreMissingPrivilegeRedeploy is true.");
			return true;
		} else {
			logger.trace("hasPrivilege: obtaining managed entity.");
			com.vmware.vim25.mo.ManagedEntity me = getMe(serviceInst, meref);
			if (me == null) {
				logger.error("hasPrivilege: Unable to get ManagedEntity based on meref " + meref + ".");
				throw new IllegalStateException("hasPrivilege: Unable to get ManagedEntity based on meref " + meref + ".");
			}
			String name = me.getName();
			logger.debug("hasPrivilege: obtained managed entity for " + name + ".");

			logger.trace("hasPrivilege: obtaining effective roles for entity.");
			int[] roleIds = me.getEffectiveRole();
			if (roleIds == null || !(roleIds instanceof int[])) {
				logger.debug("hasPrivilege: effective roles was null, returning false.");
				return false;
			}
			logger.debug("hasPrivilege: obtained effective " + roleIds.length + " roles for entity.");

			if (roleIds.length < 1) {
				logger.info("hasPrivilege: no roles for entity " + name + ".  Returning false.");
				return false;
			}

			List<Integer> roleList = new ArrayList<Integer>();

			for (int role : roleIds) {
				if (role == -1) {
					logger.info("hasPrivilege: Admin role for entity " + name + ".  Returning true.");
					return true; // admin rights.
				}
				roleList.add(role);
			}
			logger.trace("hasPrivilege: roleList is " + roleList);

			logger.trace("hasPrivilege: about to getRoleList from Auth Manager.");
			// The full role list is fetched once and scanned for the session's role IDs;
			// privileges are compared as exact strings.
			AuthorizationRole[] roles = serviceInst.getAuthorizationManager().getRoleList();
			if (roles == null || !(roles instanceof AuthorizationRole[])) {
				logger.error("hasPrivilege: Unable to get AuthorizationRoles.");
				throw new IllegalStateException("hasPrivilege: Unable to get AuthorizationRoles.");
			}
			logger.debug("hasPrivilege: " + roles.length + " roles returned.");

			int currentId = 0;
			for (AuthorizationRole authRole : roles) {
				currentId = authRole.getRoleId();

				if (roleList.contains(currentId)) {
					String[] privileges = authRole.getPrivilege();
					if (privileges == null || !(privileges instanceof String[])) {
						logger.error("hasPrivilege: privileges was null for role id " + currentId);
					} else {
						StringBuilder sb = new StringBuilder("hasPrivilege: privileges=");
						for (String p : privileges) {
							sb.append(p + " ");
							if (privId.equals(p)) {
								logger.info("hasPrivilege: " + privId + " found in role " + currentId + ".  Returning true.");
								return true;
							}
						}
						logger.trace(sb);
					}
				}
			}

			// The user name is read only for the final log line; failing to get it doesn't change
			// the false result.
			String username = null;
			try {
				username = serviceInst.getSessionManager().getCurrentSession().getUserName();
			} catch (Exception ignore) {
				logger.error("hasPrivilege: Unable to get username.", ignore);
			}

			logger.info("hasPrivilege: " + privId + " was not found in " + name + " for " + username + ".  Returning false.");
			return false;
		}
	}

	/**
	 * Maps sub-step progress x of y onto a window starting at low: x/y times factor, truncated,
	 * plus low, so x=3, y=10, factor 50, low 20 gives 35. The value is reported only when it beats
	 * lastProgress, capped at max-1; otherwise a value above 100 is passed so only the
	 * cancellation check runs.
	 */
	public static int updateTask(int x, int y, int factor, int low, int max, int lastProgress, Task myTask) throws CancellationException {
		Double taskProgress = (((double) x / y) * factor);
		int addToProgress = taskProgress.intValue() + low;
		if (addToProgress > lastProgress) {
			if (addToProgress < max) {
				updateTask(addToProgress, myTask);
			} else {
				updateTask(max - 1, myTask);
			}
		} else {
			updateTask(411, myTask); // above 100, so only checks for cancellation
		}

		// The return never drops below lastProgress but can exceed max: computing 80 with max 70
		// reports 69 and returns 80.
		if (addToProgress < lastProgress) {
			addToProgress = lastProgress;
		}
		return addToProgress;
	}

	/**
	 * Checks whether a task ended in error and needs another try.
	 * 
	 * @param task
	 * @return true if the task is missing, has no state, ended in error or could not be checked.
	 */
	public static boolean isRetryNeeded(Task task) {
		// A null task, a null state, an error state or any exception while reading the task all
		// ask for another try; success, running and queued do not.
		boolean needAnotherTry = false;
		try {
			if (task != null) {

				TaskInfo ti = task.getTaskInfo();
				TaskInfoState result = ti.getState();
				logger.debug("isRetryNeeded: Result is " + result);
				if (result != null) {
					if (result.equals(TaskInfoState.error)) {
						logger.error("isRetryNeeded: reason for error from VC - " + getReason(ti));
						needAnotherTry = true;
					}
				} else {
					logger.error("Task from reconfigure did not have any information. (result was null)");
					needAnotherTry = true;
				}
			} else {
				logger.error("Task from reconfigure did not have any information. (task was null)");
				needAnotherTry = true;
			}
		} catch (Exception e) {
			logger.error("Caught an exception checking on task.", e);
			needAnotherTry = true;
		}

		return needAnotherTry;
	}

	public static void setTaskDescription(Task task, String message) {
		// Does nothing for a null task or message. The text goes through encodeUTF8 and is tied to
		// the task's own description ID; errors are logged, not thrown, so callers may pass a task
		// that was never created.
		if((task != null) && (message != null)) {
			try {
				LocalizableMessage mess = new NonlocalizedMessageBuilder()
						.message(VcInventory.encodeUTF8(message))
						.taskDescriptionId(task.getTaskInfo().getDescriptionId())
						.build();
						task.setTaskDescription(mess);
			} catch (Exception ex) {
				logger.error("setTaskError: Failed to set the Task description", ex);
			}
		}
	}
        
	public static int updateTask(int percentDone, Task myTask) throws CancellationException {
		// Three attempts through the counter; returns percentDone unchanged so callers can reuse
		// it.
		updateTask(percentDone, myTask, new KaminoCountDownLatch(3));
		return percentDone;
	}

	public static void failTask(Task task) {
		failTask(task, (String) null);
	}

	public static void failTask(Task task, Exception e, String message) {
		logger.debug("failTask(Task,Exception,String) message=" + message);
		// With an exception the message argument is ignored: the exception's localized message is
		// run through the error-message swap helper and that result is used instead.
		if (e != null) {
			try {
				logger.debug("Setting error message on task (" + task.getTaskInfo().getName() + ") - " + e.getLocalizedMessage());
			} catch (Exception debugError) {
				logger.trace("Could not get task information", debugError);
			}
			//Try to see if we can understand the message
			String errorMessage = OnTapErrorMessageSwap.getMessage(e.getLocalizedMessage());
			failTask(task, errorMessage);
		} else
			failTask(task, message);

	}

	public static void failTask(Task task, String errorMessage) {
		logger.debug("failTask(Task,String) message=" + errorMessage);
		// A null message is replaced by the bundle's generic failure text.
		if (errorMessage == null) {
			errorMessage = messages.getString("vcInventory.failedWithoutErrorMessage");
		}
		// The description is set before the state, and both steps catch their own errors, so an
		// unreachable task only produces log lines.
		setTaskDescription(task, errorMessage);
		LocalizedMethodFault localizedMethodFault = buildLocalizedMethodFault(task, errorMessage);
		try {
			// Only set this if it's not already set.
			if (task.getTaskInfo().getState() != TaskInfoState.error)
				task.setTaskState(TaskInfoState.error, null, localizedMethodFault);
		} catch (Exception e) {
			logger.error("Unable to set task to error", e);
		}
	}

	/**
	 * Builds localized error message for task
	 * 
	 * @param task
	 * @param errorMessage
	 * @return
	 */
	private static LocalizedMethodFault buildLocalizedMethodFault(Task task, String errorMessage) {
		// Wraps the message in a VimFault holding one nonlocalized message tied to the task's
		// description ID; if building it fails, the returned object has no fault set.
		LocalizedMethodFault localizedMethodFault = new LocalizedMethodFault();
		try {
			VimFault fault = new VimFault();
			LocalizableMessage[] mess = new LocalizableMessage[1];
			mess[0] = new NonlocalizedMessageBuilder()
				.message(VcInventory.encodeUTF8(errorMessage))
				.taskDescriptionId(task.getTaskInfo().getDescriptionId())
				.build();
			fault.setFaultMessage((LocalizableMessage[]) mess);
			localizedMethodFault.setFault(fault);
		} catch (Exception ex) {
			logger.error("setTaskError: Failed to set task error message: \"" + errorMessage + "\"", ex);
		}
		return localizedMethodFault;
	}

                
	public static void completeTask(Task task) {
		try {
			// Progress goes to 100 before the state turns to success; a failure in either step is
			// only logged.
			task.updateProgress(100);
			task.setTaskState(TaskInfoState.success, null, null);
		} catch (Exception e) {
			logger.error("Unable to set task state to success", e);
		}
	}

	/**
	 * Checks cancellation first, then sets progress when percentDone is at most 100. Cancellation
	 * surfaces as CancellationException; any other failure is logged and the whole step retried
	 * with the same counter until keepGoing refuses, which throws IllegalStateException.
	 */
	private static void updateTask(int percentDone, Task myTask, KaminoCountDownLatch counter) throws CancellationException {
		if (!counter.keepGoing()) {
			throw new IllegalStateException("updateTask had too many errors, bailing out of updateTask.");
		}
		try {

			boolean needToBail = false;
			try {
				needToBail = myTask.getTaskInfo().isCancelled();
			} catch (Exception e) {
				logger.error("Caught Exception while trying to check if task was cancelled.", e);
				throw e;
			}
			if (needToBail) {
				try {
					logger.fatal(myTask.getTaskInfo().getDescriptionId() + " was cancelled!");
				} catch (Exception e) { // not likely.
					logger.fatal("A task has been cancelled.  We will now exit.");
				}

				throw new CancellationException(messages.getString("vcInventory.weHaveBeenCancelled"));
			}
			// Values of 101 and above skip the progress call, which is how callers ask for a
			// cancellation check alone.
			if (percentDone < 101) {
				try {
					myTask.updateProgress(percentDone);
				} catch (Exception e) {
					logger.warn("Unable to update task progress to " + percentDone + ".");
					throw e;
				}
				logger.info("Updated the task progress to " + percentDone + ".");
			} else {
				logger.trace("No need to update because percent done was " + percentDone + ".");
			}
		} catch (Exception re) {
			if (re instanceof CancellationException) {
				throw (CancellationException) re;
			}

			logger.error("Exception in updateTask.", re);
			updateTask(percentDone, myTask, counter);
		}
	}

	/**
	 * Take meref string and vmParent to determine the resource pool.
	 * 
	 * @param serviceInst
	 * @param containerMoref
	 * @param esxHostParent
	 * @return
	 */
	public static ResourcePool getResourcePool(ServiceInstance serviceInst, String containerMoref, com.vmware.vim25.mo.ManagedEntity esxHostParent) {
		// A container reference containing ResourcePool or VirtualApp as a substring is used
		// directly, since VirtualApp is a ResourcePool subtype in this API. Anything else takes
		// the root pool of the host's parent, which must be a ComputeResource or
		// ClusterComputeResource object, or IllegalStateException is thrown.
		logger.debug("Enter getPoolMOR with " + containerMoref);

		ResourcePool returnMe = null;
		if (containerMoref.contains("ResourcePool") || containerMoref.contains("VirtualApp")) {
			com.vmware.vim25.mo.ResourcePool resourcePool = (com.vmware.vim25.mo.ResourcePool) VcInventory.getMo(serviceInst, containerMoref);
			returnMe = resourcePool;
		} else {
			// The type string decides the branch: a standalone host's parent has type
			// ComputeResource, while a ClusterComputeResource parent falls to the else branch.
			if (esxHostParent.getMOR().getType().equals("ComputeResource")) {
				/*
				 * This VM's location is explicitly the top level of a compute
				 * resource.
				 */
				if (esxHostParent instanceof ComputeResource) {
					ComputeResource cr = (ComputeResource) esxHostParent;
					returnMe = cr.getResourcePool();
				} else {
					throw new IllegalStateException("getResourcePool: ComputeResource was not an instance of ComputeResource.");
				}
			} else {
				// This vm's location is implicitly the top level of a cluster
				// compute resource.
				if (esxHostParent instanceof ClusterComputeResource) {
					ClusterComputeResource ccr = (ClusterComputeResource) esxHostParent;
					returnMe = ccr.getResourcePool();
				} else {
					throw new IllegalStateException("getResourcePool: ComputeResource was not an instance of ComputeResource or ClusterComputeResource.");
				}
			}
		}

		if(returnMe != null) {
			logger.debug("getResourcePool will return "+returnMe.getMOR().getType()+":"+returnMe.getMOR().getVal());
		}else {
			logger.debug("getPoolMOR will return null.");
		}
		return returnMe;
	}

	/**
	 * Determine Datacenter by walking tree.
	 * 
	 * @param me
	 * @return Datacenter for this managed entity
	 */
	public static Datacenter getDatacenter(com.vmware.vim25.mo.ManagedEntity me) {
		// Climbs parents recursively until an entity of type Datacenter; null input returns null.
		// Parentless entities take special paths: a VM continues from its resource pool, a vApp
		// from its parent or parent vApp, and any other parentless entity, or a VM without a pool,
		// throws IllegalStateException.
		Datacenter datacenter = null;
		if (me == null) {
			datacenter = null;
		} else if (me.getMOR().getType().equals("Datacenter")) {
			if (me instanceof Datacenter) {
				datacenter = (Datacenter) me;
			} else {
				throw new IllegalStateException("getDatacenter: ManagedEntity was not an instance of Datacenter.");
			}
		} else if(me.getParent() == null) {
			if (me instanceof VirtualMachine) {
                VirtualMachine vm = (VirtualMachine) me;
                ResourcePool pool = null;
                try {
                    pool = vm.getResourcePool();
                } catch (RemoteException ex) {
                    logger.error("Failed to get the resource pool", ex);
                }
                if (pool != null) {
                    datacenter = getDatacenter(pool);
                } else {
                    throw new IllegalStateException("getDatacenter: ManagedEntity was not an instance of Datacenter.");
                }
            } else if (me instanceof VirtualApp) {
				VirtualApp vApp = (VirtualApp) me;
				if (vApp.getParent() != null) {
					datacenter = getDatacenter(vApp.getParent());
				} else {
					datacenter = getDatacenter(vApp.getParentVApp());
				}
			} else {
				throw new IllegalStateException("getDatacenter: Datacenter was not an instance of Datacenter.");
			}
		} else {
			datacenter = getDatacenter(me.getParent());
		}

		return datacenter;
	}

	/**
	 * Gets the root folder for vms.
	 * 
	 * @param me
	 * @return
	 */
	public static Folder getVmRootFolder(com.vmware.vim25.mo.ManagedEntity me) {
		// Climbs to the first Datacenter and returns its VM folder; reaching the top without one
		// gives null.
		Folder returnme = null;
		if (me == null) {
			returnme = null;
		} else if (me instanceof Datacenter) {
			try {
				returnme = ((Datacenter) me).getVmFolder();
			} catch (RemoteException e) {
				throw new IllegalStateException("getVmRootFolder: Datacenter did not return vmFolder.  Possible reason - " + getRemoteException(e));
			}
		} else {
			returnme = getVmRootFolder(me.getParent());
		}
		return returnme;
	}

	/**
	 * Gets the root folder for vms using HostSystem as start.
	 * 
	 * @param me
	 * @return
	 * @throws RemoteException
	 * @throws RuntimeFault
	 * @throws InvalidProperty
	 */
	public static Folder getVmRootFolderFromHost(com.vmware.vim25.mo.ManagedEntity me, ServiceInstance si) throws InvalidProperty, RuntimeFault, RemoteException {
		// Like getVmRootFolder, but tests the parent's type string and refetches that datacenter
		// through getMo before reading its VM folder.
		Folder returnme = null;
		if (me == null) {
			returnme = null;
		} else if (me.getParent().getMOR().getType().equals("Datacenter")) {
			// may be a Class cast exception.
			returnme = ((Datacenter) getMo(si, me.getParent().getMOR())).getVmFolder();
		} else {
			returnme = getVmRootFolderFromHost(me.getParent(), si);
		}
		return returnme;
	}

	/**
	 * Finds the outermost vApp above the given entity, below its datacenter.
	 * 
	 * @param me
	 * @return
	 */
	public static VirtualApp getVmRootVApp(com.vmware.vim25.mo.ManagedEntity me) {
		VirtualApp returnme = null;
		if (me == null) {
			returnme = null;
		} else {
			returnme = (VirtualApp) getVmRootVApp(me, null);
		}
		return returnme;
	}

	/**
	 * Walks up the tree, remembering the last vApp seen.
	 * 
	 * @param me
	 * @param vApp
	 * @return
	 */
	private static com.vmware.vim25.mo.ManagedEntity getVmRootVApp(com.vmware.vim25.mo.ManagedEntity me, com.vmware.vim25.mo.ManagedEntity vApp) {
		// The last vApp seen while climbing is the outermost one, and the climb stops when the
		// next parent is a Datacenter. For pool, vApp A, vApp B, folder, Datacenter the result is
		// B; with no vApp on the way the result is null.
		com.vmware.vim25.mo.ManagedEntity nextOne = me.getParent();
		if (me.getMOR().getType().equals("VirtualApp")) {
			vApp = me;
		} else if (nextOne != null && nextOne.getMOR().getType().equals("Datacenter")) {
			return vApp;
		}

		if (nextOne != null) {
			return getVmRootVApp(nextOne, vApp);
		}
		return vApp;
	}

	/**
	 * Get the VMs that match the expected power state
	 * 
	 * @param ds
	 * @param state
	 * @return
	 */
	public static List<com.soltevo.kamino.data.VirtualMachine> getPoweredVMs(Datastore ds, VirtualMachinePowerState state) {
		// Lists VMs on the datastore whose current power state equals state, one runtime read per
		// VM; each data object carries the name, the state's ordinal as its power value and the
		// moref.
		List<com.soltevo.kamino.data.VirtualMachine> vms = Lists.newArrayList();

		for (VirtualMachine vm : ds.getVms()) {
			if (vm.getRuntime().getPowerState() == state) {
				com.soltevo.kamino.data.VirtualMachine kvm = new com.soltevo.kamino.data.VirtualMachine(vm.getName(), state.ordinal());
				kvm.setMoref(getMoRef(vm.getMOR()));
				vms.add(kvm);
			}

		}
		
		return vms;
	}

	/**
	 * Requests a guest OS shutdown of every VM on the datastore.
	 * 
	 * @param serviceInst
	 * @param ds
	 * @param state
	 * @return the VMs whose power state changed.
	 */
	public static List<com.soltevo.kamino.data.VirtualMachine> shutDownGuestOsAndVm(ServiceInstance serviceInst, Datastore ds, VirtualMachinePowerState state) {
		// Every VM on the datastore is submitted regardless of its current state; requestShutdown
		// reports VMs already in the target state, or without running tools, as unchanged, so
		// those are left out of the result.
		List<com.soltevo.kamino.data.VirtualMachine> vms = Lists.newArrayList();

		for (VirtualMachine vm : ds.getVms()) {

			com.soltevo.kamino.data.VirtualMachine kvm = new com.soltevo.kamino.data.VirtualMachine(vm.getName(), state.ordinal());
			kvm.setMoref(getMoRef(vm.getMOR()));
			vms.add(kvm);

		}

		return powerVms(serviceInst, vms, state, true);
	}

	public static List<com.soltevo.kamino.data.VirtualMachine> shutDownGuestOsAndVm(ServiceInstance serviceInst, List<com.soltevo.kamino.data.VirtualMachine> vmsToPower,
			VirtualMachinePowerState state) {
		return powerVms(serviceInst, vmsToPower, state, true);
	}
	
	public static List<com.soltevo.kamino.data.VirtualMachine> powerVms(ServiceInstance serviceInst, List<com.soltevo.kamino.data.VirtualMachine> vmsToPower,
			VirtualMachinePowerState state) {
		return powerVms(serviceInst, vmsToPower, state, false);
	}

	public static List<com.soltevo.kamino.data.VirtualMachine> powerVms(ServiceInstance serviceInst, List<com.soltevo.kamino.data.VirtualMachine> vmsToPower,
			VirtualMachinePowerState state, boolean requestShutdown) {
		// Runs one job per VM on a pool sized by the power-off thread preference and returns the
		// VMs whose power change was requested. Jobs finish in any order, and results are gathered
		// through the completion service.
		ExecutorService shutDownPool = Executors.newFixedThreadPool(UserPreferences.getInstance().getPowerOffThreads(), new Utils2.KaminoThreadFactory("PowerVMPool"));
		CompletionService<String> shutdownCompletionService = new ExecutorCompletionService<String>(shutDownPool);

		// Workers add to this list concurrently, so it is synchronized.
		final List<com.soltevo.kamino.data.VirtualMachine> changedVMs = Collections.synchronizedList(new ArrayList<com.soltevo.kamino.data.VirtualMachine>());
		int x = 0; // This needs to be here because we don't have total count at
					// start.

		for (final com.soltevo.kamino.data.VirtualMachine vmToPowerOff : vmsToPower) {
			shutdownCompletionService.submit(new Callable<String>() {

				public String call() {
					String name = null;
					ServiceInstance workerServiceInst = null;
					try {
						// Each worker opens its own ServiceInstance on the same URL and session
						// string, so workers don't share the caller's connection object but act as
						// the same logged-in session.
						workerServiceInst = new ServiceInstance(serviceInst.getServerConnection().getUrl(), serviceInst.getServerConnection().getSessionStr(), false);
						final VirtualMachine vm = (VirtualMachine) VcInventory.getMo(workerServiceInst, vmToPowerOff.getMoref());
						name = vm.getName();
						if (requestShutdown) {
							// Each VM gets two attempts through its counter. An exhausted counter
							// throws out of the job and surfaces as an ExecutionException in the
							// wait loop below.
							if (VcInventory.requestShutdown(workerServiceInst.getServerConnection(), vm, name, new KaminoCountDownLatch(2), state)) {
								changedVMs.add(vmToPowerOff);
							}
						} else {
							if (VcInventory.powerVm(workerServiceInst.getServerConnection(), vm, name, new KaminoCountDownLatch(2), state)) {
								changedVMs.add(vmToPowerOff);
							}
						}
					} catch (RemoteException e) {
						logger.error("Error in powerOffVms thread. " + getRemoteException(e), e);
					} catch (MalformedURLException e) {
						logger.error("MalformedURLException in powerOffVms thread. ", e);
					}
					return name;
				}
			});
			x++;
		}

		// tries counts empty 30-second polls across the whole batch, not per VM: a graceful
		// shutdown batch gives up after 10 silent polls (300 seconds in total), a plain power
		// batch after 3 (90 seconds).
		int maxTries = requestShutdown ? 10 : 3;
		String vmName = null;
        // TODO Convert this to a datastore level wake lock.
        int tries = 0;
        for(int y=0; y<x; y++){
        	Future<String> f = null;
        	try {
        		// Once tries is exhausted the loop stops waiting for the remaining jobs; they keep
        		// running in the pool, and the returned list may still grow after this method
        		// returns.
        		while (f == null && tries < maxTries) {
        			f = shutdownCompletionService.poll(30, TimeUnit.SECONDS);
        			if(f == null) {
        				tries++;
        				logger.debug("Nothing from thread for 30 seconds.  tries="+tries+" out of "+maxTries+" x="+x);
        				continue;
        			}
        			try {
        				vmName = f.get();
        				logger.debug("powerVm has finished with " + vmName);
        			} catch (ExecutionException e) {
        				logger.error("Caught execution exception in thread.", e);
        			}
        		}
        	} catch (InterruptedException e) {
        		logger.info("Interrupt while waiting for powerVms threads. x=" + x);
        	}
        }
                
		// shutdown lets queued and running jobs finish and does not wait for them.
		shutDownPool.shutdown();
		return changedVMs;
	}

	/**
	 * Will change this VM to the given power state. May answer a question.
	 * 
	 * @param connection
	 * @param vm
	 * @param name
	 * @param counter
	 * @param state 
	 */
	static boolean powerVm(ServerConnection connection, VirtualMachine vm, String name, KaminoCountDownLatch counter, VirtualMachinePowerState state) {
		// Moves the VM to state when it isn't there yet: answers any pending question with choice
		// "0", starts the matching power task (power-on targets the host in the VM's summary) and
		// waits for it. Errors lead to another call with the same counter until keepGoing refuses.
		// Returns false only when the VM was already in the target state; true is returned even
		// when the task ends in error.
		logger.debug("Enter "+state+" VM: " + name + " " + vm);
		Task task = null;
		boolean powerChange = true;
		if (!counter.keepGoing()) {
			throw new IllegalStateException(state+" VM had too many errors, bailing out.");
		}
		if (vm != null && name != null) {
			if (vm.getRuntime().getPowerState() != state) {
				// answer pending question.
				if (vm.getRuntime().getQuestion() != null) {
					VirtualMachineQuestionInfo question = vm.getRuntime().getQuestion();
					logger.info(name + " has a pending question : " + question.getText());
					try {
						vm.answerVM(question.getId(), "0"); // TODO how can we
															// get this without
															// hard coding, and
															// is it really
															// required?
					} catch (Exception e) {
						logger.error("Unable to answer question for " + name, e);
						powerVm(connection, vm, name, counter, state);
					}
					logger.debug("Answered 0 to " + name + "'s pending question : " + question.getText());
				}

				logger.info("Submitting "+state+" VM for " + name);
				try {
					switch(state){
						case poweredOff : task = vm.powerOffVM_Task();break;
						case poweredOn:
							HostSystem host = (HostSystem) MorUtil.createExactManagedEntity(connection, vm.getSummary().getRuntime().getHost());
							task = vm.powerOnVM_Task(host);break;
						case suspended : task = vm.suspendVM_Task();break;
					}
				} catch (Exception e) {
					logger.error("Exception in shutdown " + name, e);
					powerVm(connection, vm, name, counter, state);
				}

				if (task != null) {
					try {
						waitOnTask(task);
						// check on results.
						if (task.getTaskInfo().getState().equals(TaskInfoState.success)) {
							logger.debug("Shutdown " + name);
						} else {
							logger.error("Shutdown of " + name + " ended with " + task.getTaskInfo().getState());
						}
					} catch (Exception e) {
						logger.error("There was an issue waiting for the task to shutdown " + name, e);
						powerVm(connection, vm, name, counter, state);
					}
				}
			}else {
				logger.debug("VM "+name+"("+vm+") is already in the target state");
				powerChange = false;
			}
		}
		logger.debug("Exit "+state+" VM: " + name + " " + vm);
		return powerChange;
	}
	/**
	 * Will request a shutdown from the VM.  Sometimes this can take a long time so grab a thread and wait.
	 * 
	 * @param connection
	 * @param vm
	 * @param name
	 * @param counter
	 * @param state 
	 */
	static boolean requestShutdown(ServerConnection connection, VirtualMachine vm, String name, KaminoCountDownLatch counter, VirtualMachinePowerState state) {
		// Asks the guest OS to shut down, then polls the power state every 10 seconds up to 30
		// times, about five minutes. Returns false when the VM is already in state or its tools
		// are not installed or not running, checked up front or reported as ToolsUnavailable;
		// otherwise true, even if the VM never reaches state within the wait.
		logger.debug("requestShutdown: state= "+state+" VM= " + name + " " + vm);
		int tooManyTries = 30; // 30 count checks at 10 seconds each.
		boolean powerChange = true;
		if (!counter.keepGoing()) {
			throw new IllegalStateException("requestShutdown: state= "+state+" VM= " + name + " " + vm+" VM had too many errors, bailing out.");
		}
		VirtualMachinePowerState lastState = vm.getRuntime().getPowerState()	;
		if (lastState != state) {
			// answer pending question.
			if (vm.getRuntime().getQuestion() != null) {
				VirtualMachineQuestionInfo question = vm.getRuntime().getQuestion();
				logger.info("requestShutdown: " + name + " has a pending question : " + question.getText());
				try {
					vm.answerVM(question.getId(), "0"); // TODO how can we get this without hard coding, and is it really required?
				} catch (Exception e) {
					logger.error("requestShutdown: Unable to answer question for " + name, e);
					requestShutdown(connection, vm, name, counter, state);
				}

				logger.debug("requestShutdown: Answered 0 to " + name + "'s pending question : " + question.getText());
			}

			try {
				GuestInfo guestInfo = vm.getGuest();
				if (guestInfo != null) {
					VirtualMachineToolsStatus toolsStatus = guestInfo.getToolsStatus();
					if (VirtualMachineToolsStatus.toolsNotInstalled.equals(toolsStatus) || VirtualMachineToolsStatus.toolsNotRunning.equals(toolsStatus)) {
						logger.error("requestShutdown: Unable to shut down VM named " + name + " due to lack of guest tools.");
						return false;
					}
				}

				logger.info("requestShutdown: Submitting " + state + " VM for " + name);
				vm.shutdownGuest();
			} catch (Exception e) {
				if(e instanceof RemoteException){
					// Relies on getRemoteException returning exactly "ToolsUnavailable" for that
					// fault; changing that string there changes this check.
					if("ToolsUnavailable".equals(getRemoteException((RemoteException) e))){
						logger.error("requestShutdown: Unable to shut down VM named " + name + " due to lack of guest tools.");
						return false;
					}
				}
				logger.error("requestShutdown: Exception in shutdown " + name, e);
				requestShutdown(connection, vm, name, counter, state);
			}
			
			int tries = 0;
			// An interrupt sets tries to the limit, so the loop ends after this pass's state read.
			while(lastState != state && tries < tooManyTries){
				try {
					Thread.sleep(10000); //wait ten seconds between tries.
				} catch (InterruptedException e) {
					logger.error("requestShutdown: Exception in shutdown of " + name, e);
					tries = tooManyTries;
				}
				lastState = vm.getRuntime().getPowerState();
				tries++;
				logger.debug("requestShutdown: Waiting for " + name + " to shutdown.  Check on state " + tries + " out of " + tooManyTries + " times.");
				//TODO add a way to bail if task has been cancelled, perhaps one retry at time.
			}
		}else {
			logger.debug("requestShutdown: VM "+name+"("+vm+") is already in the target state");
			powerChange = false;
		}
		logger.debug("requestShutdown: Exit "+state+" VM: " + name + " " + vm);
		
		return powerChange;
	}

	/**
	 * Recursively crawls the tree and populates the vmSnapshotList
	 * 
	 * @param vmSnapTree
	 * @param snapShots
	 */
	static void buildVmSnapList(String parent, com.vmware.vim25.VirtualMachineSnapshotTree[] vmSnapTree, List<VirtualMachineSnapShot> snapShots) {
		// Children are added before their parent, each with its parent's "Type:value" reference,
		// and top-level entries get the parent passed in. For root R with child C, the list is C
		// with parent R, then R with parent null.
		for (VirtualMachineSnapshotTree vmSnap : vmSnapTree) {
			if (vmSnap.getChildSnapshotList() != null) {
				buildVmSnapList(vmSnap.getSnapshot().getType() + ":" + vmSnap.getSnapshot().get_value(), vmSnap.getChildSnapshotList(), snapShots);
			}
			VirtualMachineSnapShot vmsh = new VirtualMachineSnapShot();
			vmsh.setName(vmSnap.getName());
			vmsh.setMoref(vmSnap.getSnapshot().getType() + ":" + vmSnap.getSnapshot().get_value());
			vmsh.setCreateTime(vmSnap.getCreateTime().getTime());
			vmsh.setQuiesced(vmSnap.isQuiesced());
			vmsh.setParentMoref(parent);
			snapShots.add(vmsh);
		}
	}
        
	/**
	 * Re-reads the string's default-charset bytes as UTF-8.
	 */
	public static String encodeUTF8(String in) {
            // Encodes with the platform default charset and decodes as UTF-8. On a UTF-8 default
            // the string comes back equal; on a single-byte default such as ISO-8859-1, a
            // character like é becomes one byte that is not valid UTF-8 and returns as U+FFFD.
            // Null and empty input are returned as given.
            String encoded = null;
		if (in == null) {
			encoded = null;
		}else if ("".equals(in)) {
			encoded = "";
		}else {
			encoded = new String(in.getBytes(), Charset.forName("UTF-8"));
		}
		return encoded;
	}

	/**
	 * Will check hashtable for key and return if it exists and if object it
	 * holds is not null.
	 * 
	 * @param props
	 * @param key
	 * @return
	 */
	static Object getProp(Hashtable props, String key) {
		// Returns the value for key, or null when props is null, the key is absent or its value is
		// null.
		if (props != null && props.containsKey(key)) {
			if (props.get(key) != null) {
				return props.get(key);
			}
		}
		return null;
	}

	/**
	 * The results of this routine will not come back if vc does not have it.
	 * This check is specific to this vc.
	 * 
	 * @param custMgr
	 * @param custSpec
	 * @param counter
	 * @return
	 */
	public static boolean doesCustSpecExist(CustomizationSpecManager custMgr, String custSpec, KaminoCountDownLatch counter) {
		// Asks vCenter whether the spec exists. A RuntimeFault or RemoteException retries with the
		// same counter until keepGoing refuses, which throws IllegalStateException. The
		// RuntimeFault catch must stay first because RuntimeFault is a RemoteException subclass
		// here.
		boolean returnMe = false;
		if(!counter.keepGoing()){
			throw new IllegalStateException("doesCustSpecExist had too many errors, bailing out of doesCustSpecExist.");
		}
		try {
			returnMe = custMgr.doesCustomizationSpecExist(custSpec);
		} catch (RuntimeFault e) {
			logger.error("RuntimeFault while checking if "+custSpec+" exists.", e);
			returnMe = doesCustSpecExist(custMgr, custSpec, counter);
		} catch (RemoteException e) {
			logger.error("RemoteException while checking if "+custSpec+" exists.", e);
			returnMe = doesCustSpecExist(custMgr, custSpec, counter);
		}
		return returnMe;
	}

	static Task moveFileVcfm(FileManager fileMgr, String sourcePath, Datacenter sourceDc, String destPath, Datacenter destDc, boolean removeFirst) {
		// Three attempts through the counter.
		return moveFileVcfm(fileMgr, sourcePath, sourceDc, destPath, destDc, removeFirst, new KaminoCountDownLatch(3));
	}

	/**
	 * Moves a file.
	 * 
	 * @param fileMgr
	 * @param sourcePath
	 * @param sourceDc
	 * @param destPath
	 * @param destDc
	 * @param removeFirst
	 * @param counter
	 */
	static Task moveFileVcfm(FileManager fileMgr, String sourcePath, Datacenter sourceDc, String destPath, Datacenter destDc, boolean removeFirst, KaminoCountDownLatch counter) {
		// Moves a datastore file and waits for the move. With removeFirst the destination is
		// deleted first, errors only logged, and the move is asked to overwrite. A RemoteException
		// when starting, or a finished task that isRetryNeeded flags, restarts the whole sequence
		// with the same counter until keepGoing refuses with IllegalStateException. Returns the
		// finished task.
		logger.debug("moveFileVcfm :" + sourcePath + " to " + destPath + ".  counter = " + counter + " removeFirst = " + removeFirst);
		Task mv = null;
		if (!counter.keepGoing()) {
			throw new IllegalStateException("moveFileVcfm had too many errors, bailing out of moveFileVcfm.");
		}
		if (removeFirst) {
			logger.debug("About to delete " + destPath);
			try {
				waitOnTask(fileMgr.deleteDatastoreFile_Task(destPath, destDc));
			} catch (Exception e) {
				logger.error("Delete of " + destPath + " caused exception.", e);
			}
		}
		try {
			logger.debug("About to request mv " + sourcePath + " to " + destPath);
			mv = fileMgr.moveDatastoreFile_Task(sourcePath, sourceDc, destPath, destDc, removeFirst);
		} catch (InvalidDatastore e) {
			logger.error("InvalidDatastore reported while trying to mv " + sourcePath + " to " + destPath);
		} catch (RemoteException e) {
			logger.error("RemoteException reported while trying to mv " + sourcePath + " to " + destPath + " " + getRemoteException(e));
			return moveFileVcfm(fileMgr, sourcePath, sourceDc, destPath, destDc, removeFirst, counter);
		}
		waitOnTask(mv);

		if (isRetryNeeded(mv)) {
			return moveFileVcfm(fileMgr, sourcePath, sourceDc, destPath, destDc, removeFirst, counter);
		}
		return mv;
	}

	/**
	 * This is a util method that takes a moref. MAY NOT ALWAYS WORK as moref can have :
	 * in it.
	 * 
	 * @param moref
	 * @return
	 */
	public static ManagedObjectReference getMOR(String moref) {
		// Parses "Type:value" into a reference without creating a proxy, using the same
		// two-pattern split as getMo; the string must contain a colon.
		java.util.regex.Matcher m = java.util.regex.Pattern.compile("(.*):(.*)").matcher(moref);
		m.find();
		if (m.group(1).contains(":")) {
			logger.trace("getMo found ':' in the Type.  This is likely an ESX host we're talking to.");
			java.util.regex.Matcher secondTry = java.util.regex.Pattern.compile("(.*):(.*:.*)").matcher(moref);
			if (secondTry.find()) {
				m = secondTry;
				logger.trace("getMo is using the second expression.");
			}
		}
		ManagedObjectReference mor = new ManagedObjectReference();
		mor.setType(m.group(1));
		mor.set_value(m.group(2));
		return mor;
	}

	/**
	 * Just puts the : delim string together to make this easier to change later.
	 * 
	 * @param mor
	 * @return
	 */
	public static String getMoRef(ManagedObjectReference mor) {
		// Inverse of getMOR for references whose value holds no colon: type, colon, value.
		return mor.type + ":" + mor.get_value();
	}

	/**
	 * Used to map a name -> MOR
	 * 
	 * @param serviceInst
	 * @param name
	 * @param type
	 * @return
	 * @throws RemoteException
	 */
	public static String getMoRef(ServiceInstance serviceInst, String name, String type) throws RemoteException {
		return getMoRef(serviceInst, name, type, null);
	}

	/**
	 * Used to map a name -> MOR
	 * 
	 * @param serviceInst
	 * @param name
	 * @param type
	 * @param datacenterName
	 * @return
	 * @throws RemoteException
	 */
	public static String getMoRef(ServiceInstance serviceInst, String name, String type, String datacenterName) throws RemoteException {
		// Datastores are matched by summary name across datacenters that are direct children of
		// the root folder, returning the first match; datacenters inside nested folders are not
		// searched here. With no match, or for any other type, the general inventory search runs,
		// scoped to datacenterName when given. Returns null when the datacenter or the entity
		// isn't found.
		String moref = null;
		com.vmware.vim25.mo.ManagedEntity me = null;
		// special case for datastores, we need to iterate over every one
		// and check if the name matches. Since I
		// cannot use FindAllbyType, and get
		// mo and datastore obj doesn't seem to work, need to do it this way
		if (type.equals("Datastore")) {

			// TODO Should verify datacenter name, if not, throw warning you.
			Datacenter datacenter = null;
			for (com.vmware.vim25.mo.ManagedEntity dsMe : serviceInst.getRootFolder().getChildEntity()) {
				if (dsMe.getMOR().getType().equals("Datacenter")) {
					datacenter = (Datacenter) getMo(serviceInst, dsMe.getMOR());
					if (datacenter != null) {
						for (Datastore datastore : datacenter.getDatastores()) {
							if (name.equals(datastore.getSummary().getName())) {
								return datastore.getMOR().getType() + ":" + datastore.getMOR().get_value();
							}
						}
					}
				}
			}
		}
		if (datacenterName != null) {
			String dcMoref = getMoRef(serviceInst, datacenterName, "Datacenter");
			if (dcMoref == null) {
				return null; // couldn't find that dcName.
			}
			Datacenter datacenter = (Datacenter) getMo(serviceInst, dcMoref);
			// searchManagedEntity returns the first entity of that type with that name, so
			// duplicate names in scope resolve to whichever the search meets first.
			me = new InventoryNavigator(datacenter).searchManagedEntity(type, name);
			if (me != null) {
				moref = me.getMOR().getType() + ":" + me.getMOR().get_value();
			}
		} else {
			me = new InventoryNavigator(serviceInst.getRootFolder()).searchManagedEntity(type, name);
			if (me != null) {
				moref = me.getMOR().getType() + ":" + me.getMOR().get_value();
			}
		}
		return moref;
	}
	/**
	 * Used to determine which Remote Exception a vm vcfmexception got.
	 * 
	 * @return
	 */
	public static String getRemoteException(RemoteException re) {
		// Maps a fault to its simple class name for logs and checks. Branches are tested in order,
		// so a subclass placed after its superclass would never be reached. File faults add the
		// affected path or "unknown path"; an unlisted fault, or any other RemoteException, gives
		// "RemoteException".
		if (re instanceof VimFault) {
			if (re instanceof AlreadyExists) {
				return "AlreadyExists";
			} else if (re instanceof AlreadyUpgraded) {
				return "AlreadyUpgraded";
			} else if (re instanceof AuthMinimumAdminPermission) {
				return "AuthMinimumAdminPermission";
			} else if (re instanceof CannotAccessLocalSource) {
				return "CannotAccessLocalSource";
			} else if (re instanceof CannotDisconnectHostWithFaultToleranceVm) {
				return "CannotDisconnectHostWithFaultToleranceVm";
			} else if (re instanceof CannotMoveFaultToleranceVm) {
				return "CannotMoveFaultToleranceVm";
			} else if (re instanceof CannotMoveHostWithFaultToleranceVm) {
				return "CannotMoveHostWithFaultToleranceVm";
			} else if (re instanceof ConcurrentAccess) {
				return "ConcurrentAccess";
			} else if (re instanceof CustomizationFault) {
				return "CustomizationFault";
			} else if (re instanceof DasConfigFault) {
				return "DasConfigFault";
			} else if (re instanceof DrsDisabledOnVm) {
				return "DrsDisabledOnVm";
			} else if (re instanceof DuplicateName) {
				return "DuplicateName";
			} else if (re instanceof DvsFault) {
				return "DvsFault";
			} else if (re instanceof ExtendedFault) {
				return "ExtendedFault";
			} else if (re instanceof FileFault) {
				// For example a FileNotFound fault returns "FileFault - FileNotFound " followed by
				// the path the fault names.
				FileFault ff = (FileFault) re;
				String file = ff.getFile();
				if (file == null) {
					file = "unknown path";
				}
				if (re instanceof CannotAccessFile) {
					return "FileFault - CannotAccessFile " + file;
				} else if (re instanceof CannotCreateFile) {
					return "FileFault - CannotCreateFile " + file;
				} else if (re instanceof CannotDeleteFile) {
					return "FileFault - CannotDeleteFile " + file;
				} else if (re instanceof FileAlreadyExists) {
					return "FileFault - FileAlreadyExists " + file;
				} else if (re instanceof FileLocked) {
					return "FileFault - FileLocked " + file;
				} else if (re instanceof FileNotFound) {
					return "FileFault - FileNotFound " + file;
				} else if (re instanceof FileNotWritable) {
					return "FileFault - FileNotWritable " + file;
				} else if (re instanceof FileTooLarge) {
					return "FileFault - FileTooLarge " + file;
				} else if (re instanceof IncorrectFileType) {
					return "FileFault - IncorrectFileType " + file;
				} else if (re instanceof NetworkCopyFault) {
					return "FileFault - NetworkCopyFault " + file;
				} else if (re instanceof NoDiskSpace) {
					return "FileFault - NoDiskSpace " + file;
				}
				return "FileFault";
			} else if (re instanceof GenericDrsFault) {
				return "GenericDrsFault";
			} else if (re instanceof HostConfigFault) {
				return "HostConfigFault";
			} else if (re instanceof HostConnectFault) {
				return "HostConnectFault";
			} else if (re instanceof HostIncompatibleForRecordReplay) {
				return "HostIncompatibleForRecordReplay";
			} else if (re instanceof HostPowerOpFailed) {
				return "HostPowerOpFailed";
			} else if (re instanceof InsufficientResourcesFault) {
				return "InsufficientResourcesFault";
			} else if (re instanceof InvalidAffinitySettingFault) {
				return "InvalidAffinitySettingFault";
			} else if (re instanceof InvalidBmcRole) {
				return "InvalidBmcRole";
			} else if (re instanceof InvalidDatastore) {
				return "InvalidDatastore";
			} else if (re instanceof InvalidEvent) {
				return "InvalidEvent";
			} else if (re instanceof InvalidFolder) {
				return "InvalidFolder";
			} else if (re instanceof InvalidIpmiLoginInfo) {
				return "InvalidIpmiLoginInfo";
			} else if (re instanceof InvalidIpmiMacAddress) {
				return "InvalidIpmiMacAddress";
			} else if (re instanceof InvalidLicense) {
				return "InvalidLicense";
			} else if (re instanceof InvalidLocale) {
				return "InvalidLocale";
			} else if (re instanceof InvalidLogin) {
				return "InvalidLogin";
			} else if (re instanceof InvalidName) {
				return "InvalidName";
			} else if (re instanceof InvalidPrivilege) {
				return "InvalidPrivilege";
			} else if (re instanceof InvalidState) {
				return "InvalidState";
			} else if (re instanceof LicenseEntityNotFound) {
				return "LicenseEntityNotFound";
			} else if (re instanceof LicenseServerUnavailable) {
				return "LicenseServerUnavailable";
			} else if (re instanceof LimitExceeded) {
				return "LimitExceeded";
			} else if (re instanceof LogBundlingFailed) {
				return "LogBundlingFailed";
			} else if (re instanceof MigrationFault) {
				return "MigrationFault";
			} else if (re instanceof MismatchedBundle) {
				return "MismatchedBundle";
			} else if (re instanceof MissingBmcSupport) {
				return "MissingBmcSupport";
			} else if (re instanceof NoClientCertificate) {
				return "NoClientCertificate";
			} else if (re instanceof NoCompatibleHost) {
				return "NoCompatibleHost";
			} else if (re instanceof NoDiskFound) {
				return "NoDiskFound";
			} else if (re instanceof NoSubjectName) {
				return "NoSubjectName";
			} else if (re instanceof NotFound) {
				return "NotFound";
			} else if (re instanceof OutOfBounds) {
				return "OutOfBounds";
			} else if (re instanceof OvfFault) {
				return "OvfFault";
			} else if (re instanceof PatchBinariesNotFound) {
				return "PatchBinariesNotFound";
			} else if (re instanceof PatchMetadataInvalid) {
				return "PatchMetadataInvalid";
			} else if (re instanceof PatchNotApplicable) {
				return "PatchNotApplicable";
			} else if (re instanceof ProfileUpdateFailed) {
				return "ProfileUpdateFailed";
			} else if (re instanceof RebootRequired) {
				return "RebootRequired";
			} else if (re instanceof RecordReplayDisabled) {
				return "RecordReplayDisabled";
			} else if (re instanceof RemoveFailed) {
				return "RemoveFailed";
			} else if (re instanceof ResourceInUse) {
				return "ResourceInUse";
			} else if (re instanceof ResourceNotAvailable) {
				return "ResourceNotAvailable";
			} else if (re instanceof SnapshotFault) {
				return "SnapshotFault";
			} else if (re instanceof SSPIChallenge) {
				return "SSPIChallenge";
			} else if (re instanceof SwapDatastoreUnset) {
				return "SwapDatastoreUnset";
			} else if (re instanceof TaskInProgress) {
				return "TaskInProgress";
			} else if (re instanceof Timedout) {
				return "Timedout";
			} else if (re instanceof ToolsUnavailable) {
				return "ToolsUnavailable";
			} else if (re instanceof TooManyConsecutiveOverrides) {
				return "TooManyConsecutiveOverrides";
			} else if (re instanceof UnrecognizedHost) {
				return "UnrecognizedHost";
			} else if (re instanceof UnsupportedVimApiVersion) {
				return "UnsupportedVimApiVersion";
			} else if (re instanceof UserNotFound) {
				return "UserNotFound";
			} else if (re instanceof VAppConfigFault) {
				return "VAppConfigFault";
			} else if (re instanceof VmConfigFault) {
				return "VmConfigFault";
			} else if (re instanceof VmFaultToleranceIssue) {
				return "VmFaultToleranceIssue";
			} else if (re instanceof VmToolsUpgradeFault) {
				return "VmToolsUpgradeFault";
			} else if (re instanceof VmValidateMaxDevice) {
				return "VmValidateMaxDevice";
			}
		} else if (re instanceof RuntimeFault) {
			if (re instanceof DatabaseError) {
				return "DatabaseError";
			} else if (re instanceof DisallowedOperationOnFailoverHost) {
				return "DisallowedOperationOnFailoverHost";
			} else if (re instanceof HostCommunication) {
				return "HostCommunication";
			} else if (re instanceof InvalidArgument) {
				return "InvalidArgument";
			} else if (re instanceof InvalidRequest) {
				return "InvalidRequest";
			} else if (re instanceof LicenseAssignmentFailed) {
				return "LicenseAssignmentFailed";
			} else if (re instanceof ManagedObjectNotFound) {
				return "ManagedObjectNotFound";
			} else if (re instanceof MethodDisabled) {
				return "MethodDisabled";
			} else if (re instanceof NotEnoughLicenses) {
				return "NotEnoughLicenses";
			} else if (re instanceof NotImplemented) {
				return "NotImplemented";
			} else if (re instanceof NotSupported) {
				return "NotSupported";
			} else if (re instanceof RequestCanceled) {
				return "RequestCanceled";
			} else if (re instanceof SecurityError) {
				return "SecurityError";
			} else if (re instanceof SystemError) {
				return "SystemError";
			} else if (re instanceof UnexpectedFault) {
				return "UnexpectedFault";
			}
		} else {
			if (re instanceof InvalidProperty) {
				return "InvalidProperty";
			} else if (re instanceof InvalidCollectorVersion) {
				return "InvalidCollectorVersion";
			}
		}
		return "RemoteException";
	}

	public static String getReason(TaskInfo ti) {
		// Reason text only, with nothing logged.
		return logReason(ti, null, null);
	}
	
	/**
	 * Will return the real reason and, if otherLogger is given, log it there
	 * prefixed with fromMethod.
	 * 
	 * @param ti
	 *            task info
	 * @param otherLogger
	 *            logger to report to, may be null
	 * @param fromMethod
	 *            name of the calling method
	 * @return
	 */
	public static String logReason(TaskInfo ti, Logger otherLogger, String fromMethod) {
		// Any exception while reading the error, such as a null error on a task that succeeded,
		// leaves the reason null and the result "unknown". When otherLogger is given, the log line
		// also names the description ID and state, and those reads are not guarded.
		String reason = null;
		try {
			reason = ti.getError().getLocalizedMessage();
		} catch (Exception e) { // no error details available
		}
		if (otherLogger != null) {
			otherLogger.error(fromMethod + " (" + ti.getDescriptionId() + ") ended with " + ti.getState().toString() + ", because " + reason);
		}
		if (reason == null) {
			return "unknown";
		} else {
			return reason;
		}
	}

	/**
	 * Posts custom invalid disk alignment event for given VirtualMachine
	 * 
	 * @param serviceInst
	 * @param vm
	 * @param disk
	 * @param taskInfo
	 * @throws InvalidEvent
	 * @throws RuntimeFault
	 * @throws RemoteException
	 */
	public static void postAlignmentEvent(ServiceInstance serviceInst, VirtualMachine vm, String disk, TaskInfo taskInfo) throws InvalidEvent, RuntimeFault, RemoteException {
		// Posts a warning event on the VM whose message is the disk name followed by the bundle's
		// alignment warning text, recorded under the current session's user and tied to taskInfo;
		// the chain ID and key are set to -1 before posting.
		ResourceBundle messages = ResourceBundle.getBundle("com.soltevo.kamino.server.i18n.MessagesBundle");
		VmEventArgument vea = new VmEventArgument();
		vea.setName(vm.getName());
		vea.setVm(vm.getMOR());
		// TODO use or update .addFault() to post with fault
		VmMessageWarningEvent vdfe = new VmMessageWarningEvent();
		vdfe.setVm(vea);
		vdfe.setUserName(serviceInst.getSessionManager().getCurrentSession().getUserName());
		vdfe.setMessage(disk+" "+messages.getString(VmCloner.ALIGNMENT_WARNING_MESSAGE));
		vdfe.setTemplate(false);
		vdfe.setCreatedTime(Calendar.getInstance());
		vdfe.setChainId(-1);
		vdfe.setKey(-1);
		serviceInst.getEventManager().postEvent(vdfe, taskInfo);
	}
	
	/**
	 * Registers a fixed extension description, first unregistering any extension with the same
	 * key. Unregister errors are ignored; registration errors are printed to standard error and
	 * rethrown.
	 */
	public static void staticReg(ServiceInstance serviceInst) throws Exception{
		logger.debug("Enter staticReg TEST ONLY TEST ONLY");
		String netApp = "NetApp, Inc.";
		String version = "2";
		String key = "com.soltevo.kamino";
		String xml = "https://plugin-host.example:61921/rcu/plugin.xml";
		String desc = "Provisioning Capability";
		Description description = new Description();
		description.setLabel(desc + ", a VC Plug-in from NetApp.");
		description.setSummary(desc);
		ExtensionClientInfo eci = new ExtensionClientInfo();
		eci.setCompany(netApp);
		eci.setDescription(description);
		eci.setVersion(version);
		eci.setType("com.vmware.vim.viClientScripts");
		eci.setUrl(xml);
		ExtensionServerInfo esi = new ExtensionServerInfo();
		esi.setCompany(netApp);
		esi.setDescription(description);
		esi.setType("com.vmware.vim.viClientScripts");
		esi.setAdminEmail(new String[]{"root@localhost"});
		esi.setUrl(xml);
		Extension plugin = new Extension();
		plugin.setDescription(description);
		plugin.setKey(key);
		plugin.setVersion(version);
		plugin.setSubjectName("VC Extensibility");// Supposed to check this for multiple extensions feature.
		plugin.setServer(new ExtensionServerInfo[] { esi });
		plugin.setClient(new ExtensionClientInfo[] { eci });
		plugin.setLastHeartbeatTime(Calendar.getInstance());
		try {
			ExtensionManager em = serviceInst.getExtensionManager();
			try {
				em.unregisterExtension(key);
			} catch (Exception e) {
				// do nothing
			}
			em.registerExtension(plugin);
		} catch (Exception e) {
			e.printStackTrace();
			throw e;
		}
	}
	
	/**
	 * Iterate through the host options and check for the "FailVolumeOpenIfAPD" option.
	 * @param esxHost
	 * @return true if "FailVolumeOpenIfAPD" == 1, false if it has another value, null if the
	 * option is not in the list of options.
	 */
	static Boolean isFailVolumeOpenIfApd(HostSystem esxHost) {
		// Returns true when the VMFS3.FailVolumeOpenIfAPD value parses to 1, false for any other
		// integer, and null when the host config has no such option; a non-integer value throws
		// NumberFormatException.
		for (com.vmware.vim25.OptionValue option : esxHost.getConfig().getOption())
			if (option.getKey().equals("VMFS3.FailVolumeOpenIfAPD"))
				return (Integer.parseInt(option.getValue().toString()) == 1);
		return null;
	}
	/**
	 * Set a new value to the option "FailVolumeOpenIfAPD"
	 * @param om: OptionManager. To access to the different option/properties and change their value
	 * @param enable: if Enable (true) or disable otherwise
	 * @throws RemoteException
	 */
	static void setFailVolumeOpenIfApd(OptionManager om, boolean enable) throws RemoteException {
		// Writes the option as a Long, 1 to enable and 0 to disable, through the given
		// OptionManager in one update.
		logger.debug("Setting VMFS3.FailVolumeOpenIfAPD to: " + enable);
		OptionValue option = new OptionValue();
		option.setKey("VMFS3.FailVolumeOpenIfAPD");
		option.setValue(enable ? 1L : 0L);
		OptionValue[] configChange = { option };
		om.updateOptions(configChange);
	}
	
	/**
	 * Get a list of names of all the vmdk files |punchable|, i.e. which contain a NTFS partition.
	 * 
	 * @param vm
	 *            VM to get the disk information about
	 * @param controllers
	 *            List of all the NetApp controllers to look for. Datastore must be on a NetApp
	 *            system
	 * @return List of String, names of |punchable| vmdk files
	 * @throws RemoteException
	 * @throws ZapiException
	 * @throws Exception
	 */
	public static List<String> getPunchableFileNames(VirtualMachine vm, List<NtapController> controllers)
			throws RemoteException, ZapiException, Exception {
		// Refuses VMs with snapshots or without a disk layout. For each datastore it tries the
		// controllers in turn: the first one that owns the datastore's volume is checked for
		// support and privilege, its disks on that datastore are opened through the controller
		// path, and names of disks with an NTFS partition are collected. A datastore that is
		// neither NFS nor NFS41 throws at once.
		if (vm.getSnapshot() != null)
			throw new IllegalStateException(
					"Virtual machine has a snapshot.  Space reclamation requires no snapshots exist on the VM");
		if (vm.getLayout() == null || vm.getLayout().getDisk() == null)
			throw new IllegalStateException(
					"Virtual machine has no disks.  Space reclamation requires disks on the VM");
		List<String> punchableFileNames = Lists.newArrayList();
		ControllerManagerInstance cmi = ControllerManagerInstance.getInstance();
		for (Datastore datastore : vm.getDatastores())
			for (NtapController controller : controllers) {
				// Looked up for every controller, including ones that turn out not to own the
				// volume.
				ProvisioningController provController = cmi.getController(controller.getId());
				if (!datastore.getSummary().getType().equals("NFS")
						&& !datastore.getSummary().getType().equals("NFS41"))
					throw new ZapiException(35);
				NasDatastoreInfo info = (NasDatastoreInfo) datastore.getInfo();
				String volume = DatastoreUtil.getDSVolumeName(controller, info);
				// A null volume means this controller can't map the datastore, so the next
				// controller is tried.
				if (volume == null) {
					continue;
				}
				// Update Controller Manager with the volume info
				ControllerManagerInstance.getInstance().getControllerManager().updateVolume(controller.getId(), volume);
				String host = DatastoreUtil.getDSHostIP(info);
				// Ownership is judged from the datastore's host IP and volume name; updateVolume
				// above has already run for every controller that resolved a volume.
				if (controller.owns(host, volume)) {
					logger.debug("Datastore is one of ours.");
					// build full path and call zapi offline method.
					String qtree = DatastoreUtil.getDSQtreeName(controller, info);
					if (!OnTapVersionUtil.supportsHolePunching(controller)) {
						throw new ZapiException(31);
					}
					if (!provController.getPrivileges().contains(ProvisioningPrivilege.MODIFY_STORAGE.getId())) {
						throw new ZapiException(20, provController.getUsername());
					}
					for (VirtualMachineFileLayoutDiskLayout disk : vm.getLayout().getDisk()) {
						boolean isDiskFileOnDatastore = false;
						// Only the first file of each disk layout is examined; its datastore name
						// is parsed from the path and compared with this datastore's name.
						String diskFile = disk.getDiskFile()[0];

						Matcher m = VmdkFile.vmdkFilePath.matcher(diskFile);
						if (m.find()) {
							String dsNameOnPath = m.group(1);
							if (dsNameOnPath.equals(datastore.getName())) {
								isDiskFileOnDatastore = true;
							}
						}
						if (isDiskFileOnDatastore) {
							// Create the filepath for this controller
							// build full path and call zapi offline method.
							StringBuilder ntapFullPath = new StringBuilder();
							// The controller path is /vol/ plus the volume, then a slash and the
							// qtree when there is one, then a slash and the disk path from
							// DatastoreUtil.getDiskPath.
							ntapFullPath.append(String.format("/vol/%s", volume));
							if (qtree != null) {
								ntapFullPath.append(String.format("/%s", qtree));
							}
							ntapFullPath.append(String.format("/%s", DatastoreUtil.getDiskPath(diskFile)));
							VmdkFile vmdk = new VmdkFile(ntapFullPath.toString(), controller, null);
							// Add a file to the list only if the vmdk has an NTFS partition
							if (vmdk.hasNtfsPartition())
								punchableFileNames.add(vmdk.getShortName());
						}
					}
					// Once one controller owns this datastore, the remaining controllers are
					// skipped for it.
					break; // Moving to the next datastore
				}
			}
		return punchableFileNames;
	}

    /**
     * Reclaims unused space in the NTFS partitions of the VM's vmdk files on NetApp NFS datastores.
     * The VM is shut down and snapshotted for the duration and powered back on afterwards.
     * @param si
     * @param vmMoref
     * @param controllers
     * @throws java.rmi.RemoteException
     * @throws java.lang.Exception
     */
    public static void punchVM(ServiceInstance si, String vmMoref, final List<NtapController> controllers) throws RemoteException, Exception {
        // Reclaims space in the VM's NTFS disks on owned NFS datastores. Order: register task
        // types and create a vCenter task, request a guest shutdown, require the VM off with no
        // snapshot and a disk layout, take the reclaim snapshot, run one job per disk, remove the
        // snapshot, then power back on the VMs that were shut down. Power-on runs in finally, so
        // it happens on failure too; the task is completed only when everything succeeds.
        VirtualMachine vm = (VirtualMachine) VcInventory.getMo(si, vmMoref);
        Task holePunchTask = null;
        TaskInfo holePunchTaskInfo = null;
        try {
            logger.debug("init: update extension.");
            // Task types must be known to vCenter before createTask can use the space reclamation
            // ID; a failure here only means the work runs without a task, and each later task call
            // checks for null.
            updateExtensionTask(si, VmCloner.version);
            holePunchTaskInfo = si.getTaskManager().createTask(vm, VmCloner.VM_SPACE_RECLAMATION_TASK_ID, si.getServerConnection().getUsername(), true);

        } catch (Exception e) {
            logger.warn("Unable to create holePunching task in VC.", e);
        }
        
        if (holePunchTaskInfo != null) {
            holePunchTask = (Task)MorUtil.createExactManagedObject(si.getServerConnection(), holePunchTaskInfo.getTask());
            if (holePunchTask != null) {
                try {
                    holePunchTask.setTaskState(TaskInfoState.running, null, null);
                } catch (Exception e) {
                    logger.fatal("Unable to set holePunching task to running.", e);
                }
            } else {
                logger.warn("Unable to create holePunching task."); // check log.
            }
        } else {
            logger.warn("Unable to create holePunching task."); // check log.
        }

        
        //power down machine, space reclamation takes a while and disk IO is high
        List<com.soltevo.kamino.data.VirtualMachine> vms = Lists.newArrayList();
        com.soltevo.kamino.data.VirtualMachine kvm = new com.soltevo.kamino.data.VirtualMachine();
        kvm.setMoref(VcInventory.getMoRef(vm.getMOR()));
        vms.add(kvm);
        // Only VMs whose shutdown was requested come back, so a VM that was already off isn't
        // powered on afterwards. If the guest doesn't stop within the wait, the power check below
        // rejects the VM.
        List<com.soltevo.kamino.data.VirtualMachine> kvmsToPowerOn = VcInventory.shutDownGuestOsAndVm(si, vms, VirtualMachinePowerState.poweredOff);
        try {
        // Proceeds only when the VM is neither poweredOn nor suspended, which leaves poweredOff.
        VirtualMachinePowerState powerState = vm.getRuntime().getPowerState();
        // refuse to continue if the VM is powered on or suspended
        if (!(VirtualMachinePowerState.poweredOn.equals(powerState)) && !(VirtualMachinePowerState.suspended.equals(powerState))) {
            // The no-snapshot check runs before the reclaim snapshot is taken, so the only
            // snapshot present during the work is the one created here.
            if (vm.getSnapshot() != null) { // TODO check if this is not the correct snapshot
                if(holePunchTask != null)
                    VcInventory.failTask(holePunchTask,"Space reclamation requires no snapshots exist on the VM.");
                throw new IllegalStateException("Virtual machine has a snapshot.  Space reclamation requires no snapshots exist on the VM.");  
            } else if (vm.getLayout() == null || vm.getLayout().getDisk() == null) {
                if(holePunchTask != null)
                    VcInventory.failTask(holePunchTask,"Space reclamation requires that a VM have disks.");
                throw new IllegalStateException("Virtual machine has no disks.  Space reclamation requires that a VM have disks.");
            }
            // If taking the snapshot throws, or returns null, snapMor stays null: the work goes on
            // without it and the finally block has nothing to remove.
            ManagedObjectReference snapMor = null;
            try {
                snapMor = VcInventory.vmSnapshotTake(vm, "VSCSpaceReclaimSnapshot",
                        "This snapshot will be removed after the space reclaim process finishes.  Do not remove this snapshot while the space reclaim process is running.",
                        false, false);
                // TODO - update task in VC so we don't sit for so long.
            } catch(Exception e) {
                logger.warn("punchVM: Unable to snapshot VM. "+e);
                // We'll press on without this snapshot and hope for the best.
            }
            try {
                // Process all the PunchableFiles, and unmap them
                int maxThreads = 10; // TODO make this a value in config.properties
                // The pool size is 10 unless the first controller in the list is an NtapVServer,
                // in which case the reclaim-threads preference is used; later controllers don't
                // affect it.
                for (NtapController controller : controllers) { // Only the first controller decides the thread count.
                    if (controller instanceof NtapVServer) {
                        maxThreads = UserPreferences.getInstance().getcModeReclaimThreads();
                    }// else 7-mode
                    break;
                }
                ExecutorService reclamationPool = Executors.newFixedThreadPool(maxThreads, new Utils2.KaminoThreadFactory("PunchVMPool"));
                CompletionService<String> reclamationService = new ExecutorCompletionService<String>(reclamationPool);
                int tasksSubmitted = 0;
                // One message is shared across controllers and only grows, so each controller's
                // event log line repeats the disk paths added for earlier controllers.
                final StringBuilder message = new StringBuilder("Provisioning Capability v" + VmCloner.version + " reclaim space (VM):");
                for (Datastore ds : vm.getDatastores()) {
                    for (final NtapController controller : controllers) {
                        // Unlike getPunchableFileNames, datastores that aren't NFS or NFS41 are
                        // skipped here instead of failing the call.
                        if (!ds.getSummary().getType().equals("NFS") && !ds.getSummary().getType().equals("NFS41"))
                            continue; // Not an NTAP
                        NasDatastoreInfo info = (NasDatastoreInfo) ds.getInfo();
                        String volume = DatastoreUtil.getDSVolumeName(controller, info);
                        if (volume == null)
                            continue;
                        // Update Controller Manager with the volume info
                        ControllerManagerInstance.getInstance().getControllerManager()
                                .updateVolume(controller.getId(), volume);
                        String host = DatastoreUtil.getDSHostIP(info);
                        // Unlike getPunchableFileNames, which stops at the first owning
                        // controller, this loop goes on to the other controllers for the same
                        // datastore.
                        if (!controller.owns(host, volume))
                            continue;

                        logger.debug("Datastore is one of ours.");
                        String qtree = DatastoreUtil.getDSQtreeName(controller, info);

                        // Only the version check is made here; getPunchableFileNames also checks
                        // the modify-storage privilege.
                        if (!OnTapVersionUtil.supportsHolePunching(controller)) {
                            throw new ZapiException(messages.getString("vcInventory.minimumOnTapVersionIs734"));
                        }

                        // Go through the vmx, compare disk ds with ds we're looking at, and if
                        // match, then perform zapi on it.
                        for (VirtualMachineFileLayoutDiskLayout disk : vm.getLayout().getDisk()) {
                            boolean isDiskFileOnDatastore = false;
                            String diskFile = disk.getDiskFile()[0];
                            Matcher m = VmdkFile.vmdkFilePath.matcher(diskFile);
                            if (m.find()) {
                                String dsNameOnPath = m.group(1);
                                if (dsNameOnPath.equals(ds.getName())) {
                                    isDiskFileOnDatastore = true;
                                }
                            }
                            if (isDiskFileOnDatastore) {
                                // Create the filepath for this controller
                                // build full path and call zapi offline method.
                                final StringBuilder ntapFullPath = new StringBuilder();
                                ntapFullPath.append(String.format("/vol/%s", volume));
                                if (qtree != null) {
                                    ntapFullPath.append(String.format("/%s", qtree));
                                }
                                ntapFullPath.append(String.format("/%s", DatastoreUtil.getDiskPath(diskFile)));
                                message.append(" VMDK path: ").append(ntapFullPath.toString());
                                // Each job opens the disk through the controller path and reclaims
                                // space only when it finds an NTFS partition; otherwise it returns
                                // a note that is gathered into the task description.
                                reclamationService.submit(new Callable<String>() {

                                    public String call() throws Exception {
                                        VmdkFile vmdk = new VmdkFile(ntapFullPath.toString(), controller, null);
                                        if (vmdk.hasNtfsPartition()) {
                                            vmdk.reclaimSpace();
                                            return null;
                                        } else
                                            return "No NTFS filesystem on " + ntapFullPath.toString();
                                    }
                                });
                                tasksSubmitted++;
                            }
                        }
                        // An informational event is logged on every controller that owns the
                        // datastore, whether or not any disk matched.
                        ControllerManagerInstance.getInstance().getControllerManager()
                                .emsLogger(controller.getId(), message.toString(), LoggerLogLevel.info.zapiEmsLevel(), VmCloner.prodName, VmCloner.version);
                    } // end for each controller
                } // end for each datastore
                String taskMessage = null;
                // Results are taken in completion order. Progress after the i-th result is
                // (i+1)/tasksSubmitted times 100, truncated, so with 3 jobs the task shows 33, 66,
                // then 100; with no jobs nothing is awaited.
                for (int i = 0; i < tasksSubmitted; i++) {
                    Future<String> f = null;
                    try {
                        f = reclamationService.take();
                        try {
                            String mess = f.get();
                            if(mess != null) {
                                if(taskMessage != null) {
                                    taskMessage = taskMessage + " , " + mess;
                                } else {
                                    taskMessage = mess;
                                }
                                // setTaskDescription tolerates a null task, so no check is needed
                                // before this call.
                                VcInventory.setTaskDescription(holePunchTask, taskMessage);
                            }
                            int percentDone = (int) (((double) (i + 1) / tasksSubmitted) * 100);
                            if(holePunchTask != null) {
                                VcInventory.updateTask(percentDone, holePunchTask);
                            }
                        } catch (ExecutionException ex) {
                            logger.debug("Execution exception while running the reclamation operation", ex);
                            if(holePunchTask != null)
                                VcInventory.failTask(holePunchTask, "Execution error during reclamation");
                            // The first failed job fails the task and ends the loop: a
                            // ZapiException cause is rethrown as is, anything else is wrapped in a
                            // new ZapiException.
                            if(ex.getCause() instanceof ZapiException) {
                                throw (ZapiException) ex.getCause();
                            } else {
                                throw new ZapiException(ex);
                            }
                        }
                    } catch (InterruptedException ex) {
                        logger.debug("Interrupt while running the reclamation operation", ex);
                        if(holePunchTask != null)
                            VcInventory.failTask(holePunchTask, "Space reclamation interrupted");
                        logger.error("Failed to reclaim space on virtual machine: ");
                        throw new ZapiException(ex);
                    }
                }
                try {
                    reclamationPool.shutdownNow();
                } catch (Exception ignore) {
                }
            } finally { // TODO - update task in VC so we don't sit for so long.
                // Runs on success and failure alike; a removal error fails the task and, being
                // thrown from finally, replaces any exception already in flight with a
                // ZapiException.
                if (snapMor != null) {
                    try {
                        VcInventory.vmSnapshotRemove(vm, snapMor, si);
                    } catch(Exception e) {
                        if(holePunchTask != null)
                            VcInventory.failTask(holePunchTask,"Unable to remove snapshot.");
                        logger.error("Unable to remove snapshot after space reclaim.");
                        throw new ZapiException(e);
                    }
                }
            }
        } else {
            if(holePunchTask != null)
                VcInventory.failTask(holePunchTask,"Space reclamation requires that the VM is powered off.");
            throw new IllegalStateException("Virtual machine is powered on.  Space reclamation requires a powered off VM");
        }
        } finally {
            // Powers the shut-down VMs back on even when the steps above threw.
            VcInventory.powerVms(si, kvmsToPowerOn, VirtualMachinePowerState.poweredOn);
        }
        // Reached only without an exception; progress goes to 100 and the task is marked success.
        if(holePunchTask != null)
            VcInventory.updateTask(100,holePunchTask); // TODO add status info for Machine name and accounting information
        if(holePunchTask != null)
            VcInventory.completeTask(holePunchTask);
    }

    /**
     * Check the alignment of the disks of a given virtual machine.
     * @param si
     * @param vmMoref
     * @param controllers
     * @return
     * @throws RemoteException
     * @throws Exception
     */
    public static Map<String, Boolean> checkAlignment(ServiceInstance si, String vmMoref,
                                                      final List<NtapController> controllers) throws RemoteException, Exception {
        // Same check with no vCenter password.
        return checkAlignment(si, vmMoref, controllers, null);
    }
    
	/**
	 * Check the alignment of the disks of a given virtual machine
	 * 
	 * @param si
	 *            ServiceInstance pointing to the vCenter
	 * @param vmMoref
	 *            {String} MOR of the VM to be checked
	 * @param controllers
	 *            list of Netapp controllers
	 * @param vcPassword
	 *            vCenter password, may be null
	 * 
	 * @return {Map <String, Boolean>} map of file name to whether it is aligned, for each
	 *         MBR disk of the VM
	 * 
	 * @throws RemoteException
	 * @throws Exception
	 */
	public static Map<String, Boolean> checkAlignment(ServiceInstance si, String vmMoref,
                                                      final List<NtapController> controllers, String vcPassword) throws RemoteException, Exception {
		// Collects each disk of the VM once and chooses how to read it: through the controller
		// path when an NFS datastore is owned by the controller being visited, otherwise through
		// the VM's configuration location in vCenter with the given password. Disks are checked on
		// a pool of 10 threads, and only MBR disks get a result entry. Datastores that are not
		// owned NFS volumes require the VM not to be powered on.
		VirtualMachine vm = (VirtualMachine) VcInventory.getMo(si, vmMoref);
		String vmxPath = vm.getConfig().getFiles().getVmPathName();
		String vmxDatastoreName = null;
		// First of all determine the Datastore name in which the vmx file is located
		Matcher vmxMatcher = VmdkFile.vmxFilePath.matcher(vmxPath);
		// The datastore name comes from the configuration path of a VM, or from a template's path;
		// when neither pattern matches, IllegalArgumentException is thrown.
		if (vmxMatcher.find())
			vmxDatastoreName = vmxMatcher.group(1);
		else {
			Matcher vmtxMatcher = VmdkFile.vmtxFilePath.matcher(vmxPath);
			if (vmtxMatcher.find())
				vmxDatastoreName = vmtxMatcher.group(1);
		}
		if (vmxDatastoreName == null)
			throw new IllegalArgumentException("Unable to determine datastore from VMX file path: " + vmxPath);
		// Build datacenter path to get the folder of the VMX file
		String datacenterPath = getDatacenterPath(VcInventory.getDatacenter(vm));
		// Thread pool
		ExecutorService alignmentPool = Executors.newFixedThreadPool(10, new Utils2.KaminoThreadFactory(
			"CheckAlignmentPool"));
		// datacenterPath was computed once above and is handed to every disk read through vCenter.
		CompletionService<Void> alignmentService = new ExecutorCompletionService<Void>(
		alignmentPool);
		int tasksSubmitted = 0;
		// Keyed by the disk's datastore path. Datastores are visited once per controller, so the
		// same disk is met repeatedly; entries are never replaced, so each disk keeps the access
		// path chosen on its first visit.
		Map<String, VmdkFile> files = Maps.newHashMap();
		// Worker threads write to this map concurrently, so it is synchronized.
		final Map<String, Boolean> returnMe = Collections.synchronizedMap(Maps.<String, Boolean>newHashMap());
		for (Datastore ds : vm.getDatastores()) {
			for (final NtapController controller : controllers) {
				// A non-NFS datastore gives the same handling on every controller iteration, and
				// the continue skips the NFS steps for it.
				if (!ds.getSummary().getType().equals("NFS") && !ds.getSummary().getType().equals("NFS41")) {
					// This is VMFS; the VM must not be powered on
					if (vm.getRuntime().getPowerState() == VirtualMachinePowerState.poweredOn)
						throw new ZapiException(33);
					for (VirtualMachineFileLayoutDiskLayout disk : vm.getLayout().getDisk()) {
						boolean isDiskFileOnDatastore = false;
						String diskFile = disk.getDiskFile()[0];

						Matcher m = VmdkFile.vmdkFilePath.matcher(diskFile);
						if (m.find()) {
							String dsNameOnPath = m.group(1);
							if (dsNameOnPath.equals(ds.getName()))
								isDiskFileOnDatastore = true;
						}
						if (isDiskFileOnDatastore && !files.containsKey(diskFile))
							files.put(diskFile, new VmdkFile(diskFile, vmxPath, datacenterPath, vmxDatastoreName, si, vcPassword));
					}
					continue;
				}
				NasDatastoreInfo info = (NasDatastoreInfo) ds.getInfo();
				logger.debug("Checking NFS datastore with name " + info.getName());
				String volume = DatastoreUtil.getDSVolumeName(controller, info);
				if (volume == null)
					continue;
				// Update Controller Manager with the volume info
				ControllerManagerInstance.getInstance().getControllerManager()
					.updateVolume(controller.getId(), volume);
				String host = DatastoreUtil.getDSHostIP(info);
				// Owned NFS volumes are read through the controller with no power-state check.
				if (controller.owns(host, volume)) {
					logger.debug("Datastore is one of ours.");
					String qtree = DatastoreUtil.getDSQtreeName(controller, info);
					for (VirtualMachineFileLayoutDiskLayout disk : vm.getLayout().getDisk()) {
						boolean isDiskFileOnDatastore = false;
						String diskFile = disk.getDiskFile()[0];
						Matcher m = VmdkFile.vmdkFilePath.matcher(diskFile);
						if (m.find()) {
							String dsNameOnPath = m.group(1);
							if (dsNameOnPath.equals(info.getName()))
								isDiskFileOnDatastore = true;
						}
						if (isDiskFileOnDatastore) {
							// Create the filepath for this controller
							StringBuilder ntapFullPath = new StringBuilder();
							ntapFullPath.append(String.format("/vol/%s", volume));
							if (qtree != null)
								ntapFullPath.append(String.format("/%s", qtree));
							ntapFullPath.append(String.format("/%s", DatastoreUtil.getDiskPath(diskFile)));
							if (!files.containsKey(diskFile))
								files.put(diskFile, new VmdkFile(ntapFullPath.toString(), controller, null));
						}
					}
				} else {
					// This is a foreign NFS volume; the VM must not be powered on
					if (vm.getRuntime().getPowerState() == VirtualMachinePowerState.poweredOn)
						throw new ZapiException(33);
					// A foreign NFS datastore is treated like a non-NFS one: power check, then
					// read through vCenter.
					for (VirtualMachineFileLayoutDiskLayout disk : vm.getLayout().getDisk()) {
						boolean isDiskFileOnDatastore = false;
						String diskFile = disk.getDiskFile()[0];

						Matcher m = VmdkFile.vmdkFilePath.matcher(diskFile);
						if (m.find()) {
							String dsNameOnPath = m.group(1);
							if (dsNameOnPath.equals(info.getName()))
								isDiskFileOnDatastore = true;
						}
						if (isDiskFileOnDatastore && !files.containsKey(diskFile))
							files.put(diskFile, new VmdkFile(diskFile, vmxPath, datacenterPath, vmxDatastoreName, si, vcPassword));
					}
				}
			}
		}
		// Jobs put only MBR disks into the synchronized map, keyed by the VmdkFile's file name.
		for (final VmdkFile vmdk : files.values()) {
			alignmentService.submit(new Callable<Void>() {

				public Void call() throws Exception {
					if(vmdk.isMbr())
						returnMe.put(vmdk.getFileName(), vmdk.isAligned());
					return null;
				}
			});
			tasksSubmitted++;
		}
		// A failed job stops the wait and propagates as ZapiException; an interrupt is only logged
		// and the loop goes on to take the next result.
		for (int i = 0; i < tasksSubmitted; i++) {
			Future<Void> f = null;
			try {
				f = alignmentService.take();
				try {
					f.get();
				} catch (ExecutionException ex) {
					logger.debug("Execution exception while running the alignment check", ex);
					if (ex.getCause() instanceof ZapiException)
						throw (ZapiException) ex.getCause();
					else
						throw new ZapiException(ex);
				}
			} catch (InterruptedException ex) {
				logger.debug("Interrupt while running the alignment check", ex);
			}
		}
		try {
			alignmentPool.shutdownNow();
		} catch (Exception ignore) {
		}
		return returnMe;
	}

	/**
	 * Get the logical "folder" path of the given datacenter
	 * 
	 * @param datacenter
	 *            {Datacenter}
	 * 
	 * @return {String} Path of the datacenter
	 */
	public static String getDatacenterPath(Datacenter datacenter) {
		// Builds the inventory path from the datacenter up to, but not including, the root folder:
		// a datacenter DC1 in folder East under the root gives "East/DC1", and one directly under
		// the root gives "DC1".
		String path = datacenter.getName();
		ManagedEntity parent = datacenter.getParent();
		while (parent.getParent() != null) {
			path = String.format("%s/%s", parent.getName(), path);
			parent = parent.getParent();
		}
		return path;
	}

}
