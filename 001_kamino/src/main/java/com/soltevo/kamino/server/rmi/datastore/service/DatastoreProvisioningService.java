/*
 * Checks hosts for states and protocol support that block or limit datastore provisioning, and
 * builds the target-controller and target-aggregate views used when provisioning a datastore.
 * getLicensingErrors sorts per-host messages into lists keyed by the public category constants.
 * transformController and getProvisioningTargetControllerDetail both pick an NFS, VMFS or general
 * provisioning API from the datastore type string and hand it the object they built to fill in.
 * The detail path first refreshes aggregates through serverService, then lists them via
 * getProvisioningTargetAggregate and sorts them by free space. Controllers are looked up through
 * the ControllerManagerInstance singleton held in a field.
 */
package com.soltevo.kamino.server.rmi.datastore.service;

import com.soltevo.kamino.data.DatastoreType;
import com.soltevo.kamino.data.Host;
import com.soltevo.kamino.data.Host.HostVersion;
import com.soltevo.kamino.data.HostPowerState;
import com.soltevo.kamino.data.ProvisioningController;
import com.soltevo.kamino.data.StoragePod;
import com.soltevo.kamino.data.VMWareSession;
import com.soltevo.kamino.data.ZapiException;
import com.soltevo.kamino.server.ControllerManagerInstance;
import com.soltevo.kamino.server.ServerServiceImpl;
import com.soltevo.kamino.server.util.KaminoUtility;
import com.soltevo.nvpf.api.model.ApiException;
import com.soltevo.nvpf.api.model.datastore.provisioning.ProvisioningErrorEnum;
import com.soltevo.nvpf.api.model.datastore.provisioning.ProvisioningErrorMessage;
import com.soltevo.nvpf.api.model.datastore.provisioning.ProvisioningMessage;
import com.soltevo.nvpf.api.model.datastore.provisioning.ProvisioningTargetAggregate;
import com.soltevo.nvpf.api.model.datastore.provisioning.ProvisioningTargetController;
import com.soltevo.nvpf.api.model.datastore.provisioning.ProvisioningTargetControllerDetail;
import com.soltevo.nvpf.api.model.datastore.provisioning.ProvisioningTargetStoragePod;
import com.soltevo.nvpf.api.model.datastore.provisioning.ProvisioningWarningEnum;
import com.soltevo.nvpf.api.model.datastore.provisioning.ProvisioningWarningMessage;
import com.soltevo.nvpf.api.model.storagesystem.ControllerTypeEnum;
import com.soltevo.offtap.data.NtapAggregate;
import com.soltevo.offtap.data.NtapController;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;

public class DatastoreProvisioningService {
	
	/**
	 * Per-version VMFS datastore limits, chosen in getLicensingErrors; 256 applies to any host
	 * version not listed and is also the starting cap for NFS headroom.
	 */
	public static final int MAX_NUMBER_OF_VMFS_DATASTORES = 256;
	public static final int MAX_NUMBER_OF_VMFS_DATASTORES_ESX_65 = 512;
	public static final int MAX_NUMBER_OF_VMFS_DATASTORES_ESX_67 = 1024;
	public static final int MAX_NUMBER_OF_VMFS_DATASTORES_ESX_70 = 1024;
	public static final int MAX_NUMBER_OF_VMFS_DATASTORES_ESX_71 = 1024;
	public static final int MAX_DATASTORE_NAME_LENGTH = 42;
	/**
	 * 1024 * 1024 * 1024 = 1,073,741,824 bytes (1 GiB), which still fits in an int whose maximum
	 * is 2,147,483,647.
	 */
	public static final int MIN_DATASTORE_SIZE_BYTES = 1024 * 1024 * 1024;
	/**
	 * Type and protocol strings are compared case-insensitively against the datastoreType
	 * argument; FCP and ISCSI also serve as arguments in warning messages.
	 */
	public static final String NFS = "NFS";
	public static final String NFS3 = "NFS3";
	public static final String NFS41 = "NFS41";
	public static final String VMFS = "VMFS";
	public static final String VMFS6 = "VMFS6";
	public static final String FCP = "FC/FCoE";
	public static final String ISCSI = "iSCSI";
	/**
	 * Keys of the map returned by getLicensingErrors.
	 */
	public static final String HOST_LICENSING_ERRORS = "hostLicensingErrors";
	public static final String HOST_WITH_NFS_LICENSING_ERRORS = "hostWithNFSLicensingErrors";
	public static final String HOST_WITH_FCP_LICENSING_ERRORS = "hostWithFCPLicensingErrors";
	public static final String HOST_WITH_ISCSI_LICENSING_ERRORS = "hostWithISCSILicensingErrors";
	public static final String HOST_WITH_VMFS6_LICENSING_ERRORS = "hostWithVMFS6LicensingErrors";

