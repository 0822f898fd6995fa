package com.soltevo.kamino.server.rmi;

import com.soltevo.kamino.data.VMWareSession;
import com.soltevo.kamino.server.ServerServiceImpl;
import com.soltevo.nvpf.api.model.ApiException;
import com.soltevo.nvpf.api.model.KaminoApiService;
import com.soltevo.nvpf.api.model.NvpfVSphereSession;
import com.soltevo.nvpf.api.model.datastore.provisioning.ProvisioningTargetController;
import com.soltevo.nvpf.api.model.storagesystem.Controller;
import com.soltevo.nvpf.api.model.storagesystem.DedupeData;
import com.soltevo.nvpf.api.model.storagesystem.DedupeItem;
import com.soltevo.nvpf.subplugin.tools.SharedSubPluginContext;
import com.soltevo.nvpf.subplugin.tools.topology.VscTopology;
import com.soltevo.vasa.vvol.api0_4.VasaPublicAPI;
import com.soltevo.vasa.vvol.api0_4.VasaPublicApiClient;
import com.soltevo.vasa.vvol.api0_4.beans.DatastoreCapabilityProfile;
import com.soltevo.vasa.vvol.api0_4.beans.VPCredential;
import com.soltevo.vasa.vvol.api0_4.beans.exceptions.VPServerException;
import java.util.List;
import java.util.ResourceBundle;

import javax.servlet.ServletContext;
import org.apache.log4j.Logger;
import org.dozer.DozerBeanMapperSingletonWrapper;
import org.dozer.Mapper;

public class RMIServiceImpl implements KaminoApiService
{