	private static Logger _logger = Logger
			.getLogger(DatastoreProvisioningService.class);

	/** A handler to access the services API */
	public ServerServiceImpl serverService;
	
	/**
	 * Read from the singleton when the service is constructed; the field is public, so a caller
	 * can replace it.
	 */
	public ControllerManagerInstance controllerManagerInstance = ControllerManagerInstance.getInstance();

	/**
	 * @param serverService
	 */
	public DatastoreProvisioningService(ServerServiceImpl serverService) {
		// Used for controller refreshes, storage pod and host queries, and handed to every
		// provisioning API implementation; a null value is not checked here.
		this.serverService = serverService;
	}
	
	/**
	 * This method checks whether host is:
	 * 1. Supports NFS license/entitlement
	 * 2. Supports FCP license/entitlement
	 * 3. Supports iSCSI license/entitlement
	 * 4. Have overall non zero hosts
	 * 5. Check if VMFS datastores count exceeds limit for all hosts
	 * @param hosts
	 * @return map of licensing errors by category
	 */
	public Map<String, List<ProvisioningMessage>> getLicensingErrors(
			List<Host> hosts) {
		
		_logger.info("Started executing method getLicensingErrors");
		
		List<ProvisioningMessage> hostErrors = new ArrayList<ProvisioningMessage>();
		List<ProvisioningMessage> nfsLicensingErrors = new ArrayList<ProvisioningMessage>();
		List<ProvisioningMessage> fcpLicensingErrors = new ArrayList<ProvisioningMessage>();
		List<ProvisioningMessage> iscsiLicensingErrors = new ArrayList<ProvisioningMessage>();
		List<ProvisioningMessage> vmfs6LicensingErrors = new ArrayList<ProvisioningMessage>();
		// On null or empty input only the HOST_LICENSING_ERRORS key is filled; otherwise all five
		// keys are present, each possibly holding an empty list.
		Map<String, List<ProvisioningMessage>> licensingErrors = new HashMap<String, List<ProvisioningMessage>>();

		// Callers must not expect the protocol keys in this case, because the method returns
		// before they are added.
		if (hosts == null || hosts.isEmpty()) {
			_logger.error("No hosts are available");
			hostErrors.add(new ProvisioningErrorMessage(ProvisioningErrorEnum.NO_QUALIFIED_HOSTS_ERROR));
			licensingErrors.put(HOST_LICENSING_ERRORS, hostErrors);
			return licensingErrors;
		}
		
		// Starts at 256 and only shrinks to the smallest headroom seen, so a host with more room
		// never raises it; for example, hosts with max 256 and counts 250 and 10 give 6 and 246,
		// leaving 6.
		int maxAllowedNfsDatastores = MAX_NUMBER_OF_VMFS_DATASTORES;
		// Reassigned on every pass before the standby and maintenance checks, so after the loop it
		// holds the limit of the last host in the list.
		int maxDatastores = 0;
		// Tracks the highest VMFS datastore count among hosts that pass the standby and
		// maintenance checks.
		int currentDatastores = 0;
		
		for (Host host: hosts) {
			
			_logger.info("Started executing licensing errors for host " +host.getName());
			
			// max datastores allowed depends on the host version
			if (host.getVersion() == HostVersion.VERSION_65) {
				maxDatastores = MAX_NUMBER_OF_VMFS_DATASTORES_ESX_65;
			} else if (host.getVersion() == HostVersion.VERSION_67){
				maxDatastores = MAX_NUMBER_OF_VMFS_DATASTORES_ESX_67;
			} else if (host.getVersion() == HostVersion.VERSION_70) {
				maxDatastores = MAX_NUMBER_OF_VMFS_DATASTORES_ESX_70;
			} else if (host.getVersion() == HostVersion.VERSION_71) {
				maxDatastores = MAX_NUMBER_OF_VMFS_DATASTORES_ESX_71;
			} else {
				// Any other version, including a null one, gets the 256 limit.
				maxDatastores = MAX_NUMBER_OF_VMFS_DATASTORES;
			}

			// Standby is tested before maintenance, so a host in both states gets only the standby
			// error; either state skips the protocol checks and datastore counts for that host.
			if (host.getPowerState() == HostPowerState.standby) {
				_logger.debug(host.getName() + " is in standby mode");
				hostErrors.add(new ProvisioningErrorMessage(
						ProvisioningErrorEnum.HOST_IN_STAND_BY_ERROR, new String[] {host.getName()}));
				continue;
			}

			if (host.isInMantMode()) {
				_logger.debug(host.getName() + " is in maintenance mode");
				hostErrors
						.add(new ProvisioningErrorMessage(ProvisioningErrorEnum.HOST_IN_MAINTENANCE_MODE_ERROR, new String[] {host.getName()}));
				continue;
			}
			
			// Each protocol check is independent, so one host can appear in several warning lists;
			// the NFS warning uses the literal text "NFS", which has the same value as the NFS
			// constant.
			if (!host.isNfsSupported()) {
				nfsLicensingErrors.add(new ProvisioningWarningMessage(
						ProvisioningWarningEnum.HOST_TYPE_SUPPORTED_WARNING, new String[] {host.getName(), "NFS"}));
			}
			
			if (!host.isFcpSupported()) {
				fcpLicensingErrors.add(new ProvisioningWarningMessage(
						ProvisioningWarningEnum.HOST_TYPE_SUPPORTED_WARNING, new String[] {host.getName(), FCP}));
			}
			
			if (!host.isIscsiSupported()) {
				iscsiLicensingErrors.add(new ProvisioningWarningMessage(
						ProvisioningWarningEnum.HOST_TYPE_SUPPORTED_WARNING, new String[] {host.getName(), ISCSI}));
			}
			
			if (!host.isVmfs6Supported()) {
				vmfs6LicensingErrors.add(new ProvisioningWarningMessage(
						ProvisioningWarningEnum.VMFS6_NOT_SUPPORTED_WARNING, new String[] {host.getName(), VMFS6}));
			}

			// Headroom goes negative when a host already has more NFS datastores than its maximum,
			// and that value then becomes the minimum.
			int allowedNfsDatastores = host.getMaxNfsDatastores() - host.getNfsDatastoreCount();
			if (allowedNfsDatastores < maxAllowedNfsDatastores) {
				maxAllowedNfsDatastores = allowedNfsDatastores;
			}
			// Holds the host's current VMFS count, not a remaining allowance.
			int allowedVmfsDatastores=host.getVmfsDatastoreCount();
			if (allowedVmfsDatastores > currentDatastores) {
				currentDatastores = allowedVmfsDatastores;
			}
		}

		// Return error if max NFS datastore has exceeded for any host
		if (maxAllowedNfsDatastores <= 0) {
			// Added once for the whole host set, with no host name, as soon as any counted host
			// has no headroom left.
			nfsLicensingErrors.add(new ProvisioningErrorMessage(ProvisioningErrorEnum.MAX_NFS_DATASTORES_EXCEEDED));
		}

		// Return error if max VMFS datastore has exceeded for any host
		if (maxDatastores - currentDatastores <= 0) {	
			// The same error goes to both the FC and iSCSI lists, with the limit text chosen by
			// comparing maxDatastores to the 6.5 value.
			if (maxDatastores == MAX_NUMBER_OF_VMFS_DATASTORES_ESX_65 ){
				fcpLicensingErrors.add(new ProvisioningErrorMessage(ProvisioningErrorEnum.MAX_VMFS_DATASTORES_EXCEEDED,
						new String[] {Integer.toString(MAX_NUMBER_OF_VMFS_DATASTORES_ESX_65)}));
				iscsiLicensingErrors.add(new ProvisioningErrorMessage(ProvisioningErrorEnum.MAX_VMFS_DATASTORES_EXCEEDED,
						new String[] {Integer.toString(MAX_NUMBER_OF_VMFS_DATASTORES_ESX_65)}));
			} else {
				fcpLicensingErrors.add(new ProvisioningErrorMessage(ProvisioningErrorEnum.MAX_VMFS_DATASTORES_EXCEEDED,
						new String[] {Integer.toString(MAX_NUMBER_OF_VMFS_DATASTORES)}));
				iscsiLicensingErrors.add(new ProvisioningErrorMessage(ProvisioningErrorEnum.MAX_VMFS_DATASTORES_EXCEEDED,
						new String[] {Integer.toString(MAX_NUMBER_OF_VMFS_DATASTORES)}));
			}
		}

		// All five lists are stored even when empty, so callers can read each key without a null
		// check.
		licensingErrors.put(HOST_LICENSING_ERRORS, hostErrors);
		licensingErrors.put(HOST_WITH_NFS_LICENSING_ERRORS, nfsLicensingErrors);
		licensingErrors.put(HOST_WITH_FCP_LICENSING_ERRORS, fcpLicensingErrors);
		licensingErrors.put(HOST_WITH_ISCSI_LICENSING_ERRORS, iscsiLicensingErrors);
		licensingErrors.put(HOST_WITH_VMFS6_LICENSING_ERRORS, vmfs6LicensingErrors);
		
		return licensingErrors;
	}
	
	/**
	 * Converts a provisioning controller (and its children, for clusters) into a provisioning target controller.
	 * @param provController
	 * @return the target controller, or null if provController is null
	 */
	public ProvisioningTargetController transformController(ProvisioningController provController, String datastoreType, String protocol) {
		
		if (provController == null) {
			return null;
		}
		
		// Identity and credentials, including the password, are copied onto the target before any
		// type-specific work.
		ProvisioningTargetController provTargetController = new ProvisioningTargetController();
		provTargetController.setId(provController.getId());
		provTargetController.setIpAddress(provController.getIpAddress());
		provTargetController.setName(provController.getName());
		provTargetController.setUsername(provController.getUsername());
		provTargetController.setPassword(provController.getPassword());

		// The type comes from getControllerType, where the first matching flag decides.
		ControllerTypeEnum controllerType = getControllerType(provController);
		provTargetController.setControllerType(controllerType);
		
		// Only admin vservers map to CLUSTER, so only they recurse; each child is transformed with
		// the same datastore type and protocol, and so gets its own provisioning data.
		if (controllerType.equals(ControllerTypeEnum.CLUSTER)) {
			// add children controllers
			Map<String, ProvisioningController> childrenControllerMap = provController
					.getVControllers();
			if (childrenControllerMap != null) {
				// A HashSet collapses children that ProvisioningTargetController treats as equal.
				Set<ProvisioningTargetController> childrenList = new HashSet<ProvisioningTargetController>();
				for (Iterator<ProvisioningController> it = childrenControllerMap
						.values().iterator(); it.hasNext();) {
					ProvisioningController childController = it.next();
					childrenList.add(transformController(childController,datastoreType,protocol));
				}
				provTargetController.setChildren(childrenList);
			}
		}

		// Pass-through vFilers get no provisioning data
		if(provController.isPassThroughVFiler()){
			// The target returned here still carries the id, credentials, type and any children
			// set above.
			return provTargetController;
		}
		
		DatastoreProvisioningAPI datastoreProvisioningAPI = null;
		
		// NFS and NFS41 select the NFS implementation, any other non-null type selects VMFS, and a
		// null type uses the general implementation.
		if(datastoreType !=null){
			if(NFS.equalsIgnoreCase(datastoreType) || NFS41.equalsIgnoreCase(datastoreType)){

				datastoreProvisioningAPI = new NFSDatastoreProvisioningAPIImpl(serverService);
			} else{

				datastoreProvisioningAPI = new VMFSDatastoreProvisioningAPIImpl(serverService);
			}
		} else{
			datastoreProvisioningAPI = new DatastoreProvisioningApiImpl(serverService);
		}

		// The literal "provisioning" is passed to the API along with the protocol; the chosen
		// implementation fills the target in place.
		datastoreProvisioningAPI.setDatastoreProvisioningData(provController, provTargetController, protocol, "provisioning");
		return provTargetController;
	}
	