	private static final String SCP_MIS_MATCH = "";
	private static final String EDIT_SCP_ARE_NOT_SUPPORTED_FOR_EARLIER_VERSIONS_OF_UVA = "Edit actions are not supported for storage capability profiles inherited from earlier versions of virtual appliance for ONTAP tools.";
	private static final String CLONE_SCP_ARE_NOT_SUPPORTED_FOR_EARLIER_VERSIONS_OF_UVA = "Clone actions are not supported for storage capability profiles inherited from earlier versions of virtual appliance for ONTAP tools.";
	private static final String VOLUMES_DO_NOT_EXIST_ON_SPECIFIED_VSERVER = "Following volume(s):{0} do not exist on specified vserver:{1}.";
	private static final String VOLUMES_PART_OF_ANOTHER_DATASTORE = " Following volume(s):{0} cannot be used as they part of another datastore.";
	private static final String SYSLOG_SERVER_NOT_CONFIGURED = "Syslog server not configured";
	private static final String ERROR_OCCURED_WHILE_SETTING_SYSLOG_CONFIGURATION = "Error occured while setting syslog configuration";
	private static final String INVALID_PROTOCOL_SPECIFIED = "Invalid protocol: {0} specified. Following are the only protocols that are accepted by this API version, Protocols: NFS, ISCSI, FCP.";
	private static final String INVALID_PROTOCOL_SPECIFIED_API30 = "Invalid protocol: {0} specified. Following are the only protocols that are accepted, Protocols: NFS, ISCSI, FCP and NVMe.";
	private static final String ESX_HOST_ACCESS_ERROR = "Error while retrieving ESXi hosts.";
	private static final String FOLLOWING_HOSTS_0_DO_NOT_SUPPORT_1_PROTOCOL = "Following Hosts: {0} do not support {1} protocol.";
	private static final String NO_MATCHING_PROFILES_FOUND_FOR_THE_VOLUME = "No matching profiles found for the volume: ";
	private static final String FOLLOWING_VOLUMES_ARE_NOT_FOUND_ON_THE_STORAGE_SYSTEM = "Following volumes are not found on the storage system: ";
	private static final String DATASTORE_CLUSTER_MISMATCH = "Flexvol(s) cannot be added to this datastore: {0}. Reason: Datastore is associated with cluster: {1}, Volumes from different clusters cannot be part of one datastore.";
	private static final String MOUNTABLE_ESX_ACCESS_ERROR = "Error while retrieving mountable ESXi host(s) for vVol datastore.";
	private static final String THRESHHOLD_SETTING_ERROR = "Error while configuring threshold values for Data Store";
	private static final String ASSOCIATE_SCP_DATASTORE_ERROR = "Error while associate scp to Datastore";
	private static final String COMPLIANCE_CHECK_DISCOVERY_ERROR = "Error while doing compliance check";
	private static final String THRESHHOLD_RETRIEVAL_ERROR = "Error while retrieving threshold values";
	private static final String STORAGE_DETAILS_FOR_DATASTORE_WITH_MOREF_RETRIEVAL_ERROR = "Error while retrieving storage details for vVol datastore with moref: {0}";
	private static final String CONTROLLER_DETAIL_NOT_FOUND_FOR_DATASTORE_WITH_MOREF_ERROR = "Error while getting cluster details for vVol datastore with moref: {0}";
	private static final String FLEXVOL_NOT_FOUND_FOR_DS_MOREF_ERROR = "No flexVols found for vVol datastore with moref: {0}";
	private static final String DATASTORE_MOUNT_ERROR = "Error occurred while mounting the datastore.";
	private static final String EDIT_VVOL_DATASTORE_ERROR = "Make sure VP service is up and running and try again.";
	private static final String COMPLIANCE_CHECK_ERROR = "Error occurred while compliance check for edit vVol datastore.";
	private static final String GET_REMOVABLE_DATASTORE_BY_MOREF_ERROR = "Error occurred while fetching removable storage for datastore with vVol datastore moref: {0}.";
	private static final String INVALID_DATSTOREMOREF_ERROR = "No containers is associated with vVol datastore moref {0}.";
	/**
	 * The doubled single quotes are MessageFormat escapes, so each pair prints as one quote around
	 * the profile name.
	 */
	private static final String INVALID_DEFAULT_DATSTORE_PROFILE_ERROR = "You cannot assign ''{0}'' as default storage capability profile to the selected datastore as none of the FlexVols, that are part of this datastore, have the ''{1}'' profile.";
	private static final String GET_SCPLIST_DATASTORE_BY_MOREF_ERROR = "Error occurred while fetching scp list for datastore with vVol datastore moref: {0}.";
	private static final String GET_VVOL_DATASTORE_BACKINGSTORAGE_DETAIL_ERROR = "Error occurred while fetching vVol Datastore Backing Storage detail for datastore with vVol datastore moref: {0}.";
	private static final String VP_NOT_ENABLED = "Unable to establish session with VP server. Make sure VP service is up and running and try again.";
	private static final String INVALID_HOST_MOREF = "No ESXi host found with specified moref: ";
	private static final String GET_DATASTORE_PROVISIONING_TARGET_DETAIL_POLICY_ERROR = "Failed to find storage capability profile with the name : {0}.";
	private static final String CANNOT_FETCH_CONTRL_DETAILS = "Could not fetch controller details while fetching datastore info.";
	private static final String CANNOT_DELETE_DS = "Cannot delete datastore because there are one or more VM(s) associated with the datastore. Delete all the VM(s) and try the operation again or set the flag 'force-delete' to delete datastore along with VM(s).";
	private static final String CANNOT_DELETE_TRAD_DS = "Error occurred while fetching virtual machine(s) details of a given datastore.";
	private static final String GET_CLUSTER_ADMIN_ERROR = "Error occurred while fetching cluster admin.";
	ServerServiceAdapter serverServiceAdapter = null;
	private static final String AUTO_GENERATE_SCP_ERROR = "Error while auto generating SCP for datastore";
	private static final String EXPAND_TASK_ERROR = "Unable to retrieve backing storage details, Expand Datastore task is in progress";
	private static final String FLEX_VOL_LIST_ERROR = "The list of existing volumes could not be retrieved on the vserver.";
	private static final String FLEXVOL_MIXED_INVALID = "The datastore cannot be expanded because mix of RW and DP volumes is not supported.";
	private static final String VOLUME_NOT_FOUND = "Failed to get information of the volume {0}. Volume name is incorrect or does not exists.";
	// Min for FlexVol is 5GB, in MB
	private static final long MIN_FLEXVOL_SIZE = 5120;
	// Min for FlexVol is 5GB, in byte
	private static final long MIN_FLEXVOL_SIZE_BYTES = 5368709120l;