	/**
	 * Method to get controller type
	 * @param provController
	 * @return ControllerTypeEnum value
	 */
	private ControllerTypeEnum getControllerType(ProvisioningController provController) {
		// Checks run in a fixed order and the first true flag wins, so a controller flagged as
		// both vFiler and data vserver yields UNKNOWN; only data, direct-connect and admin
		// vservers map to specific types.
		if(provController.isVFiler()){
			return ControllerTypeEnum.UNKNOWN;
		}else if(provController.isDirectConnectVFiler()){
			return ControllerTypeEnum.UNKNOWN;
		}
		else if(provController.isDataVServer()){
			return ControllerTypeEnum.VSERVER;
		}
		else if(provController.isDirectConnectVServer()){
			return ControllerTypeEnum.DIRECT_VSERVER;
		}
		else if(provController.isAdminVServer()){
			return ControllerTypeEnum.CLUSTER;
		}
		else if(provController.isFiler()){
			return ControllerTypeEnum.UNKNOWN;
		}
		else{
			return ControllerTypeEnum.UNKNOWN;
		}
		
	}
	
	
	/**
	 * @param controllerId
	 * @return
	 * @throws ZapiException 
	 * @throws ApiException 
	 */
	public ProvisioningTargetControllerDetail getProvisioningTargetControllerDetail(String controllerId,String parentControllerId, String datastoreType,String protocol,Boolean thinProvisioned, VMWareSession vcSession) throws ZapiException, ApiException {

		_logger.debug("Controller ID: "+controllerId + "parentControllerID : "+parentControllerId+"datastore type: "+datastoreType+"protocol : "+protocol+"thinProvisioned : "+thinProvisioned);
		// Returned even when the controller id is unknown, in which case it is empty and has no id
		// set.
		ProvisioningTargetControllerDetail provisioningTargetControllerDetail = new ProvisioningTargetControllerDetail();
		
		// A null result skips every step below, including the refresh.
		ProvisioningController controller = controllerManagerInstance.getController(controllerId);
		ProvisioningController controllerToFetchAggr = controller;
		_logger.debug("controllerToFetchAggr : "+controllerToFetchAggr);
		if(controller != null) {
			_logger.debug("controller is not Null");
			// Refresh the aggregates to get the latest data
			serverService.refreshController(controller, vcSession, ControllerManagerInstance.Resources.AGGREGATES);
			_logger.debug("Setting ID of ProvisioningTargetControllerDetail.");
			// The id always comes from the selected controller, even when aggregates are read from
			// a parent.
			provisioningTargetControllerDetail.setId(controller.getId());
			// Dual selection case
			if (parentControllerId != null) {
				_logger.debug("User has selected Vfiler to provision datastore");
				_logger.debug("Fetching controller with the parentControllerId "+parentControllerId);
				// In the dual case aggregates are read from the parent while controller-specific
				// settings below still use the selected controller.
				controllerToFetchAggr = controllerManagerInstance.getController(parentControllerId);
				if(controllerToFetchAggr != null ){
					serverService.refreshController(controllerToFetchAggr, vcSession, ControllerManagerInstance.Resources.AGGREGATES);
					_logger.debug("Parent controller is refreshed with all required informations ");
				}

			}
			// Only reachable when a parent id was given and its lookup failed, because the
			// selected controller was already known to be non-null.
			if(controllerToFetchAggr == null){
				_logger.error("Invalid SVM or controller ID");
				throw new ApiException("Error while trying to load details for the given controller ID or SVM ID.");
			}
			DatastoreProvisioningAPI datastoreProvisioningAPI = null;
			// With a null datastore type the detail carries only the id, with no aggregates or
			// API-specific settings.
			if(datastoreType != null){
				// Unlike transformController, NFS3 also selects the NFS implementation here.
				if(NFS.equalsIgnoreCase(datastoreType) || NFS3.equalsIgnoreCase(datastoreType) || NFS41.equalsIgnoreCase(datastoreType)){

					datastoreProvisioningAPI = new NFSDatastoreProvisioningAPIImpl(serverService);
				} else{

					datastoreProvisioningAPI = new VMFSDatastoreProvisioningAPIImpl(serverService);
				}

				// The selected controllerId is passed along so that, for an admin-vserver parent,
				// aggregates are taken from the matching child.
				List<ProvisioningTargetAggregate> provisioningTargetAggregates = getProvisioningTargetAggregate(controllerId,controllerToFetchAggr, datastoreProvisioningAPI, protocol);

				// Sort the list by available free space
				Collections.sort(provisioningTargetAggregates, ProvisioningTargetAggregate.freeSpaceComparator);
				provisioningTargetControllerDetail.setAggregates(provisioningTargetAggregates);

				// The selected controller, not the parent, is handed to the API, together with the
				// thin-provisioning flag and the session.
				datastoreProvisioningAPI.setProvisioningTargetControllerDetail(controller, provisioningTargetControllerDetail,thinProvisioned,vcSession);

			}

		}
		return provisioningTargetControllerDetail;
	}
	
	/**
	 * Builds the provisioning target aggregates usable by the given controller.
	 * @param controllerId
	 * @param controller
	 * @param datastoreProvisioningAPI
	 * @param protocol
	 */
	private List<ProvisioningTargetAggregate> getProvisioningTargetAggregate(String controllerId,ProvisioningController controller,
			DatastoreProvisioningAPI datastoreProvisioningAPI, String protocol) {
		
		// The controller must be non-null, because its toString is called here.
		_logger.debug("Controller ID: "+controllerId 
				+ "Controller Details : "+controller.toString()
				+ "Protocol : "+protocol);
		
		List<ProvisioningTargetAggregate> provisioningTargetAggregates = new ArrayList<ProvisioningTargetAggregate>();
		
		// Stays empty when an admin vserver has no child with controllerId, which yields an empty
		// result list.
		Map<String, NtapAggregate> ntapAggregateMap = new HashMap<String, NtapAggregate>();
		// check if given controller is admin vserver then set aggregates of dataServer.
		// else list all aggregates belong to this vserver
		if (!controller.isAdminVServer()) {
			_logger.debug("Is Not Admin VServer");
			ntapAggregateMap = controller.getUsableAggregates();
		} else {
			_logger.debug("Is Admin VServer");
			// Assumes getVControllers returns a non-null map, since isEmpty is called on it
			// directly.
			if(!controller.getVControllers().isEmpty() && controller.getVControllers().get(controllerId)!=null){
				ntapAggregateMap = controller.getVControllers().get(controllerId).getUsableAggregates();
			}
		}

		_logger.debug("Aggregeate Map values : ");
		for (Map.Entry<String, NtapAggregate> entry : ntapAggregateMap.entrySet()) {
		    String key = entry.getKey();
		    NtapAggregate value = entry.getValue();
		    _logger.debug("Key = " + key +", Value = " + value);
		}
		
		NtapController ntapController = null;
		// For an admin vserver without the matching child this stays null, but the aggregate map
		// is then empty too, so the loop never dereferences it.
		if(controller.isAdminVServer()){
			if(!controller.getVControllers().isEmpty() && controller.getVControllers().get(controllerId)!=null){
				ntapController = controller.getVControllers().get(controllerId).getModel();
				_logger.debug("On tap Controller details: " + ntapController.toString());
			}
		} else {
			ntapController = controller.getModel();
			_logger.debug("On tap Controller details: " + ntapController.toString());
		}
		
		ProvisioningTargetAggregate provisioningTargetAggregate = null;
		_logger.debug("getProvisioningTargetAggregate() -ntapAggregateMap.size() = " + ntapAggregateMap.size());
		for (NtapAggregate aggr : ntapAggregateMap.values()) {

			_logger.debug("aggr Value: " + aggr.toString());			
			provisioningTargetAggregate = new ProvisioningTargetAggregate();
			// A fresh set is made for each aggregate and attached only when an error is found;
			// otherwise the aggregate's errors are left untouched.
			Set<ProvisioningMessage> errors = new HashSet<ProvisioningMessage>();

			// The free space is multiplied by the configured aggregate size factor; for example,
			// 2048 MB with a factor of 2 gives 4096.
			provisioningTargetAggregate.setFreeSpaceInMB(aggr.getFreeSpaceInMBs()*KaminoUtility.getAggregateSizeConfig());
			provisioningTargetAggregate.setName(aggr.getName());
			provisioningTargetAggregate.setType(aggr.getType());
			

			_logger.debug("Provisioning Target Aggregeate : " + provisioningTargetAggregate.toString());	
			// The affinity check runs only for admin vservers, so aggregates of other controllers
			// never get this error.
			if (controller.isAdminVServer()) { 
				// check affinity
				_logger.debug("OnTap controller Details: " + ntapController.toString());
				_logger.debug("Aggregeate Details: " + aggr.toString());
				_logger.debug("Protocol Details: " + protocol);
				
				// A false result attaches CLUSTER_TAX_PENALTRY_ERROR, but the aggregate is still
				// added, so callers see it flagged rather than removed.
				boolean hasLocalNodeAffinity = datastoreProvisioningAPI.checkHasLocalNodeAffinity(ntapController, aggr, protocol);
				_logger.debug("hasLocalNodeAffinity value for aggr " +aggr.getName() + " is " + hasLocalNodeAffinity);
				if (!hasLocalNodeAffinity) {
					_logger.debug("Provisioning Target Aggregeate Error.");
					_logger.debug("The selected SVM does not have any LIFs on the node containing the aggregate being used.This will create an indirect data path.");
					errors.add(new ProvisioningErrorMessage(ProvisioningErrorEnum.CLUSTER_TAX_PENALTRY_ERROR));
					provisioningTargetAggregate.setErrors(errors);
				}
			}
			provisioningTargetAggregates.add(provisioningTargetAggregate);
		}
		for (ProvisioningTargetAggregate pta : provisioningTargetAggregates) {
			_logger.debug("provisioningTargetAggregates : " + pta.toString());
		}
		_logger.debug("getProvisioningTargetAggregate() -provisioningTargetAggregates.size() =" + provisioningTargetAggregates.size());
		return provisioningTargetAggregates;
	}