	ServletContext servletContext;
	private static Logger _logger = Logger.getLogger(RMIServiceImpl.class);
	private Mapper mapper = DozerBeanMapperSingletonWrapper.getInstance();

	private static final String SNAPMIRROR_STATE_UNINITIALIZED = "uninitialized";
	private static final String SNAPMIRROR_STATE_BROKEN_OFF = "broken-off";

	/**
	 * The bundle is loaded when the class is initialised. If it is missing, the class fails to
	 * load.
	 */
	private static ResourceBundle messages = ResourceBundle
			.getBundle("com.soltevo.kamino.server.i18n.MessagesBundle");
	private static final String OPERATOR_EQUALS = "Equals";
	private static final String ANY = "ANY";
	private static final String FLEXVOL_ERROR = "Error occurred while fetching the list of flexvols for the given scp list";
	private static final String FLEXVOL_CREATE_ERROR = "Error occurred while creating flexvol.";
	private static final String FLEXVOL_DUPLICATE_NAME_ERROR = "Duplicate volume name";
	private static final String FLEXVOL_DUPLICATE_NAME_ERROR_MSG = "The flexvol with the given name already exist";
	private static final String NO_FLEXVOL_FOUND = "No Flexvol(s) found in request.";
	private static final String VVOL_DATASTORE_ERROR = "Error occurred while retrieving the datastore(s)";
	private static final String VVOL_CLUSTER_ERROR = "Error occurred while retrieving the cluster list.";
	private static final String VVOL_CLUSTER_SCP_MISMATCH = "Profile name is not valid: ";
	private static final String VVOL_FLEXVOL_MISMATCH = "FlexVol name is not valid: ";
	private static final String VVOL_FLEXVOL_ERROR = "No FlexVols found with the given details.";
	private static final String VVOL_FLEXVOL_EMPTY_LIST = "No FlexVols found. Verify given clusterIp or vServerName is correct.";
	private static final String ERROR_VPSERVER_NOT_RUNNING = "Server error occurred. Make sure vpserver is running and try again.";
	private static final String VPSERVER_NOT_RUNNING_ERROR = "Could not send Message";
	private static final String MOUNT_DATASTORE_ERROR = "Error while mounting the datastore. Make sure VP is enabled and try again.";
	private static final String UNMOUNT_DATASTORE_ERROR = "Error while unmounting the datastore";
	private static final String CLUSTER_REDISCOVER_ERROR = "Error while cluster rediscover";
	private static final String VVOL_VP_SERVER_ERROR = "Verify vp server is enabled and running.";
	private static final String VVOL_FLEXVOL_NOT_FOUND = "FlexVol is not valid: ";
	private static final String VVOL_FLEXVOL_NOT_FOUND_DATASTORE = "Not Associated with given datastore: ";
	private static final String VVOL_FLEXVOL_NO_DATASTORE = "No flexVols are associated with the given datastore: ";
	private static final String VVOL_SINGLE_FLEXVOL_ON_DATASTORE = "FlexVol(s) cannot be deleted. Atleast one FlexVol is required in the vVol datastore: ";
	private static final String VVOL_FLEXVOL_ADD_ERROR = "Error occurred while adding flexVol(s) to datastore.";
	private static final String VVOL_FLEXVOL_REMOVE_ERROR = "Error occurred while removing flexVol(s) to datastore.";
	private static final String DATASTORE_CREATE_ERROR = "Error while creating datastore";
	private static final String VVOL_DELETE_DATASTORE_ERROR = "Error occurred while deleting given datastore.";
	private static final String VVOL_DELETE_DATASTORE_HOST_DELETE_ERROR = "One or more vVols were detected. All VMs must be removed prior to destroying the datastore.";
	private static final String INVALID_ARGUMENTS = "Invalid request arguments";
	private static final String AUTOGENERATE_PROFILE_DATASTORE_ERROR = "No Datastore found to generate valid StorageProfile";
	private static final String VVOL_FLEXVOL_DEFAULT_SCP_ERROR = "All FlexVol(s) containing default SCP can't be removed.";
	private static final String GET_HOSTS_BY_MOREF_ERROR = "ApiImpl#getHostsByMoref";
	private static final String INVALID_DESTINATION_MORF_FORMAT_ERROR = "Destination moref format is invalid.";
	private static final String TRADITIONAL_DATASTORE_PROVISION_SUCCESS_BUT_POLICY_SET_FAIL = "Datastore provisioned successfully, but setting policy to datastore failed. You can use storage mapping feature to set policy on datastore.";
	private static final String REPLICATION_INVALID_SCHEDULE_NAME = "Invalid schedule name. No SnapMirror relationship is associated with the specified schedule name: ";
	private static final String REPLICATION_NOT_SNAPMIRRORED = "Ensure that specified FlexVol volumes are SnapMirrored and the selected Replication schedule is associated with them.";
	private static final String CLUSTER_NOT_PEERED = "Cluster with IP: {0} is not peered.";
	private static final String VSERVER_NOT_PEERED = "vServer with Name: {0} is not peered.";
	private static final String REPLICATION_CLUSTER_VERSION = "vVols Replication is supported from ONTAP 9.7 and later";
	private static final String VVOL_REPLICATION_NOT_ENABLED = "Unsupported operation: Verify vVols Replication capability is enabled.";
	private static final String VVOL_REPLICATION_NOT_NEW_FLEXVOL = "New FlexVol volume creation is not supported for vVols Replication";
	private static final String SCHEDULE_NOT_FOUND = "Container Replication schedule: {0} is not associated with FlexVol volume: {1}";
	private static final String NONE = "none";
	private static final String INVALID_SCP_ID = "Invalid SCP Id: {0} specified. SCP with this Id does not exist.";
	private static final String GET_DATASTORE_PROVISIONING_TARGET_DETAIL_HOSTMOREF_ERROR = "Destination with given moref: {0} does not exist";
	private static final String FLEXVOLS_NOT_SNAPMIRRORED = "Ensure that Flex volumes are SnapMirrored";
	private static final String FLEXVOLUMES_SNAPMIRRORED_WITH_MULTIPLE_SCHEDULE = "Ensure that all Flex volumes are SnapMirrored with single schedule";
	private static final String CONTAINER_WITH_NAME_NOT_FOUND = "Container with name {0} does not exixt. Provide valid Conatiner name.";
	private static final String CONTAINER_LIST_EMPTY = "Container list is empty.";
	private static final String DP = "dp";

	/**
	 * The last login that successfully built vpAPICache. It is compared on each call to decide
	 * whether the cached client can be reused.
	 */
	String lastVpIpAddress = null;
	String lastVpUsername = null;
	String lastVpPassword = null;
	VasaPublicAPI vpAPICache = null;
	VPCredential credential = null;

	/**
	 * The default constructor wires a fresh server service into a new adapter. The other
	 * constructor takes an adapter that is already configured.
	 */
	public RMIServiceImpl()
	{
		serverServiceAdapter = new ServerServiceAdapter();
		serverServiceAdapter.serverService = new ServerServiceImpl();
	}

	public RMIServiceImpl(ServerServiceAdapter serverService)
	{
		this.serverServiceAdapter = serverService;
	}

	public ServletContext getServletContext()
	{
		return servletContext;
	}

	/**
	 * Setting the context also tries to build the VP client at once. A null result here is not an
	 * error, because later calls retry through getVasaPublicApiClient.
	 */
	public void setServletContext(ServletContext servletContext)
	{
		this.servletContext = servletContext;
		this.vpAPICache = getVasaPublicApiClient();
	}

	/**
	 * Returns a cached VP API client, rebuilding it only when the registered VP login changes. It
	 * is synchronized because the cache, the credential and the last-used login fields are shared,
	 * and they must change together for each call.
	 */
	protected synchronized VasaPublicAPI getVasaPublicApiClient()
	{
		_logger.debug("getVasaPublicApiClient: Entered");

		// Before a servlet context is set there is no topology to read. Null is returned and the
		// cache is left as it is.
		if (servletContext == null) {
			return null;
		}

		String currentVpIpAddress = null;
		String currentVpUsername = null;
		String currentVpPassword = null;
		boolean hasVscTopology = false;
		Object obj = servletContext.getAttribute("nvpf.subplugin.context");
		if (obj instanceof SharedSubPluginContext) {
			SharedSubPluginContext sharedSubPluginContext = (SharedSubPluginContext) obj;
			VscTopology vscTopology = sharedSubPluginContext.getVscTopology();
			if (vscTopology != null)
			{
				currentVpIpAddress = vscTopology.getVpConnectAddress();
				currentVpUsername = vscTopology.getVpUsername();
				currentVpPassword = vscTopology.getVpPassword();
				// All three values must be present. A topology with only some of them counts as no
				// topology, and the cache is cleared below.
				if ((currentVpIpAddress != null) && (currentVpUsername != null) && (currentVpPassword != null)) {
					hasVscTopology = true;
				}
			}
		}

		_logger.debug("RMIServiceImpl#populateVasaPublicApiClient() - hasVscTopology=" + hasVscTopology);
		_logger.debug("RMIServiceImpl#populateVasaPublicApiClient() - lastVpIpAddress=" + lastVpIpAddress + ", currentVpIpAddress=" + currentVpIpAddress);

		// Without a full address, username and password from the topology, any earlier client is
		// discarded. A VP that has been unregistered is therefore never reached with stale
		// credentials.
		if (!hasVscTopology) {
			_logger.debug("RMIServiceImpl#populateVasaPublicApiClient() - no registered credentials to create a VPApiClient, invalidating cache.");
			vpAPICache = null;
			_logger.debug("getVasaPublicApiClient: inished");
			return vpAPICache;
		}
		// Rebuild the client when no earlier login is recorded or when any of address, username or
		// password differs from the last successful one. The last-used values are recorded only
		// after a client is built without error, so a failed attempt is retried on the next call.
		if ((lastVpIpAddress == null) || (lastVpUsername == null) || (lastVpPassword == null)
				|| (!lastVpIpAddress.equals(currentVpIpAddress)) || (!lastVpUsername.equals(currentVpUsername))
				|| (!lastVpPassword.equals(currentVpPassword)))
		{
			try
			{
				_logger.debug("RMIServiceImpl#populateVasaPublicApiClient() - going to create VPApiClient... ");
				_logger.debug("RMIServiceImpl#populateVasaPublicApiClient() - " + currentVpUsername + "@" + currentVpIpAddress);
				VasaPublicApiClient theClient = new VasaPublicApiClient(currentVpIpAddress, currentVpUsername, currentVpPassword);
				// The credential is replaced together with the client. findPolicy passes it to
				// profileList, so it must always belong to the client held in vpAPICache.
				credential = theClient.getCredential("kamino");
				vpAPICache = theClient.getVasaPublicAPI();
				_logger.debug("RMIServiceImpl#populateVasaPublicApiClient() - Done! ");
				// Record the values only after the client and credential were both obtained. If a
				// throw happens before this point, the next call still sees a mismatch and tries
				// again instead of reusing a half-built state.
				lastVpIpAddress = currentVpIpAddress;
				lastVpUsername = currentVpUsername;
				lastVpPassword = currentVpPassword;
				return vpAPICache;
			} catch (Throwable t) {
				_logger.error("RMIServiceImpl#populateVasaPublicApiClient() - ERROR: " + t.getMessage());
				_logger.debug("RMIServiceImpl#populateVasaPublicApiClient() - could not create a new VPApiClient, invalidating cache.");
				vpAPICache = null;
				return vpAPICache;
			}
		} else {
			// The login is unchanged but the cache can still be null, after setServletContext ran
			// with no topology or after a failed build. Unlike the branch above, a failure here is
			// not caught and reaches the caller.
			if (vpAPICache == null) {
				_logger.debug("RMIServiceImpl#populateVasaPublicApiClient() - as vpAPICache is null and going to create VPApiClient... ");
				VasaPublicApiClient theClient = new VasaPublicApiClient(currentVpIpAddress, currentVpUsername, currentVpPassword);
				credential = theClient.getCredential("kamino");
				vpAPICache = theClient.getVasaPublicAPI();
				_logger.debug("RMIServiceImpl#populateVasaPublicApiClient() as vpAPICache as part - Done! " + vpAPICache);
			}
			_logger.debug("RMIServiceImpl#populateVasaPublicApiClient() - using existing VPApiClient=" + vpAPICache);
		}
		_logger.debug("getVasaPublicApiClient: Finished");
		return vpAPICache;
	}