	/**
	 * Never returns null; the list stays empty unless areDestinationsHostsMoreThanFive returns
	 * true.
	 */
	private List<ProvisioningTargetStoragePod> getProvisioningTargetStoragePodList(VMWareSession vcSession,String datastoreType){
		List<ProvisioningTargetStoragePod> provisioningTargetStoragePods = null;
		provisioningTargetStoragePods = new ArrayList<ProvisioningTargetStoragePod>();
		
		if(areDestinationsHostsMoreThanFive(vcSession)){
				List<StoragePod> storagePods = serverService.getStoragePods(vcSession);
				if (storagePods != null && storagePods.size() > 0) {
					ProvisioningTargetStoragePod ptsp = null;
					for (StoragePod sp : storagePods) {
						// A new object is created before the skip checks, so a skipped pod leaves
						// an unused instance behind.
						ptsp = new ProvisioningTargetStoragePod();
						// A null pod, a pod with no type, or a null requested type skips that pod.
						if(sp==null || sp.getDatastoreType()==null || datastoreType==null){
							continue;
						}
						// Matches when the requested type text contains the pod's type text as a
						// substring; pods of type FREE are included for any requested type.
						if(datastoreType.contains(sp.getDatastoreType().toString()) || sp.getDatastoreType().equals(DatastoreType.FREE)){
							ptsp.setName(sp.getName());
							ptsp.setDatastoreType(sp.getDatastoreType().toString());
							ptsp.setMoref(sp.getMoref());
							_logger.debug("getProvisioningTargetStoragePodList() -ProvisioningTargetStoragePod-Name = " + ptsp.getName() + " ProvisioningTargetStoragePod-DatastoreType() = " + ptsp.getDatastoreType());
							provisioningTargetStoragePods.add(ptsp);
						}
					}
				}
				_logger.debug("getProvisioningTargetStoragePodList() -ProvisioningTargetStoragePod.size() = " + provisioningTargetStoragePods.size());
			
		return provisioningTargetStoragePods;
		}
		return provisioningTargetStoragePods;
	}
	
	/**
	 * Returns true when every qualified host has a major version of at least 5, and false at the
	 * first host with a null version or a lower major; an empty host list returns true, and
	 * vcSession must be non-null because getMoref is called on it.
	 */
	public boolean areDestinationsHostsMoreThanFive(VMWareSession vcSession){
		_logger.debug("areDestinationsHostsMoreThanFive() moref- " + vcSession.getMoref());
			List<Host> hosts = serverService.getQualifiedHosts(vcSession, false);
			for(Host host : hosts){
				_logger.debug("areDestinationsHostsMoreThanFive() getMajor()- " + (host.getVersion() != null ? host.getVersion().getMajor() : null));
				if(host.getVersion()==null || host.getVersion().getMajor()<5){
					return false;
				}
			}
			return true;
		
	}
}