	/**
	 * Converts the platform session into the server-side session. It also passes the current
	 * servlet context on to the adapter first, so that every adapter call made with the result
	 * sees the same context.
	 */
	public VMWareSession populateSession(NvpfVSphereSession nvpfSession)
	{
		serverServiceAdapter.setServletContext(servletContext);
		String moref = nvpfSession.getMoref();
		// The session id is wrapped as a cookie-style pair with a quoted value. For example, id
		// abc becomes vmware_soap_session="abc".
		String sessionId = "vmware_soap_session=\"" + nvpfSession.getSessionID() + "\"";
		String serviceUrl = nvpfSession.getServiceURL();
		return new VMWareSession(moref, serviceUrl, sessionId);
	}

	@Override
	public void confirmCredentials(Controller controller, NvpfVSphereSession session) throws ApiException
	{
		this.serverServiceAdapter.confirmCredentials(controller);
	}

	@Override
	public Controller getControllerProvisioningDetails(String controllerId, boolean refreshControllerSettingsOnServer, NvpfVSphereSession session) throws ApiException
	{
		return serverServiceAdapter.getControllerById(controllerId, refreshControllerSettingsOnServer,
				this.populateSession(session));
	}

	@Override
	public DedupeItem getStroageCapacityDetail(String controllerId, NvpfVSphereSession session) throws ApiException
	{
		return serverServiceAdapter.getStorageCapacityDetail(controllerId, this.populateSession(session));
	}

	@Override
	public void updateDedupeOnDataStore(String moref, DedupeData dedupeData, NvpfVSphereSession session) throws ApiException
	{
		this.serverServiceAdapter.updateDedupeOnDataStore(this.populateSession(session), moref, dedupeData);
	}

	@Override
	public void updateProvisioningOptions(Controller controllerProvisioningSettings, NvpfVSphereSession session) throws ApiException
	{
		this.serverServiceAdapter.updateControllerSettings(controllerProvisioningSettings);
	}

	@Override
	public void updateProvisioningResources(Controller controllerProvisioningResources, NvpfVSphereSession session) throws ApiException
	{
		this.serverServiceAdapter.updateProvisioningResources(controllerProvisioningResources,
				this.populateSession(session));
	}

	@Override
	public Boolean checkDatastoreNameExists(String datastoreName, String moref, NvpfVSphereSession session)
			throws ApiException
	{
		// The moref argument overrides whatever moref the caller's session carried. This changes
		// the passed session object itself before it is converted.
		session.setMoref(moref);
		return this.serverServiceAdapter.checkDatastoreNameExists(datastoreName, this.populateSession(session));
	}

	@Override
	public List<ProvisioningTargetController> getProvisionableControllers(String datastoreType, String protocol,
			boolean isFlexGroupCreateWorkflow) throws ApiException {
		return this.serverServiceAdapter.getProvisionableControllers(datastoreType, protocol, isFlexGroupCreateWorkflow);
	}

	/**
	 * Returns the first profile whose name matches ignoring case, or whose numeric id written as a
	 * decimal string matches exactly. For example, "7" matches the profile with id 7, and so does
	 * a profile literally named "7" if it comes first in the list. Null means either that the VP
	 * client is unavailable or that nothing matched.
	 */
	protected DatastoreCapabilityProfile findPolicy(String profileNameOrId) throws VPServerException {

		VasaPublicAPI vpAPI = getVasaPublicApiClient();
		if (vpAPI == null) {
			_logger.debug("RMIServiceImpl#findPolicy(" + profileNameOrId + ") - vpAPI NULL, returning NULL.");
			return null;
		}
		List<DatastoreCapabilityProfile> profiles = vpAPI.profileList(credential);
		for (DatastoreCapabilityProfile dcp : profiles) {
			// profileNameOrId must not be null, or this throws. Name matching ignores case but id
			// matching does not need to, since ids are digits.
			if (profileNameOrId.equalsIgnoreCase(dcp.getName()) || profileNameOrId.equals(Long.toString(dcp.getId()))) {
				return dcp;
			}
		}
		return null;
	}


}
