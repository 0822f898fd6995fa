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
import com.soltevo.kamino.data.DatastoreProtocol;
import com.soltevo.kamino.data.ProvisioningController;
import com.soltevo.kamino.server.ControllerManagerInstance;
import com.soltevo.kamino.server.policy.StorageLocationComplianceParser;
import com.soltevo.nvpf.api.model.NvpfApplicationErrorCodes;
import com.soltevo.nvpf.api.model.datastore.Datastore;
import com.soltevo.nvpf.api.model.datastore.provisioning.ProvisioningDatastoreSpec;
import com.soltevo.nvpf.api.model.datastore.provisioning.ProvisioningErrorEnum;
import com.soltevo.nvpf.api.model.datastore.provisioning.ProvisioningErrorMessage;
import com.soltevo.nvpf.api.model.datastore.provisioning.ProvisioningMessage;
import com.soltevo.nvpf.api.model.datastore.provisioning.ProvisioningTargetAggregate;
import com.soltevo.nvpf.api.model.datastore.provisioning.ProvisioningTargetControllerDetail;
import com.soltevo.nvpf.api.model.exception.MountTraditionalDatastoreResponse;
import com.soltevo.nvpf.api.model.storagesystem.ControllerTypeEnum;
import com.soltevo.offtap.data.NtapDataVServer;
import com.soltevo.vasa.vvol.api0_4.beans.StorageLocation;
import com.soltevo.vasa.vvol.api0_4.beans.StorageLocationCompliance;
import com.vmware.vim25.mo.Task;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import org.apache.commons.collections.CollectionUtils;
import org.apache.cxf.common.util.StringUtils;
import com.soltevo.kamino.server.policy.VasaPublicApiWrapper;
import com.soltevo.kamino.server.rmi.domain.DatastoreProfileToSCPTransformer;
import com.soltevo.kamino.server.rmi.domain.ScpToDatastoreProfileTransformer;
import com.soltevo.kamino.server.rmi.domainv2.ScpToDatastoreProfileTransformerV2;
import com.soltevo.nvpf.api.model.cb.ConnectionBroker;
import com.soltevo.nvpf.api.model.datastore.ResizeDatastoreInfo;
import com.soltevo.nvpf.api.model.datastore.provisioning.DatastoreCapability;
import com.soltevo.nvpf.api.model.datastore.provisioning.StorageCapabilityProfile;
import com.soltevo.nvpf.api.model.storagesystem.QosThroughput;
import com.soltevo.nvpf.api.model.virtualmachine.VirtualMachine;
import com.soltevo.nvpf.api.model.virtualmachine.VirtualMachineFile;
import com.soltevo.nvpf.api.model.virtualmachine.cloning.CloningLimits;
import com.soltevo.nvpf.api.model.virtualmachine.cloning.CloningModel;
import com.soltevo.nvpf.api.model.virtualmachine.cloning.InventoryItem;
import com.soltevo.nvpf.api.model.virtualmachine.cloning.RedeployClones;
import com.soltevo.nvpf.api.modelv2.datastore.provisioning.StorageCapabilityProfileV2;
import com.soltevo.vasa.vvol.api0_4.beans.ImpactedDatastoreAndVcenter;
import com.soltevo.vasa.vvol.api0_4.beans.ProfileDataTuple;
import java.util.Collections;
import com.soltevo.nvpf.api.model.datastore.provisioning.CapabilityProfileDataTuple;
import com.soltevo.nvpf.api.model.datastore.provisioning.ProfileCapabilityEnum;
import java.util.HashMap;
import java.util.Objects;
import com.soltevo.kamino.server.rmi.domain.ContainerToVvolDatastoreTransformer;
import com.soltevo.kamino.server.rmi.domain.FlexVolsSCPTransformer;
import com.soltevo.kamino.server.rmi.domain.ProvisioningToProvisionableAggrTransformer;
import com.soltevo.kamino.server.rmi.domainv2.ContainerToVvolDatastoreTransformerV2;
import com.soltevo.nvpf.api.model.VCenterInfo;
import com.soltevo.nvpf.api.model.datastore.VvolDatastore;
import com.soltevo.nvpf.api.model.datastore.provisioning.FlexVolSCP;
import com.soltevo.nvpf.api.model.datastore.provisioning.FlexVolSCPResults;
import com.soltevo.nvpf.api.model.datastore.provisioning.ProvisionableTargetAggregate;
import com.soltevo.nvpf.api.model.datastore.provisioning.ProvisionableTargetAggregatesForSCP;
import com.soltevo.nvpf.api.model.datastore.provisioning.ProvisionableTargetsList;
import com.soltevo.nvpf.api.modelv2.datastore.VvolDatastoreV2;
import com.soltevo.nvpf.api.modelv2.datastore.provisioning.DatastoreCluster;
import com.soltevo.vasa.vvol.api0_4.beans.Container;
import com.soltevo.vasa.vvol.api0_4.beans.ProvisionableTargets;
import com.soltevo.vasa.vvol.api0_4.beans.ProvisioningTargetAggregateForSCP;
import com.soltevo.vasa.vvol.api0_4.beans.SnapMirrorScheduleInfo;
import com.soltevo.vasa.vvol.api0_4.beans.VCIdentifier;
import com.soltevo.vasa.vvol.api0_4.beans.VvolFlexVolSCPResults;
import java.util.Arrays;
import com.soltevo.kamino.server.rmi.domain.StorageControllerToFlexVolTransformer;
import com.soltevo.kamino.server.rmi.domainv2.VvolInformationTransformer;
import com.soltevo.kamino.server.rmi.domainv2.VvolSearchSpecTransformer;
import com.soltevo.nvpf.api.model.datastore.provisioning.SCPClusters;
import com.soltevo.nvpf.api.model.datastore.provisioning.TargetVolume;
import com.soltevo.nvpf.api.model.storagesystem.FlexVolData;
import com.soltevo.nvpf.api.model.storagesystem.StorageControllerData;
import com.soltevo.nvpf.api.modelv2.datastore.provisioning.FlexVolV2;
import com.soltevo.nvpf.api.modelv3.vvol.VvolInformation;
import com.soltevo.nvpf.api.modelv3.vvol.VvolSearchSpec;
import com.soltevo.vasa.vvol.api0_4.beans.FlexVol;
import com.soltevo.vasa.vvol.api0_4.beans.ProvisioningTargetVolume;
import com.soltevo.vasa.vvol.api0_4.beans.StorageController;
import com.soltevo.vasa.vvol.api0_4.beans.VvolDatastoreResults;
import java.util.LinkedList;
import com.soltevo.nvpf.api.model.container.ContainerFlexVol;
import com.soltevo.nvpf.api.model.datastore.FlexVolSCPNames;
import com.soltevo.nvpf.api.model.storagesystem.Aggregate;
import com.soltevo.nvpf.api.modelv2.datastore.provisioning.SCPClustersV2;
import java.util.Collection;
import com.soltevo.nvpf.api.modelv2.datastore.provisioning.ExistingFlexvolSCP;
import com.soltevo.nvpf.api.modelv2.datastore.provisioning.TargetVolumeV2;
import com.soltevo.vasa.vvol.api0_4.beans.ClusterAdmin;
import org.apache.commons.lang.ArrayUtils;
import com.soltevo.nvpf.api.model.datastore.provisioning.CreateDataStoreRequest;
import com.soltevo.vasa.vvol.api0_4.beans.EsxHost;
import com.soltevo.vasa.vvol.api0_4.beans.ProvisionDatastoreSpec;
import java.util.Calendar;
import com.soltevo.kamino.server.rmi.domainv2.DiscoveryReportBeanTransformerV2;
import com.soltevo.nvpf.api.model.perf.vvol.ApiSCredential;
import com.soltevo.nvpf.api.model.perf.vvol.PerformanceMetric;
import com.soltevo.nvpf.api.modelv2.storagesystem.DiscoveryStatus;
import com.soltevo.vasa.vvol.api0_4.beans.DiscoveryReport;
import com.soltevo.vasa.vvol.api0_4.beans.NSLMCredential;
import org.apache.log4j.Appender;
import org.apache.log4j.Level;
import org.apache.log4j.PatternLayout;
import org.apache.log4j.net.SyslogAppender;
import com.soltevo.kamino.server.rmi.domainv2.FlexVolsSCPTransformerV2;
import com.soltevo.nvpf.api.model.setting.ThresholdSetting;
import com.soltevo.nvpf.api.model.setting.ThresholdSettingDetails;
import com.soltevo.nvpf.api.modelv2.datastore.provisioning.FlexVolSCPResultsV2;
import com.soltevo.nvpf.api.modelv2.datastore.provisioning.FlexVolSCPV2;
import com.soltevo.nvpf.api.modelv2.storagesystem.VvolFlexVolSCPResultsV2;
import com.soltevo.kamino.server.rmi.domainv2.DatastoreProfileToSCPTransformerV2;
import com.soltevo.nvpf.api.model.RequestQuery;
import com.soltevo.nvpf.api.model.storagemapping.StorageMapping;
import com.soltevo.nvpf.api.modelv2.datastore.BackingStorageDetail;
import com.soltevo.nvpf.api.model.datastore.provisioning.DatastoreCategory;
import com.soltevo.vasa.vvol.api0_4.beans.AutoGrow;
import com.soltevo.vasa.vvol.api0_4.beans.ProvisioningTargetVolumeV2;
import com.soltevo.kamino.server.rmi.domainv2.PerformanceMetricTransformerV2;
import com.soltevo.nvpf.api.modelv2.perf.dashboard.VMPerfMetricsOrderObjV2;
import com.soltevo.nvpf.api.modelv2.perf.dashboard.VMsPerfMetricsDetailsV2;
import com.soltevo.nvpf.api.modelv2.perf.vvol.PerformanceMetricV2;
import com.soltevo.nvpf.api.modelv2.storagemapping.StorageLocationStorageProfileV2;
import com.soltevo.vasa.vvol.api0_4.beans.StorageLocationStorageProfile;
import com.soltevo.vasa.vvol.api0_4.beans.VMPerformanceMetricsObjV2;
import com.soltevo.kamino.server.rmi.domainv2.VVolDataTransformer;
import com.soltevo.kamino.server.rmi.domainv2.VvolDashBoardTransformer;
import com.soltevo.nvpf.api.modelv3.vvol.VMVVolData;
import com.soltevo.vasa.vvol.api0_4.beans.VVolData;
import com.soltevo.kamino.server.duplicator.UserPreferences;
import com.soltevo.kamino.server.rmi.kerberos.KerberosUtil;
import com.soltevo.nvpf.api.model.InvalidArgumentException;
import com.soltevo.nvpf.api.model.replicationgroups.FlexVolReplicationGroupDto;
import com.soltevo.nvpf.api.model.replicationgroups.ObjectRefrenceDto;
import com.soltevo.nvpf.api.model.replicationgroups.ReplicationGroupResponse;
import com.soltevo.vasa.vvol.api0_4.beans.DatastoreDetails;
import com.soltevo.vasa.vvol.api0_4.beans.FlexVolumeReplicationGroupMapper;
import com.soltevo.vasa.vvol.api0_4.beans.exceptions.InvalidRequestArgumentException;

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








	/**
	 *
	 * Gets the ProvisioningTargetControllers, then locates the submitted
	 * policy in the VASA provider, asks VP which storage is currently
	 * compliant with it and marks non-compliant controllers and vServers
	 * as not provisionable.
	 *
	 * @see KaminoApiService#getProvisionableControllersForPolicy(String, String, String)
	 * @see ProvisioningTargetController
	 */
	@SuppressWarnings("rawtypes")
	@Override
	public List<ProvisioningTargetController> getProvisionableControllersForPolicy(String datastoreType, String protocol, String policy) throws ApiException {

		_logger.info("Kamino:getProvisionableControllersForPolicy() : Starts");


		try {

			_logger.info("Kamino:getProvisionableControllersForPolicy: getProvisionableControllers - statrs");
			List<ProvisioningTargetController> controllers = getProvisionableControllers(datastoreType, protocol, false );
			_logger.info("Kamino:getProvisionableControllersForPolicy: getProvisionableControllers - ends");

			// vServers that are not compliant with the policy; added back to the result
			// as not provisionable
			List<ProvisioningTargetController> vServersInError = new ArrayList<ProvisioningTargetController>();

			// A missing policy is an error here even though a missing VP client below is not; the
			// policy lookup must succeed before the VP fallback is considered.
			DatastoreCapabilityProfile c = findPolicy(policy);

			if (c == null) {
	    		_logger.debug("RMIServiceImpl#getProvisionableControllersForPolicy - storage policy NULL");
	    		throw new ApiException(MessageFormat.format("Failed to find storage capability profile with the name : {0}.",policy));
	    	}

			VasaPublicAPI vpAPI = this.getVasaPublicApiClient();
			if (vpAPI == null) {
				_logger.debug("RMIServiceImpl#getProvisionableControllersForPolicy - vpAPI NULL, returning legacy non-PBM controller values.");
				// Without a VP client the controllers are returned exactly as
				// getProvisionableControllers produced them, with no policy filtering applied.
				return controllers;
			}

			_logger.info("getProvisionableControllersForPolicy: calling VP.profileListPotentialStorage()");

			// The compliance list is fetched once for all controllers and held in the parser, so
			// each controller and vServer check below is a lookup, not a VP call.
			List<StorageLocationCompliance> results = vpAPI.profileListPotentialStorage( credential, c);
			StorageLocationComplianceParser p = new StorageLocationComplianceParser(results);
			_logger.info("getProvisionableControllersForPolicy: Received from VP.profileListPotentialStorage()");
			_logger.debug("RMIServiceImpl#getProvisionableControllersForPolicy("+policy+") dumping any compliance errors...");
			List<String> complianceErrors = p.getComplianceErrors(results);
			_logger.debug("RMIServiceImpl#getProvisionableControllersForPolicy() Compliance Errors: \n :" +
					complianceErrors.stream()
					.collect(Collectors.joining("\n")));


			_logger.debug("RMIServiceImpl#getProvisionableControllersForPolicy("+policy+") done!");

			// Only controllers still marked provisionable are examined; a controller already
			// rejected keeps its existing errors and is not given a policy error as well.
			if (CollectionUtils.isNotEmpty(controllers)) {
				for (ProvisioningTargetController c1 : controllers) {

					// if the cluster node is already incompatible, move on to the next one
					if (!c1.isProvisionable()) {
						continue;
					}

					// Direct-connect vServers are always rejected under a policy, whatever the
					// compliance result says.
					if (ControllerTypeEnum.DIRECT_VSERVER.equals(c1.getControllerType())) {
						_logger.debug("RMIServiceImpl#getProvisionableControllersForPolicy("+policy+") excluding direct connect vServer "+c1.getIpAddress());
						// direct connect vServers are excluded
						c1.setProvisionable(false);
						if (c1.getErrors() == null) {
    						c1.setErrors(new HashSet<>());
    					}
    					c1.getErrors().add(new ProvisioningErrorMessage(ProvisioningErrorEnum.POLICY_ERROR, new String[] { policy }));
					}
					else if (!p.isProvisionableControllerByControllerId(c1.getId())) {
						_logger.debug("RMIServiceImpl#getProvisionableControllersForPolicy("+policy+") excluding non-compliant "+c1.getIpAddress());
						c1.setProvisionable(false);
						if (c1.getErrors() == null) {
    						c1.setErrors(new HashSet<>());
    					}
    					c1.getErrors().add(new ProvisioningErrorMessage(ProvisioningErrorEnum.POLICY_ERROR, new String[] { policy }));
					}
					else { // if the controller remains marked 'compat', examine the svms

						// get all svm subnodes of the cluster
						Set<ProvisioningTargetController> vServers = c1.getChildren();

						if (vServers != null && vServers.size() > 0) {

							// The explicit iterator is needed because rejected vServers are
							// removed from the children set while it is being walked; a for-each
							// loop here would throw ConcurrentModificationException.
							Iterator<ProvisioningTargetController> i = vServers.iterator();
							while (i.hasNext()) {
								ProvisioningTargetController vServer = i.next();

								boolean isProvisionableVServer = p.isProvisionableVServerByControllerId(vServer.getId());
								if (!isProvisionableVServer) {
									_logger.debug("RMIServiceImpl#getProvisionableControllersForPolicy("+policy+") excluding non-compliant vServer "+vServer.getName());
									i.remove();
									// The name is suffixed with the cluster name, e.g. vs1 under
									// cluster1 becomes vs1@cluster1, because the vServer is moved
									// out of its parent and would otherwise lose that context.
									vServer.setName(vServer.getName()+"@"+c1.getName());
									vServer.setProvisionable(false);
									if (vServer.getErrors() == null) {
			    						vServer.setErrors(new HashSet<>());
			    					}
									vServer.getErrors().add(new ProvisioningErrorMessage(ProvisioningErrorEnum.POLICY_ERROR, new String[] { policy }));
									// Rejected vServers are collected rather than added straight
									// to controllers, since that list is being iterated by the
									// outer loop.
									vServersInError.add(vServer);
								}
							}

						}
					}
				}
			}

			//Add non-compat svm adminNode instances back in.
			controllers.addAll(vServersInError);

			_logger.info("RMIServiceImpl#getProvisionableControllersForPolicy(): Finished");
			return controllers;

		} catch (VPServerException perr) {
			// Only the VP message is kept; no error code is attached, unlike the other
			// ApiException paths in this class.
			throw new ApiException(perr.getMessage());
		}
	}

    @Override
	public Map<String, List<ProvisioningMessage>> getLicensingErrors(NvpfVSphereSession session, String moref) throws ApiException {
		// These adapter delegates write the moref into the caller's session before populating it,
		// so the passed-in session object is changed as a side effect.
		session.setMoref(moref);
		return serverServiceAdapter.getLicensingErrors(populateSession(session));
	}

    @Override
	public ProvisioningTargetControllerDetail getProvisioningTargetControllerDetail(String controllerId, String parentControllerId, String moref, String datastoreType,
			String protocol, Boolean thinProvisioned, NvpfVSphereSession vcSession) throws ApiException
	{
		vcSession.setMoref(moref);
		return serverServiceAdapter.getProvisioningTargetControllerDetail(controllerId, parentControllerId, datastoreType, protocol, thinProvisioned, populateSession(vcSession));
	}

    @SuppressWarnings("rawtypes")
	@Override
    public ProvisioningTargetControllerDetail getProvisioningTargetControllerDetailForPolicy(String controllerId, String parentControllerId, String moref, String datastoreType, String protocol,
    		String policy, Boolean thinProvisioned, NvpfVSphereSession vcSession) throws ApiException {
		try {
			// The log text says End although this line is logged at the start of the method.
			_logger.info("Kamino - RMIServiceImpl - End of getProvisioningTargetControllerDetailForPolicy");
			VasaPublicAPI vpAPI = this.getVasaPublicApiClient();
			if (vpAPI == null) {
				_logger.error("Kamino - RMIServiceImpl#getProvisioningTargetControllerDetailForPolicy - vpAPI is NULL");
				throw new ApiException(NvpfApplicationErrorCodes.VpServerException.errorCodeLevel(),"Unable to establish session with VP server. Make sure VP service is up and running and try again.");
			}

			// Return error if the host moref is invalid
			if (this.getDestinationName(vcSession, moref) == null) {
				String errorMsg = MessageFormat.format("Destination with given moref: {0} does not exist", moref);
				_logger.error("Kamino - RMIServiceImpl#getProvisioningTargetControllerDetailForPolicy - " + errorMsg);
				throw new ApiException(NvpfApplicationErrorCodes.InvalidHostMoref.errorCodeLevel(), errorMsg);
			}

			// The detail is built without the policy; policy compliance is layered on afterwards
			// by marking aggregates.
			ProvisioningTargetControllerDetail ptcd = getProvisioningTargetControllerDetail(controllerId, parentControllerId, moref, datastoreType, protocol, thinProvisioned, vcSession);
			DatastoreCapabilityProfile c = findPolicy(policy);

            if(null == c) {
                _logger.error("Kamino - RMIServiceImpl #getProvisioningTargetControllerDetailForPolicy() - "
					+ MessageFormat.format("Invalid SCP Id: {0} specified. SCP with this Id does not exist.",policy));

                throw new ApiException(NvpfApplicationErrorCodes.SCPDoesNotExist.errorCodeLevel(),
                        MessageFormat.format("Invalid SCP Id: {0} specified. SCP with this Id does not exist.",policy));
            }

			_logger.debug(MessageFormat.format("Kamino - RMIServiceImpl - profileListPotentialStorageForSpecificVserver - VP call for storage location compliance for Vserver uuid:  {0}", controllerId));

			// This VP call is scoped to the one vServer identified by controllerId, not to all
			// storage.
			List<StorageLocationCompliance> storageLocationComplianceList = vpAPI.profileListPotentialStorageForSpecificVserver( credential, controllerId , c);
			StorageLocationComplianceParser parser = new StorageLocationComplianceParser(storageLocationComplianceList);
			Set<String> usableAggregates = parser.getUsableAggregates(controllerId);

			_logger.debug(MessageFormat.format("Kamino - RMIServiceImpl - profileListPotentialStorageForSpecificVserver - usable aggregateLists: {0}", usableAggregates));

			List<ProvisioningTargetAggregate> provisioningTargetControllerAggregateDetails = ptcd.getAggregates();

			_logger.debug(MessageFormat.format("Kamino - RMIServiceImpl - Received {0} aggregates.",
					provisioningTargetControllerAggregateDetails == null ? 0 : provisioningTargetControllerAggregateDetails.size()));

    		if (provisioningTargetControllerAggregateDetails != null){
    			for (ProvisioningTargetAggregate pta : provisioningTargetControllerAggregateDetails) {

    				Set<ProvisioningMessage> aggrErrors = pta.getErrors();
    				boolean hasErrors = aggrErrors != null && aggrErrors.size()>0;

    				// An aggregate that already has errors is left untouched, so it carries at
    				// most its earlier errors and never an added policy error as well. An
    				// aggregate absent from the usable set is only marked, not removed from the
    				// list.
    				if (!hasErrors && !usableAggregates.contains(pta.getName())) {

    					if (pta.getErrors() == null) {
    						pta.setErrors(new HashSet<>());
    					}
    					pta.getErrors().add(new ProvisioningErrorMessage(ProvisioningErrorEnum.POLICY_ERROR, new String[] { policy }));
    				}
    			}
    		}

    		// Clear the volumes of the detail if there are any
    		if(CollectionUtils.isNotEmpty(ptcd.getVolumes()))
    			ptcd.getVolumes().clear();

    		_logger.info("Kamino - RMIServiceImpl - End of getProvisioningTargetControllerDetailForPolicy");
    		return ptcd;
		} catch (VPServerException perr) {
			throw new ApiException(perr.getMessage());
		}
	}

    @SuppressWarnings("rawtypes")
	private void validateProvisionableController(String controllerId, String parentControllerId, String datastoreType, String protocol, String policy) throws ApiException {

    	ProvisioningTargetController parentController = null;
    	String vServerName = null;
    	List<ProvisioningTargetController> provisionableControllersForPolicy = new ArrayList<ProvisioningTargetController>();
    	// A null policy falls back to the plain controller list, so no policy checks are applied
    	// to it.
    	if (policy == null) {
    		provisionableControllersForPolicy = getProvisionableControllers(datastoreType, protocol, false);
    	} else {
    		provisionableControllersForPolicy = getProvisionableControllersForPolicy(datastoreType, protocol, policy);
    	}

    	for (ProvisioningTargetController c: provisionableControllersForPolicy) {

    		_logger.debug(". provisionableControllersForPolicy returned controller = "+c.getIpAddress());

	 		// Only the controller whose id matches parentControllerId is validated; other
	 		// controllers are only logged.
	 		if(c.getId().equals(parentControllerId)) {

	 			parentController = c;
	 			String msg = "";
	 			if (!c.isProvisionable()) {
	 				for(ProvisioningMessage s: c.getErrors()) {
	 					// Each error adds its message followed by its argument list if there is
	 					// one; the messages are concatenated directly, with no separator between
	 					// errors.
	 					msg = msg + String.join(",", s.getMessage() + ((s.getArgList()!=null) ? s.getArgList() : ""));
					}
	 				throw new ApiException(msg);
				}

	 			Set<ProvisioningTargetController> vServers = parentController.getChildren();
	 			if (vServers != null && vServers.size() > 0) {
	 				for (ProvisioningTargetController vServer : vServers) {

	 					_logger.debug(". "+vServer.getName()+" vServer returned by controller = "+c.getIpAddress());
	 					if (vServer.getId().equals(controllerId)) {
	 						if (!vServer.isProvisionable()) {
	 							for(ProvisioningMessage s: vServer.getErrors()) {
				 					// msg is shared with the parent check, but that path throws
				 					// before reaching here, so it is still empty at this point.
				 					msg = msg + String.join(",", s.getMessage() + ((s.getArgList()!=null) ? s.getArgList() : ""));
								}
	 			 				throw new ApiException(msg);
	 						}

	 						vServerName = vServer.getName();
	 						break;
	 					}

	 				}
	 			} else {
	 				_logger.warn("RMIServiceImpl#getProvisioningTargetControllerDetailForPolicy("+policy+")  should've found the vServer, going with default logic.");

	 				// A matching parent with no children is treated as an error rather than
	 				// falling back, despite the warning text above.
	 				throw new ApiException("No provisionable SVM found with ID : " + controllerId);
	 			}
	 		}
    	}

    	if (parentController != null) {
    		_logger.debug("RMIServiceImpl#getProvisioningTargetControllerDetailForPolicy("+policy+")  parentController.name=="+parentController.getName()+" vServerName=="+vServerName);
    	} else {
    		_logger.debug("RMIServiceImpl#getProvisioningTargetControllerDetailForPolicy("+policy+")  parentController.name== null vServerName=="+vServerName);
    		// A parent id that matches no controller only logs a warning; the method returns
    		// normally in that case.
    		_logger.warn("NO provisionable controller found with ID : "+parentControllerId);
    	}
	}

    @Override
	public String createDatastore(String controllerId, ProvisioningDatastoreSpec pds,
			NvpfVSphereSession session) throws ApiException
	{
		_logger.info("TradDSProv: Trad DS create started from kamino, Protocol="+pds.getDatastoreProtocol());
		// The datastore is created before any policy work, so a failure below leaves the datastore
		// in place; the error message states this for the VP case.
		String createdDatastoreMoref = serverServiceAdapter.createDatastore(controllerId, pds, populateSession(session));
		_logger.info("TradDSProv: create flexvol and mount finished from Du-util");
		try
		{
			String policyName = pds.getPolicy();
			// The policy step runs only when a moref came back and a policy other than None (any
			// case) was supplied.
			if (!StringUtils.isEmpty(createdDatastoreMoref) && policyName != null && !"None".equalsIgnoreCase(policyName))
			{
				ProvisioningController controller = ControllerManagerInstance.getInstance().getController(controllerId);
				// The cast assumes the controller model for controllerId is an NtapDataVServer.
				NtapDataVServer vServer = (NtapDataVServer) controller.getModel();
				String clusterIp = vServer.getAdminVServer().getConnectIpAddress();
				String vServerName = vServer.getName();
				String flexVolName = pds.getDatastoreName();

				VasaPublicAPI vpAPI = this.getVasaPublicApiClient();
				if (vpAPI == null) {
					_logger.debug("RMIServiceImpl#create Traditional Datastore - vpAPI NULL, returning createdDatastore=" + createdDatastoreMoref);
					_logger.info("Traditional datastore created successfully, with no policy as VP is disabled. "+pds.getDatastoreName());
					// With VP unavailable, creation succeeds with no policy applied and no error
					// reported.
					return createdDatastoreMoref;
				}

				_logger.info("TradDSProv: Run Cluster rediscover on VP");
				// The rediscover runs before profileSet so that VP sees the flexvol just created.
				vpAPI.clusterRediscover(credential, clusterIp, vServerName);
				_logger.info("TradDSProv: Cluster rediscover finished");

				_logger.info("TradDSProv: Get SCP and set storagelocation data");
				DatastoreCapabilityProfile policy = findDatastoreCapabilityProfileByName(policyName, vpAPI);
				StorageLocation storageLocation = new StorageLocation();
				storageLocation.setClusterIp(clusterIp);
				storageLocation.setVserverName(vServerName);
				storageLocation.setFlexVolName(flexVolName);
				DatastoreProtocol protocol = DatastoreProtocol.getDatastoreProtocol(pds.getDatastoreProtocol().toUpperCase());
				// For SAN protocols VP is given a LUN path of the form /vol/<name>/<name>; for
				// example a datastore ds1 gives /vol/ds1/ds1.
				if (protocol == DatastoreProtocol.ISCSI || protocol == DatastoreProtocol.FCP) {
					storageLocation.setSan(true);
					storageLocation.setFilePath("/vol/" + pds.getDatastoreName() + "/" + pds.getDatastoreName());
				}
				_logger.info("TradDSProv: - asking VP to set policy (" + policyName + ") at location: " + storageLocation);
				vpAPI.profileSet(this.credential, storageLocation, policy , false);
				_logger.info("TradDSProv: createDatastore(). Policy set successfully");
			}
		} catch (VPServerException perr) {
			_logger.error("TradDSProv: create traditional datastore - error applying policy " + perr.getMessage(), perr);
	        String msg = MessageFormat.format("Datastore provisioned successfully, but setting policy to datastore failed. You can use storage mapping feature to set policy on datastore.","");
            throw new ApiException(NvpfApplicationErrorCodes.CreateDataStoreException.errorCodeLevel(), msg);
		}
		catch (Exception ex) {
			_logger.error("TradDSProv: create traditional datastore - generic error occured " + ex.getMessage(), ex);
			throw new ApiException(NvpfApplicationErrorCodes.CreateDataStoreException.errorCodeLevel(), ex.getLocalizedMessage());
		}
		_logger.info("TradDSProv: Returing from kamino after Trad DS create DsName="+pds.getDatastoreName());
		return createdDatastoreMoref;
	}

    @Override
	public String getFirstHostOfDatastore(NvpfVSphereSession session, String datastoreMoref) throws ApiException
	{
		return serverServiceAdapter.getFirstHostOfDatastore(datastoreMoref, populateSession(session));
	}

    @Override
	public Datastore getDatastoreDestroyInfo(String moref, NvpfVSphereSession session, String controllerId) throws ApiException
	{
		session.setMoref(moref);
		return serverServiceAdapter.getDatastoreDestroyInfo(populateSession(session), controllerId);
	}

    @Override
	public List<Datastore> getMountableDatastores(String moref, NvpfVSphereSession session) throws ApiException {
		session.setMoref(moref);
		try {
			return serverServiceAdapter.getMountableDatastores(populateSession(session));
		} catch (Exception exp) {
			// Only a RuntimeException whose cause prints exactly as the ManagedObjectNotFound
			// class name is treated as a bad host moref; anything else becomes a retrieval error.
			if(exp instanceof RuntimeException && exp.getCause() != null && exp.getCause().toString()
					.equals("com.vmware.vim25.ManagedObjectNotFound")) {
				String errorMsg = MessageFormat.format("No ESXi host found with specified moref: " + moref, "");
				throw new ApiException(NvpfApplicationErrorCodes.InvalidHostMoref.errorCodeLevel(), errorMsg);
			}
			throw new ApiException(NvpfApplicationErrorCodes.MountableDatastoreRetrievalError.errorCodeLevel(), exp.getMessage());
		}
	}

    @Override
	public MountTraditionalDatastoreResponse mountDatastores(String moref, List<Datastore> datastoresList, NvpfVSphereSession session) throws ApiException {
		session.setMoref(moref);
		return serverServiceAdapter.mountDatastores(populateSession(session), datastoresList);
	}

    public String mountFGDatastore(String moref, String filerId, String volName, String protocol, NvpfVSphereSession session, String podMoref) throws ApiException {
		_logger.debug("mountFGDatastore: moref:" + moref + " filerId:" + filerId + " volName:" + volName + " Protocol:" + protocol); 
		session.setMoref(moref);
		DatastoreProtocol protocolForMount = DatastoreProtocol.NFS;
		// Any protocol other than NFS41 (any case) mounts as NFS; a null protocol throws
		// NullPointerException here.
		if(protocol.equalsIgnoreCase("NFS41")) {
			protocolForMount = DatastoreProtocol.NFS41;
		}
		String datastoreMoref = serverServiceAdapter.mountFGDatastore(populateSession(session), filerId, volName, protocolForMount, podMoref);
		_logger.debug("mountFGDatastore: Finished kamino, moref:" + datastoreMoref);

		return datastoreMoref;
	}

    @Override
	public String createDatastoreCreateTask(String moref, NvpfVSphereSession session) throws ApiException {
		String taskMoref = null;
		session.setMoref(moref);
		try {
			Task task = serverServiceAdapter.createDatastoreCreateTask(populateSession(session));
			_logger.info("TaskMoref:" + task.getMOR().get_value() + " ,Task:" + task.toString());
			taskMoref = task.getMOR().get_value();
		} catch (Exception ex) {
			// Any failure, including a null task, is rethrown with only its localized message.
			throw new ApiException(ex.getLocalizedMessage());
		}
		return taskMoref;
	}

    @Override
	public void updateVmwareTask(String taskMoref, NvpfVSphereSession session, int progressPercentage, String failureMessage) throws ApiException {
			serverServiceAdapter.updateVmwareTask(populateSession(session), taskMoref, progressPercentage, failureMessage);
	}
	
	
	/**
	 * Destroys a datastore based on it's morefId
	 * @throws ApiException 
	 */
	@Override
	public void destroyDatastore(String moref,String controllerId,NvpfVSphereSession session) throws ApiException {
		_logger.debug("deleteTradDatastore: Enteredin kamino");
		
		// Before the datastore is destroyed, its profile association is set with a null profile
		// through the VASA provider for this datastore moref.
		VasaPublicAPI vpAPI = getVasaPublicApiClient();
		if(vpAPI != null){
			StorageLocation storageLocation = new StorageLocation();
			storageLocation.setDatastoreMoref(moref);
			// A VPServerException from the provider is only logged. The datastore destroy below
			// still runs.
			try {
				vpAPI.profileSet(credential,storageLocation,null, false);
			} catch (VPServerException e) {
				_logger.error(e);
			}
		}
		
		// The moref is stored on the caller's session before populateSession, so the adapter
		// receives it through the session rather than as an argument. The same order appears in
		// the other session-based methods below.
		session.setMoref(moref);
		serverServiceAdapter.destroyDatastore(populateSession(session),controllerId); 
		_logger.debug("destroyDatastore: Exit");
	}

    @Override
	public ResizeDatastoreInfo getDatastoreResizeInfo(String moref,NvpfVSphereSession session) throws ApiException {
		session.setMoref(moref);
		return serverServiceAdapter.getDatastoreResizeInfo(populateSession(session));
	}

    @Override
	public Datastore getDatastoreReclaimSpaceInfo(String moref,NvpfVSphereSession session) throws ApiException {
		session.setMoref(moref);
		return serverServiceAdapter.getDatastoreReclaimSpaceInfo(populateSession(session));
	}

    @Override
	public void reclaimSpaceForDatastore(String moref,String controllerId,NvpfVSphereSession session) throws ApiException {
		session.setMoref(moref);
		serverServiceAdapter.reclaimSpaceDatastore(controllerId,populateSession(session));
	}

    @Override
	public void resizeDatastoreForVMFS(String moref,String controllerId,double newSizeInMB,NvpfVSphereSession session) throws ApiException {
		session.setMoref(moref);
		serverServiceAdapter.resizeDatastore(populateSession(session), controllerId, newSizeInMB);
	}

    @Override
	public void resizeDatastoreForNFS(String moref,String controllerId,double newSizeInMB,String containerName,NvpfVSphereSession session) throws ApiException {
		session.setMoref(moref);
		serverServiceAdapter.resizeDatastore(populateSession(session), controllerId, newSizeInMB,containerName);
		
	}

    @Override
	public void refreshDatstoreAfterResize(String controllerId,NvpfVSphereSession session,String datastoreMoRef) throws ApiException {
		serverServiceAdapter.refreshDatstoreAfterResize(populateSession(session),controllerId,datastoreMoRef);
	}

    @Override
	public String startDatastorePropertyChangeTask(String controllerId,NvpfVSphereSession session, String datastoreMoRef) {
		return serverServiceAdapter.startDatastorePropertyChangeTask(populateSession(session), controllerId, datastoreMoRef);
	}

    @Override
	public void finishDatastorePropertyChangeTask(String controllerId,NvpfVSphereSession session, String datastoreMoRef, String task,
			boolean isFailure) {
		serverServiceAdapter.finishDatastorePropertyChangeTask(populateSession(session), controllerId, datastoreMoRef, task, isFailure);
	}

    @Override
	public VirtualMachine getVirtualMachineInfo(String moref,NvpfVSphereSession session) throws ApiException {
		session.setMoref(moref);
		return serverServiceAdapter.getVirtualMachineInfo(populateSession(session));
	}

    @Override
	public VirtualMachine getVirtualMachineByMoref(String moref,NvpfVSphereSession session) throws ApiException {
		return serverServiceAdapter.getVirtualMachineByMoref(populateSession(session),moref);
	}

    @Override
	public List<VirtualMachine> getVirtualMachineListByMoref(List<String> morefList,NvpfVSphereSession session) throws ApiException {
		return serverServiceAdapter.getVirtualMachineListByMoref(populateSession(session),morefList);
	}

    @Override
	public void reclaimSpace(String moref,NvpfVSphereSession session) throws ApiException {
		session.setMoref(moref);
		serverServiceAdapter.reclaimSpace(populateSession(session));
	}

    @Override
	public Boolean isProvisioning(NvpfVSphereSession session) {		
		return serverServiceAdapter.isProvisioning(populateSession(session));
	}

    @Override
	public List<ConnectionBroker> getConnectionBrokers() throws ApiException {
		
		return serverServiceAdapter.getConnectionBrokers();
	}

    @Override
	public CloningLimits getCloningLimits(NvpfVSphereSession session,CloningLimits inputCloningLimits) {
		return serverServiceAdapter.getCloningLimits(populateSession(session),inputCloningLimits);
	}

    @Override
	public Boolean removeConnectionBrokers(List<ConnectionBroker> connectionBrokersToRemove) {
		
		return serverServiceAdapter.removeConnectionBrokers(connectionBrokersToRemove);
	}

    @Override
	public CloningModel getCloningModel(NvpfVSphereSession session,String moref) throws ApiException {
		session.setMoref(moref);
		return serverServiceAdapter.getCloningModel(populateSession(session),moref);
	}

    @Override
	public Map<String, List<ProvisioningMessage>> getLicensingErrors(NvpfVSphereSession session,
			InventoryItem destination) throws ApiException {
		
		return serverServiceAdapter.getLicensingErrors(populateSession(session),destination);
	}

    @Override
	public boolean doesHardwareVersionUpgradeApply(VirtualMachine source, InventoryItem destination)  {
		
		return serverServiceAdapter.doesHardwareVersionUpgradeApply(source,destination);
	}

    @Override
	public InventoryItem getDestinationHostDetail(NvpfVSphereSession session,String moref) throws ApiException {
		session.setMoref(moref);
		return serverServiceAdapter.getDestinationHostDetail(populateSession(session));
	}

    @Override
	public String getDestinationName(NvpfVSphereSession session,String moref) throws ApiException {
		session.setMoref(moref);
		return serverServiceAdapter.getDestinationName(populateSession(session));
	}

    @Override
	public Boolean updateConnectionBroker(ConnectionBroker connectionBroker) throws ApiException {
		return serverServiceAdapter.updateConnectionBroker(connectionBroker);
	}

    @Override
	public InventoryItem getVmFolderTreeModel(NvpfVSphereSession session,String moref) throws ApiException {
		session.setMoref(moref);
		return serverServiceAdapter.getVmFolderTreeModel(populateSession(session));
	}

    @Override
	public List<ProvisioningTargetController> getControllersForVMCloning(NvpfVSphereSession session,String moref) throws ApiException {
		session.setMoref(moref);
		return serverServiceAdapter.getControllersForVMCloning(populateSession(session));
	}

    @Override
	public List<Datastore> getDatastoresForVMCloning(NvpfVSphereSession session,String moref, String controllerId, InventoryItem rootInventoryItem,InventoryItem selectedInventoryItem) throws ApiException {
		session.setMoref(moref);
		return serverServiceAdapter.getDatastoresForVMCloning(populateSession(session), controllerId, rootInventoryItem, selectedInventoryItem);
	}

    @Override
	public void createClones(NvpfVSphereSession session,String moref, CloningModel cloningModel) throws ApiException {
		session.setMoref(moref);
		serverServiceAdapter.createClones(populateSession(session),cloningModel);
	}

    @Override
	public boolean checkDatastoreSpace(NvpfVSphereSession session,String moref, CloningModel cloningModel) throws ApiException {
		session.setMoref(moref);
		return serverServiceAdapter.checkDatastoreSpace(populateSession(session),cloningModel);
	}

    @Override
	public List<String> getExistingViewPoolNames(NvpfVSphereSession session,String moref,String viewServerNameOrIp, String domain,String username, String password, boolean manualPoolsOnly) throws ApiException {
		session.setMoref(moref);
		return serverServiceAdapter.getExistingViewPoolNames(populateSession(session),viewServerNameOrIp,domain,username,password,manualPoolsOnly);
	}

    @Override
	public List<VirtualMachineFile> getVirtualMachineFilesForVMCloning(NvpfVSphereSession session,String moref, String controllerID, InventoryItem rootInventoryItem,InventoryItem selectedInventoryItem) throws ApiException {
		session.setMoref(moref);
		return serverServiceAdapter.getVirtualMachineFileForVMCloning(populateSession(session),controllerID, rootInventoryItem, selectedInventoryItem);
	}

    @Override
	public List<VirtualMachine> getVirtualMachinesFromBaseline(NvpfVSphereSession session,String moref, String baseSnapshotInstanceUuid,String baseSnapshotUuid) throws ApiException {
		
		return serverServiceAdapter.getVirtualMachinesFromBaseline(populateSession(session),moref,baseSnapshotInstanceUuid,baseSnapshotUuid);
	}

    @Override
	public void redeployClones(NvpfVSphereSession session, RedeployClones redeployClones) throws ApiException {
		serverServiceAdapter.redeployClones(populateSession(session),redeployClones);
		
	}

    @Override
	public Set<VirtualMachine> getVirtualMachines(NvpfVSphereSession session) throws ApiException {
		return serverServiceAdapter.getVirtualMachines(populateSession(session));
	}

    @Override
	public CloningLimits getCloningLimitsForNFSDatastoreConfiguration(InventoryItem inventoryItem,
			String controllerID, String moref, NvpfVSphereSession session) throws ApiException {
		session.setMoref(moref);
		return serverServiceAdapter.getCloningLimitsForNFSDatastoreConfiguration(inventoryItem, controllerID, populateSession(session));
	}

    @Override
	public Boolean validateDatastoreNameAgainstVolumeAndLunNames(String datastoreName, String controllerID,
			String datastoreType, String volumeName, String moref, NvpfVSphereSession session) throws ApiException {
		session.setMoref(moref);
		return serverServiceAdapter.validateDatastoreNameAgainstVolumeAndLunNames(datastoreName, controllerID, datastoreType, volumeName, populateSession(session));
	}

    @Override
	public void setVMQos(NvpfVSphereSession session, String moref, QosThroughput qosSetting)throws ApiException {
		session.setMoref(moref);
		serverServiceAdapter.setVMQos(populateSession(session), qosSetting);
	}

	/**
	 * Gets the policy list in the VMWare system
	 * 
	 * @return A list of policies in the system
	 * @throws ApiException
	 *             A remote exception occurred while performing the requested
	 *             operation
	 */
	@Override
	public List<String> getPolicies() throws ApiException {
		
		// The list always starts with "None", whether the client is present or not and whether the
		// call succeeds or fails. Callers can therefore rely on at least one entry.
		ArrayList<String> result = new ArrayList<String>();		
		result.add("None");
		
		try {			
			VasaPublicAPI vpAPI = this.getVasaPublicApiClient();
			
			if(vpAPI == null){
				_logger.debug("RMIServiceImpl#getPolicies - vpAPI NULL, returning POLICY_NOT_CHOSEN only list!");
				return result;
			}
			
			_logger.debug("RMIServiceImpl() - Going to call api.profileList...");
			List<DatastoreCapabilityProfile> profileList = vpAPI.profileList(credential);

			for (DatastoreCapabilityProfile dcp : profileList) {
				// Only profiles of the latest VP version are offered. Older ones are logged and
				// left out of the returned names.
				if (dcp.isLatestVpVersion()) {
					result.add(dcp.getName());
					_logger.debug("RMIServiceImpl() - found " + dcp.getName());
				} else {
					_logger.debug("RMIServiceImpl() - Skipping profile: " + dcp.getName()+ " of previous release.");
				}
			}			
			
			_logger.debug("RMIServiceImpl() - Done!");
			
			// sort the profile list, keeping the leading "None" entry first
			Collections.sort(result.subList(1, result.size()));
			
			return result;
		} catch (Throwable t) {
			
			_logger.error("RMIServiceImpl() - ERROR: " + t.getMessage());
			
			ArrayList<String> errorResult = new ArrayList<String>();
			errorResult.add("None");
			return errorResult;
		}
		
		
	}

    @Override
	public Boolean isPolicyBasedProvisioningSupported() throws ApiException {
		
		_logger.debug("RMIServiceImpl#isPolicyBasedProvisioningSupported() - called");
		
		VasaPublicAPI vpAPI = this.getVasaPublicApiClient();
				
		// Policy-based provisioning is reported as supported only when both a credential and a
		// VASA client are available. If either is null, the result is FALSE rather than an
		// exception.
		if(credential != null && vpAPI != null){
			return Boolean.TRUE;
		}
		else {
			return Boolean.FALSE;
		}		
	}
	
	
	/**
	 * Looks up a profile by name, ignoring case, and returns the first match in the order the VASA
	 * provider lists them. Unlike getPolicies, it does not filter on isLatestVpVersion, so
	 * profiles of an earlier release can still match. It returns null for a null or blank name,
	 * when there is no client, or when nothing matches.
	 */
	protected DatastoreCapabilityProfile findDatastoreCapabilityProfileByName(String profileName, VasaPublicAPI vpAPI) throws VPServerException{

		_logger.debug("RMIServiceImpl#findDatastoreCapabilityProfileByName(" + profileName + ") - called");		
		
		DatastoreCapabilityProfile result = null;
		
		// A blank name returns before any remote call is made, so callers get null rather than a
		// provider error.
		if(profileName == null || profileName.trim().length() == 0){
			return result;
		}
		
		if(vpAPI == null){
			_logger.debug("RMIServiceImpl#findDatastoreCapabilityProfileByName(" + profileName + ") - vpAPI NULL, returning NULL!");
			return result;
		}
		
		List<DatastoreCapabilityProfile> profileList = vpAPI.profileList(credential);			
		
		for(DatastoreCapabilityProfile profile : profileList){
			
			// equalsIgnoreCase means "Gold" and "gold" find the same profile. If two profiles
			// differ only in case, the one listed first wins.
			if(profileName.equalsIgnoreCase(profile.getName())){			
				_logger.debug("RMIServiceImpl#findDatastoreCapabilityProfileByName(" + profileName + ") - found it!");
				return profile;
			}			
		}
		
		_logger.debug("RMIServiceImpl#findDatastoreCapabilityProfileByName(" + profileName + ") - NOT found, returning NULL!");
		
		return null;
	}
	
	
	/**
	 * Converts each data tuple of the named profile into a DatastoreCapability, keeping namespace,
	 * name, operator and value in tuple order. An unknown name, a blank name or a missing client
	 * all give an empty list, not null.
	 */
	public List<DatastoreCapability> getDatastoreCapabilitiesForProfile(String profileName) throws ApiException {
		
		try{
			
			_logger.debug("RMIServiceImpl#getDatastoreCapabilitiesForProfile(" + profileName + ") - called");
			
			List<DatastoreCapability> result = new ArrayList<DatastoreCapability>();
			
			VasaPublicAPI vpAPI = this.getVasaPublicApiClient();
			
			if(vpAPI == null){				
				_logger.debug("RMIServiceImpl#getDatastoreCapabilitiesForProfile(" + profileName + ") - vpAPI NULL");
				return result;
			}
			
			DatastoreCapabilityProfile profile = findDatastoreCapabilityProfileByName(profileName, vpAPI);
			
			if(profile != null){
				for(ProfileDataTuple tuple : profile.getDataElements()){
					
					DatastoreCapability dc = new DatastoreCapability();
					dc.setNameSpace(tuple.getFieldNameSpace());
					dc.setName(tuple.getFieldName());
					dc.setOperator(tuple.getFieldOperator());
					dc.setValue(tuple.getFieldValue());
					result.add(dc);
					_logger.debug("RMIServiceImpl#getDatastoreCapabilitiesForProfile(" + profileName + ") - added " + dc.toString());
				}
			}
			
			_logger.debug("RMIServiceImpl#getDatastoreCapabilitiesForProfile(" + profileName + ") - returning " + result.size() + " capabilities.");
			
			return result;
						
		}
		catch(VPServerException e){
			// Only the message of the VPServerException is carried into the ApiException; the
			// original exception is not attached.
			throw new ApiException(e.getMessage());
		}		
	}

    @Override
	public boolean deleteStorageCapabilityProfile(String profileName) throws ApiException {
		_logger.debug("RMIServiceImpl#deleteStorageCapabilityProfile(" + profileName + ") - called");
		
		// A null or blank name returns false without contacting the provider, so false can mean
		// either "nothing to delete" or whatever the wrapper returns.
		if(profileName == null || profileName.trim().length() == 0){
			return false;
		}
		
		VasaPublicApiWrapper vpApi = new VasaPublicApiWrapper();		
		try {
			return vpApi.deleteStorageCapabilityProfile(profileName);
		} catch (VPServerException e) {
			throw new ApiException(e.getMessage());
		}
	}

    @Override
	public String[] getListOfImpactedDatastores(String profileName) throws ApiException {
		_logger.debug("RMIServiceImpl#getListOfImpactedDatastores(" + profileName + ") - called");
		
		// A null or empty name returns null, not an empty array. Callers must null-check the
		// result.
		if(StringUtils.isEmpty(profileName)){
			return null;
		}
		
		String[] dataStoreList = null;
		VasaPublicApiWrapper vpApi = new VasaPublicApiWrapper();
		ImpactedDatastoreAndVcenter[] impactedDatastores;
		try {
			impactedDatastores = vpApi.getListOfImpactedDatastores(profileName);
			
			// When the wrapper returns null, the method also returns null. Otherwise the array
			// holds one datastore name per impacted entry, in the same order.
			if(null != impactedDatastores){
				dataStoreList = new String[impactedDatastores.length];
				for(int i = 0; i < dataStoreList.length; i++){
					dataStoreList[i] = impactedDatastores[i].getDatastoreName();
				}
			}
			
			return dataStoreList;
		} catch (VPServerException e) {
			throw new ApiException(e.getMessage());
		}
	}

    @Override
	public String[] getListOfImpactedVolumes(String profileName) throws ApiException {
		_logger.debug("RMIServiceImpl#getListOfImpactedVolumes(" + profileName + ") - called");
		
		// As with impacted datastores, an empty name yields null rather than an empty array.
		if(StringUtils.isEmpty(profileName)){
			return null;
		}
		
		VasaPublicApiWrapper vpApi = new VasaPublicApiWrapper();
		try {
			return vpApi.getListOfImpactedVolumes(profileName);
		} catch (VPServerException e) {
			throw new ApiException(e.getMessage());
		}
	}

    @Override
	public List<StorageCapabilityProfileV2> storageCapabilityProfileListV2()throws ApiException {
		_logger.debug("RMIServiceImpl#storageCapabilityProfileListV2 - called");
		// With no client the result is an empty list. Every profile from the provider is mapped,
		// whatever its VP version, unlike getPolicies.
		List<StorageCapabilityProfileV2> mappedProfileList = new ArrayList<StorageCapabilityProfileV2>(); 
		try {
			
			VasaPublicAPI vpAPI = this.getVasaPublicApiClient();
			if(vpAPI == null){
				_logger.debug("RMIServiceImpl#getPolicies - vpAPI NULL");
				return mappedProfileList;
			}
			_logger.info("storageCapabilityProfileListV2: getting profile list from VP");
			List<DatastoreCapabilityProfile> scpObjList = null;
			scpObjList = vpAPI.profileList(credential);
			_logger.info("storageCapabilityProfileListV2: received profiles from VP: " + scpObjList.size());
			if(scpObjList != null){	
				for(DatastoreCapabilityProfile scpObj : scpObjList){
					// A new transformer is created for each profile. Its result is cast to the V2
					// type, so the transformer must return a StorageCapabilityProfileV2.
					StorageCapabilityProfileV2 mappedProfile = (StorageCapabilityProfileV2) new ScpToDatastoreProfileTransformerV2().transform(scpObj);
					mappedProfileList.add(mappedProfile);
				}
			}
			_logger.info("storageCapabilityProfileListV2: mapped profiles: " + mappedProfileList.size());
		} catch (VPServerException e) {
			throw new ApiException(e.getMessage());
		}
		return mappedProfileList;
	}

    @Override
	public List<StorageCapabilityProfile> storageCapabilityProfileList() throws ApiException {
		_logger.debug("RMIServiceImpl#storageCapabilityProfileList - called");
		List<StorageCapabilityProfile> mappedProfileList = new ArrayList<StorageCapabilityProfile>(); 
		try {
			
			VasaPublicAPI vpAPI = this.getVasaPublicApiClient();
			if(vpAPI == null){
				_logger.debug("RMIServiceImpl#getPolicies - vpAPI NULL");
				return mappedProfileList;
			}
			List<DatastoreCapabilityProfile> scpObjList = null;
			scpObjList = vpAPI.profileList(credential);
			if(scpObjList != null){	
				for(DatastoreCapabilityProfile scpObj : scpObjList){
					// The result of this transformer is cast to StorageCapabilityProfile. The V2
					// list above uses a different transformer for the same provider objects.
					StorageCapabilityProfile mappedProfile = (StorageCapabilityProfile) new ScpToDatastoreProfileTransformer().transform(scpObj);
					mappedProfileList.add(mappedProfile);
				}
			}
		} catch (VPServerException e) {
			throw new ApiException(e.getMessage());
		}
		return mappedProfileList;
	}

    @Override
	public StorageCapabilityProfile createStorageCapabilityProfile(StorageCapabilityProfile profile) throws ApiException {
		VasaPublicApiWrapper vasaPublicApiWrapper  = null ;
		try {
			vasaPublicApiWrapper = new VasaPublicApiWrapper();
			_logger.debug("RMIServiceImpl() - Going to call api.createStorageCapabilityProfile...");
			// The incoming profile is converted to the provider type, created through the wrapper,
			// and then converted back. The caller therefore receives the provider's view of the
			// profile, not the object it passed in.
			DatastoreCapabilityProfile capabilityProfile= vasaPublicApiWrapper.createStorageCapabilityProfile(
					(DatastoreCapabilityProfile) new DatastoreProfileToSCPTransformer().transform(profile));
			_logger.debug("RMIServiceImpl() - Done!");
			StorageCapabilityProfile storageCapabilityProfile = (StorageCapabilityProfile) new ScpToDatastoreProfileTransformer().transform(capabilityProfile);
			return storageCapabilityProfile;
		
		} catch (VPServerException e) {
			e.printStackTrace();
			// Unlike the other wrappers in this class, this one carries the provider's application
			// error code into the ApiException along with the message.
			throw new ApiException(e.getAppErrorCode(),e.getMessage());
		}
			

	}

    @Override
	public Void updateDatastoreCapabilityProfile(StorageCapabilityProfile newProfile) throws ApiException {
		_logger.info("RMIServiceImpl#updateDatastoreCapabilityProfile(" + newProfile.getName() + ") - called");
		DatastoreCapabilityProfile scp;
		DatastoreCapabilityProfile newScp;
		try {
			VasaPublicAPI vpAPI = getVasaPublicApiClient();
			if (vpAPI == null) {
				_logger.debug("RMIServiceImpl#updateDatastoreCapabilityProfile(" + newProfile.getName() + ") - vpAPI NULL, returning NULL!");
				throw new ApiException(NvpfApplicationErrorCodes.VpServerException.errorCodeLevel(),
						"VP is not accessible. Verify vp server is enabled and running.");
			}
			scp = vpAPI.getProfileByName(credential, newProfile.getName());
			// Only profiles marked as the latest VP version may be edited. This check runs before
			// any validation of the request.
			if (!scp.getIsLatestVpVersion()) {
				_logger.debug("RMIServiceImpl#updateDatastoreCapabilityProfile: Older version SCP. Non editable.");
				throw new ApiException(NvpfApplicationErrorCodes.SCPInvalidEditRequestException.errorCodeLevel(),
						"Edit actions are not supported for storage capability profiles inherited from earlier versions of virtual appliance for ONTAP tools.");
			}
			// The request must carry capabilities or a description; a name alone is rejected.
			if (null == newProfile.getCapabilities() && null == newProfile.getDescription()) {
				throw new ApiException(NvpfApplicationErrorCodes.SCPInvalidEditRequestException.errorCodeLevel(),
						"Edit SCP found no valid fields to update.");
			}
			newScp = validateEditSCPAndtransform(scp, newProfile);
			// Contents and header are sent as separate calls, each only for the part the request
			// changed. If the first call throws, the second is not made.
			if (newProfile.getCapabilities() != null) {
				vpAPI.profileUpdateContents(credential, scp, newScp);
			}
			if (newProfile.getDescription() != null) {
				vpAPI.profileUpdateHeaderFields(credential, scp, newScp);
			}
		} catch (VPServerException e) {
			// VP errors are rethrown with their own application error code and message.
			e.printStackTrace();
			throw new ApiException(e.getAppErrorCode(), e.getMessage());
		}
		// The return type is Void, so null is the only value returned.
		return null;
	}

    @Override
	public StorageCapabilityProfile cloneStorageCapabilityProfile(String baseProfileName, StorageCapabilityProfile profileToClone)
			throws ApiException {
		_logger.info("RMIServiceImpl#cloneStorageCapabilityProfile( baseProfileName: " + baseProfileName + "profileToClone: "
				+ profileToClone.getName() + ") - called");
		DatastoreCapabilityProfile capabilityProfile;
		DatastoreCapabilityProfile originalProfile;
		StorageCapabilityProfile createdProfile = null;
		try {
			VasaPublicAPI vpAPI = getVasaPublicApiClient();
			if (vpAPI == null) {
				_logger.debug("RMIServiceImpl#cloneStorageCapabilityProfile - vpAPI NULL, returning NULL!");
				throw new ApiException(NvpfApplicationErrorCodes.VpServerException.errorCodeLevel(),
						"VP is not accessible. Verify vp server is enabled and running.");
			}
			originalProfile = vpAPI.getProfileByName(credential, baseProfileName);
			// Clone is refused for base profiles from earlier VP versions. The log text names the
			// update method, but the error code is the clone one.
			if (!originalProfile.getIsLatestVpVersion()) {
				_logger.debug("RMIServiceImpl#updateDatastoreCapabilityProfile: Older version SCP. Non editable.");
				throw new ApiException(NvpfApplicationErrorCodes.SCPCloneProfileInvalidRequest.errorCodeLevel(),
						"Clone actions are not supported for storage capability profiles inherited from earlier versions of virtual appliance for ONTAP tools.");
			}
			capabilityProfile = validateCloneSCPAndTransform(baseProfileName, originalProfile, profileToClone);
			// The profile the server returns, not the local one, is mapped back for the caller.
			DatastoreCapabilityProfile profileCreated = vpAPI.profileCreate(credential, capabilityProfile);
			ScpToDatastoreProfileTransformer reverseTransformer = new ScpToDatastoreProfileTransformer();
			createdProfile = (StorageCapabilityProfile) reverseTransformer.transform(profileCreated);
		} catch (VPServerException e) {
			e.printStackTrace();
			throw new ApiException(e.getAppErrorCode(), e.getMessage());
		}
		return createdProfile;
	}

    public DatastoreCapabilityProfile validateEditSCPAndtransform(DatastoreCapabilityProfile oldscp,
			StorageCapabilityProfile storageCapabilityProfile) throws ApiException {
		_logger.debug("Transforming StorageCapabilityProfile to DatastoreCapabilityProfile with name: " + storageCapabilityProfile.getName());

		// The result is the fetched profile itself, not a copy. The caller's scp and newScp
		// therefore refer to the same object, already carrying the new description and data
		// elements.
		DatastoreCapabilityProfile newcapabilityProfile = oldscp;
		if (null != storageCapabilityProfile.getDescription()) {
			_logger.trace("Edit SCP: Description not null");
			// The limit applies to the raw string length; 250 passes and 251 is rejected.
			if (storageCapabilityProfile.getDescription().length() > 250) {
				throw new ApiException(NvpfApplicationErrorCodes.ScpCreateDescMaxLengthException.errorCodeLevel(),
						"Description can be maximum of 250 Characters.");
			}
			newcapabilityProfile.setDescription(storageCapabilityProfile.getDescription());
		}

		// When capabilities are given, the data element list is rebuilt from scratch. Only the
		// fields added below survive; any other stored field is dropped from the profile.
		CapabilityProfileDataTuple tupleBean = storageCapabilityProfile.getCapabilities();
		if (tupleBean != null) {
			List<ProfileDataTuple> profileTupleList = new ArrayList<ProfileDataTuple>();
			// Stored values keyed by field name, used to keep the old value of every capability
			// the request leaves out. If a field name repeats, the last value wins.
			Map<String, String> tupleValueMap = new HashMap<String, String>();
			for (ProfileDataTuple type : oldscp.getDataElements()) {
				tupleValueMap.put(type.getFieldName(), type.getFieldValue());
			}
			ProfileDataTuple pdt;
			String protocoltype = ProfileCapabilityEnum.STORAGE_CAPABILITIES.PROTOCOL.getName().toString();
			// Protocol is only compared against the stored value, case-insensitively; an empty or
			// matching value passes. No protocol tuple is added to the rebuilt list here.
			if (!StringUtils.isEmpty(tupleBean.getProtocol()) && !tupleBean.getProtocol().equalsIgnoreCase(tupleValueMap.get(protocoltype))) {
				_logger.trace("Edit SCP: protocoltype = " + tupleBean.getProtocol());
				_logger.debug("Update SCP call tried to change protocoltype which is not allowed.");
				throw new ApiException(NvpfApplicationErrorCodes.SCPPlatformTypeModifyException.errorCodeLevel(),
						"Protocol cannot be modified for an existing storage capability profile.");
			}
			String pftype = ProfileCapabilityEnum.STORAGE_CAPABILITIES.PLATFORM_TYPE.getName().toString();
			// An empty request value or one equal to the stored value ignoring case both fall to
			// the else branch. That branch keeps the stored platform type, so a differently cased
			// match does not change it.
			if (!StringUtils.isEmpty(tupleBean.getPlatformType()) && !tupleBean.getPlatformType().equalsIgnoreCase(tupleValueMap.get(pftype))) {
				_logger.trace("Edit SCP: platformType = " + tupleBean.getPlatformType());
				_logger.debug("Update SCP call tried to change platformType which is not allowed.");
				throw new ApiException(NvpfApplicationErrorCodes.SCPPlatformTypeModifyException.errorCodeLevel(),
						"platformType cannot be modified for an existing storage capability profile.");
			} else {
				_logger.trace("Edit SCP: platformType = null");
				pdt = getTuple(pftype, tupleValueMap.get(pftype));
			}
			profileTupleList.add(pdt);
			// Called after the platform tuple so the QoS tuple follows it. It may throw, leaving
			// the profile partly mutated: the description is already set on the shared object.
			validateSCPPerformanceCapability(tupleBean, tupleValueMap, profileTupleList);

			if (tupleBean.getSpaceEfficiency() != null) {
				// Only null falls back to the stored value. An empty string is kept as an empty
				// value.
				pdt = getTuple(ProfileCapabilityEnum.STORAGE_CAPABILITIES.SPACEEFFICIENCY.getName().toString(),
						tupleBean.getSpaceEfficiency().trim());
			} else {
				String spaceEffCap = ProfileCapabilityEnum.STORAGE_CAPABILITIES.SPACEEFFICIENCY.getName().toString();
				pdt = getTuple(spaceEffCap, tupleValueMap.get(spaceEffCap));
			}
			profileTupleList.add(pdt);

			if (tupleBean.getTieringPolicy() != null) {
				// The comparison with "ANY" is case-sensitive here, unlike in the clone path. An
				// empty or "ANY" policy leaves tiering out of the list altogether, removing a
				// stored policy.
				if (!tupleBean.getTieringPolicy().isEmpty() && !tupleBean.getTieringPolicy().equals("ANY")) {
					pdt = getTuple(ProfileCapabilityEnum.STORAGE_CAPABILITIES.TIERING_POLICY.getName().toString(),
							tupleBean.getTieringPolicy().trim());
					profileTupleList.add(pdt);
				}
			} else {
				String tieringCap = ProfileCapabilityEnum.STORAGE_CAPABILITIES.TIERING_POLICY.getName().toString();
				// A stored policy is carried over only when one exists, so a profile without
				// tiering stays without it.
				if (tupleValueMap.get(tieringCap) != null) {
					pdt = getTuple(tieringCap, tupleValueMap.get(tieringCap));
					profileTupleList.add(pdt);
				}
			}

			if (tupleBean.isCompression() != null) {
				// Boolean flags fall back to the stored string when absent. The stored value may
				// be null, which then yields a tuple with a null value.
				pdt = getTuple(ProfileCapabilityEnum.STORAGE_CAPABILITIES.COMPRESSION.getName().toString(), tupleBean.isCompression().toString());
			} else {
				String compCap = ProfileCapabilityEnum.STORAGE_CAPABILITIES.COMPRESSION.getName().toString();
				pdt = getTuple(compCap, tupleValueMap.get(compCap));
			}
			profileTupleList.add(pdt);

			if (tupleBean.isDeduplication() != null) {
				pdt = getTuple(ProfileCapabilityEnum.STORAGE_CAPABILITIES.DEDUPLICATION.getName().toString(),
						tupleBean.isDeduplication().toString());
			} else {
				String dedupeCap = ProfileCapabilityEnum.STORAGE_CAPABILITIES.DEDUPLICATION.getName().toString();
				pdt = getTuple(dedupeCap, tupleValueMap.get(dedupeCap));
			}
			profileTupleList.add(pdt);

			if (tupleBean.isEncryption() != null) {
				pdt = getTuple(ProfileCapabilityEnum.STORAGE_CAPABILITIES.ENCRYPTION.getName().toString(), tupleBean.isEncryption().toString());
			} else {
				String encrypCap = ProfileCapabilityEnum.STORAGE_CAPABILITIES.ENCRYPTION.getName().toString();
				pdt = getTuple(encrypCap, tupleValueMap.get(encrypCap));
			}
			profileTupleList.add(pdt);

			newcapabilityProfile.setDataElements(profileTupleList);
		}
		return newcapabilityProfile;
	}

    private void validateSCPPerformanceCapability(CapabilityProfileDataTuple tupleBean, Map<String, String> tupleValueMap,
			List<ProfileDataTuple> profileTupleList) throws ApiException {
		ProfileDataTuple pdt;
		// Setting both adaptive QoS and a positive max IOPS is rejected. A max IOPS of 0 does not
		// count as set, so adaptive QoS with 0 is accepted.
		boolean sameMaxAqos = !StringUtils.isEmpty(tupleBean.getAdaptiveQoS())
				&& (tupleBean.getMaxThroughputIops() != null && tupleBean.getMaxThroughputIops() > 0);
		if (sameMaxAqos) {
			throw new ApiException(NvpfApplicationErrorCodes.ScpCreateMaxIopsQosException.errorCodeLevel(),
					"Set either maxThroughputIops or adaptiveQoS.");
		} else if (!StringUtils.isEmpty(tupleBean.getAdaptiveQoS())) {
			pdt = getTuple(ProfileCapabilityEnum.STORAGE_CAPABILITIES.ADAPTIVE_QOS.getName().toString(), tupleBean.getAdaptiveQoS().trim());
			profileTupleList.add(pdt);
		} else if (tupleBean.getMaxThroughputIops() != null && tupleBean.getMaxThroughputIops() < 0) {
			throw new ApiException(NvpfApplicationErrorCodes.ScpCreateMaxIopsException.errorCodeLevel(), "maxThroughputIOPS should be non-negative.");
		} else if (tupleBean.getMaxThroughputIops() != null && tupleBean.getMaxThroughputIops() > 0) {
			pdt = getTuple(ProfileCapabilityEnum.STORAGE_CAPABILITIES.MAX_THROUGHPUT_IOPS.getName().toString(),
					Long.toString(tupleBean.getMaxThroughputIops()));
			profileTupleList.add(pdt);
		} else {
			// no QoS given: keep the existing max IOPS or adaptive QoS setting, if any
			String maxiopsCap = ProfileCapabilityEnum.STORAGE_CAPABILITIES.MAX_THROUGHPUT_IOPS.getName().toString();
			String aqosCap = ProfileCapabilityEnum.STORAGE_CAPABILITIES.ADAPTIVE_QOS.getName().toString();
			// Max IOPS wins over adaptive QoS when the stored profile holds both, so at most one
			// QoS tuple is added. A request with max IOPS 0 lands here too: with a stored "500"
			// the result keeps 500.
			if (tupleValueMap.get(maxiopsCap) != null) {
				pdt = getTuple(maxiopsCap, tupleValueMap.get(maxiopsCap));
				profileTupleList.add(pdt);
			} else if (tupleValueMap.get(aqosCap) != null) {
				pdt = getTuple(aqosCap, tupleValueMap.get(aqosCap));
				profileTupleList.add(pdt);
			}

		}

	}

	/**
	 * Every tuple uses the same namespace and the "Equals" operator; only name and value vary.
	 */
	private ProfileDataTuple getTuple(String fieldName, String fieldValue) {
		ProfileDataTuple datastoreProfileDataTuple = new ProfileDataTuple();
		datastoreProfileDataTuple.setFieldNameSpace("NetApp.clustered.Data.ONTAP.VP.vvol");
		datastoreProfileDataTuple.setFieldOperator("Equals");
		datastoreProfileDataTuple.setFieldName(fieldName);
		datastoreProfileDataTuple.setFieldValue(fieldValue);
		return datastoreProfileDataTuple;
	}

    @Override
	public StorageCapabilityProfile getProfileById(Long profileId) throws ApiException {
		_logger.debug("RMIServiceImpl#getProfileById(" + profileId + ") - called");
		// A null id yields null, while an unknown id yields an empty profile (the default built
		// below). Callers must tell these apart.
		if (Objects.isNull(profileId)) {
			return null;
		}
		VasaPublicAPI vpAPI;
		DatastoreCapabilityProfile scpObj;
		ScpToDatastoreProfileTransformer transformer;
		StorageCapabilityProfile mappedProfile = new StorageCapabilityProfile();
		try {
			vpAPI = getVasaPublicApiClient();
			if (vpAPI == null) {
				_logger.debug("RMIServiceImpl#getProfileById - vpAPI is NULL");
				return null;
			}
			scpObj = vpAPI.getProfileById(credential, profileId);
			// When the lookup returns nothing, the freshly constructed empty profile is returned
			// instead of null.
			if (scpObj != null) {
				transformer = new ScpToDatastoreProfileTransformer();
				mappedProfile = (StorageCapabilityProfile) transformer.transform(scpObj);
			}
		} catch (VPServerException e) {
			throw new ApiException(e.getAppErrorCode(), e.getMessage());
		}
		return mappedProfile;
	}

    public DatastoreCapabilityProfile validateCloneSCPAndTransform(String baseProfileName, DatastoreCapabilityProfile originalProfile,
			StorageCapabilityProfile profileToClone) throws ApiException {
		_logger.debug("Transforming StorageCapabilityProfile to DatastoreCapabilityProfile with name: " + originalProfile.getName());

		String spaceEffCap;
		// The fetched base profile is renamed and mutated in place, then passed to create as the
		// new profile.
		DatastoreCapabilityProfile newcapabilityProfile = originalProfile;
		newcapabilityProfile.setName(profileToClone.getName());
		// An empty description counts as absent and the base description is kept. This differs
		// from edit, where an empty string is applied.
		if (!StringUtils.isEmpty(profileToClone.getDescription())) {
			newcapabilityProfile.setDescription(profileToClone.getDescription());
		} else
			newcapabilityProfile.setDescription(originalProfile.getDescription());
		CapabilityProfileDataTuple tupleBeanClone = profileToClone.getCapabilities();
		if (tupleBeanClone != null) {

			List<ProfileDataTuple> profileTupleList = new ArrayList<ProfileDataTuple>();
			ProfileDataTuple pdt;

			Map<String, String> tupleValueMap = new HashMap<String, String>();
			for (ProfileDataTuple type : originalProfile.getDataElements()) {
				tupleValueMap.put(type.getFieldName(), type.getFieldValue());
			}

			// The clone keeps the base profile's protocol.
			String protocoltype = ProfileCapabilityEnum.STORAGE_CAPABILITIES.PROTOCOL.getName().toString();
			profileTupleList.add(getTuple(protocoltype, tupleValueMap.get(protocoltype)));
			// Unlike edit, clone may change the platform type. An empty value falls back to the
			// base profile's value.
			if (!StringUtils.isEmpty(tupleBeanClone.getPlatformType())) {
				pdt = getTuple(ProfileCapabilityEnum.STORAGE_CAPABILITIES.PLATFORM_TYPE.getName().toString(),
						tupleBeanClone.getPlatformType().trim());
			} else {
				String pftype = ProfileCapabilityEnum.STORAGE_CAPABILITIES.PLATFORM_TYPE.getName().toString();
				pdt = getTuple(pftype, tupleValueMap.get(pftype));
			}
			profileTupleList.add(pdt);
			validateSCPPerformanceCapability(tupleBeanClone, tupleValueMap, profileTupleList);
			// An empty space efficiency falls back to the base value here, whereas edit keeps it
			// empty.
			if (!StringUtils.isEmpty(tupleBeanClone.getSpaceEfficiency())) {
				pdt = getTuple(ProfileCapabilityEnum.STORAGE_CAPABILITIES.SPACEEFFICIENCY.getName().toString(),
						tupleBeanClone.getSpaceEfficiency().trim());
			} else {
				spaceEffCap = ProfileCapabilityEnum.STORAGE_CAPABILITIES.SPACEEFFICIENCY.getName().toString();
				pdt = getTuple(spaceEffCap, tupleValueMap.get(spaceEffCap));
			}
			profileTupleList.add(pdt);

			// Null and empty both fall back to the base policy. The inner isEmpty check is
			// therefore always true, and only "ANY" in any case drops tiering.
			if (!StringUtils.isEmpty(tupleBeanClone.getTieringPolicy())) {
				if (!tupleBeanClone.getTieringPolicy().isEmpty() && !tupleBeanClone.getTieringPolicy().equalsIgnoreCase("ANY")) {
					pdt = getTuple(ProfileCapabilityEnum.STORAGE_CAPABILITIES.TIERING_POLICY.getName().toString(),
							tupleBeanClone.getTieringPolicy().trim());
					profileTupleList.add(pdt);
				}
			} else {
				String tieringCap = ProfileCapabilityEnum.STORAGE_CAPABILITIES.TIERING_POLICY.getName().toString();
				if (tupleValueMap.get(tieringCap) != null) {
					pdt = getTuple(tieringCap, tupleValueMap.get(tieringCap));
					profileTupleList.add(pdt);
				}
			}

			if (tupleBeanClone.isCompression() != null) {
				pdt = getTuple(ProfileCapabilityEnum.STORAGE_CAPABILITIES.COMPRESSION.getName().toString(),
						tupleBeanClone.isCompression().toString());
			} else {
				String compCap = ProfileCapabilityEnum.STORAGE_CAPABILITIES.COMPRESSION.getName().toString();
				pdt = getTuple(compCap, tupleValueMap.get(compCap));
			}
			profileTupleList.add(pdt);

			if (tupleBeanClone.isDeduplication() != null) {
				pdt = getTuple(ProfileCapabilityEnum.STORAGE_CAPABILITIES.DEDUPLICATION.getName().toString(),
						tupleBeanClone.isDeduplication().toString());
			} else {
				String dedupeCap = ProfileCapabilityEnum.STORAGE_CAPABILITIES.DEDUPLICATION.getName().toString();
				pdt = getTuple(dedupeCap, tupleValueMap.get(dedupeCap));
			}
			profileTupleList.add(pdt);

			if (tupleBeanClone.isEncryption() != null) {
				pdt = getTuple(ProfileCapabilityEnum.STORAGE_CAPABILITIES.ENCRYPTION.getName().toString(),
						tupleBeanClone.isEncryption().toString());
			} else {
				String encrypCap = ProfileCapabilityEnum.STORAGE_CAPABILITIES.ENCRYPTION.getName().toString();
				pdt = getTuple(encrypCap, tupleValueMap.get(encrypCap));
			}
			profileTupleList.add(pdt);

			newcapabilityProfile.setDataElements(profileTupleList);
		}
		return newcapabilityProfile;
	}

    @Override
	public StorageCapabilityProfile getProfileByName(String profileName) throws ApiException {
		_logger.debug("RMIServiceImpl#getProfileByName(" + profileName + ") - called");
		// A null or empty name returns null without contacting the VP server.
		if (StringUtils.isEmpty(profileName)) {
			return null;
		}
		VasaPublicAPI vpAPI;
		DatastoreCapabilityProfile scpObj;
		ScpToDatastoreProfileTransformer transformer;
		StorageCapabilityProfile mappedProfile = new StorageCapabilityProfile();
		try {
			vpAPI = getVasaPublicApiClient();
			if (vpAPI == null) {
				_logger.debug("RMIServiceImpl#getProfileByName - vpAPI is NULL");
				return null;
			}
			scpObj = vpAPI.getProfileByName(credential, profileName);
			// A missing profile returns the empty default object rather than null.
			if (scpObj != null) {
				transformer = new ScpToDatastoreProfileTransformer();
				mappedProfile = (StorageCapabilityProfile) transformer.transform(scpObj);
			}
		} catch (VPServerException e) {
			throw new ApiException(e.getAppErrorCode(), e.getMessage());
		}
		return mappedProfile;
	}

    @Override
	public ProvisionableTargetAggregatesForSCP[] getProvisionableTargetAggregatesForSCP(String cluster, String vserverName, String[] scps) throws ApiException {
		List<ProvisionableTargetAggregatesForSCP> response = new ArrayList<ProvisionableTargetAggregatesForSCP>();
		
		try {
    		// scps.toString() logs the array identity, not its elements. A null scps fails here
    		// before any call is made.
    		_logger.debug("RMIServiceImpl#getProvisionableTargetAggregatesForSCP(" + scps.toString() + ") - called");

    	    VasaPublicAPI vpAPI = getVasaPublicApiClient();
    	    
    	    // A missing VP client is turned into a VPServerException so it reaches the caller
    	    // through the same ApiException mapping below.
    	    if (vpAPI == null) {
    	    	_logger.debug("RMIServiceImpl#getProvisionableTargetAggregatesForSCP - vpAPI is NULL");
    	    	throw new VPServerException("Unable to establish session with VP Server");
    	    }

    	    List<DatastoreCapabilityProfile> dcps = new ArrayList<DatastoreCapabilityProfile>();
    	    
    	    for (String scp : scps) {
    	    	DatastoreCapabilityProfile dcp = new DatastoreCapabilityProfile();
    	    	dcp.setName(scp);
    	    	dcps.add(dcp);
    	    }
    	    
    	    // Each requested SCP name is sent as a profile carrying only its name. The result is
    	    // iterated without a null check, so a null list from the VP server throws
    	    // NullPointerException.
    	    List<ProvisioningTargetAggregateForSCP> targetSCPS = vpAPI.getProvisionableAggregatePerSCP(credential, vserverName, cluster, dcps.toArray(new DatastoreCapabilityProfile[dcps.size()]));
    	    

    	    for (ProvisioningTargetAggregateForSCP targetSCP : targetSCPS) {
    	    	ProvisionableTargetAggregatesForSCP provisionableTargetSCP = new ProvisionableTargetAggregatesForSCP();
    	    	provisionableTargetSCP.setScpName(targetSCP.getScpName());
    	    	List<ProvisionableTargetAggregate> targetAggrs = new ArrayList<ProvisionableTargetAggregate>();
    	    	// A SCP whose aggregate array is null is left out of the response entirely, rather
    	    	// than returned with an empty list. An empty array still yields an entry with no
    	    	// aggregates.
    	    	if(targetSCP.getAggrArray() != null) {
	    	    	for (com.soltevo.vasa.vvol.api0_4.beans.ProvisioningTargetAggregate aggr : targetSCP.getAggrArray()) {
	    	    		ProvisionableTargetAggregate targetAggr = (ProvisionableTargetAggregate) new ProvisioningToProvisionableAggrTransformer().transform(aggr);
	    	    		targetAggrs.add(targetAggr);
	    	    	}
	    	    	
	    	    	provisionableTargetSCP.setProvisionableTargetAggregates(targetAggrs);
	    	    
	    	    	response.add(provisionableTargetSCP);
    	    	}
    	    }    	    
    	} catch (VPServerException e) {
    		// The VP application error code and message pass through unchanged to the API caller.
    		throw new ApiException(e.getAppErrorCode(),e.getLocalizedMessage());
    	}
    	
	    return response.toArray(new ProvisionableTargetAggregatesForSCP[response.size()]);
	}

    @Override
	public ProvisionableTargetsList getProvisionableTargetList(VCenterInfo vcIdentifier) throws ApiException {
		ProvisionableTargets proTargets = new ProvisionableTargets();
		ProvisionableTargetsList provTargets = null;
        _logger.debug("RMIServiceImpl#getProvisionableTargets - entered");
        try{
        	VasaPublicAPI vpAPI = getVasaPublicApiClient();
            if (vpAPI == null) {
    	    	_logger.debug("RMIServiceImpl#getProvisionableTargetList - vpAPI is NULL");
    	    	throw new VPServerException("Unable to establish session with VP server. Make sure VP service is up and running and try again.");
            }
            
    	    VCIdentifier vcenterId = new VCIdentifier();
    	    vcenterId.setVcenterName(vcIdentifier.getVcenterName());
    	    vcenterId.setVcGuid(vcIdentifier.getVcGuid());
    	    // vcId is mapped but never used; the call below uses the hand-built vcenterId.
    	    VCIdentifier vcId = (VCIdentifier) mapper.map(vcIdentifier, VCIdentifier.class);

    	    proTargets = vpAPI.getProvisionableTargetList(credential, vcenterId);
		_logger.debug("Received response for getProvisionableTargetList");
			
		// Dozer copies the VP bean into the API model by matching property names.
		provTargets = (ProvisionableTargetsList) mapper.map(proTargets, ProvisionableTargetsList.class);
		
        return provTargets;
        } catch (VPServerException e) {
        	throw new ApiException(e.getAppErrorCode(),e.getLocalizedMessage());
        } catch (Exception ex) {
        	// Any non-VPServerException is mapped here. A message containing "Could not send
        	// Message" is reported as an unreachable VP server; anything else gets code 10816. An
        	// exception with a null localized message throws NullPointerException from this check.
        	if(ex.getLocalizedMessage().contains("Could not send Message")) {
        		_logger.error("Unable to establish session with VP server. Make sure VP service is up and running and try again.");
        		throw new ApiException(NvpfApplicationErrorCodes.ProvisionableTargetsGenericError.errorCodeLevel(), "Unable to establish session with VP server. Make sure VP service is up and running and try again.");
        	} else {
        		_logger.error("Error occurred while retrieving the provisionable targets list the datastore. Please see vpserver logs for more details");
        		throw new ApiException(10816L, ex.getLocalizedMessage());
        	}
        }
	}

    @Override
	public List<DatastoreCluster> getDatastoreClustersList(NvpfVSphereSession session, String targetMoref, String datastoreType) throws ApiException {
		List<DatastoreCluster> datastoreClusters = new ArrayList<DatastoreCluster>();
        _logger.debug("RMIServiceImpl#getDatastoreClustersList - entered");
        try{
  			// The session is converted before the adapter call, and any failure, including one
  			// thrown while converting, is reported under the datastore-clusters error code. A null
  			// serverServiceAdapter throws NullPointerException here, which is caught and reported
  			// the same way.
  			datastoreClusters = serverServiceAdapter.getDatastoreClustersList(populateSession(session), targetMoref, datastoreType);
        	
		_logger.debug("RMIServiceImpl - Received response for getDatastoreClustersList");
        return datastoreClusters;
        } catch (Exception ex) {
        		_logger.error("Error occurred while retrieving the Datastore Clusters list. Please see vpserver logs for more details");
        		throw new ApiException(NvpfApplicationErrorCodes.DatastoreClustersGenericError.errorCodeLevel(), ex.getLocalizedMessage());
        }
	}

    @Override
	public FlexVolSCPResults getFlexVolsSCPList(String vServerName,	String controllerIp, String protocol) throws ApiException {
		
		 _logger.debug("getFlexVolsSCPList - kamino RMIServiceImpl entered");
        List<FlexVolSCP> transformedResponse = new ArrayList<>();
        FlexVolSCPResults flexVolSCPResponse = new FlexVolSCPResults();
        VvolFlexVolSCPResults vvolFlexVolScpResponse = null;
        VasaPublicAPI vpAPI = getVasaPublicApiClient();
        if (vpAPI == null) {
    	   _logger.debug("Kamino - RMIServiceImpl#getFlexVolsSCPList - vpAPI is NULL");
    	   throw new ApiException(NvpfApplicationErrorCodes.VpServerException.errorCodeLevel(),
    		        		"Verify vp server is enabled and running.");
    	}

        try {
        	vvolFlexVolScpResponse = vpAPI.getFlexVolsSCPList(credential, vServerName, controllerIp, protocol);
        	_logger.debug("vvolFlexVolScpResponse : " + vvolFlexVolScpResponse);
        	
        	// A null response or null result array returns a FlexVolSCPResults whose result list
        	// was never set.
        	if(vvolFlexVolScpResponse == null || vvolFlexVolScpResponse.getSelectedResults() == null) {
        		return flexVolSCPResponse;
        	}
        	
        	// The list is attached before it is filled, so every later path returns the same list
        	// instance.
        	flexVolSCPResponse.setFlexVolScpResults(transformedResponse);
        	
        	List<com.soltevo.vasa.vvol.api0_4.beans.FlexVolSCP> eligibleFlexVolScpList = Arrays.asList(vvolFlexVolScpResponse.getSelectedResults());
        	// Arrays.asList never returns null, so this branch cannot be taken.
        	if(eligibleFlexVolScpList == null) {
        		return flexVolSCPResponse;
        	}
        	
        	for (com.soltevo.vasa.vvol.api0_4.beans.FlexVolSCP flexVolScp : eligibleFlexVolScpList) {
        		transformedResponse.add((FlexVolSCP) new FlexVolsSCPTransformer().transform(flexVolScp));
        	}
        	flexVolSCPResponse.setFlexVolScpResults(transformedResponse);

           
        } catch (VPServerException e) {
        	_logger.error(e.getLocalizedMessage());
            throw new ApiException(e.getAppErrorCode(), e.getLocalizedMessage());
        }
        return flexVolSCPResponse;
	}

    @Override
	public FlexVolSCPResults getFlexVolsSCPListV3(String vServerName, String controllerIp, String protocol,
			String snapmirrorSchedule) throws ApiException {
		 _logger.debug("getFlexVolsSCPListV3 - kamino RMIServiceImpl entered");
	        List<FlexVolSCP> transformedResponse = new ArrayList<FlexVolSCP>();
	        FlexVolSCPResults flexVolSCPResponse = new FlexVolSCPResults();
	        VvolFlexVolSCPResults vvolFlexVolScpResponse = null;
	        VasaPublicAPI vpAPI = getVasaPublicApiClient();
	        if (vpAPI == null) {
	    	   _logger.debug("Kamino - RMIServiceImpl#getFlexVolsSCPList - vpAPI is NULL");
	    	   throw new ApiException(NvpfApplicationErrorCodes.VpServerException.errorCodeLevel(),
	    		        		"Verify vp server is enabled and running.");
	    	}

	        try {
	        	vvolFlexVolScpResponse = vpAPI.getFlexVolsSCPList(credential, vServerName, controllerIp, protocol);
	        	_logger.debug("vvolFlexVolScpResponse : " + vvolFlexVolScpResponse);
	        	
	        	if(vvolFlexVolScpResponse == null || vvolFlexVolScpResponse.getSelectedResults() == null) {
	        		return flexVolSCPResponse;
	        	}
	        	
	        	flexVolSCPResponse.setFlexVolScpResults(transformedResponse);
	        	
	        	List<com.soltevo.vasa.vvol.api0_4.beans.FlexVolSCP> eligibleFlexVolScpList = Arrays.asList(vvolFlexVolScpResponse.getSelectedResults());
	        	if(eligibleFlexVolScpList != null) {
	        		// keep DP volumes and volumes with at least 5120 available
	        		_logger.debug("eligibleFlexVolScpList " + eligibleFlexVolScpList.size());
		        	for (com.soltevo.vasa.vvol.api0_4.beans.FlexVolSCP flexVolScp : eligibleFlexVolScpList) {
		        		FlexVolSCP flexVolscp = (FlexVolSCP) new FlexVolsSCPTransformer().transform(flexVolScp);
		        		// Keeps a volume when its type is "dp" (case-insensitive) or when at least
		        		// 5120 is available. For example, 5119 is dropped and 5120 is kept. A null
		        		// type or null FlexVol throws here; that exception is not a
		        		// VPServerException, so it propagates unwrapped.
		        		if(flexVolscp.getFlexVol().getType().equalsIgnoreCase("dp") || flexVolscp.getFlexVol().getSizeAvailable() >= 5120L) {
		        			transformedResponse.add(flexVolscp);
		        		}		        		
		        	}
			        	
	        		// apply schedule filter if any
		        	if(!transformedResponse.isEmpty() && snapmirrorSchedule != null && !snapmirrorSchedule.trim().isEmpty()) {
		        		List<SnapMirrorScheduleInfo> snapmirroredRelationships = vpAPI.getSchedulebyVserverNameandControllerIP(credential, vServerName, controllerIp);
		        		List<FlexVolSCP> filteredResponse = new ArrayList<FlexVolSCP>();
		        		if(snapmirroredRelationships != null && snapmirroredRelationships.size() > 0) {
		        			List<String> flexVolListBySchedule = getSnapmirroredRelationshipBySchedule(snapmirroredRelationships, snapmirrorSchedule.trim(), vServerName);
		        			if( flexVolListBySchedule != null && flexVolListBySchedule.size() > 0) {
		        				for (FlexVolSCP vol : transformedResponse ) {
		        					// Matching is by exact volume name against the names taken
		        					// from relationships whose schedule equals the requested one.
		        					// List.contains makes this O(n*m).
		        					if(flexVolListBySchedule.contains(vol.getFlexVol().getName())) {
		        						// This repeats the dp/5120 test from the first pass. Every
		        						// entry in transformedResponse already passed it, so this
		        						// condition never removes anything.
		        						if(vol.getFlexVol().getType().equalsIgnoreCase("dp") || vol.getFlexVol().getSizeAvailable() >= 5120L) {
                                            filteredResponse.add(vol);
                                        }
		        					}
		        				}
		        			}
		        		}
		        	 // Once the schedule filter runs, an empty or null relationship list, or no
		        	 // volume on that schedule, produces an empty result. It does not fall back to
		        	 // the unfiltered list.
		        	 flexVolSCPResponse.setFlexVolScpResults(filteredResponse);
		        	} else {
		        		flexVolSCPResponse.setFlexVolScpResults(transformedResponse);
		        	}
	        	}
	           
	        } catch (VPServerException e) {
	        	_logger.error(e.getLocalizedMessage());
	            throw new ApiException(e.getAppErrorCode(), e.getLocalizedMessage());
	        }
	        return flexVolSCPResponse;
	}
    
    /**
     * Returns the FlexVol names of relationships whose schedule equals the given one, in input
     * order. Duplicates are kept and the vserverName argument is not used. The result is never
     * null, but it may be empty.
     */
    private List<String> getSnapmirroredRelationshipBySchedule(List<SnapMirrorScheduleInfo> snapmirroredRelationshipsList, String schedule, String vserverName) {
    	
    	List<String> filteredVolumes = new ArrayList<String>();
    	
    	for(SnapMirrorScheduleInfo snapmirroredRelationship : snapmirroredRelationshipsList) {
    		String snapmirrorSchedule = snapmirroredRelationship.getScheduleName();
    		if(snapmirrorSchedule != null && !snapmirrorSchedule.isEmpty()) {
    			// Schedule names are compared exactly and case-sensitively. A relationship with a
    			// null or empty schedule name never matches.
    			if(schedule.equals(snapmirrorSchedule)) {
    				filteredVolumes.add(snapmirroredRelationship.getFlexVolName());
    			}
    		}    		
    	}
    	
    	return filteredVolumes;
    }

    @Override
	public List<VvolDatastore> getVvolDatastoresList(VCenterInfo vcIdentifier) throws ApiException {
		 _logger.info("getVvolDatastoresList - kamino RMIServiceImpl entered.");
        List<VvolDatastore> trasnsformedContainersList = new ArrayList<>();
        VasaPublicAPI vpAPI = getVasaPublicApiClient();
        if (vpAPI == null) {
    	   _logger.debug("Kamino - RMIServiceImpl#getVvolDatastoresList - vpAPI is NULL");
    	   throw new ApiException(NvpfApplicationErrorCodes.VpServerException.errorCodeLevel(),
    		        		"Error occurred while retrieving the datastore(s)");
    	}
	    VCIdentifier vcenterId = new VCIdentifier();
	    // The vCenter name is deliberately blank and only the GUID identifies the vCenter for the
	    // moref and host lookups.
	    vcenterId.setVcenterName("");
	    vcenterId.setVcGuid(vcIdentifier.getVcGuid());

        try {
        	// This fetches all containers, passing true and an empty filter. A null or empty list
        	// yields an empty result rather than an error.
        	List<Container> containerList = vpAPI.containerList(credential, true, "");
        	if(containerList != null && containerList.size() > 0) {
        		 VvolDatastore transformedContainer = null;
        		for(Container cont : containerList)
        		{
        			transformedContainer = (VvolDatastore) new ContainerToVvolDatastoreTransformer().transform(cont);
	        	    String dsMoref = "";
	        	    List<String> hostMorefList = new ArrayList<String>();
	      		    try {
	            	    // These lookups run per container. If the moref call fails, the host
	            	    // lookup is skipped as well, and the datastore is still returned with an
	            	    // empty moref and no hosts.
	            	    dsMoref = vpAPI.getVvolDatastoreMorefFromName(credential, cont.getName(), vcenterId);
	            	    _logger.debug("dsMoref: " + dsMoref);
	            	    hostMorefList = vpAPI.getHostMorefs(credential, cont.getName(), vcenterId);
	            	    _logger.debug("hostMorefs: " + hostMorefList);
	      		    } catch(VPServerException e) {
	      		    	// lookup failures keep the empty defaults
	      		    }
              	    transformedContainer.setHostMorefs(hostMorefList);
              	    transformedContainer.setDatastoreMoref(dsMoref);
              	    trasnsformedContainersList.add(transformedContainer);
              	   
        		}
        	  }
        	} catch (VPServerException e) {
        		throw new ApiException(e.getAppErrorCode(),e.getLocalizedMessage());
        	}
        	_logger.info("getVvolDatastoresList - kamino RMIServiceImpl executed successfully.");
        	return trasnsformedContainersList;
	}

    @Override
	public List<VvolDatastoreV2> getVvolDatastoresV2List(VCenterInfo vcIdentifier) throws ApiException {
		 _logger.info("getVvolDatastoresList - kamino getVvolDatastoresV2List entered.");
        List<VvolDatastoreV2> trasnsformedContainersList = new ArrayList<>();
        VasaPublicAPI vpAPI = getVasaPublicApiClient();
        if (vpAPI == null) {
    	   _logger.debug("Kamino - RMIServiceImpl#getVvolDatastoresV2List - vpAPI is NULL");
    	   throw new ApiException(NvpfApplicationErrorCodes.VpServerException.errorCodeLevel(),
    		        		"Error occurred while retrieving the datastore(s)");
    	}
	    VCIdentifier vcenterId = new VCIdentifier();
	    // Same identification rule as the V1 listing: the vCenter name is blank and the GUID
	    // selects the vCenter.
	    vcenterId.setVcenterName("");
	    vcenterId.setVcGuid(vcIdentifier.getVcGuid());

        try {
        	List<Container> containerList = vpAPI.containerList(credential, true, "");
        	if(containerList != null && containerList.size() >0) {
        		 VvolDatastoreV2 transformedContainer = null;
        		for(Container cont : containerList)
        		{
        			
        			// The V2 transformer produces the V2 model. The moref and host handling below
        			// matches the V1 listing.
        			transformedContainer = (VvolDatastoreV2) new ContainerToVvolDatastoreTransformerV2().transform(cont);
	        	    String dsMoref = "";
	        	    List<String> hostMorefList = new ArrayList<String>();
	      		try {
	            	dsMoref = vpAPI.getVvolDatastoreMorefFromName(credential, cont.getName(), vcenterId);
	            	 _logger.debug("dsMoref: "+dsMoref);
	            	   hostMorefList =vpAPI.getHostMorefs(credential, cont.getName(), vcenterId);
	            	   _logger.debug("hostMorefs: "+hostMorefList);
	      		}catch (VPServerException e) {
	      			// lookup failures keep the empty defaults
	      		}
              	 transformedContainer.setHostMorefs(hostMorefList);
              	 transformedContainer.setDatastoreMoref(dsMoref);
              	 trasnsformedContainersList.add(transformedContainer);
              	   
	                 
        		}
        	}
        	} catch (VPServerException e) {
        		throw new ApiException(e.getAppErrorCode(),e.getLocalizedMessage());
        	}
        	 _logger.info("getVvolDatastoresV2List - kamino getVvolDatastoresV2List executed successfully.");
        	return trasnsformedContainersList;
	}

    @Override
	public List<VvolDatastore> getVvolDatastoreByName(String datastoreName, VCenterInfo vcIdentifier) throws ApiException {
		 _logger.info("getVvolDatastoreByName - kamino RMIServiceImpl entered");
	     List<VvolDatastore> trasnsformedContainersList = new ArrayList<>();
	     VasaPublicAPI vpAPI = getVasaPublicApiClient();	  
	     if (vpAPI == null) {
	       _logger.debug("Kamino - RMIServiceImpl#getVvolDatastoreByName - vpAPI is NULL");
	       throw new ApiException(NvpfApplicationErrorCodes.VpServerException.errorCodeLevel(),
	        		"Error occurred while retrieving the datastore(s)");
	     }
	     VCIdentifier vcenterId = new VCIdentifier();
	     vcenterId.setVcenterName("");
	     vcenterId.setVcGuid(vcIdentifier.getVcGuid());
		 try {
	     	 _logger.debug("Kamino - RMIServiceImpl#getVvolDatastoreByName: "+datastoreName);
	     	 // The name is queried as a one-element array, so a null datastoreName is sent as a
	     	 // null element, not as a null array.
	     	 List<Container> containerList = vpAPI.queryContainersByName(credential,new String[]{datastoreName});
	     	 if(containerList != null && containerList.size() >0) {
		     VvolDatastore transformedContainer = null;
		     for(Container cont : containerList)
		     {
		        transformedContainer = (VvolDatastore) new ContainerToVvolDatastoreTransformer().transform(cont);
		        	
        		// Space-guarantee values are copied from the source FlexVols onto the transformed
        		// ones. This is the only listing that does this step.
        		populateSpaceGuaranteeForFlexVol(cont.getFlexvols(), transformedContainer.getFlexvols());
        		
        		String dsMoref = "";
        	    List<String> hostMorefList = new ArrayList<String>();
        		try {
                	dsMoref = vpAPI.getVvolDatastoreMorefFromName(credential, cont.getName(), vcenterId);
                	 _logger.debug("dsMoref: "+dsMoref);
                	   hostMorefList =vpAPI.getHostMorefs(credential, cont.getName(), vcenterId);
                	   _logger.debug("hostMorefs: "+hostMorefList);
          		}catch (VPServerException e) {
        			// lookup failures keep the empty defaults
        		}
              	 transformedContainer.setHostMorefs(hostMorefList);
              	 transformedContainer.setDatastoreMoref(dsMoref);
	         trasnsformedContainersList.add(transformedContainer);
	  	    }
	      }
	    } catch (VPServerException e) {
	    	throw new ApiException(e.getAppErrorCode(),e.getLocalizedMessage());
	    }
	    _logger.info("getVvolDatastoreByName - kamino getVvolDatastoreByName executed successfully.");
	    return trasnsformedContainersList;
	}
  
  /**
   * Given a vCenter datastore reference of a container, return the container information
   */
  @Override
  public List<VvolDatastoreV2> getVvolDatastoreByMoref(String datastoreMoref,
      VCenterInfo vcIdentifier) throws ApiException {

    _logger.info("getVvolDatastoreByMoref - kamino RMIServiceImpl entered");

    List<VvolDatastoreV2> trasnsformedContainersList = new ArrayList<VvolDatastoreV2>();

    VasaPublicAPI vpAPI = getVasaPublicApiClient();

    if (vpAPI != null) {
      VCIdentifier vcenterId = new VCIdentifier();
      // Only the vCenter GUID identifies the vCenter on these lookups; the name is always sent as
      // an empty string.
      vcenterId.setVcenterName("");
      vcenterId.setVcGuid(vcIdentifier.getVcGuid());

      try {
        _logger.debug("Kamino - RMIServiceImpl#getVvolDatastoreByMoref: " + datastoreMoref);
        Container containerFromVVol =
            vpAPI.getContainerByMoref(credential, datastoreMoref, vcenterId);

        // A null container from VASA yields an empty list rather than an error.
        if (containerFromVVol != null) {

          // Using transformer to convert from vvol api to kamino api and updating additional
          // necessary fields
          VvolDatastoreV2 transformedContainer =
              (VvolDatastoreV2) new ContainerToVvolDatastoreTransformerV2()
                  .transform(containerFromVVol);

          com.soltevo.nvpf.api.model.datastore.provisioning.Container containerApiModel =
              (com.soltevo.nvpf.api.model.datastore.provisioning.Container)mapper.map(containerFromVVol, com.soltevo.nvpf.api.model.datastore.provisioning.Container.class);
  
          // The capability profiles with sizes come from a separate Dozer mapping of the same VASA
          // container. They are copied only when that mapping gives a non-empty array, so the
          // transformed value is otherwise left untouched.
          if ( (containerApiModel != null) &&  (containerApiModel.getScpsWithSize() != null) && (containerApiModel.getScpsWithSize().length > 0)) {
              transformedContainer.setScpsWithSize(Arrays.asList(containerApiModel.getScpsWithSize()));
          }
          
          // The VASA flexvols and the transformed flexvols are passed as two lists, so the
          // transformer must have kept their order for values to land on the right volume.
          populateSpaceGuaranteeForFlexVolV2(containerFromVVol.getFlexvols(),transformedContainer.getFlexvols());
          
          // These defaults are what the caller gets if either lookup below throws. If the moref
          // lookup succeeds and the host lookup fails, the found moref is kept with an empty host
          // list.
          String dsMoref = "";
          List<String> hostMorefList = new ArrayList<String>();

          try {
            dsMoref = vpAPI.getVvolDatastoreMorefFromName(credential, containerFromVVol.getName(), vcenterId);
            _logger.debug("dsMoref: " + dsMoref);
            hostMorefList = vpAPI.getHostMorefs(credential, containerFromVVol.getName(), vcenterId);
            _logger.debug("hostMorefs: " + hostMorefList);
          } catch (VPServerException e) {
            // a failed lookup keeps the empty moref and host list
          }

          transformedContainer.setHostMorefs(hostMorefList);
          transformedContainer.setDatastoreMoref(dsMoref);

          trasnsformedContainersList.add(transformedContainer);
        }

      } catch (VPServerException e) {
        // VASA failures keep their own application error code and message.
        throw new ApiException(e.getAppErrorCode(), e.getLocalizedMessage());
      }

    } else {

      _logger.debug("Kamino - RMIServiceImpl#getVvolDatastoreByMoref - vpAPI is NULL");
      // A missing VASA client is reported as a VP server error, not as an empty result.
      throw new ApiException(NvpfApplicationErrorCodes.VpServerException.errorCodeLevel(),
          "Error occurred while retrieving the datastore(s)");
    }

    _logger.info("getVvolDatastoreByMoref - kamino RMIServiceImpl executed successfully.");
    return trasnsformedContainersList;
  }
  
  /**
   * Retrieve VvolInformation objects for each VVol specified in the input list
   */
  @Override
  public List<VvolInformation> getVvolInformationList(List<String> vvolUuids) throws ApiException {

    _logger.info("RMIServiceImpl#getVvolListInformation - entered.");

    List<VvolInformation> trasnsformedList = new LinkedList<VvolInformation>();

    VasaPublicAPI vpAPI = getVasaPublicApiClient();

    if (vpAPI != null) {

      try {
        List<com.soltevo.vasa.vvol.api0_4.beans.VvolInformation> vvolInformationList =
            vpAPI.vvolListInformation(credential, vvolUuids);

        // Results are transformed one by one in the order VASA returned them, so the output order
        // follows the VASA list.
        for (com.soltevo.vasa.vvol.api0_4.beans.VvolInformation vvolInformation : vvolInformationList) {
          VvolInformation transformedInformation =
              (VvolInformation) new VvolInformationTransformer().transform(vvolInformation);
          trasnsformedList.add(transformedInformation);
        }
      } catch (VPServerException e) {
        throw new ApiException(e.getAppErrorCode(), e.getLocalizedMessage());
      }
      
    } else {

      _logger.debug("Kamino - RMIServiceImpl#getVvolListInformation - vpAPI is NULL");
      throw new ApiException(NvpfApplicationErrorCodes.VpServerException.errorCodeLevel(),
          "Error occurred while retrieving the datastore(s)");
    }

    _logger.info("getVvolListInformation - kamino RMIServiceImpl executed successfully.");
    return trasnsformedList;
  }
  
  /**
   * Return a list of VVol ids that match the search spec list
   */
  @Override
  public List<String> getVvolUuidList(List<VvolSearchSpec> searchSpecs) throws ApiException {

    _logger.info("RMIServiceImpl#getVvols - entered.");

    List<String> vVolUuidList = new ArrayList<String>();
    
    VasaPublicAPI vpAPI = getVasaPublicApiClient();

    if (vpAPI != null) {
      try {
        List<com.soltevo.vasa.vvol.api0_4.beans.VvolSearchSpec> transformedSpecList = new LinkedList<com.soltevo.vasa.vvol.api0_4.beans.VvolSearchSpec>();
        // Each Kamino search spec is converted to the VASA bean before the single vvolList call; a
        // spec that fails to transform stops the whole request.
        for (VvolSearchSpec searchSpec : searchSpecs) {
          com.soltevo.vasa.vvol.api0_4.beans.VvolSearchSpec transformedSpec =
              (com.soltevo.vasa.vvol.api0_4.beans.VvolSearchSpec) new VvolSearchSpecTransformer()
                  .transform(searchSpec);

          transformedSpecList.add(transformedSpec);
        }

        // The VASA result replaces the empty list, so whatever VASA returns, including null, is
        // returned directly.
        vVolUuidList = vpAPI.vvolList(credential, transformedSpecList);
      } catch (VPServerException e) {
        throw new ApiException(e.getAppErrorCode(), e.getLocalizedMessage());
      }
    } else {

      _logger.debug("Kamino - RMIServiceImpl#getVvols - vpAPI is NULL");
      throw new ApiException(NvpfApplicationErrorCodes.VpServerException.errorCodeLevel(),
          "Error occurred while retrieving the datastore(s)");
    }

    _logger.info("getVvols - kamino RMIServiceImpl executed successfully.");
    return vVolUuidList;
  }

    @Override
  public List<StorageControllerData> vserverList(String vserverId) throws ApiException {
    
    _logger.debug("Invoking RMIServiceImpl#vserverList() with vserver uuid: " + vserverId);
    
    List<StorageControllerData> vserverList = new ArrayList<StorageControllerData>();
    StorageControllerToFlexVolTransformer transformer = new StorageControllerToFlexVolTransformer();
    
    VasaPublicAPI vpAPI = getVasaPublicApiClient();

    // Unlike most methods here, a missing client yields an empty list instead of an exception.
    if (vpAPI != null){

        try { 
            // The third argument to vservers is always true here.
            for (StorageController vserver : (vpAPI.vservers(credential, vserverId , true))) {
                
                _logger.debug("Transforming vserver: " + vserver);
                vserverList.add((StorageControllerData) transformer.transform(vserver));
            }

        } catch(VPServerException e) {
            throw new ApiException (e.getAppErrorCode(), e.getLocalizedMessage());
        }
    }
    else{
        _logger.debug("RMIServiceImpl#vserverList - vpAPI is NULL. Unable to retrieve vserverList for " + vserverId);
        return vserverList;
    }
    
    
    _logger.debug("RMIServiceImpl#vserverList - Returing list of storage controllers of size: " + vserverList.size() + " and content: " + vserverList);
    return vserverList;
}

    @Override
  public List<FlexVolData> getFlexVolumesForVserver(String vserverName, String clusterIP)
          throws ApiException {

      _logger.debug("Invoking RMIServiceImpl#getFlexVolumesForVserver with vserver name: "
              + vserverName);

      List<FlexVolData> flexVolList = new ArrayList<FlexVolData>();
   
      FlexVol[] flexVolArray;
      VasaPublicAPI vpAPI = getVasaPublicApiClient();

      if (vpAPI != null) {

          try {
              flexVolArray = vpAPI.getFlexVols(credential, vserverName, clusterIP);
              // A null flexvol array from VASA gives an empty list rather than an error.
              if (flexVolArray != null) {
                  for (FlexVol vol : flexVolArray) {
                      // Only name, type and available size are copied; other FlexVol fields are
                      // dropped.
                      FlexVolData obj = new FlexVolData();

                      obj.setName(vol.getName());
                      obj.setType(vol.getType());
                      obj.setSizeAvailable(vol.getSizeAvailable());

                      flexVolList.add(obj);
                  }
              }
          } catch (VPServerException e) {
              throw new ApiException(e.getAppErrorCode(), e.getLocalizedMessage());
          }

      } else {
          _logger.debug("RMIServiceImpl#getFlexVolumesForVserver - vpAPI is NULL. Unable to retrieve vserverList for "
                  + vserverName);
          // A missing client returns the empty list, matching vserverList rather than the methods
          // that throw.
          return flexVolList;
      }

     

      _logger.debug("RMIServiceImpl#getFlexVolumesForVserver - Returing list of volumes for vserver"
              + vserverName);
      return flexVolList;
  }

    @Override
  public FlexVolSCP createFlexVolForStorageContainer(String vServerName, String clusterIp,
      String targetMoref, TargetVolume targetVolume, VCenterInfo vcIdentifier) throws ApiException {

      _logger.debug("createFlexVolForStorageContainer - kamino RMIServiceImpl entered");
      VasaPublicAPI vpAPI = getVasaPublicApiClient();

      if (vpAPI != null) {
          // Both Kamino inputs are converted with Dozer before the call, so their field names must
          // line up with the VASA beans.
          ProvisioningTargetVolume targetVol =
                  (ProvisioningTargetVolume) mapper.map(targetVolume,
                          ProvisioningTargetVolume.class);

          VCIdentifier vcId = (VCIdentifier) mapper.map(vcIdentifier, VCIdentifier.class);
          com.soltevo.vasa.vvol.api0_4.beans.FlexVolSCP flexvol = null;

          try {
              // The fifth argument is passed as a single space on every call.
              flexvol =
                      vpAPI.createFlexVolForStorageContainer(credential, vServerName, clusterIp,
                              targetMoref, " ", targetVol, vcId);
              FlexVolSCP createdVol = (FlexVolSCP) mapper.map(flexvol, FlexVolSCP.class);
              return createdVol;
          } catch (VPServerException e) {
              _logger.debug("Caught exeption... " + e.getLocalizedMessage());
              // A duplicate name is detected only by this text in the VASA message. If that
              // wording changes, the error falls through to the generic branch with the VASA code.
              if (e.getLocalizedMessage().contains("Duplicate volume name")) {
                  throw new ApiException(
                          NvpfApplicationErrorCodes.FlexVolCreateDuplicateName.errorCodeLevel(),
                          "Duplicate volume name " + targetVol.getVolumeName() + ". "
                                  + "The flexvol with the given name already exist");
              } else {
                  throw new ApiException(e.getAppErrorCode(), e.getLocalizedMessage());
              }
          }
          
      } else {

          _logger.debug("Kamino - RMIServiceImpl#createFlexVolForStorageContainer - vpAPI is NULL");
          throw new ApiException(NvpfApplicationErrorCodes.VpServerException.errorCodeLevel(),
                  "Error occurred while creating flexvol.");
      }

   
  }

    @Override
  public List<SCPClusters> getClusterList(String[] scps, String protocol) throws ApiException {

      _logger.debug("getClusterList - kamino RMIServiceImpl entered");
      List<SCPClusters> scpFilteredClusters = new ArrayList<>();



      try {
          VasaPublicAPI vpAPI = getVasaPublicApiClient();

          if (vpAPI != null) {

              // Profiles whose names match a requested SCP ignoring case are collected here. A
              // requested name that appears more than once in the input adds the same profile more
              // than once.
              List<DatastoreCapabilityProfile> dcps =
                      new ArrayList<DatastoreCapabilityProfile>();
              DatastoreCapabilityProfile[] profiles = null;


              Set<String> profileNames = new HashSet<>();
              for (DatastoreCapabilityProfile dcp : vpAPI.profileList(credential)) {
                  profileNames.add(dcp.getName());
                  for (String scpName : scps) {
                      if (scpName.equalsIgnoreCase(dcp.getName())) {
                          dcps.add(dcp);
                      }
                  }
              }


              // This check compares names with exact case, while the collection above ignores
              // case. A name that differs from a profile only in case is rejected here even though
              // it matched above.
              for (String scpName : scps) {
                  if (!profileNames.contains(scpName)) {
                      // This ApiException is not a VPServerException, so it passes the catch below
                      // unchanged with its own error code.
                      throw new ApiException(
                              NvpfApplicationErrorCodes.ClusterListSCPMisMatch.errorCodeLevel(),
                              "Profile name is not valid: " + scpName);
                  }
              }

              VvolDatastoreResults scpClusterList = null;

              // The array keeps the order in which matching profiles were found in the VASA
              // profile list.
              profiles = dcps.toArray(new DatastoreCapabilityProfile[dcps.size()]);

              // The last two arguments are always false and null here.
              scpClusterList = vpAPI.getClustersForSCP(credential, profiles, protocol, false, null);

              // A null result or null selected results leaves the returned list empty.
              if (scpClusterList != null && scpClusterList.getSelectedResults() != null
                      && scpClusterList.getSelectedResults() != null) {
                  for (com.soltevo.vasa.vvol.api0_4.beans.VvolDatastore scpFileteredClusters : Arrays
                          .asList(scpClusterList.getSelectedResults())) {

                      SCPClusters scpCluster =
                              (SCPClusters) mapper.map(scpFileteredClusters, SCPClusters.class);

                      scpFilteredClusters.add(scpCluster);

                  }
              }
          } else {
              _logger.debug("Kamino - RMIServiceImpl#getClusterList - vpAPI is NULL");
              throw new ApiException(
                      NvpfApplicationErrorCodes.VpServerException.errorCodeLevel(),
                      "Error occurred while retrieving the cluster list.");
          }

          return scpFilteredClusters;
      } catch (VPServerException e) {
          _logger.error("RMIServiceImpl#getCLusterList() - ERROR: " + e.getLocalizedMessage());
          throw new ApiException(
                  NvpfApplicationErrorCodes.ClusterListServerError.errorCodeLevel(),
                  e.getLocalizedMessage());
      }

  }

    @Override
  public com.soltevo.nvpf.api.model.datastore.provisioning.Container addContainer(String controllerIp, String svmName, String defaultScp,
          com.soltevo.nvpf.api.model.datastore.provisioning.Container container, NvpfVSphereSession session) throws ApiException {

      _logger.info("addContainer - kamino RMIServiceImpl entered");
      VasaPublicAPI vpAPI = getVasaPublicApiClient();
      // Only name, description and protocol are copied back from the created VASA container; ids,
      // uuid and profile are not returned.
      com.soltevo.nvpf.api.model.datastore.provisioning.Container nvpfContainer = new com.soltevo.nvpf.api.model.datastore.provisioning.Container();

      com.soltevo.vasa.vvol.api0_4.beans.Container vvolvpContainer = new com.soltevo.vasa.vvol.api0_4.beans.Container();

      // Only these four fields are sent to VASA; other fields of the input container are ignored.
      vvolvpContainer.setName(container.getName());
      vvolvpContainer.setDescription(container.getDescription());
      vvolvpContainer.setProtocol(container.getProtocol());
      vvolvpContainer.setDefaultDatastoreCapabilityProfileId(container
              .getDefaultDatastoreCapabilityProfileId());


      try {
          _logger.info("RMIServiceImpl: containerCreate method call");
          // The returned VASA bean replaces the request bean, so the fields copied below come from
          // what VASA created.
          vvolvpContainer =
                  vpAPI.containerCreateWithScp(credential, controllerIp, svmName, defaultScp,
                          vvolvpContainer);
          _logger.info("RMIServiceImpl: Container created successfully!");
          nvpfContainer.setName(vvolvpContainer.getName());
          nvpfContainer.setDescription(vvolvpContainer.getDescription());
          nvpfContainer.setProtocol(vvolvpContainer.getProtocol());
          return nvpfContainer;
      } catch (VPServerException e) {
          _logger.error("Container add failed. Exception:" + e.getMessage(), e);
          throw new ApiException(
                  NvpfApplicationErrorCodes.InvalidRequestException.errorCodeLevel(),
                  e.getLocalizedMessage());
      }

  }

    @Override
  public void clusterRediscoveryForContainer(String controllerIp, String svnName)
          throws ApiException {

      _logger.info("clusterRediscovery - kamino RMIServiceImpl entered");
      VasaPublicAPI vpAPI = getVasaPublicApiClient();


      try {
          // Rediscovery failures are mapped to an invalid-request error and logged at info level
          // only.
          vpAPI.clusterRediscover(credential, controllerIp, svnName);
      } catch (VPServerException e) {
          _logger.info("Cluster Rediscovery task failed. Exception:" + e.getMessage(), e);
          throw new ApiException(
                  NvpfApplicationErrorCodes.InvalidRequestException.errorCodeLevel(),
                  e.getLocalizedMessage());
      }

  }

    @Override
  public List<com.soltevo.nvpf.api.model.datastore.provisioning.Container> getContainer(String name) throws ApiException {

      _logger.info("getContainer - kamino RMIServiceImpl entered");
      VasaPublicAPI vpAPI = getVasaPublicApiClient();
      List<com.soltevo.vasa.vvol.api0_4.beans.Container> containers = new ArrayList<com.soltevo.vasa.vvol.api0_4.beans.Container>();
      List<com.soltevo.nvpf.api.model.datastore.provisioning.Container> provContainerList = new ArrayList<com.soltevo.nvpf.api.model.datastore.provisioning.Container>();


      try {

          // A null name is sent to VASA as an empty string.
          if (name != null) {
              containers = vpAPI.containerList(credential, true, name);
          } else {
              containers = vpAPI.containerList(credential, true, "");
          }

          // A null list with a name given is reported as that container being not found. A null
          // list with no name gets the generic empty-list message below. An empty non-null list is
          // returned as an empty result.
          if ((name != null) && (Objects.isNull(containers))) {

              _logger.error("GET on Containers API failed. "
                      + MessageFormat.format(
                              "Container with name {0} does not exixt. Provide valid Conatiner name.",
                              name));
              throw new ApiException(
                      NvpfApplicationErrorCodes.ResourceNotFoundException.errorCodeLevel(),
                      MessageFormat.format(
                              "Container with name {0} does not exixt. Provide valid Conatiner name.",
                              name));
          }

          if (Objects.isNull(containers)) {

              _logger.error("GET on Containers API failed. Container list is empty.");
              throw new ApiException(
                      NvpfApplicationErrorCodes.ResourceNotFoundException.errorCodeLevel(),
                      "Container list is empty.");
          }

          
          
          for (com.soltevo.vasa.vvol.api0_4.beans.Container cont : containers) {

              com.soltevo.nvpf.api.model.datastore.provisioning.Container provContainer = new com.soltevo.nvpf.api.model.datastore.provisioning.Container();
              provContainer.setName(cont.getName());
              provContainer.setProtocol(cont.getProtocol());
              provContainer.setDescription(cont.getDescription());
              provContainer.setDefaultDatastoreCapabilityProfileId(cont
                      .getDefaultDatastoreCapabilityProfileId());
              provContainer.setUuid(cont.getUuid());
              // Numeric ids are turned into strings with String.valueOf.
              provContainer.setId(String.valueOf(cont.getId()));

              List<FlexVolV2> provFlexVolList = new ArrayList<FlexVolV2>();
              // When VASA gives no flexvols, the flexvol list is never set and keeps the model's
              // default.
              if (Objects.nonNull(cont.getFlexvols())) {
                  for (FlexVol flexVol : cont.getFlexvols()) {
                      FlexVolV2 provFlexVol = new FlexVolV2();
                      provFlexVol.setName(flexVol.getName());
                      provFlexVol.setUuid(flexVol.getUuid());
                      provFlexVol.setId(String.valueOf(flexVol.getId()));
                      provFlexVol.setSize(flexVol.getSize());
                      provFlexVol.setJunctionPath(flexVol.getJunctionPath());
                      provFlexVolList.add(provFlexVol);
                  }

                  provContainer.setFlexvols(provFlexVolList);

              }

              // This is logged once per container, not once per call.
              _logger.info("getContainer - kamino RMIServiceImpl completed");
              
              provContainerList.add(provContainer);
          }
          
          return provContainerList;

      } catch (VPServerException e) {
          _logger.error("Cluster Rediscovery task failed. Exception:" + e.getMessage(), e);
          throw new ApiException(
                  NvpfApplicationErrorCodes.InvalidRequestException.errorCodeLevel(),
                  e.getLocalizedMessage());
      }

  }

    @Override
  public void validateFlexVolforJunctionPathOrPE(String svmName, String controllerIP, String protocol,
          String iGroupName, String flexVolName) throws ApiException {


      _logger.info("validateFlexVolforJunctionPath- kamino RMIServiceImpl entered");
      VasaPublicAPI vpAPI = getVasaPublicApiClient();


      try {
          // Success is only the absence of an exception; the VASA call's result is not used.
          vpAPI.validateFlexVol(credential, svmName, controllerIP, protocol, iGroupName, flexVolName);

      } catch (VPServerException e) {
          // Any validation failure from VASA is turned into an invalid-request error carrying the
          // VASA message.
          _logger.error(" validateFlexVolforJunctionPath failed. Exception:" + e.getMessage(), e);
          throw new ApiException(
                  NvpfApplicationErrorCodes.InvalidRequestException.errorCodeLevel(),
                  e.getLocalizedMessage());
      }

      _logger.info("validateFlexVolforJunctionPath- kamino RMIServiceImpl completed");
  }
		
	/**
	 * Gets the FlexVol uuid specified by svmName, controllerIP and flexVolName
	 * @param svmName
	 * @param controllerIP
	 * @param flexVolName
	 * @return uuid of the FlexVol
	 * @throws com.soltevo.nvpf.api.model.ApiException
	 */
	@Override
	public String getFlexVol(String svmName, String controllerIP, String flexVolName)
			throws ApiException {
		
		_logger.info("getFlexVol- kamino RMIServiceImpl entered");
		VasaPublicAPI vpAPI = getVasaPublicApiClient();
		
		String uuid = null;
		
		try {
			// Any VPServerException here is rethrown as InvalidRequestException with the same
			// message, so callers cannot tell server faults from bad input. The same mapping is
			// used by the other FlexVol and container methods below.
			uuid = vpAPI.getContainerFlexVol(credential, svmName, controllerIP, flexVolName);
		} catch (VPServerException e) {
			_logger.error(" getFlexVol failed. Exception:" + e.getMessage(), e);
			throw new ApiException(
					NvpfApplicationErrorCodes.InvalidRequestException
							.errorCodeLevel(), e.getMessage());
		}
		_logger.info("getFlexVol- kamino RMIServiceImpl completed");
		
		return uuid;
	}

    @Override
	public Long GetFlexVolFromDB(String svmName, String controllerIP, String flexVolName)
			throws ApiException {
		
		_logger.info("GetFlexVolFromDB- kamino RMIServiceImpl entered");
		VasaPublicAPI vpAPI = getVasaPublicApiClient();
		
		Long volumeId = null;
		
		try {
			volumeId = vpAPI.getContainerFlexVolFromDB(credential, svmName, controllerIP, flexVolName);
		} catch (VPServerException e) {
			_logger.error(" GetFlexVolFromDB failed. Exception:" + e.getMessage(), e);
			throw new ApiException(
					NvpfApplicationErrorCodes.InvalidRequestException
							.errorCodeLevel(), e.getMessage());
		}
		_logger.info("GetFlexVolFromDB- kamino RMIServiceImpl completed");
		
		return volumeId;
	}

    @Override
	public void rediscoverFlexVol(Long volumeId) throws ApiException {
		_logger.info("rediscoverFlexVol- kamino RMIServiceImpl entered");
		VasaPublicAPI vpAPI = getVasaPublicApiClient();
		try {
			vpAPI.reDiscoverFlexVolInDB(credential, volumeId);
		} catch (VPServerException e) {
			_logger.error(" rediscoverFlexVol failed. Exception:" + e.getMessage(), e);
			throw new ApiException(
					NvpfApplicationErrorCodes.InvalidRequestException
							.errorCodeLevel(), e.getMessage());
		}
		_logger.info("rediscoverFlexVol- kamino RMIServiceImpl completed");
		
	}

	/**
	 * Gets all aggregates for a given cluster
	 * @param clusterIp
	 * @return list of aggregates for the given cluster
	 * @throws com.soltevo.nvpf.api.model.ApiException
	 */
	@Override
	public List<Aggregate> getAllAggregatesForCluster(String clusterIp) throws ApiException {
		
		_logger.info("getAllAggregatesForCluster- kamino RMIServiceImpl entered");
		VasaPublicAPI vpAPI = getVasaPublicApiClient();
		List<Aggregate> aggrList = new ArrayList<Aggregate>();
		Collection<com.soltevo.vasa.vvol.api0_4.beans.Aggregate> vvolAggrList = new ArrayList<com.soltevo.vasa.vvol.api0_4.beans.Aggregate>();
		
		try {
			// The empty list assigned above is replaced by the server's result; a null collection
			// would make the loop throw NullPointerException.
			vvolAggrList = vpAPI.getAllAggregatesForCluster(credential, clusterIp);
			for(com.soltevo.vasa.vvol.api0_4.beans.Aggregate vvolaggr : vvolAggrList)
			{
				Aggregate aggr = new Aggregate();
				aggr.setName(vvolaggr.getName());
				// Only name and available size are copied, so callers see free capacity but no
				// other aggregate fields.
				aggr.setFreeCapacity(vvolaggr.getSizeAvailable());
				aggrList.add(aggr);
			}
		} catch (VPServerException e) {
			_logger.error(" getAllAggregatesForCluster failed. Exception:" + e.getMessage(), e);
			throw new ApiException(
					NvpfApplicationErrorCodes.InvalidRequestException
							.errorCodeLevel(), e.getMessage());
		}
		_logger.info("getAllAggregatesForCluster- kamino RMIServiceImpl completed.");
		
		
		return aggrList;
	}

	/**
	 * Delete the container specified by containerName
	 * @param containerName
	 * @throws com.soltevo.nvpf.api.model.ApiException
	 */
	@Override
	public void containerDelete(String containerName) throws ApiException {
		_logger.info("containerDelete- kamino RMIServiceImpl entered");
		VasaPublicAPI vpAPI = getVasaPublicApiClient();
		
		try {
			_logger.info("calling containerDelete of PublicService");
			vpAPI.containerDelete(credential, containerName);
			_logger.info("returned from containerDelete of PublicService");
		} catch (VPServerException e) {
			_logger.error(" containerDelete failed. Exception:" + e.getMessage(), e);
			throw new ApiException(
					NvpfApplicationErrorCodes.InvalidRequestException
							.errorCodeLevel(), e.getMessage());
		}
		
		_logger.info("containerDelete- kamino RMIServiceImpl completed");
	}

    @Override
	public int addStorageToContainerForVcf(ContainerFlexVol flexVol, String containerName, String svmName, String controllerIp, String defaultScp) throws ApiException {

		_logger.info("containerAddStorage - kamino RMIServiceImpl entered");
		VasaPublicAPI vpAPI = getVasaPublicApiClient();

		// Only the FlexVol name and aggregate are copied from flexVol; its other fields are not
		// sent for this call.
		StorageLocation storageLocation = new StorageLocation();
		storageLocation
				.setFlexVolName(flexVol.getName());

		storageLocation
				.setAggrName(flexVol.getAggregateName());

		storageLocation.setClusterIp(controllerIp);
		storageLocation.setVserverName(svmName);

		int retVal;
		try {
			// The storage is added before the profile is looked up and set. If getProfileByName or
			// profileSet fails, the storage has already been added and is not rolled back; the
			// caller only gets the ApiException.
			retVal = vpAPI.containerAddStorage(credential, containerName, storageLocation, null);

			// set the profile
			_logger.info("Obtaining DatastoreCapabilityProfile for profile:" + defaultScp);
			DatastoreCapabilityProfile dcp = vpAPI.getProfileByName(credential, defaultScp);
			// Assumes getProfileByName returns non-null for defaultScp; a null profile throws
			// NullPointerException here, which the VPServerException handler does not catch.
			_logger.info("Obtained DatastoreCapabilityProfile, name:" + dcp.getName());
			_logger.info("Setting profile " + dcp.getName() + " to the Container " + containerName);
			// The profile is applied to the storage location just added, so setting it needs the
			// same FlexVol, aggregate, cluster and SVM values built above.
			vpAPI.profileSet(credential, storageLocation, dcp, false);
			_logger.info("Profile was set successfully");

		} catch (VPServerException e) {
			_logger.error("Storage Add Failed. Exception:"
					+ e.getLocalizedMessage(), e);
			throw new ApiException(
					NvpfApplicationErrorCodes.InvalidRequestException
							.errorCodeLevel(), e.getLocalizedMessage());
		}
		_logger.info("returned from containerAddStorage");
		return retVal;
	}

    @Override
	public boolean validateContainerforPEs(String containerName) throws ApiException {
		_logger.info("validateContainerforPEs - kamino RMIServiceImpl entered");
		boolean retVal = false;
		try {
			VasaPublicAPI vpAPI = getVasaPublicApiClient();
			_logger.info("validateContainerforPEs - calling validateContainerforPEs on Public Service");
			retVal = vpAPI.validateContainerforPEs(credential, containerName);
			_logger.info("validateContainerforPEs - completed validateContainerforPEs on Public Service");
		} catch (VPServerException e) {
			_logger.error("validateContainerforPEs Failed. Exception:"
					+ e.getLocalizedMessage(), e);
			throw new ApiException(
					NvpfApplicationErrorCodes.InvalidRequestException
							.errorCodeLevel(), e.getLocalizedMessage());
		}
		_logger.info("validateContainerforPEs - kamino RMIServiceImpl completed");
		return retVal;
	}

    @Override
	public String createIgroupForContainer(String controllerIp,
			String vserverName, String protocol, List<String> initiators) throws ApiException {

		_logger.info("createIgroupForContainer - kamino RMIServiceImpl entered");
		String iGroupName;
		try {
			VasaPublicAPI vpAPI = getVasaPublicApiClient();
			_logger.info("createIgroupForContainer - calling createIgroupForVcfFlexVol");
			iGroupName = vpAPI.createIgroupForVcfFlexVol(credential, controllerIp, vserverName, initiators, protocol);
			_logger.info("createIgroupForContainer - completed createIgroupForVcfFlexVol, name:" + iGroupName);
		} catch (VPServerException e) {
			_logger.error("createIgroupForContainer Failed. Exception:"
					+ e.getLocalizedMessage(), e);
			throw new ApiException(
					NvpfApplicationErrorCodes.InvalidRequestException
							.errorCodeLevel(), e.getLocalizedMessage());
		}
		_logger.info("createIgroupForContainer - kamino RMIServiceImpl completed");
		return iGroupName;
	}

    @Override
	public void createFlexVolDatastore(String controllerIp,
			String vServerName, String protocol, ContainerFlexVol flexVol,
			String iGroupName, String defaultScp, String spaceReserve,
			String tieringPolicy, String compression, String deDup,
			Boolean encryption, NvpfVSphereSession session) throws ApiException {

		_logger.info("createFlexVoldatastore - kamino RMIServiceImpl entered");
		VasaPublicAPI vpAPI = getVasaPublicApiClient();

		try {
			// The Dozer mapper converts the API-model ContainerFlexVol into the VASA bean type
			// that the public API expects; fields it cannot map are left unset.
			com.soltevo.vasa.vvol.api0_4.beans.ContainerFlexVol flexVolDetails = (com.soltevo.vasa.vvol.api0_4.beans.ContainerFlexVol)
					this.mapper.map(flexVol, com.soltevo.vasa.vvol.api0_4.beans.ContainerFlexVol.class);
			// Vsphere session is ignored here
			_logger.info("creating FlexVol with name " + flexVolDetails.getName());
			// iGroupName, defaultScp and session are accepted but not passed on, so they have no
			// effect on the FlexVol that is created.
			vpAPI.createFlexVol(credential, controllerIp, vServerName,
					flexVolDetails, protocol, spaceReserve, tieringPolicy, compression, deDup, encryption);
			
			_logger.info("Created the flexvol successfully");

		} catch (VPServerException e) {
			_logger.error("Create FlexVol volume failed. Exception:"
					+ e.getMessage(), e);
			throw new ApiException(
					NvpfApplicationErrorCodes.InvalidRequestException
							.errorCodeLevel(), e.getLocalizedMessage());
		}		
	}

    @Override
	public void createSanPE(String controllerIp, String vServerName, ContainerFlexVol flexVol,
			String iGroupName) throws ApiException {

		_logger.info("createSanPE - kamino RMIServiceImpl entered");
		VasaPublicAPI vpAPI = getVasaPublicApiClient();
		try {
			com.soltevo.vasa.vvol.api0_4.beans.ContainerFlexVol flexVolDetails = (com.soltevo.vasa.vvol.api0_4.beans.ContainerFlexVol)
					this.mapper.map(flexVol, com.soltevo.vasa.vvol.api0_4.beans.ContainerFlexVol.class);
			_logger.info("Creating PEs");
			vpAPI.createSanPEForVcfFlexVol(credential, vServerName, controllerIp, iGroupName,
					flexVolDetails);
			_logger.info("Creating PEs completed");

		} catch (VPServerException e) {
			_logger.error("Create SAN Protocol Endpoint for FlexVol failed. Exception:"
					+ e.getMessage(), e);
			throw new ApiException(
					NvpfApplicationErrorCodes.InvalidRequestException
							.errorCodeLevel(), e.getLocalizedMessage());
		}
	}

    @Override
	public List<SCPClustersV2> getClusterListV2(String[] scps, String protocol) throws ApiException {
	    _logger.debug("getClusterList - kamino RMIServiceImpl entered");
	    List<SCPClustersV2> scpFilteredClusters = new ArrayList<SCPClustersV2>();
	    try {
            VasaPublicAPI vpAPI = this.getVasaPublicApiClient();
            // A null client is reported as a VpServerException-level ApiException. That exception
            // is not a VPServerException, so it passes the catch below unchanged.
            if(vpAPI == null){
                _logger.debug("Kamino - RMIServiceImpl#getClusterList - vpAPI is NULL"); 
                throw new ApiException(
		            NvpfApplicationErrorCodes.VpServerException.errorCodeLevel(),
		            "Error occurred while retrieving the cluster list.");
            }
            List<DatastoreCapabilityProfile> dcps = new ArrayList<DatastoreCapabilityProfile>();
            Set<String> profileNames = new HashSet<String>();
            // The loop assumes profileList never returns null; a null list would throw
            // NullPointerException, which the VPServerException handler does not catch.
            List<DatastoreCapabilityProfile> dcpProfiles = vpAPI.profileList(credential);
            for (DatastoreCapabilityProfile dcp : dcpProfiles)
            {
                profileNames.add(dcp.getName());
                // Matching here ignores case, but the validity check below uses exact HashSet
                // lookup. A requested name that differs from a profile only by case is added to
                // dcps and then still rejected as not valid.
                for(String scpName : scps){
                    if(scpName.equalsIgnoreCase(dcp.getName())){
                        dcps.add(dcp);
                    }
                }
            }
            // Every requested name must exist, or the whole call fails with
            // ClusterListSCPMisMatch; one bad name yields no partial result. An empty scps array
            // passes and queries with no profiles.
            for(String scpName : scps){
                if(!profileNames.contains(scpName)){
                    throw new ApiException(
                            NvpfApplicationErrorCodes.ClusterListSCPMisMatch.errorCodeLevel(),
                            "Profile name is not valid: "+ scpName);
                }
            }
            VvolDatastoreResults scpClusterList = vpAPI.getClustersForSCP(credential,
                    dcps.toArray(new DatastoreCapabilityProfile[dcps.size()]), protocol, false, null);
            // Both halves of the inner test check getSelectedResults; a null result set or null
            // selection leaves the returned list empty instead of failing.
            if(scpClusterList != null && (scpClusterList.getSelectedResults() != null && scpClusterList.getSelectedResults() != null)){
                for (com.soltevo.vasa.vvol.api0_4.beans.VvolDatastore scpFileteredClusters : Arrays
                        .asList(scpClusterList.getSelectedResults())) {
                    SCPClustersV2 scpCluster = this.mapper.map(scpFileteredClusters, SCPClustersV2.class);
                    scpFilteredClusters.add(scpCluster);
                }
            }            
        } catch (VPServerException e) {
            _logger.error("RMIServiceImpl#getCLusterList() - ERROR: "+e.getLocalizedMessage());
            throw new ApiException(NvpfApplicationErrorCodes.ClusterListServerError.errorCodeLevel(), e.getLocalizedMessage());
        }
        return scpFilteredClusters;
}

    @Override
    public List<SCPClustersV2> getClusterListV3(String[] scps, String protocol, String replicationType) throws ApiException {
        _logger.debug("getClusterList - kamino RMIServiceImpl entered");
        List<SCPClustersV2> scpFilteredClusters = new ArrayList<SCPClustersV2>();
        try {
            VasaPublicAPI vpAPI = this.getVasaPublicApiClient();
            if(vpAPI == null){
                _logger.debug("Kamino - RMIServiceImpl#getClusterListV3 - vpAPI is NULL"); 
                throw new ApiException(
                        NvpfApplicationErrorCodes.VpServerException.errorCodeLevel(),
                        "Error occurred while retrieving the cluster list.");
            }
            List<DatastoreCapabilityProfile> dcps = new ArrayList<DatastoreCapabilityProfile>();
            Set<String> profileNames = new HashSet<String>();
            List<DatastoreCapabilityProfile> dcpProfiles = vpAPI.profileList(credential);
            for (DatastoreCapabilityProfile dcp : dcpProfiles)
            {
                profileNames.add(dcp.getName());
                for(String scpName : scps){
                    if(scpName.equalsIgnoreCase(dcp.getName())){
                        dcps.add(dcp);
                    }
                }
            }
            for(String scpName : scps){
                if(!profileNames.contains(scpName)){
                    throw new ApiException(
                            NvpfApplicationErrorCodes.ClusterListSCPMisMatch.errorCodeLevel(),
                            "Profile name is not valid: "+ scpName);
                }
            }
            VvolDatastoreResults scpClusterList = null;
            // The value "none" is mapped to a null replication type, so it gives the same query as
            // getClusterListV2. Any other value, including null or empty, is passed to the server
            // as is.
            if(!StringUtils.isEmpty(replicationType) && "none".equals(replicationType)){
                scpClusterList = vpAPI.getClustersForSCP(credential,
                        dcps.toArray(new DatastoreCapabilityProfile[dcps.size()]), protocol, false, null);
            }
            else{
                scpClusterList = vpAPI.getClustersForSCP(credential,
                        dcps.toArray(new DatastoreCapabilityProfile[dcps.size()]), protocol, false, replicationType);
            }
            // A null result or null selection gives an empty list, not an error.
            if(scpClusterList != null && (scpClusterList.getSelectedResults() != null && scpClusterList.getSelectedResults() != null)){
                for (com.soltevo.vasa.vvol.api0_4.beans.VvolDatastore scpFileteredClusters : Arrays
                        .asList(scpClusterList.getSelectedResults())) {
                    SCPClustersV2 scpCluster = this.mapper.map(scpFileteredClusters, SCPClustersV2.class);
                    scpFilteredClusters.add(scpCluster);
                }
            }            
        } catch (VPServerException e) {
            _logger.error("RMIServiceImpl#getCLusterListV3() - ERROR: "+e.getLocalizedMessage());
            throw new ApiException(NvpfApplicationErrorCodes.ClusterListServerError.errorCodeLevel(), e.getLocalizedMessage());
        }
        return scpFilteredClusters;
    }

    @Override
    public boolean unmountDatastore(String hostMoref, String vvolDatastoreMoref, String vcGuid) throws ApiException {
        
        _logger.debug("unmountDatastore - kamino RMIServiceImpl entered");
        // The vCenter is identified by GUID alone; the name is set to an empty string.
        VCIdentifier vcId = new VCIdentifier();
        vcId.setVcenterName("");
        vcId.setVcGuid(vcGuid);
        VasaPublicAPI vpAPI = this.getVasaPublicApiClient();
        boolean isUnmountSuccess = false;
        // This null check is outside the try, so the failure goes out with UnMountDatastoreError
        // directly.
        if (vpAPI == null) {
            _logger.error("Kamino - RMIServiceImpl#unmountDatastore - vpAPI is NULL");
            throw new ApiException(NvpfApplicationErrorCodes.UnMountDatastoreError.errorCodeLevel(),
                    "Error while unmounting the datastore");
        }
        try {
            isUnmountSuccess = vpAPI.unmountVvolDatastoreOnHost(credential, hostMoref, vvolDatastoreMoref, vcId);
        } catch (VPServerException e) {
            _logger.error("Exception occurred while unmounting the datastore: " + e.getLocalizedMessage());
            // Unlike the other methods, this keeps the server's own application error code instead
            // of mapping it to a fixed code.
            throw new ApiException(e.getAppErrorCode(), e.getLocalizedMessage());
        }
        
        return isUnmountSuccess;
    }

    @Override
    public boolean unmountDatastoreOnAllHosts(String vvolDatastoreMoref, String vcGuid) throws ApiException {
	    
	    _logger.debug("unmountDatastoreOnAllHosts - kamino RMIServiceImpl entered");
        VCIdentifier vcId = new VCIdentifier();
        vcId.setVcenterName("");
        vcId.setVcGuid(vcGuid);
        VasaPublicAPI vpAPI = this.getVasaPublicApiClient();
        boolean isUnmountSuccess = false;
        if (vpAPI == null) {
            _logger.error("Kamino - RMIServiceImpl#unmountDatastoreOnAllHosts - vpAPI is NULL");
            throw new ApiException(NvpfApplicationErrorCodes.UnMountDatastoreError.errorCodeLevel(),
                    "Error while unmounting the datastore");
        }
        try {
            isUnmountSuccess = vpAPI.unmountVvolDatastoreOnAllHosts(credential, vvolDatastoreMoref, vcId);
        } catch (VPServerException e) {
            _logger.error("Exception occurred while unmounting the datastore: " + e.getLocalizedMessage());
            // Keeps the server's application error code, as in unmountDatastore.
            throw new ApiException(e.getAppErrorCode(), e.getLocalizedMessage());
        }
        
        return isUnmountSuccess;
    }

    @Override
    public void datastoreAddStorage(String vServerName, String clusterIp,
        String datastoreName, List<FlexVolSCPNames> flexVolSCPNames, VCenterInfo vcIdentifier) throws ApiException {
	    VasaPublicAPI vpAPI = this.getVasaPublicApiClient();
	    List<com.soltevo.vasa.vvol.api0_4.beans.FlexVolSCP> flexVolScps = new ArrayList<com.soltevo.vasa.vvol.api0_4.beans.FlexVolSCP>();
        try {
            if (vpAPI == null) { 
                _logger.debug("Kamino - RMIServiceImpl#datastoreAddStorage - vpAPI is NULL");
                throw new ApiException(
                        NvpfApplicationErrorCodes.VpServerException.errorCodeLevel(),
                        "Error occurred while adding flexVol(s) to datastore.");
            }
            Container vvolDS = vpAPI.getContainerByName(credential, datastoreName);
            if (vvolDS != null) {
                // The protocol comes from the existing datastore, not from the caller, so the
                // looked-up FlexVols are matched to the protocol the datastore already uses.
                flexVolScps = this.getflexvols(vServerName, clusterIp, vvolDS.getProtocol(), flexVolSCPNames);
            }
            // Runs even when vvolDS is null, so an unknown datastore name fails here with a
            // NullPointerException rather than an ApiException. It also assumes the datastore has
            // at least one FlexVol; an empty list throws IndexOutOfBoundsException. Only the first
            // FlexVol's cluster is compared with clusterIp, case-insensitively, and a mismatch
            // stops the add before anything is sent to the server.
            if (!((FlexVol) vvolDS.getFlexvols().get(0)).getStorageController()
                    .getControllerIp().equalsIgnoreCase(clusterIp)) {
                throw new ApiException(
                        NvpfApplicationErrorCodes.AddStorageFlexVolListError
                                .errorCodeLevel(),
                        MessageFormat
                                .format("Flexvol(s) cannot be added to this datastore: {0}. Reason: Datastore is associated with cluster: {1}, Volumes from different clusters cannot be part of one datastore.",
                                        datastoreName, ((FlexVol) vvolDS.getFlexvols()
                                                .get(0)).getStorageController()
                                                .getControllerIp()));
            }
            VCIdentifier vcId = this.mapper.map(vcIdentifier, VCIdentifier.class);
            vpAPI.datastoreAddStorage(
                    credential,
                    datastoreName,
                    flexVolScps
                            .toArray(new com.soltevo.vasa.vvol.api0_4.beans.FlexVolSCP[flexVolScps
                                    .size()]), vcId);
        }catch (ApiException e) {
            throw new ApiException(
                    NvpfApplicationErrorCodes.AddStorageFlexVolListError
                            .errorCodeLevel(), e.getLocalizedMessage());
        } catch (VPServerException e) {
            throw new ApiException(
                    NvpfApplicationErrorCodes.AddStorageFlexVolListError
                            .errorCodeLevel(), e.getLocalizedMessage());
        }
    }

	/**
	 * Returns the type of the volume with the given name, or null if the list
	 * holds no volume of that name.
	 */
	private String getVolumeType(String volName, List<FlexVolData> volList) {
		// The comparison is exact and case-sensitive, and the first match wins.
		for (FlexVolData vol : volList) {
			if (vol.getName().equals(volName)) {
				return vol.getType();
			}
		}
		return null;
	}

	/**
	 * This method adds a controller (cluster) to the VP server.
	 * 
	 * @param storageSystem
	 *            This parameter defines the controller IP address, username
	 *            and password.
	 * @param session
	 *            The vSphere session.
	 * @return Controller This method returns the name, id and IP address of the
	 *         added controller
	 * @exception ApiException
	 *                If the VP server fails to add the controller.
	 */
	@Override
	public Controller addController(Controller storageSystem, NvpfVSphereSession session) throws ApiException {

		Controller controller = new Controller();
		VasaPublicAPI vpAPI = getVasaPublicApiClient();
		// credential is a shared field. This call and every other method here use and change the
		// same instance, so concurrent callers can overwrite each other's filer settings. The
		// field must be set before any call, since it starts as null.
		credential.setFilerIP(storageSystem.getIpAddress());
		credential.setFilerUsername(storageSystem.getUsername());
		credential.setFilerPassword(storageSystem.getPassword());
		credential.setFilerSSL(true);

		try {
			_logger.debug("Adding Controller " + credential.getFilerIP() + "to VP server.");
			ClusterAdmin clusterAdmin = vpAPI.clusterAddBasic(credential, false);
			_logger.debug("Successfully added Controller " + clusterAdmin.getControllerIp());
			controller.setName(clusterAdmin.getName());
			controller.setId(String.valueOf(clusterAdmin.getId()));
			controller.setIpAddress(clusterAdmin.getControllerIp());
			return controller;
		} catch (VPServerException e) {
			_logger.error("Failed to add Controller: " + credential.getFilerIP() + " ERROR:" + e.getLocalizedMessage());
			throw new ApiException(NvpfApplicationErrorCodes.InvalidRequestException.errorCodeLevel(),
					e.getLocalizedMessage());

		}
	}

	/**
	 * This method adds FlexVol storage to a vVol datastore, either by creating
	 * new volumes or by adding existing volumes of the vServer.
	 * 
	 * @param vServerName
	 *            This parameter defines vServer Name
	 * @param clusterIp
	 *            This parameter defines a cluster Ip
	 * @param vvolDsMoref
	 *            This parameter defines a datastore Moref
	 * @param targetVolumeV2
	 *            This parameter defines the volumes to be created on the
	 *            cluster
	 * @param existingFlexvolSCP
	 *            This parameter defines existing volume and profile mappings,
	 *            used when no volumes are to be created
	 * @param vcIdentifier
	 *            This parameter defines the vCenter
	 * @return void This method return nothing
	 * @exception ApiException
	 *                If the storage cannot be added to the datastore.
	 */
	@Override
	public void datastoreAddStorageV2(String vServerName, String clusterIp, String vvolDsMoref, List<TargetVolumeV2> targetVolumeV2, List<ExistingFlexvolSCP> existingFlexvolSCP, VCenterInfo vcIdentifier) throws ApiException {

		VCIdentifier vcId = new VCIdentifier();
		List<FlexVolSCPNames> flexVolSCPNamesList = new ArrayList<>();
		VasaPublicAPI vpAPI = getVasaPublicApiClient();
		List<com.soltevo.vasa.vvol.api0_4.beans.FlexVolSCP> flexVolScps = new ArrayList<>();
		// This runs before the try block, so a failure while listing the vserver's volumes is not
		// converted by the catch clauses below.
		List<FlexVolData> allFlexVolumesForVserver = getFlexVolumesForVserver(vServerName, clusterIp);
		try {
			if (vpAPI == null) {
				_logger.debug("Kamino - RMIServiceImpl#datastoreAddStorage - vpAPI is NULL");
				throw new ApiException(NvpfApplicationErrorCodes.VpServerException.errorCodeLevel(),
						"Error occurred while adding flexVol(s) to datastore.");
			}

			if (CollectionUtils.isEmpty(allFlexVolumesForVserver)) {
				_logger.error("Failed to get list of existing volumes on the vserver");
				String msg = MessageFormat.format(
						"The list of existing volumes could not be retrieved on the vserver.", "");
				throw new ApiException(NvpfApplicationErrorCodes.FlexVolNotFoundError.errorCodeLevel(), msg);
			}
			// Only the vCenter GUID is passed on; the vCenter name is left empty.
			vcId.setVcenterName("");
			vcId.setVcGuid(vcIdentifier.getVcGuid());
			Container vvolDS = vpAPI.getContainerByMoref(credential, vvolDsMoref, vcId);

			// The first FlexVol of the datastore fixes the volume type that every existing volume
			// being added must match, so a datastore with no FlexVols fails here with an index
			// error. That error is caught below and reported as AddStorageFlexVolListError.
			String volType = vvolDS.getFlexvols().get(0).getType();

			// The replication checks apply only when both the replication type and the schedule
			// are set.
			if (!StringUtils.isEmpty(vvolDS.getReplicationType())
					&& !StringUtils.isEmpty(vvolDS.getReplicationSchedule())) {

				if (!vpAPI.isvVolReplicationEnabled(credential)) {
					_logger.error("An Exception occured vVol Replication is not enabled");
					String msg = MessageFormat.format(
							"Unsupported operation: Verify vVols Replication capability is enabled.", "");
					throw new ApiException(NvpfApplicationErrorCodes.ReplicationEnabled.errorCodeLevel(), msg);

				}
				// A replicated datastore can be grown only with existing volumes, so this check
				// has to run before any volume is created below.
				if (CollectionUtils.isNotEmpty(targetVolumeV2)) {
					_logger.error("An Exception occured new flexVols are not supported for vVol replication.");
					String msg = MessageFormat.format("New FlexVol volume creation is not supported for vVols Replication", "");
					throw new ApiException(NvpfApplicationErrorCodes.ReplicationNewFlexVol.errorCodeLevel(), msg);
				}
			}
			List<FlexVolSCP> newFlexvolsList = new ArrayList<>(1);
			new ArrayList<>();
			// With target volumes present, existingFlexvolSCP is ignored entirely. Without them it
			// is iterated, so it must not be null.
			if (CollectionUtils.isNotEmpty(targetVolumeV2)) {
				// Volumes are created on the cluster before the cluster and schedule checks below.
				// If those checks then fail, the new volumes remain on the cluster but are not
				// added to the datastore.
				newFlexvolsList = createFlexVolForStorageContainerV2(vServerName, clusterIp, vvolDsMoref,
						targetVolumeV2, vvolDS.getProtocol(), vcIdentifier);
				_logger.info("Flexvols created : " + newFlexvolsList.size());
				_logger.info("Adding New flexvols in profile list ");

				for (TargetVolumeV2 tv : targetVolumeV2) {
					com.soltevo.vasa.vvol.api0_4.beans.FlexVolSCP flexVolSCP = new com.soltevo.vasa.vvol.api0_4.beans.FlexVolSCP();
					FlexVol flexVolObj = new FlexVol();
					flexVolObj.setName(tv.getVolumeName());
					DatastoreCapabilityProfile ds = new DatastoreCapabilityProfile();
					StorageCapabilityProfile scp = getProfileById(tv.getProfileId());
					ds.setName(scp.getName());
					flexVolSCP.setMatchingScpList(new DatastoreCapabilityProfile[] { ds });
					flexVolSCP.setFlexVol(flexVolObj);
					flexVolScps.add(flexVolSCP);
				}
			} else {
				for (ExistingFlexvolSCP scp : existingFlexvolSCP) {
					StorageCapabilityProfile scpForName = new StorageCapabilityProfile();
					FlexVolSCPNames flexVolScpNames = new FlexVolSCPNames();
					flexVolScpNames.setFlexVolName(scp.getFlexvolName());
					// A null or zero profile id means no profile was chosen, and an empty profile
					// name is passed on instead.
					if (Objects.nonNull(scp.getProfileId()) && scp.getProfileId() != 0) {
						scpForName = getProfileById(scp.getProfileId());
						flexVolScpNames.setScpName(scpForName.getName());
					} else {
						flexVolScpNames.setScpName("");
					}

					String currentVolumetype = getVolumeType(scp.getFlexvolName(), allFlexVolumesForVserver);
					if (StringUtils.isEmpty(currentVolumetype)) {
						String msg = MessageFormat
								.format("Failed to get information of the volume {0}. Volume name is incorrect or does not exists.", scp.getFlexvolName());
						throw new ApiException(NvpfApplicationErrorCodes.FlexVolNotFoundError.errorCodeLevel(), msg);
					}

					// Existing volumes must share the datastore's type, so a mix of RW and DP
					// volumes is refused.
					if (!(currentVolumetype.equals(volType))) {
						_logger.error("Datastore expansion with different volume type is not supported");
						String msg = MessageFormat.format(
								"The datastore cannot be expanded because mix of RW and DP volumes is not supported.",
								"");
						throw new ApiException(
								NvpfApplicationErrorCodes.InvalidFlexVolTypeError.errorCodeLevel(),
								msg);
					}
					flexVolSCPNamesList.add(flexVolScpNames);
				}

				if (vvolDS != null) {
					flexVolScps = getflexvols(vServerName, clusterIp, vvolDS.getProtocol(), flexVolSCPNamesList);
				}
			}
			// The datastore's cluster is taken from its first FlexVol; storage from any other
			// cluster is refused. The comparison ignores case.
			if (!vvolDS.getFlexvols().get(0).getStorageController().getControllerIp()
					.equalsIgnoreCase(clusterIp)) {
				throw new ApiException(NvpfApplicationErrorCodes.AddStorageFlexVolListError.errorCodeLevel(),
						MessageFormat.format(
								"Flexvol(s) cannot be added to this datastore: {0}. "
										+ "Reason: Datastore is associated with cluster: {1}, Volumes from different clusters cannot be part of one datastore.",
								vvolDsMoref, vvolDS.getFlexvols().get(0).getStorageController().getControllerIp()));
			}
			_logger.debug("Kamino - RMIServiceImpl#getStorageDetailsToAddByMoref. validateFlexVolNameBySchedule.");
			validateFlexVolNameBySchedule(vpAPI, credential, vvolDS, vServerName, clusterIp, flexVolScps);
			vpAPI.datastoreAddStorageV2(credential, vvolDS.getName(), flexVolScps.toArray(new com.soltevo.vasa.vvol.api0_4.beans.FlexVolSCP[flexVolScps.size()]),vcId);
			
		} catch (VPServerException e) {
			throw new ApiException(NvpfApplicationErrorCodes.AddStorageFlexVolListError.errorCodeLevel(),
					e.getLocalizedMessage());
		} catch (Exception e) {
			throw new ApiException(NvpfApplicationErrorCodes.AddStorageFlexVolListError.errorCodeLevel(),
					e.getLocalizedMessage());
		}

	}

    public void validateFlexVolNameBySchedule(VasaPublicAPI vpAPI, VPCredential credential, Container container,
			String vServerName, String controllerIp, List<com.soltevo.vasa.vvol.api0_4.beans.FlexVolSCP> flexVolScps) throws ApiException {

		try {
			_logger.debug("Kamino - RMIServiceImpl#getStorageDetailsToAddByMoref. "
					+ "Validating flexVols based on container SnapMirror schedule.");
			List<SnapMirrorScheduleInfo> snapmirroredRelationships = vpAPI.getSchedulebyVserverNameandControllerIP(
					credential, vServerName, controllerIp);
			Set<String> snapMirroredFlexvol = new HashSet<>();
			if (CollectionUtils.isNotEmpty(snapmirroredRelationships)) {
				for (SnapMirrorScheduleInfo snapMirrorScheduleInfo : snapmirroredRelationships) {
					// Only relationships that use the container's replication schedule count. If
					// none match, the set stays empty and no volume is checked.
					if (snapMirrorScheduleInfo.getScheduleName().equals(container.getReplicationSchedule())) {
						snapMirroredFlexvol.add(snapMirrorScheduleInfo.getFlexVolName());
					}
				}
			}
			// When any volume on the vserver uses the schedule, every volume being added must be
			// one of them.
			if (CollectionUtils.isNotEmpty(snapMirroredFlexvol)) {
				for (com.soltevo.vasa.vvol.api0_4.beans.FlexVolSCP vol : flexVolScps) {
					if (!snapMirroredFlexvol.contains(vol.getFlexVol().getName())) {
						_logger.error("Error: Container snaiMirrorSchedule: " + container.getReplicationSchedule()
								+ "is not associated with flexVol: " + vol.getFlexVol().getName());
						throw new ApiException(NvpfApplicationErrorCodes.AddStorageFlexVolListError.errorCodeLevel(),
								MessageFormat.format(
										"Container Replication schedule: {0} is not associated with FlexVol volume: {1}",
										container.getReplicationSchedule(), vol.getFlexVol().getName()));
					}
				}
			}
		} catch (VPServerException e) {
			_logger.error(e.getLocalizedMessage());
			throw new ApiException(e.getAppErrorCode(), e.getLocalizedMessage());
		}
	}

    public List<com.soltevo.vasa.vvol.api0_4.beans.FlexVolSCP> getflexvols(String vServerName, String clusterIp, String protocol,
			List<FlexVolSCPNames> flexVolSCPNames) throws ApiException, VPServerException {

		VasaPublicAPI vpAPI = getVasaPublicApiClient();
		Map<String, String> flexVolErrorMap = new HashMap<String, String>();
		List<com.soltevo.vasa.vvol.api0_4.beans.FlexVolSCP> flexVolScps = new ArrayList<com.soltevo.vasa.vvol.api0_4.beans.FlexVolSCP>();
		VvolFlexVolSCPResults vvolFlexVolScpResult = null;
		boolean matchingSCPFound = false;
		if (vpAPI == null) {
			_logger.debug("Kamino - RMIServiceImpl#getflexvols - vpAPI is NULL");
			throw new ApiException(NvpfApplicationErrorCodes.ClusterListServerError.errorCodeLevel(),
					"Verify vp server is enabled and running.");
		}
		try {
			vvolFlexVolScpResult = vpAPI.getFlexVolsSCPList(credential, vServerName, clusterIp, protocol);
			// The result counts as empty only when both arrays are empty; one non-empty array is
			// enough to continue.
			if (vvolFlexVolScpResult == null || (ArrayUtils.isEmpty(vvolFlexVolScpResult.getSelectedResults())
					&& ArrayUtils.isEmpty(vvolFlexVolScpResult.getFilteredResults()))) {
				throw new ApiException(NvpfApplicationErrorCodes.AddStorageFlexVolListError.errorCodeLevel(),
						"No FlexVols found. Verify given clusterIp or vServerName is correct.");
			} else if (vvolFlexVolScpResult != null && vvolFlexVolScpResult.getFilteredResults() != null) {
				for (com.soltevo.vasa.vvol.api0_4.beans.FlexVolSCP flexVolSCP : vvolFlexVolScpResult.getFilteredResults()) {
					flexVolErrorMap.put(flexVolSCP.getFlexVol().getName(), flexVolSCP.getFlexVol().getFailedReason());
				}
			}
			if (vvolFlexVolScpResult != null && vvolFlexVolScpResult.getSelectedResults() != null) {
				for (com.soltevo.vasa.vvol.api0_4.beans.FlexVolSCP flexVolSCP : vvolFlexVolScpResult.getSelectedResults()) {
					flexVolErrorMap.put(flexVolSCP.getFlexVol().getName(), flexVolSCP.getFlexVol().getFailedReason());
					for (FlexVolSCPNames flexVolName : flexVolSCPNames) {
						if (flexVolName.getFlexVolName().equalsIgnoreCase(flexVolSCP.getFlexVol().getName())) {
							// A blank profile name, including the "" set by datastoreAddStorageV2
							// for a missing or zero profile id, attaches one empty profile instead
							// of looking one up.
							if (org.apache.commons.lang.StringUtils.isBlank(flexVolName.getScpName())) {
								DatastoreCapabilityProfile ds = new DatastoreCapabilityProfile();
								flexVolSCP.setMatchingScpList(new DatastoreCapabilityProfile[] { ds });
								flexVolScps.add(flexVolSCP);
							} else if (!ArrayUtils.isEmpty(flexVolSCP.getMatchingScpList())) {
								for (DatastoreCapabilityProfile scpMatchingFlexVol : flexVolSCP.getMatchingScpList()) {
									if (scpMatchingFlexVol.getName().equals(flexVolName.getScpName())) {
										flexVolSCP.setMatchingScpList(
												new DatastoreCapabilityProfile[] { scpMatchingFlexVol });
										// The flag stays true until it is reset after the add, so
										// it covers only the current FlexVol name. If several
										// profiles share the name, the last one found wins.
										matchingSCPFound = true;

									}

								}
								if (!matchingSCPFound) {
									throw new ApiException(
											NvpfApplicationErrorCodes.AddStorageSCPMisMatch.errorCodeLevel(),
											"SCP Name: " + flexVolName.getScpName() + " given with the flexVol: "
													+ flexVolName.getFlexVolName()
													+ " is not valid.");
								}

								flexVolScps.add(flexVolSCP);
								// The reset is needed because the flag is declared once for the
								// whole method; without it, a later name with no matching profile
								// would pass the check.
								matchingSCPFound = false;
							} else {
								flexVolScps.add(flexVolSCP);
							}
						}
					}
				}
			}
			// Every requested name must occur among the selected or filtered results. Any name
			// with a failure reason makes the call fail, even if other names are fine. The key
			// lookup is case-sensitive, while matching above ignores case.
			for (FlexVolSCPNames flexVolName : flexVolSCPNames) {
				if (!flexVolErrorMap.keySet().contains(flexVolName.getFlexVolName())) {
					throw new ApiException(NvpfApplicationErrorCodes.AddStorageFlexVolListError.errorCodeLevel(),
							"FlexVol name is not valid: " + flexVolName.getFlexVolName());

				} else if (flexVolErrorMap.get(flexVolName.getFlexVolName()) != null) {

					throw new ApiException(NvpfApplicationErrorCodes.AddStorageFlexVolError.errorCodeLevel(),
							flexVolErrorMap.get(flexVolName.getFlexVolName()));

				}
			}
			if (flexVolScps == null || flexVolScps.size() == 0) {
				throw new ApiException(NvpfApplicationErrorCodes.AddStorageFlexVolListError.errorCodeLevel(),
						"No FlexVols found with the given details.");
			}
		} catch (ApiException e) {
			throw new ApiException(NvpfApplicationErrorCodes.AddStorageFlexVolListError.errorCodeLevel(),
					e.getLocalizedMessage());
		}
		return flexVolScps;
	}

	/**
	 * This method removes FlexVol storage from a vVol datastore. At least one
	 * FlexVol must remain in the datastore.
	 * 
	 * @param datastoreName
	 *            This parameter defines datastore.
	 * @param flexVolNames
	 *            This parameter defines the FlexVol volume names to be removed
	 * @param vcIdentifier
	 *            This parameter defines the vCenter
	 * @return void This method return nothing
	 * @exception ApiException
	 *                If the storage cannot be removed from the datastore.
	 */
	@Override
	public void removeDatastoreStorage(String datastoreName, List<String> flexVolNames, VCenterInfo vcIdentifier)
			throws ApiException {
		VasaPublicAPI vpAPI = getVasaPublicApiClient();
		List<com.soltevo.vasa.vvol.api0_4.beans.FlexVolSCP> flexVolScps = new ArrayList<com.soltevo.vasa.vvol.api0_4.beans.FlexVolSCP>();
		Set<String> setFlexVols = new HashSet<String>();
		try {
			if (vpAPI == null) {
				_logger.debug("Kamino - RMIServiceImpl#removeDatastoreStorage - vpAPI is NULL");
				throw new ApiException(NvpfApplicationErrorCodes.VpServerException.errorCodeLevel(),
						"Error occurred while removing flexVol(s) to datastore.");
			}

			com.soltevo.vasa.vvol.api0_4.beans.FlexVolSCP[] flexVols = vpAPI.getRemovableStorageByDatastoreName(credential, datastoreName);
			if (flexVols == null || flexVols.length == 0) {
				throw new ApiException(NvpfApplicationErrorCodes.RemoveStorageFlexVolMisMatch.errorCodeLevel(),
						"No flexVols are associated with the given datastore: " + datastoreName);

			}
			// The removable list is fetched a second time rather than reusing flexVols, so the
			// server is queried twice and the two results may differ.
			for (final com.soltevo.vasa.vvol.api0_4.beans.FlexVolSCP flexVol : vpAPI.getRemovableStorageByDatastoreName(credential, datastoreName)) {
				setFlexVols.add(flexVol.getFlexVol().getName());
				for (String flexVolName : flexVolNames) {
					if (flexVolName.equalsIgnoreCase(flexVol.getFlexVol().getName())) {
						flexVolScps.add(flexVol);
					}

				}
			}
			for (String flexVolName : flexVolNames) {

				// Membership is case-sensitive, while the matching loop above ignores case, so
				// "VolA" against a datastore volume "vola" is selected above but rejected here.
				if (!setFlexVols.contains(flexVolName)) {
					throw new ApiException(NvpfApplicationErrorCodes.RemoveStorageFlexVolMisMatch.errorCodeLevel(),
							"FlexVol is not valid: " + flexVolName + ". "
									+ "Not Associated with given datastore: " + datastoreName);
				}
			}
			// This is the same set as setFlexVols, not a copy; removing names here also empties
			// setFlexVols. Removal is case-sensitive, so a name matched above only ignoring case
			// stays in the set and counts as remaining.
			Set<String> validateSingleFlexVolSet = setFlexVols;
			for (String flexVolName : flexVolNames) {
				validateSingleFlexVolSet.remove(flexVolName);
			}

			// An empty set means every FlexVol on the datastore is named for removal; at least one
			// must remain. Example: the datastore holds {a, b} and the request is [a, b], which
			// leaves {} and is rejected.
			if (validateSingleFlexVolSet.size() == 0) {
				throw new ApiException(NvpfApplicationErrorCodes.RemoveStorageFlexVolError.errorCodeLevel(),
						"FlexVol(s) cannot be deleted. Atleast one FlexVol is required in the vVol datastore: "
								+ datastoreName);

			}
			VCIdentifier vcId = mapper.map(vcIdentifier, VCIdentifier.class);
			vpAPI.removeDatastoreStorage(credential, datastoreName,
					flexVolScps.toArray(new com.soltevo.vasa.vvol.api0_4.beans.FlexVolSCP[flexVolScps.size()]), vcId);
		} catch (ApiException e) {
			throw new ApiException(NvpfApplicationErrorCodes.RemoveStorageFlexVolError.errorCodeLevel(),
					e.getLocalizedMessage());
		} catch (VPServerException e) {
			throw new ApiException(NvpfApplicationErrorCodes.RemoveStorageFlexVolError.errorCodeLevel(),
					e.getLocalizedMessage());
		}

	}
	
	
	
	/**
	 * This method will remove the FlexVols used for mounting a VVol Datastore.
	 * @param 	vVolDatastoreMoref String
	 * @param 	flexVolList 	   List of FlexVols to be removed
	 * @param 	vcIdentifier 	   vCenter Identifier object
	 * @throws  ApiException
	 */
	public void removeDatastoreStorageByDatastoreMoref(String vVolDatastoreMoref, List<String> flexVolList, VCenterInfo vcIdentifier) throws ApiException  {
		_logger.info("removeFlexvol: Started from Kamino");
		VasaPublicAPI vpAPI = getVasaPublicApiClient();
		Set<com.soltevo.vasa.vvol.api0_4.beans.FlexVolSCP> flexVols = new HashSet<com.soltevo.vasa.vvol.api0_4.beans.FlexVolSCP>();
		Set<String> flexVolSCPSet = new HashSet<String>();
		com.soltevo.vasa.vvol.api0_4.beans.FlexVolSCP[] flexVolScp = null;
		long numDefaultScpFlexVols = 0;
		long numSelectedDefaultScpFlexVols = 0;
		
		try{
			VCIdentifier vvolVCIdentifier = mapper.map(vcIdentifier, VCIdentifier.class);
			if(vpAPI != null){
				_logger.info("removeFlexvol: Started vpCall for getRemovableStorageByMoref");
				flexVolScp = vpAPI.getRemovableStorageByMoref(credential, vVolDatastoreMoref, vvolVCIdentifier);
				_logger.info("removeFlexvol: End vpCall for getRemovableStorageByMoref");
				// The datastore must have removable storage; an empty result is reported as a
				// FlexVol mismatch before any container lookup.
				if(flexVolScp == null || flexVolScp.length == 0){
					throw new ApiException(NvpfApplicationErrorCodes.RemoveStorageFlexVolMisMatch.errorCodeLevel(), "No flexVols are associated with the given datastore: "+ vVolDatastoreMoref);
				}

				_logger.info("removeFlexvol: Started vpCall for getContainerByMoref");
				Container container = vpAPI.getContainerByMoref(credential, vVolDatastoreMoref, vvolVCIdentifier);
				_logger.info("removeFlexvol: End vpCall for getContainerByMoref");
				_logger.info("removeFlexvol: Started selectedDefaultScpFlexVolCount");				
				for(com.soltevo.vasa.vvol.api0_4.beans.FlexVolSCP flexVolSCP: flexVolScp){
					// Only the first entry of the matching SCP list is taken as the FlexVol's
					// profile. The IDs are compared with ==, which compares values only for
					// primitive IDs.
					if(flexVolSCP.getMatchingScpList() != null && flexVolSCP.getMatchingScpList().length > 0 && container.getDefaultDatastoreCapabilityProfileId() == flexVolSCP.getMatchingScpList()[0].getId()){
						numDefaultScpFlexVols++;
					}
					
					// Stops at the first case-insensitive name match, so each FlexVolSCP is
					// counted at most once toward the selected-default total.
					for(String flexVol : flexVolList){
						if(flexVol.equalsIgnoreCase(flexVolSCP.getFlexVol().getName())){
							flexVols.add(flexVolSCP);
							flexVolSCPSet.add(flexVol);
							
							if(flexVolSCP.getMatchingScpList() != null && flexVolSCP.getMatchingScpList().length > 0 && (container.getDefaultDatastoreCapabilityProfileId() == flexVolSCP.getMatchingScpList()[0].getId())){
								numSelectedDefaultScpFlexVols++;
							}
							break;
						}
					}
				}
				_logger.info("removeFlexvol: End selectedDefaultScpFlexVolCount");
				
				// Compares distinct names, so a name repeated in flexVolList is not a mismatch.
				// Matching above is case-insensitive but this check is exact, so a requested name
				// that differs only in case from the stored one is still reported as not
				// associated.
				if(flexVolSCPSet.size() != new HashSet<String>(flexVolList).size()){
					List<String> notAssociatedFlexVols = new ArrayList<String>();
					for(String flexVol : flexVolList){
						if(!flexVolSCPSet.contains(flexVol)){
							notAssociatedFlexVols.add(flexVol);
						}
					}
					throw new ApiException(NvpfApplicationErrorCodes.RemoveStorageFlexVolMisMatch.errorCodeLevel(), "FlexVol is not valid: " + String.join(", ", notAssociatedFlexVols) + ". " + "Not Associated with given datastore: "+ vVolDatastoreMoref);
				}
				else if(numDefaultScpFlexVols == numSelectedDefaultScpFlexVols){
					throw new ApiException(NvpfApplicationErrorCodes.RemoveStorageFlexVolError.errorCodeLevel(), "All FlexVol(s) containing default SCP can't be removed.");
				}
				_logger.info("removeFlexvol: Started vpCall for removeDatastoreStorageByMoref");
				vpAPI.removeDatastoreStorageByMoref(credential, vVolDatastoreMoref, flexVols.toArray(new com.soltevo.vasa.vvol.api0_4.beans.FlexVolSCP[flexVols.size()]), container, vvolVCIdentifier);
				_logger.info("removeFlexvol: End vpCall for removeDatastoreStorageByMoref");
			}else{
				_logger.debug("Kamino - RMIServiceImpl#removeDatastoreStorage - vpAPI is NULL");
				throw new ApiException(NvpfApplicationErrorCodes.VpServerException.errorCodeLevel(), "Verify vp server is enabled and running.");
			}
		}catch(ApiException apiException){
			throw new ApiException(
					NvpfApplicationErrorCodes.RemoveStorageFlexVolError.errorCodeLevel(), apiException.getLocalizedMessage());			
		}catch (VPServerException e) {
			throw new ApiException(NvpfApplicationErrorCodes.RemoveStorageFlexVolError.errorCodeLevel(),
					e.getLocalizedMessage());
		}
		_logger.info("removeFlexvol: End from Kamino");
	}
	
	/**
	 * This method will mount VVol Datastore on the given Esx hosts.
	 * @param DatastoreMoref  -moref of the VVolDatastore.
	 * @param hostMorefs      -morefs of the hosts.
	 * @param vcGuid          -guid of the vCenter.
	 * @return List<String> -conveys the error messages.
	 * @throws ApiException
	 */
	public List<String> mountDatastoreOnHosts(String DatastoreMoref,List<String> hostMorefs,String vcGuid) throws ApiException{
		
		_logger.debug("mountVvolDatastoreOnAllHosts - kamino RMIServiceImpl entered");
		VasaPublicAPI vpAPI = null;
		boolean isMounted = false;
		List<String> errorMessages = new ArrayList<String>();
		try{
			VCIdentifier vcIdentifier = new VCIdentifier();
			vcIdentifier.setVcenterName("");
			vcIdentifier.setVcGuid(vcGuid);
			vpAPI = getVasaPublicApiClient();
			if (vpAPI != null) {	
				// The result is discarded; the call is made so a VPServerException for an unknown
				// datastore surfaces before mounting.
				vpAPI.getContainerByMoref(credential,DatastoreMoref, vcIdentifier);
				// The returned list carries per-host error messages; an empty list means every
				// host mounted.
				errorMessages = vpAPI.mountVvolDatastoreByMorefToHosts(credential, DatastoreMoref,hostMorefs,vcIdentifier);
				_logger.debug("Kamino - RMIServiceImpl#mountVvolDatastoreOnAllHosts - Executed Successfully for DS moref "+ DatastoreMoref);
			}else {
				_logger.debug("Kamino - RMIServiceImpl#mountVvolDatastoreOnAllHosts - vpAPI is NULL");
				throw new ApiException(NvpfApplicationErrorCodes.MountDatastoreError.errorCodeLevel(), "Error while mounting the datastore. Make sure VP is enabled and try again.");
			}
		} catch (VPServerException e) {
			_logger.error("Exception occurred while mounting the datastore on hosts: " + e.getLocalizedMessage());
			throw new ApiException(e.getAppErrorCode(), e.getLocalizedMessage());
		}
		return errorMessages;
	}

	/**
	 * This method will mount a VVol Datastore on the given Esx host.
	 * @param vvolDatastoreName
	 * @param hostMoref
	 * @param containerId
	 * @param vcGuid
	 * @return List<String>
	 */
	@Override
	public List<String> mountDatastoreOnHost(String vvolDatastoreName,String hostMoref, String containerId,String vcGuid)
			throws ApiException {
		_logger.debug("createDatastore:- kamino RMIServiceImpl entered");
		VCIdentifier vcIdentifier = new VCIdentifier();
		vcIdentifier.setVcenterName("");
		vcIdentifier.setVcGuid(vcGuid);
		List<String> returnObj =null;
		try {
			VasaPublicAPI vpAPI = getVasaPublicApiClient();
			if(vpAPI!=null){	
				_logger.debug("createDatastore: mount started on vp for moref:" + hostMoref);
				returnObj=vpAPI.mountVvolDatastoreOnHost(credential, hostMoref, vvolDatastoreName, containerId, vcIdentifier);
				_logger.debug("createDatastore: mount finished from vp");		
			}
			else{
				_logger.debug("createDatastore: vpAPI is NULL");
				throw new ApiException(NvpfApplicationErrorCodes.MountDatastoreError.errorCodeLevel(), "Error while mounting the datastore. Make sure VP is enabled and try again.");
			}
		} catch (VPServerException e) 
		{
			_logger.error("createDatastore: Exception occurred while mounting the datastore on hosts: " + e.getLocalizedMessage());
			throw new ApiException(e.getAppErrorCode(), e.getLocalizedMessage());
			
		}
		catch (Exception ex) {
			if(ex.getLocalizedMessage() != null && ex.getLocalizedMessage().contains("Could not send Message")){
				_logger.error("createDatastore: Exception occurred while mounting the datastore on host: Make sure vpserver is running and try again.");
				throw new ApiException(NvpfApplicationErrorCodes.MountDatastoreError.errorCodeLevel(), "Server error occurred. Make sure vpserver is running and try again.");
			}
			else{
			_logger.error("createDatastore: Error occurred while mounting the datastore. Please see vpserver logs for more details");
			// Other failures keep their message but are reported under a fixed numeric code.
			throw new ApiException(10816L, ex.getLocalizedMessage());
			}
		}
		return returnObj;
	}
	
	/**
	 * This method will create the provided VVOL datastore.
	 * @param datastoreSpec
	 * @param vcIdentifier
	 * @return String - the result returned by VP for the created datastore
	 * @throws ApiException
	 */
	public String createDatastore(CreateDataStoreRequest datastoreSpec, VCenterInfo vcIdentifier)
			throws ApiException {

		_logger.info("@RMI level: createDatastore() - create vvol datastore entered");
		VasaPublicAPI vpAPI = getVasaPublicApiClient();
		if (vpAPI == null) {
			_logger.debug("Kamino - RMIServiceImpl#createDatastore - vpAPI is NULL");
			throw new ApiException(NvpfApplicationErrorCodes.VpServerException.errorCodeLevel(),
					"Unable to establish session with VP server. Make sure VP service is up and running and try again.");
		}

		// Dozer maps the matching fields first; the explicit setters below cover fields whose
		// names differ between the two beans.
		ProvisionDatastoreSpec datastore = mapper.map(datastoreSpec, ProvisionDatastoreSpec.class);
		datastore.setDatastoreMoref(datastoreSpec.getTargetMoref());
		datastore.setDescription(datastoreSpec.getDescription());
		datastore.setSelectedControllerIP(datastoreSpec.getClusterIp());
		datastore.setSelectedVserverName(datastoreSpec.getVserverName());
		datastore.setDefaultDatastoreCapabilityProfile(datastoreSpec.getDefaultSCP());

		VCIdentifier vcIdent = mapper.map(vcIdentifier, VCIdentifier.class);
		try {

			Set<String> validProtocols = new HashSet<String>(Arrays.asList(new String[] { "NFS",
					"ISCSI", "FCP" }));
			// Matching is case-insensitive, so "nfs" passes here. A null protocol throws
			// NullPointerException, which the generic catch turns into CreateDataStoreException.
			if (!validProtocols.contains(datastoreSpec.getProtocol().toUpperCase())) {
				_logger.error("@RMI level: createDatastore() " + MessageFormat.format(
						"Invalid protocol: {0} specified. Following are the only protocols that are accepted by this API version, Protocols: NFS, ISCSI, FCP.",
						datastoreSpec.getProtocol()));
				throw new ApiException(NvpfApplicationErrorCodes.CreateDataStoreInvalidProtocol.errorCodeLevel(),
						MessageFormat.format(
								"Invalid protocol: {0} specified. Following are the only protocols that are accepted by this API version, Protocols: NFS, ISCSI, FCP.",
								datastoreSpec.getProtocol()));
			}

			List<EsxHost> listOfBadHosts = vpAPI.badProtocolHosts(credential, datastoreSpec.getTargetMoref(),
					datastoreSpec.getProtocol(), vcIdent);
			if (CollectionUtils.isNotEmpty(listOfBadHosts)) {
				String messageHosts = "";
				for (EsxHost host : listOfBadHosts) {
					// Hosts without a name are left out; if every bad host is unnamed, no error is
					// raised and creation continues.
					if (!StringUtils.isEmpty(host.getName())) {
						// Each name is followed by a comma, so the message ends with a trailing
						// comma, e.g. "h1,h2,".
						messageHosts = messageHosts + host.getName() + ",";
					}
				}
				if (!StringUtils.isEmpty(messageHosts)) {
					_logger.error("@RMI level: createDatastore() " + MessageFormat.format(
							"Following Hosts: {0} do not support {1} protocol.", messageHosts,
							datastoreSpec.getProtocol()));
					throw new ApiException(
							NvpfApplicationErrorCodes.CreateDataStoreHostsDontSupportProtocol.errorCodeLevel(),
							MessageFormat.format("Following Hosts: {0} do not support {1} protocol.", messageHosts,
									datastoreSpec.getProtocol()));
				}
			}

			// check for filtered volumes and for conflicts

			ArrayList<com.soltevo.vasa.vvol.api0_4.beans.FlexVolSCP> datastoreFlexVols = new ArrayList<com.soltevo.vasa.vvol.api0_4.beans.FlexVolSCP>();
			Map<String, String> volSCPMap = datastoreSpec.getFlexVolSCPMap();

			VvolFlexVolSCPResults vvolScpResult = vpAPI.getFlexVolsSCPList(credential,
					datastoreSpec.getVserverName(), datastoreSpec.getClusterIp(), datastoreSpec.getProtocol());
			_logger.info("@RMI Level: createDatastore() - vvolFlexVolScpResponse : " + vvolScpResult);
			// The selected results are used when present; otherwise only the filtered results are
			// checked for protocol ineligibility, and those volumes are never added to the
			// datastore.
			if (vvolScpResult != null && vvolScpResult.getSelectedResults() != null) {
				_logger.debug("Selected Flexvol(s) found..");
				ArrayList<com.soltevo.vasa.vvol.api0_4.beans.FlexVolSCP> selectedVols = new ArrayList<com.soltevo.vasa.vvol.api0_4.beans.FlexVolSCP>(Arrays.asList(vvolScpResult.getSelectedResults()));
				Iterator<com.soltevo.vasa.vvol.api0_4.beans.FlexVolSCP> scpItr = selectedVols.iterator();
				com.soltevo.vasa.vvol.api0_4.beans.FlexVolSCP volSCP;
				while (scpItr.hasNext()) {
					volSCP = scpItr.next();
					// volSCPMap maps each requested FlexVol name to the SCP name chosen for it.
					// Matched entries are removed below, so what remains is handed to
					// validateFlexvolsOfDataStore.
					if (volSCPMap.containsKey(volSCP.getFlexVol().getName())) {
						datastoreFlexVols.add(volSCP);

						// A null profile list aborts creation; an empty array passes and leaves
						// the volume with no profile.
						if (volSCP.getMatchingScpList() == null) {
							_logger.error("@RMI level: No matching profiles found for the volume: "
									+ volSCP.getFlexVol().getName());
							throw new ApiException(
									NvpfApplicationErrorCodes.CreateDataStoreNoMatchingProfilesFound
											.errorCodeLevel(),
									"No matching profiles found for the volume: " + volSCP.getFlexVol().getName());
						}

						ArrayList<DatastoreCapabilityProfile> scpItems = new ArrayList<DatastoreCapabilityProfile>(
								Arrays.asList(volSCP.getMatchingScpList()));
						Iterator<DatastoreCapabilityProfile> scpProfileIter = scpItems.iterator();
						DatastoreCapabilityProfile scpProfileObj;
						while (scpProfileIter.hasNext()) {
							scpProfileObj = scpProfileIter.next();
							// The list is narrowed to the single profile named in the request. If
							// none matches, every candidate profile is kept unchanged.
							if (scpProfileObj.getName().equals(volSCPMap.get(volSCP.getFlexVol().getName()))) {
								scpItems.clear();
								scpItems.add(scpProfileObj);
								break;
							}
						}
						volSCP.setMatchingScpList(scpItems.toArray(new DatastoreCapabilityProfile[scpItems.size()]));
						volSCPMap.remove(volSCP.getFlexVol().getName());
					}
				}
			} else {
				_logger.debug(
						"No Selected Flexvol(s) found. Processing for filtered ( getFilteredResults() )");
				// This branch is also taken when vvolScpResult itself is null, in which case this
				// call throws and the generic catch reports it.
				for (com.soltevo.vasa.vvol.api0_4.beans.FlexVolSCP filteredSCP : vvolScpResult.getFilteredResults()) {
					if (volSCPMap.keySet().contains(filteredSCP.getFlexVol().getName())) {
						if ("NFS".equalsIgnoreCase(datastoreSpec.getProtocol()) && org.apache.commons.lang.StringUtils
								.isNotBlank(filteredSCP.getFlexVol().getIneligibilityForNfsContainer())) {
							_logger.error(
									"@RMI level: createDatastore() " + filteredSCP.getFlexVol().getIneligibilityForNfsContainer());
							throw new ApiException(
									NvpfApplicationErrorCodes.CreateDataStoreSVMDoesNotSupportProtocol
											.errorCodeLevel(),
									filteredSCP.getFlexVol().getIneligibilityForNfsContainer());
						} else if ("ISCSI".equalsIgnoreCase(datastoreSpec.getProtocol()) && org.apache.commons.lang.StringUtils
								.isNotBlank(filteredSCP.getFlexVol().getIneligibilityForIscsiContainer())) {
							_logger.error(
									"@RMI level: createDatastore() " + filteredSCP.getFlexVol().getIneligibilityForIscsiContainer());
							throw new ApiException(
									NvpfApplicationErrorCodes.CreateDataStoreSVMDoesNotSupportProtocol
											.errorCodeLevel(),
									filteredSCP.getFlexVol().getIneligibilityForIscsiContainer());
						} else if ("FCP".equalsIgnoreCase(datastoreSpec.getProtocol()) && org.apache.commons.lang.StringUtils
								.isNotBlank(filteredSCP.getFlexVol().getIneligibilityForFcpContainer())) {
							_logger.error(
									"@RMI level: createDatastore() " + filteredSCP.getFlexVol().getIneligibilityForFcpContainer());
							throw new ApiException(
									NvpfApplicationErrorCodes.CreateDataStoreSVMDoesNotSupportProtocol
											.errorCodeLevel(),
									filteredSCP.getFlexVol().getIneligibilityForFcpContainer());
						}
					}
				}
			}

			// Requested volumes not found among the selected results are checked against the
			// vserver; this call always throws if any remain.
			if (volSCPMap.size() > 0) {
				_logger.debug("@RMI level:  createDatastore()  - method validateFlexvolsOfDataStore() called");
				validateFlexvolsOfDataStore(datastoreSpec, vpAPI, volSCPMap);
				_logger.debug("@RMI level:  createDatastore()  - validate Flexvols Of DataStore done");
			}
			datastore.setSelectedFlexVol(datastoreFlexVols
					.toArray(new com.soltevo.vasa.vvol.api0_4.beans.FlexVolSCP[datastoreFlexVols.size()]));

			_logger.info(
					"@RMI level:  createDatastore() - Finally Passing to VP to create vvol datastore at "
							+ Calendar.getInstance().getTime());
			// The VP call receives the mapped datastore spec, which now carries the narrowed
			// FlexVol list.
			return vpAPI.createDatastore(credential, datastoreSpec.getTargetMoref(), datastore, vcIdent);
		} catch (VPServerException e) {
			_logger.error("VPServerException while creating vvol datastore ", e);
			throw new ApiException(e.getAppErrorCode(), e.getLocalizedMessage());
		} catch (Exception e) {
			_logger.error("Exception while creating vvol datastore ", e);
			throw new ApiException(NvpfApplicationErrorCodes.CreateDataStoreException.errorCodeLevel(),
					e.getLocalizedMessage());
		}
	}

	/**
	 * This method will validate the remaining flexVols of a VvolDataStore: they must exist on the
	 * vserver and must not be used by another datastore.
	 * 
	 * @param	datastoreSpec datastore spec object
	 * @param	vpAPI Object
	 * @param	volSCPMap volumes still to be validated, mapped to their SCP names
	 * @throws	ApiException
	 */
	private void validateFlexvolsOfDataStore(CreateDataStoreRequest datastoreSpec, VasaPublicAPI vpAPI,
			Map<String,String> volSCPMap) throws VPServerException, ApiException {

		FlexVol[] vserverVols = vpAPI.getFlexVols(credential, datastoreSpec.getVserverName(),
				datastoreSpec.getClusterIp());
		List<String> volumeOnVserver = new ArrayList<String>();
		for (FlexVol vserverVol : vserverVols) {
			volumeOnVserver.add(vserverVol.getName());
		}

		StringBuilder invalidFlexVol = new StringBuilder();
		// Volumes missing from the vserver are removed from the caller's map. Whatever is left is
		// taken to belong to another datastore.
		Iterator<String> volMapItr = volSCPMap.keySet().iterator();
		String flexVol ="";
		while(volMapItr.hasNext()){
		flexVol = volMapItr.next();
			// The name check is exact and case-sensitive.
			if(!volumeOnVserver.contains(flexVol)){
				invalidFlexVol.append(flexVol).append(",");
				volMapItr.remove();
			}
				
		}

		String flexVolError = "";
		if (org.apache.commons.lang.StringUtils.isNotBlank(invalidFlexVol.toString())) {
			flexVolError = MessageFormat.format("Following volume(s):{0} do not exist on specified vserver:{1}.",
					invalidFlexVol, datastoreSpec.getVserverName());
		}

		// Both messages can appear together. Example: with "a" absent from the vserver and "b"
		// present, the text lists "a," as missing and "b" as belonging to another datastore.
		if(!volSCPMap.isEmpty()){
			// The brackets are stripped from the set's string form, so "[b, c]" becomes "b, c".
			flexVolError = flexVolError + MessageFormat.format(" Following volume(s):{0} cannot be used as they part of another datastore.",volSCPMap.keySet().toString().replace("[", "").replace("]", ""));
		}

		if (org.apache.commons.lang.StringUtils.isNotBlank(flexVolError)) {
			_logger.error("@RMI level: validateFlexvolsOfDataStore() " + flexVolError);
			throw new ApiException(NvpfApplicationErrorCodes.CreateDataStoreVolumesDontExist.errorCodeLevel(),
					flexVolError);
		}	
	
	}

  /**
   * Deletes a given Vvol datastore. Before deleting, must delete the container by Unmounting from all
   * the associated hosts. After unmounting, can delete the given datastore.
   *
   * @param datastoreMoref
   * @param vcGuid
   * @throws ApiException
   */
  @Override
  public void deleteVvolDatastore(String datastoreMoref, String vcGuid) throws ApiException {
    VasaPublicAPI vpAPI = getVasaPublicApiClient();

    try {

      if (vpAPI == null) {
        _logger.debug("Kamino - RMIServiceImpl#datastoredeleteDataStore - vpAPI is NULL");
        throw new ApiException(
                NvpfApplicationErrorCodes.VpServerException.errorCodeLevel(),
                "Error occurred while deleting given datastore.");
      }
      VCIdentifier vcId = new VCIdentifier();
      // Only the vCenter GUID identifies the vCenter here; the name is left empty for this lookup.
      vcId.setVcenterName("");
      vcId.setVcGuid(vcGuid);
      Container vvolDS = vpAPI.getContainerByMoref(credential, datastoreMoref, vcId);

      // A moref that resolves to no container is treated as nothing to delete: the method returns
      // normally without an error.
      if (vvolDS != null) {
        _logger.debug(
                "Kamino - RMIServiceImpl#datastoredeleteDataStore - vpAPI is vvolDS.getName()" + vvolDS
                        .getName());
        /* Step1: UnMount the Vvol DataStore from all the associated EsxHosts*/
        boolean isUnmountSuccess = unmountDataStoreForDeleteVvolDataStore(vvolDS.getName(), vpAPI);
        // The delete is only issued after every host reports the datastore unmounted; a false
        // result stops the operation before deleteDatastore is called, so a partial unmount never
        // leads to a delete.
        if (!isUnmountSuccess) {
          _logger.debug(
                  "Kamino - RMIServiceImpl#datastoredeleteDataStore - Unable to Unmount data Store");
          throw new ApiException(
                  NvpfApplicationErrorCodes.VvolDatastoreServerError.errorCodeLevel(),
                  "Error occurred while deleting given datastore.");
        }
        _logger.debug("Delete DataStore APi deleted dataContainer Succefully");
        vpAPI.deleteDatastore(credential, vvolDS.getName(), vcId);
      }
    } catch (ApiException e) {
      // Re-throwing keeps the error code but drops the original stack trace; without this catch an
      // ApiException raised inside the try would still propagate, so the catch only rebuilds it
      // with the same code and message.
      throw new ApiException(e.getErrorCode(), e.getLocalizedMessage());
    } catch (VPServerException e) {
      // Failures from the VP server lookup or delete surface as DeleteVvolDatastoreError, while an
      // unmount failure already arrives as an ApiException from the helper and keeps its own code
      // through the catch above.
      throw new ApiException(NvpfApplicationErrorCodes.DeleteVvolDatastoreError.errorCodeLevel(),
              e.getLocalizedMessage());
    }
  }

  /**
   * Deletes a given Traditional ONTAP Datastore
   *
   * @param datastoreMoref
   * @param session
   * @throws ApiException
   */
  @Override
  public void deleteTradDatastore(String datastoreMoref, NvpfVSphereSession session, boolean forceDelete,
                                  String controllerId) throws ApiException {
    _logger.debug("deleteTradDatastore: Enteredin kamino");

    try {
      // Without force-delete the VM list is checked first and a non-empty list aborts the delete;
      // with force-delete the datastore is destroyed using the caller's controllerId and VMs are
      // not checked.
      if (!forceDelete) {
        // Step1: Get datastore virtual machine list from vcenter
        _logger.debug("deleteTradDatastore: Since forecedelete is false, getting VM info");
        Datastore datastore = getDestroyDatastoreInfo(datastoreMoref, session, controllerId);
        _logger.debug("deleteTradDatastore: finiahed getting VM info");

        if (Objects.nonNull(datastore)) {
          // Step2: If VMs available within dataStore, stop the operation with message
          if (datastore.getVirtualMachines().length != 0) {
            throw new ApiException(NvpfApplicationErrorCodes.DatastoreDeleteError.errorCodeLevel(),
                    "Cannot delete datastore because there are one or more VM(s) associated with the " +
                            "datastore. Delete all the VM(s) and try the operation again or set the flag 'force-delete' to " +
                            "delete datastore along with VM(s).");
          }

          // Step3: If no VMs available, do the destroy operation for a given
          // datastore
          destroyDatastore(datastoreMoref, datastore.getControllerId(), session);
        } else {
          // A null result means the VM check could not be done, so the delete is refused rather
          // than risk destroying a datastore that still holds VMs.
          throw new ApiException(NvpfApplicationErrorCodes.DatastoreDeleteError.errorCodeLevel(),
                  "Error occurred while fetching virtual machine(s) details of a given datastore.");
        }

      } else {
        // Step3: Do the destroy operation for a given datastore
        destroyDatastore(datastoreMoref, controllerId, session);
      }
    } catch (ApiException e) {
      // Every ApiException from the steps above, including the "VMs still present" message, is
      // re-thrown under DatastoreDeleteError, so any specific code set by getDestroyDatastoreInfo
      // or destroyDatastore is replaced while the message is kept.
      throw new ApiException(NvpfApplicationErrorCodes.DatastoreDeleteError.errorCodeLevel(),
              e.getLocalizedMessage());
    }
    _logger.debug("deleteTradDatastore: Exit from kamino");
  }

  /**
   * This method Unmounts the given DataStore from all the associated EsxHostsS.
   *
   * @param datastoreName
   * @param vpAPI
   * @return
   * @throws ApiException
   */
  private boolean unmountDataStoreForDeleteVvolDataStore(String datastoreName, VasaPublicAPI vpAPI)
          throws ApiException {

    boolean isUnmountSuccess = false;
    try {
      /* Unmount DataStore from all the associated EsxHosts*/
      isUnmountSuccess = vpAPI.unmountVvolDatastoreOnAllHostsAllVcenters(credential, datastoreName);
      return isUnmountSuccess;
    } catch (VPServerException e) {
      // Any VP server failure during unmount is reported as vVols still being present, whatever
      // the underlying cause was.
      throw new ApiException(NvpfApplicationErrorCodes.DeleteVvolDatastoreUnabletoUnmountError.errorCodeLevel(), "One or more vVols were detected. All VMs must be removed prior to destroying the datastore.");
    }
  }

  /**
   * This method verifies whether the give datastore is available or not.
   *
   * @param datastoreName
   * @param vpAPI
   * @return
   * @throws ApiException
   */
  private Container verifyDataStoreByName(String datastoreName, VasaPublicAPI vpAPI)
          throws ApiException {
    try {
      Container vvolDS = vpAPI.getContainerByName(credential, datastoreName);
      return vvolDS;
    } catch (VPServerException e) {
      throw new ApiException(NvpfApplicationErrorCodes.NoVvolDatastoreFoundError.errorCodeLevel(),
              e.getLocalizedMessage());
    }
  }

  /**
   * Rediscover cluster for vvolhosts, discoverer, Refresh discovery
   *
   * @throws ApiException
   */
  @Override
  public List<DiscoveryStatus> clusterRediscovery() throws ApiException {
    // This lookup only logs whether the syslog appender named "Kamino-syslog" is attached; the
    // rediscovery runs the same either way.
    SyslogAppender syslogAppender = (SyslogAppender) _logger.getAppender("Kamino-syslog");
    if (syslogAppender == null) {
      _logger.info("No sys appender set in kamino");
    }

    VasaPublicAPI vpAPI = getVasaPublicApiClient();

    if (vpAPI == null) {
      _logger.error("Kamino - RMIServiceImpl#clusterRediscovery - vpAPI is NULL");
      throw new ApiException(
              NvpfApplicationErrorCodes.VpServerException.errorCodeLevel(),
              "Error while cluster rediscover");
    }

    try {
      _logger.debug("clusterRediscoverd started");
      List<DiscoveryReport> vvolDiscoveryReportBeanList = vpAPI.rediscoverEverythingV2(credential);

      // Convert the com.soltevo.vasa.vvol.api0_4.beans.DiscoveryReport to
      // com.soltevo.nvpf.api.modelv2.storagesystem.DiscoveryStatus
      List<DiscoveryStatus> retDiscoveryBeanList = new ArrayList<DiscoveryStatus>();

      // A null or empty report list from the VP server yields an empty result list, never null.
      if (CollectionUtils.isNotEmpty(vvolDiscoveryReportBeanList)) {
        for (DiscoveryReport report : vvolDiscoveryReportBeanList) {
          // A new transformer is made per report; each result is cast to DiscoveryStatus, so the
          // transformer must return that type or a ClassCastException escapes the
          // VPServerException catch.
          retDiscoveryBeanList
                  .add((DiscoveryStatus) new DiscoveryReportBeanTransformerV2()
                          .transform(report));
        }
      }

      _logger.debug("clusterRediscovered successfully");
      return retDiscoveryBeanList;
    } catch (VPServerException e) {
      _logger.error("Exception occurred while clusterRediscovery : " + e.getLocalizedMessage());
      // The VP server's application error code is passed through unchanged to the caller.
      throw new ApiException(e.getAppErrorCode(), e.getLocalizedMessage());
    }
  }

  /**
   * Same flow as the no-argument rediscovery, limited to one cluster and vserver; the same
   * empty-list and error-code rules apply.
   */
  @Override
  public List<DiscoveryStatus> clusterRediscovery(String vserverName, String clusterIP)
          throws ApiException {

    SyslogAppender syslogAppender = (SyslogAppender) _logger.getAppender("Kamino-syslog");
    if (syslogAppender == null) {
      _logger.info("No sys appender set in kamino");
    }

    VasaPublicAPI vpAPI = getVasaPublicApiClient();

    if (vpAPI == null) {
      _logger.error("Kamino - RMIServiceImpl#clusterRediscovery - vpAPI is NULL");
      throw new ApiException(
              NvpfApplicationErrorCodes.VpServerException.errorCodeLevel(),
              "Error while cluster rediscover");
    }

    try {
      _logger.debug(
              "clusterRediscoverd started for cluster: " + clusterIP + " and vserver: " + vserverName);
      List<DiscoveryReport> vvolDiscoveryReportBeanList = vpAPI.clusterRediscover(credential, clusterIP,
              vserverName);

      // Convert the com.soltevo.vasa.vvol.api0_4.beans.DiscoveryReport to
      // com.soltevo.nvpf.api.modelv2.storagesystem.DiscoveryStatus
      List<DiscoveryStatus> retDiscoveryBeanList = new ArrayList<DiscoveryStatus>();

      if (CollectionUtils.isNotEmpty(vvolDiscoveryReportBeanList)) {
        for (DiscoveryReport report : vvolDiscoveryReportBeanList) {
          retDiscoveryBeanList
                  .add((DiscoveryStatus) new DiscoveryReportBeanTransformerV2()
                          .transform(report));
        }
      }

      _logger.debug("clusterRediscovered successfully");
      return retDiscoveryBeanList;
    } catch (VPServerException e) {
      _logger.error("Exception occurred while clusterRediscovery : " + e.getLocalizedMessage());
      throw new ApiException(e.getAppErrorCode(), e.getLocalizedMessage());
    }
  }

  /**
   * Enable syslog configuration at kamino and VPserver
   */
  @Override
  public void enableSyslog(String hostName, String port, String pattern, String level, String appenderName) throws ApiException {
    VasaPublicAPI vpAPI = getVasaPublicApiClient();
    if (vpAPI == null) {
      _logger.error("Kamino - RMIServiceImpl#clusterRediscovery - vpAPI is NULL");
      throw new ApiException(
              NvpfApplicationErrorCodes.VpServerException.errorCodeLevel(),
              "Error occured while setting syslog configuration");
    }
    try {
      _logger.info("Syslog wil be enabled now and all logs will be redricted to Hostname:" + hostName + ", Port:" + port);
      // An appender already attached under this name is reconfigured in place, so calling enable
      // twice updates settings rather than starting a second appender of that name.
      SyslogAppender syslogAppender = (SyslogAppender) _logger.getAppender(appenderName);
      if (syslogAppender == null) {
        syslogAppender = new SyslogAppender();
      }
      syslogAppender.setName(appenderName);
      syslogAppender.setFacilityPrinting(true);
      // Level.toLevel falls back to DEBUG for a level string it does not recognise, so a typo
      // lowers the threshold rather than failing.
      syslogAppender.setThreshold(Level.toLevel(level));
      syslogAppender.setLayout(new PatternLayout(pattern));
      syslogAppender.setSyslogHost(hostName + ":" + port);
      // activateOptions must follow the setters so the host, port and layout take effect before
      // the appender is attached.
      syslogAppender.activateOptions();
      _logger.addAppender(syslogAppender);
      _logger.info("Syslog enabled and redirecting logs to Hostname:" + hostName + ", Port:" + port);
      // The local appender is attached before the VP server is asked; if the remote call fails the
      // local syslog stays enabled while the caller gets an error.
      vpAPI.enableSyslog(credential, hostName, port, pattern, level, appenderName);
    } catch (Exception e) {
      // Any failure, including from the VP server, is re-thrown as an ApiException carrying only
      // the message, so the original error code is lost.
      throw new ApiException(e.getLocalizedMessage());
    }
  }

  /**
   * Disable syslog configuration at kamino and VPserver
   */
  @Override
  public void disableSyslog(String appenderName) throws ApiException {
    VasaPublicAPI vpAPI = getVasaPublicApiClient();
    if (vpAPI == null) {
      _logger.error("Kamino - RMIServiceImpl#clusterRediscovery - vpAPI is NULL");
      throw new ApiException(
              NvpfApplicationErrorCodes.VpServerException.errorCodeLevel(),
              "Error occured while setting syslog configuration");
    }
    try {
      Appender syslogAppender = _logger.getAppender(appenderName);
      // Disabling an appender name that is not attached is reported as an error rather than
      // ignored.
      if (syslogAppender == null) {
        throw new ApiException(NvpfApplicationErrorCodes.VpServerException.errorCodeLevel(), "Syslog server not configured");
      }
      _logger.info("Removing syslog configuration on Kamino server");
      _logger.removeAppender(syslogAppender);
      // The local appender is removed first; a failure on the VP server side leaves the two sides
      // out of step.
      vpAPI.disableSyslog(credential, appenderName);
      _logger.info("Removed syslog configuration on kamino server");
    } catch (Exception e) {
      throw new ApiException(e.getLocalizedMessage());
    }
  }

  /**
   * Gets performance metric details
   */
  @Override
  public PerformanceMetric VVolPerformanceMetricDetails() throws ApiException {
    PerformanceMetric performanceMetric = new PerformanceMetric();
    VasaPublicAPI vpAPI = getVasaPublicApiClient();
    if (vpAPI == null) {
      _logger.info("RMIServiceImpl#VVolPerformanceMetricDetails - vpAPI NULL");
      throw new ApiException(
              NvpfApplicationErrorCodes.VpServerException.errorCodeLevel(),
              "Error occured while setting syslog configuration");
    }
    try {

      performanceMetric = vpAPI.VVolPerformanceMetricDetails(credential);
      _logger.info("RMIServiceImpl#VVolPerformanceMetricDetails - vpAPI performanceMetric:" + performanceMetric);
      return performanceMetric;
    } catch (Exception e) {
      throw new ApiException(e.getLocalizedMessage());
    }
  }

  /**
   * Gets API-S credential
   */
  @Override
  public ApiSCredential getApisCredential(String sessionId) throws ApiException {

    VasaPublicAPI vpAPI = getVasaPublicApiClient();
    if (vpAPI == null) {
      _logger.debug("Kamino - RMIServiceImpl#getApisCredential - vpAPI is NULL");
      throw new ApiException(
              NvpfApplicationErrorCodes.VpServerException.errorCodeLevel(),
              "Verify vp server is enabled and running.");
    }
    try {
      //actual call starts here
      _logger.info("RMIServiceImpl#getApisCredential calling VP: getApisCredential");
      NSLMCredential nslmcredential = vpAPI.getNSLMCredential(credential);
      // The mapped bean has the registration flag set explicitly after mapping, so it holds the
      // source value even if the mapper does not copy that field.
      ApiSCredential apisCredential = mapper.map(nslmcredential, ApiSCredential.class);
      apisCredential.setIsServiceEndpointRegistered(nslmcredential.getIsServiceEndpointRegistered());
      return apisCredential;
    } catch (Exception e) {
      // A "Could not send Message" text marks the VP server as unreachable and gets a fixed
      // message; getLocalizedMessage may return null, in which case this check itself throws a
      // NullPointerException.
      if (e.getLocalizedMessage().contains("Could not send Message")) {
        _logger.error("Make sure vpserver is running and try again.");
        throw new ApiException(
                NvpfApplicationErrorCodes.VpServerException.errorCodeLevel(),
                "Server error occurred. Make sure vpserver is running and try again.");
      } else {
        throw new ApiException(
                NvpfApplicationErrorCodes.VpServerException.errorCodeLevel(), e.getLocalizedMessage());
      }
    }
  }

  /**
   * Register API-S
   */
  @Override
  public void registerAPIS(String hostName, int port, String username, String password) throws ApiException {
    VasaPublicAPI vpAPI = getVasaPublicApiClient();
    if (vpAPI == null) {
      _logger.debug("Kamino - RMIServiceImpl#registerAPIS - vpAPI is NULL");
      throw new ApiException(
              NvpfApplicationErrorCodes.VpServerException.errorCodeLevel(),
              "Verify vp server is enabled and running.");
    }
    try {
      //actual call starts here
      vpAPI.VVolregisterNSLM(credential, hostName, port, username, password);
      _logger.info("RMIServiceImpl#registerNSLM successful");
    } catch (Exception e) {
      if (e.getLocalizedMessage().contains("Could not send Message")) {
        _logger.error("Make sure vpserver is running and try again.");
        throw new ApiException(
                NvpfApplicationErrorCodes.VpServerException.errorCodeLevel(),
                "Server error occurred. Make sure vpserver is running and try again.");
      } else {
        throw new ApiException(
                NvpfApplicationErrorCodes.VpServerException.errorCodeLevel(), e.getLocalizedMessage());
      }
    }
  }

  /**
   * Unregister API-S from Kamino server.
   */
  @Override
  public void unRegisterAPIS() throws ApiException {
    VasaPublicAPI vpAPI = getVasaPublicApiClient();
    if (vpAPI == null) {
      _logger.debug("Kamino - RMIServiceImpl#unRegisterAPIS - vpAPI is NULL");
      throw new ApiException(
              NvpfApplicationErrorCodes.VpServerException.errorCodeLevel(),
              "Verify vp server is enabled and running.");
    }
    try {
      vpAPI.VVolunRegisterNSLM(credential);
      _logger.info("RMIServiceImpl#unRegister API-S successful");
    } catch (Exception e) {
      if (e.getLocalizedMessage().contains("Could not send Message")) {
        _logger.error("Make sure vpserver is running and try again.");
        throw new ApiException(
                NvpfApplicationErrorCodes.VpServerException.errorCodeLevel(),
                "Server error occurred. Make sure vpserver is running and try again.");
      } else {
        throw new ApiException(
                NvpfApplicationErrorCodes.VpServerException.errorCodeLevel(), e.getLocalizedMessage());
      }
    }
  }

  /**
   * This will return the hosts list for Vvol DataStore mount
   *
   * @param datastoreMoref
   * @param vcGuid
   * @throws ApiException
   */
  @Override
  public List<com.soltevo.nvpf.api.model.host.EsxHost> getVvolDsUnmountedHosts(String datastoreMoref, String vcGuid)
          throws ApiException {
    _logger.info("listHostsForVvolMount: started from kamino");
    // Stays null, not an empty list, when the container is not found or no unmounted hosts are
    // returned; callers must handle null.
    List<com.soltevo.nvpf.api.model.host.EsxHost> esxHostsList = null;
    VasaPublicAPI vpAPI = getVasaPublicApiClient();
    if (vpAPI == null) {
      _logger.error("listHostsForVvolMount: vpAPI is NULL");
      throw new ApiException(
              NvpfApplicationErrorCodes.VpServerException.errorCodeLevel(),
              "Unable to establish session with VP server. Make sure VP service is up and running and try again.");
    }
    try {
      _logger.info("listHostsForVvolMount: getVvolDsUnmountedHosts execution started");
      VCIdentifier vcId = new VCIdentifier();
      vcId.setVcenterName("");
      vcId.setVcGuid(vcGuid);
      _logger.debug("listHostsForVvolMount: Vvol Datastore UnmountedHosts discovery started");
      Container vvolDS = vpAPI.getContainerByMoref(credential, datastoreMoref, vcId);
      if (vvolDS != null) {
        // The same VCIdentifier is passed for both identifier parameters.
        List<EsxHost> hosts = vpAPI.getVvolDsUnmountedHosts(credential, datastoreMoref, vcId, vcId);

        if (hosts != null && !hosts.isEmpty()) {
          esxHostsList = new ArrayList<com.soltevo.nvpf.api.model.host.EsxHost>(hosts.size());
          for (EsxHost host : hosts) {
            com.soltevo.nvpf.api.model.host.EsxHost mappedHost = mapper
                    .map(host, com.soltevo.nvpf.api.model.host.EsxHost.class);
            esxHostsList.add(mappedHost);
            _logger.info(
                    "listHostsForVvolMount: connected hosts added " + esxHostsList.size());
          }
        }
      }
    } catch (VPServerException e) {
      _logger.error("listHostsForVvolMount: Exception occurred while discovering hosts " + e
              .getLocalizedMessage());
      throw new ApiException(e.getAppErrorCode(), e.getLocalizedMessage());
    }
    _logger.info("listHostsForVvolMount: finished from kamino");
    return esxHostsList;
  }

  /**
   * populateSpaceGuaranteeForFlexVol
   *
   * @param flexVolListFromVVol
   * @param flexVolListforOutput
   */
  private void populateSpaceGuaranteeForFlexVol(List<FlexVol> flexVolListFromVVol,
                                                List<com.soltevo.nvpf.api.model.datastore.provisioning.FlexVol> flexVolListforOutput) {
    _logger.info("RMIServiceImpl#populateSpaceGuaranteeForFlexVol() is called.");
    // Output entries are matched to input entries by index, so the output list must be at least as
    // long as the input list or get throws IndexOutOfBoundsException; null output entries are
    // skipped.
    if (flexVolListFromVVol != null && flexVolListFromVVol.size() > 0) {
      int flexListSize = flexVolListFromVVol.size();
      for (int flexListSizeInit = 0; flexListSizeInit < flexListSize; flexListSizeInit++) {
        if (flexVolListforOutput.get(flexListSizeInit) != null) {
          flexVolListforOutput.get(flexListSizeInit)
                  .setSpaceGuarantee(flexVolListFromVVol.get(flexListSizeInit).getSpaceGuarentee());
        }
      }
    }
    _logger.info("RMIServiceImpl#populateSpaceGuaranteeForFlexVol() executed successfully.");
  }

  /**
   * populateSpaceGuaranteeForFlexVolV2
   *
   * @param flexVolListFromVVol
   * @param flexVolListforOutput
   */
  private void populateSpaceGuaranteeForFlexVolV2(List<FlexVol> flexVolListFromVVol,
                                                  List<FlexVolV2> flexVolListforOutput) {
    _logger.info("RMIServiceImpl#populateSpaceGuaranteeForFlexVolV2() is called.");
    // Same index pairing as the V1 variant: the output list must be at least as long as the input
    // list, and null output entries are skipped.
    if (flexVolListFromVVol != null && flexVolListFromVVol.size() > 0) {
      int flexListSize = flexVolListFromVVol.size();
      for (int flexListSizeInit = 0; flexListSizeInit < flexListSize; flexListSizeInit++) {
        if (flexVolListforOutput.get(flexListSizeInit) != null) {
          flexVolListforOutput.get(flexListSizeInit)
                  .setSpaceGuarantee(flexVolListFromVVol.get(flexListSizeInit).getSpaceGuarentee());
        }
      }
    }
    _logger.info("RMIServiceImpl#populateSpaceGuaranteeForFlexVolV2() executed successfully.");
  }

  /*
   * (non-Javadoc)
   * 
   * @see
   * com.soltevo.nvpf.api.model.KaminoApiService#setThreshold(com.soltevo.nvpf.api.model.setting.ThresholdSetting)
   */
  @Override
  public Map<String,Boolean> setThreshold(ThresholdSetting thresholdReq) throws ApiException {
    VasaPublicAPI vpAPI = getVasaPublicApiClient();

    Map<String,Boolean> returnMap = new HashMap<String,Boolean>(1);
    
    if (vpAPI == null) {

      String message = MessageFormat.format("Error while configuring threshold values for Data Store", "");

      _logger.error("Kamino - RMIServiceImpl#setVolumeThresholds - vpAPI is NULL");
      throw new ApiException(NvpfApplicationErrorCodes.VPNotEnabled.errorCodeLevel(), message);

    }
    // A null request is not an error: it is logged and reported as success=false.
    if (thresholdReq != null) {

      try {

        ThresholdSettingDetails aggreObj = thresholdReq.getAggregate();
        if (aggreObj != null) {
          int aggregateVal[] = new int[2];
          if (aggreObj.getNearlyFullThreshold() != null) {
            aggregateVal[0] = aggreObj.getNearlyFullThreshold().intValue();

          } else {
            // A missing value falls back to the value currently stored, so a request can change
            // one threshold alone. Index 0 is nearly-full, index 1 is full.
            aggregateVal[0] = vpAPI.getAggregateThresholds(credential)[0];
          }

          if (aggreObj.getFullThreshold() != null) {
            aggregateVal[1] = aggreObj.getFullThreshold().intValue();
          } else {
            // Each fallback fetches the thresholds again; both halves come from separate calls.
            aggregateVal[1] = vpAPI.getAggregateThresholds(credential)[1];
          }


          vpAPI.setAggregateThresholds(credential, aggregateVal);
        }

        ThresholdSettingDetails volume = thresholdReq.getVolume();
        if (volume != null) {
          int volValue[] = new int[2];
          if (volume.getNearlyFullThreshold() != null) {
            volValue[0] = volume.getNearlyFullThreshold().intValue();
          } else {
            // Same fallback as for aggregates: an unset field keeps the stored volume threshold.
            volValue[0] = vpAPI.getVolumeThresholds(credential)[0];
          }

          if (volume.getFullThreshold() != null) {
            volValue[1] = volume.getFullThreshold().intValue();

          } else {
            volValue[1] = vpAPI.getVolumeThresholds(credential)[1];
          }
          vpAPI.setVolumeThresholds(credential, volValue);
        }
        returnMap.put("success", true);
        return returnMap;
      } catch (Exception e) {

        // Any failure, including a rejected set call, turns into a generic ApiException carrying
        // only the message; the cause's error code is lost.
        throw new ApiException(e.getMessage());
      }
    }
    _logger.error("Kamino - RMIServiceImpl#setThreshold - invalid request");
    returnMap.put("success", false);
    return returnMap;
  }

  /*
   * (non-Javadoc)
   * 
   * @see com.soltevo.nvpf.api.model.KaminoApiService#getThreshold(java.lang.Boolean, java.lang.Boolean)
   */
  @Override
  public ThresholdSetting getThreshold(Boolean vol, Boolean aggr) throws ApiException {
    _logger.info("Getting thresholds values");
    VasaPublicAPI vpAPI = getVasaPublicApiClient();
    if (vpAPI == null) {
      String message = MessageFormat.format("Error while retrieving threshold values", "");
      _logger.error("Kamino - RMIServiceImpl#setVolumeThresholds - vpAPI is NULL");
      throw new ApiException(NvpfApplicationErrorCodes.VPNotEnabled.errorCodeLevel(), message);

    }
    try {
      ThresholdSetting threshold = new ThresholdSetting();

      // Volume thresholds are always fetched, even when only aggregates are requested.
      int[] volThresholdVal = vpAPI.getVolumeThresholds(credential);
      ThresholdSettingDetails volObj = new ThresholdSettingDetails();
      volObj.setNearlyFullThreshold((long) volThresholdVal[0]);
      volObj.setFullThreshold((long) volThresholdVal[1]);
      // vol=true alone gives volume only; aggr=true alone gives aggregate only; both give both;
      // neither, or both null, falls back to volume only. The four branches cover every
      // combination.
      if (vol != null && vol && (aggr == null || !aggr)) {

        threshold.setVolume(volObj);

      } else if ((aggr != null && aggr) && (vol == null || !vol)) {

        ThresholdSettingDetails aggrObj = new ThresholdSettingDetails();
        int[] aggregateVal = vpAPI.getAggregateThresholds(credential);
        aggrObj.setFullThreshold((long) aggregateVal[1]);
        aggrObj.setNearlyFullThreshold((long) aggregateVal[0]);
        threshold.setAggregate(aggrObj);

      } else if ((aggr != null && aggr) && (vol != null && vol)) {
        ThresholdSettingDetails aggrObj = new ThresholdSettingDetails();
        int[] aggregateVal = vpAPI.getAggregateThresholds(credential);
        aggrObj.setFullThreshold((long) aggregateVal[1]);
        aggrObj.setNearlyFullThreshold((long) aggregateVal[0]);
        threshold.setAggregate(aggrObj);
        threshold.setVolume(volObj);

      } else if ((null == vol || !vol) && (null == aggr || !aggr)) {

        threshold.setVolume(volObj);

      }

      return threshold;

    } catch (Exception e) {
      _logger.error("Kamino - RMIServiceImpl#getThreshold -", e);
      throw new ApiException(e.getMessage());
    }
  }

  /*
   * (non-Javadoc)
   * 
   * @see
   * com.soltevo.nvpf.api.model.KaminoApiService#getFlexVolsSCPListV2(java.lang.String, java.lang.String, java.lang.String)
   */
  @Override
  public FlexVolSCPResultsV2 getFlexVolsSCPListV2(String vServerName, String controllerIp, String protocol) throws ApiException {
    _logger.debug("getFlexVolsSCPList - kamino RMIServiceImpl entered");
    List<FlexVolSCPV2> transformedResponse = new ArrayList<FlexVolSCPV2>(1);
    FlexVolSCPResultsV2 flexVolSCPResponse = new FlexVolSCPResultsV2();
    VvolFlexVolSCPResults vvolFlexVolScpResponse = null;

    VasaPublicAPI vpAPI = getVasaPublicApiClient();
    if (vpAPI == null) {
      _logger.debug("Kamino - RMIServiceImpl#getFlexVolsSCPList - vpAPI is NULL");
      throw new ApiException(NvpfApplicationErrorCodes.VPNotEnabled.errorCodeLevel(),
          "Verify vp server is enabled and running.");
    }
    try {
      vvolFlexVolScpResponse = vpAPI.getFlexVolsSCPList(credential, vServerName, controllerIp, protocol);
      _logger.debug("vvolFlexVolScpResponse : " + vvolFlexVolScpResponse);
      if (vvolFlexVolScpResponse != null) {
        if (vvolFlexVolScpResponse.getSelectedResults() != null) {
          // An empty list is set first so a response with selected results never carries a null
          // list, even if the transform below fails.
          flexVolSCPResponse.setFlexVolScpResults(transformedResponse);
          List<com.soltevo.vasa.vvol.api0_4.beans.FlexVolSCP> eligibleFlexVolScpList =
              Arrays.asList(vvolFlexVolScpResponse.getSelectedResults());

          /**
           * Transform vvol FlexolSCPList to kamino FlexolSCPV2List
           */
          if (eligibleFlexVolScpList != null) {
            // Sized to the input, though filtering may keep fewer entries.
            transformedResponse = new ArrayList<FlexVolSCPV2>(eligibleFlexVolScpList.size());
            for (com.soltevo.vasa.vvol.api0_4.beans.FlexVolSCP flexVolScp : eligibleFlexVolScpList) {
              FlexVolsSCPTransformerV2 _t = new FlexVolsSCPTransformerV2();
              FlexVolSCPV2 flexVolScp2 = _t.transform(flexVolScp);
              // keep FlexVols with at least 5 GB available, and all DP volumes
              if ((flexVolScp2.getFlexVol().getSizeAvailable() >= 5368709120L) || flexVolScp2.getFlexVol().getType().equalsIgnoreCase("dp")) {
                transformedResponse.add(flexVolScp2);
              }
            }
            flexVolSCPResponse.setFlexVolScpResults(transformedResponse);
          }
        }
      }
      return flexVolSCPResponse;
    } catch (VPServerException e) {
      _logger.error(e.getLocalizedMessage());
      throw new ApiException(e.getAppErrorCode(), e.getLocalizedMessage());
    }
  }

  /*
   * (non-Javadoc)
   * 
   * @see
   * com.soltevo.nvpf.api.model.KaminoApiService#getStorageDetailsToAddByMoref(java.lang.String, com.soltevo.nvpf.api.model.VCenterInfo)
   */
  @Override
  public VvolFlexVolSCPResultsV2 getStorageDetailsToAddByMoref(String vvolDsMoref, VCenterInfo vcIdentifier) throws ApiException {

    VasaPublicAPI vpAPI = getVasaPublicApiClient();
    _logger.debug("Kamino - RMIServiceImpl#getStorageDetailsToAddByMoref");
    Container container = null;
    StorageController[] sc = null;
    String vServerName;
    String errorMsg =
        MessageFormat.format("Unable to establish session with VP server. Make sure VP service is up and running and try again.", "");
    if (vpAPI == null) {
      _logger.error("Kamino - RMIServiceImpl#getStorageDetailsToAddByDatastoreName - vpAPI is NULL");
      throw new ApiException(NvpfApplicationErrorCodes.VPNotEnabled.errorCodeLevel(), errorMsg);
    }

    try {

      VCIdentifier vcId = new VCIdentifier();
      // The vCenter is identified by GUID only; the name is left empty.
      vcId.setVcenterName("");
      vcId.setVcGuid(vcIdentifier.getVcGuid());

      container = vpAPI.getContainerByMoref(credential, vvolDsMoref, vcId);

      if (null == container) {
        _logger.error("Container not found for vvol datastore with moref");

        throw new ApiException(NvpfApplicationErrorCodes.VpServerException.errorCodeLevel(), errorMsg);

      }
      FlexVolSCPResultsV2 fVolSCPResults = null;
      List<FlexVol> existingFVs = container.getFlexvols();
      // The protocol used for filtering is the type of the first FlexVol already in the container,
      // so the container must hold at least one FlexVol or get(0) throws.
      String protocol = existingFVs.get(0).getType();

      String controllerIp = existingFVs.get(0).getStorageController().getControllerIp();
      // The container's vserver names narrow the lookup on the controller IP of its first FlexVol.
      sc = vpAPI.getVserversByIpName(credential, controllerIp, container.getVserverNames().toArray(new String[0]));
      if (null == sc) {
        _logger.error("No storage contoller found");

        throw new ApiException(
            NvpfApplicationErrorCodes.VpServerException.errorCodeLevel(),
            MessageFormat.format("Error while getting cluster details for vVol datastore with moref: {0}", vvolDsMoref));
      }

      _logger.debug("Kamino - RMIServiceImpl#getStorageDetailsToAddByMoref storage controller size " + sc.length);
      // Only the first vserver returned is used; an empty array would throw here, since only null
      // is checked.
      vServerName = sc[0].getName();

      // container.getProtocol() drives the SCP query, while the type from the first FlexVol
      // (protocol above) drives the filtering below; the two are kept apart on purpose of the code
      // paths.
      fVolSCPResults = getFlexVolsSCPListV2(vServerName, controllerIp, container.getProtocol());

      List<FlexVolData> allFlexVolumesForVserver = this.getFlexVolumesForVserver(vServerName, controllerIp);

      // An empty vserver volume list is treated as an error, because every candidate's type is
      // looked up in it below.
      if (CollectionUtils.isEmpty(allFlexVolumesForVserver)) {
        _logger.error("Failed to get list of existing volumes on the vserver");

        String msg = MessageFormat.format("The list of existing volumes could not be retrieved on the vserver.", "");
        throw new ApiException(NvpfApplicationErrorCodes.FlexVolNotFoundError.errorCodeLevel(), msg);
      }

      // Checked after the vserver volume lookup, so a missing volume list is reported ahead of a
      // missing SCP result.
      if (null == fVolSCPResults) {
        _logger.error("No flexvol SCP found");

        throw new ApiException(NvpfApplicationErrorCodes.VpServerException.errorCodeLevel(),
            MessageFormat.format("No flexVols found for vVol datastore with moref: {0}", vvolDsMoref));
      }
      final VvolFlexVolSCPResultsV2 results = new VvolFlexVolSCPResultsV2();
      _logger.debug("Kamino - RMIServiceImpl#getStorageDetailsToAddByMoref. Filtering flexVols based on container SnapMirror schedule V3.");
      // Replication filtering applies only when the container has both a replication type and a
      // schedule; otherwise every type-matching volume is offered.
      if ((!StringUtils.isEmpty(container.getReplicationType())) && (!StringUtils.isEmpty(container.getReplicationSchedule()))) {

        // A replicated container cannot be extended while vVol replication is off, so this fails
        // before any schedule lookup.
        if (!vpAPI.isvVolReplicationEnabled(credential)) {
          _logger.error("An Exception occured vVol Replication is not enabled");
          String msg = MessageFormat.format("Unsupported operation: Verify vVols Replication capability is enabled.", "");
          throw new ApiException(NvpfApplicationErrorCodes.ReplicationEnabled.errorCodeLevel(), msg);
        }
        List<FlexVolSCPV2> scheduledfilteredFlexVolSCP = new ArrayList<FlexVolSCPV2>();

        // filter flexvols based on the container's SnapMirror schedule, Vserver name and volume type
        List<FlexVolSCPV2> flexVolSCPV2List = fVolSCPResults.getFlexVolScpResults();
        List<SnapMirrorScheduleInfo> snapmirroredRelationships = vpAPI.getSchedulebyVserverNameandControllerIP(credential, vServerName, controllerIp);

        if (CollectionUtils.isNotEmpty(snapmirroredRelationships)) {
          List<String> flexVolListBySchedule =
              getSnapmirroredRelationshipBySchedule(snapmirroredRelationships, container.getReplicationSchedule(), vServerName);
          if (CollectionUtils.isNotEmpty(flexVolListBySchedule)) {

            if (CollectionUtils.isNotEmpty(flexVolSCPV2List)) {
              for (FlexVolSCPV2 vol : flexVolSCPV2List) {
                String currentVolType = this.getVolumeType(vol.getFlexVol().getName(), allFlexVolumesForVserver);

                // Keeps a volume only if it is on the vserver's SnapMirror schedule list, its type
                // matches the first existing FlexVol's type, and it has at least 5120 free (raw
                // units as reported) or the datastore is "dp". Unlike getFlexVolsSCPListV2, where
                // the cutoff is 5368709120 bytes, this one is 5120.
                if (flexVolListBySchedule.contains(vol.getFlexVol().getName()) && currentVolType.equals(protocol)
                    && ((vol.getFlexVol().getSizeAvailable() >= 5120L) || (protocol
                        .equalsIgnoreCase("dp")))) {
                  scheduledfilteredFlexVolSCP.add(vol);
                }
              }
            }
          }
        }
        // When no schedule relationships or no matching volumes exist, an empty list is set rather
        // than null.
        results.setSelectedResults(scheduledfilteredFlexVolSCP);
      } else {

        List<FlexVolSCPV2> volumeListByType = new ArrayList<>();
        if (CollectionUtils.isNotEmpty(fVolSCPResults.getFlexVolScpResults())) {
          for (FlexVolSCPV2 vol : fVolSCPResults.getFlexVolScpResults()) {
            String currentVolType = this.getVolumeType(vol.getFlexVol().getName(), allFlexVolumesForVserver);
            // Same type and free-space rule as the replicated branch, without the schedule check.
            // A volume whose type getVolumeType cannot resolve is compared by equals on the
            // returned value, so the volume list is the source of truth for type.
            if (currentVolType.equals(protocol)
                && ((vol.getFlexVol().getSizeAvailable() >= 5120L) || (protocol.equalsIgnoreCase("dp")))) {
              volumeListByType.add(vol);
            }
          }
        }
        results.setSelectedResults(volumeListByType);
      }

      results.setControllerIp(controllerIp);
      _logger.info("Successfully retrieved storage details for vvol datastore with moref");
      return results;
    } catch (VPServerException e) {
      _logger.error("Kamino - RMIServiceImpl#getStorageDetailsToAddByMoref ", e);
      throw new ApiException(e.getAppErrorCode(), e.getLocalizedMessage());
    }
  }

  /*
   * (non-Javadoc)
   * 
   * @see
   * com.soltevo.nvpf.api.model.KaminoApiService#modifyDatastore(com.soltevo.nvpf.api.model.datastore.provisioning.ProvisionDatastoreSpec,
   * java.lang.String)
   */
  @Override
  public boolean modifyDatastore(com.soltevo.nvpf.api.model.datastore.provisioning.ProvisionDatastoreSpec datastoreSpec, String vcGuid)
      throws ApiException {

    _logger.info("RMIServiceImpl#modifyDatastore() is called.");
    VasaPublicAPI vpAPI = getVasaPublicApiClient();
    boolean isEditSuccessful = false;
    try {
      if (vpAPI == null) {
        _logger.error("Kamino - RMIServiceImpl#modifyDatastore() - vpAPI is NULL");
        String message = MessageFormat.format("Make sure VP service is up and running and try again.", "");
        throw new ApiException(NvpfApplicationErrorCodes.VpServerException.errorCodeLevel(), message);
      }
      VCIdentifier vcId = new VCIdentifier();
      vcId.setVcenterName("");
      vcId.setVcGuid(vcGuid);

      // The container's current name is needed because the VP call identifies the datastore by its
      // old name and takes the requested name as the new one.
      Container containerFromVVol = getContainerByDatastoreMoref(datastoreSpec.getDatastoreMoref(), vpAPI, vcId);


      com.soltevo.vasa.vvol.api0_4.beans.ProvisionDatastoreSpec datastoreSpecVvol =
          new com.soltevo.vasa.vvol.api0_4.beans.ProvisionDatastoreSpec();
      datastoreSpecVvol.setDatastoreMoref(datastoreSpec.getDatastoreMoref());
      datastoreSpecVvol.setDescription(datastoreSpec.getDescription());
      datastoreSpecVvol.setDefaultDatastoreCapabilityProfile(datastoreSpec.getDefaultStorageCapabilityProfile());
      datastoreSpecVvol.setName(containerFromVVol.getName());
      datastoreSpecVvol.setNewName(datastoreSpec.getName());

      _logger.info("RMIServiceImpl#modifyDatastore() containerFromVVol.getName() " + containerFromVVol.getName());
      DatastoreCapabilityProfile[] datastoreCapabilityProfile =
          vpAPI.getFilteredDCPForEditDatastore(credential, datastoreSpec.getDefaultStorageCapabilityProfile(), getFlexVolNameArray(containerFromVVol));

      /* check if the default DCP selected by the user still exists in the available DCPs */
      if (datastoreCapabilityProfile != null && datastoreCapabilityProfile.length > 0) {
        boolean isDefaultDCPExists = false;
        for (int init = 0; init < datastoreCapabilityProfile.length; init++) {
          // Profile names are compared exactly, case included.
          if (datastoreCapabilityProfile[init].getName() != null
              && datastoreCapabilityProfile[init].getName().equals(datastoreSpec.getDefaultStorageCapabilityProfile())) {
            isDefaultDCPExists = true;
            break;
          }
        }
        if (!isDefaultDCPExists) {
          _logger
              .info(MessageFormat
                  .format(
                      "You cannot assign ''{0}'' as default storage capability profile to the selected datastore as none of the FlexVols, that are part of this datastore, have the ''{1}'' profile.",
                      datastoreSpec.getDefaultStorageCapabilityProfile(), datastoreSpec.getDefaultStorageCapabilityProfile()));
          throw new ApiException(
              NvpfApplicationErrorCodes.VvolModifyDatastoreError.errorCodeLevel(),
              MessageFormat
                  .format(
                      "You cannot assign ''{0}'' as default storage capability profile to the selected datastore as none of the FlexVols, that are part of this datastore, have the ''{1}'' profile.",
                      datastoreSpec.getDefaultStorageCapabilityProfile(), datastoreSpec.getDefaultStorageCapabilityProfile()));
        }
      }

      // Repeats the values set above; the spec sent is the same either way.
      datastoreSpecVvol.setDefaultDatastoreCapabilityProfile(datastoreSpec.getDefaultStorageCapabilityProfile());
      datastoreSpecVvol.setDescription(datastoreSpec.getDescription());
      
      isEditSuccessful = vpAPI.modifyDatastore(credential, datastoreSpecVvol, vcId);

      _logger.info("RMIServiceImpl#modifyDatastore() executed successfully.");
      return isEditSuccessful;
    } catch (VPServerException e) {
      _logger.error("Kamino - RMIServiceImpl#modifyDatastore() " + e.getLocalizedMessage());
      throw new ApiException(e.getAppErrorCode(), e.getLocalizedMessage());
    } catch (Exception e) {
      _logger.error("Kamino - RMIServiceImpl#modifyDatastore() Exception " + e.getLocalizedMessage());
      // An ApiException raised inside the try, such as the profile check, is rethrown with its own
      // error code; other exceptions lose theirs.
      if (e instanceof ApiException) {
        ApiException apiException = (ApiException) e;
        throw new ApiException(apiException.getErrorCode(), apiException.getLocalizedMessage());
      }
      throw new ApiException(e.getLocalizedMessage());
    }
  }

    public String checkVvolDatastoreProfileCompliance(
			com.soltevo.nvpf.api.model.datastore.provisioning.ProvisionDatastoreSpec datastoreSpec,
			String sessionId) throws ApiException {

		_logger.info("RMIServiceImpl#checkVvolDatastoreProfileCompliance() is called.");

		VasaPublicAPI vpAPI = getVasaPublicApiClient();
		String complianceResult = null;

		try {
			if (vpAPI == null) {
				_logger.error("Kamino - RMIServiceImpl#checkVvolDatastoreProfileCompliance() - vpAPI is NULL");
				String message = MessageFormat
						.format("Error occurred while compliance check for edit vVol datastore.", "");
				throw new ApiException(NvpfApplicationErrorCodes.VpServerException.errorCodeLevel(), message);
			}

			VCIdentifier vcId = new VCIdentifier();
			vcId.setVcenterName("");
			vcId.setVcGuid(sessionId);
			// The container must be looked up before the spec is built, because the current name
			// comes from the container and not from the request. If no container matches, this
			// throws ApiException, and the catch-all below rewraps it with its message only.
			Container containerFromVVol = getContainerByDatastoreMoref(datastoreSpec.getDatastoreMoref(), vpAPI, vcId);
			ProvisionDatastoreSpec datastoreSpecVvol = new ProvisionDatastoreSpec();
			/*
			 * Only the fields needed for the compliance check are copied; fields like DatacenterMoref,
			 * PerformanceProfile, ThinProvisioning and FlexVolSCPList are left unset.
			 */
			datastoreSpecVvol.setDatastoreMoref(datastoreSpec.getDatastoreMoref());
			datastoreSpecVvol.setDescription(datastoreSpec.getDescription());
			// Name holds the datastore's existing name, taken from the container. NewName holds
			// the name requested by the caller, so a rename is checked as a change from the
			// current name.
			datastoreSpecVvol.setName(containerFromVVol.getName());
			datastoreSpecVvol.setNewName(datastoreSpec.getName());
			datastoreSpecVvol.setDefaultDatastoreCapabilityProfile(datastoreSpec.getDefaultStorageCapabilityProfile());

			complianceResult = vpAPI.checkVvolDatastoreProfileCompliance(credential, datastoreSpecVvol);
			_logger.info("RMIServiceImpl#checkVvolDatastoreProfileCompliance() executed successfully.");
			return complianceResult;
		} catch (VPServerException e) {
			_logger.error("Kamino - RMIServiceImpl#checkVvolDatastoreProfileCompliance() " + e.getLocalizedMessage());
			throw new ApiException(NvpfApplicationErrorCodes.ComplianceCheckError.errorCodeLevel(),
					e.getLocalizedMessage());
		} catch (Exception e) {
			throw new ApiException(e.getLocalizedMessage());
		}
	}

    private void populateMatchingScp(com.soltevo.vasa.vvol.api0_4.beans.FlexVolSCP flexVolsFromService,
			FlexVolSCPV2 createdVol) {

		_logger.info("RMIServiceImpl#populateMatchingScp() is called.");

		// The list is always replaced with a fresh one, so any matching SCPs the mapper copied
		// over are discarded and rebuilt from the service bean.
		createdVol.setMatchingScpList(new ArrayList<StorageCapabilityProfileV2>());

		if (flexVolsFromService != null && flexVolsFromService.getMatchingScpList() != null
				&& flexVolsFromService.getMatchingScpList().length > 0) {
			for (DatastoreCapabilityProfile dscp : flexVolsFromService.getMatchingScpList()) {
				StorageCapabilityProfileV2 mappedProfile = (StorageCapabilityProfileV2) new ScpToDatastoreProfileTransformerV2()
						.transform(dscp);
				createdVol.getMatchingScpList().add(mappedProfile);

			}
		} else {
			_logger.info("RMIServiceImpl#populateMatchingScp() Matching SCP not found.");

			// When nothing matches, one profile with an empty name is added instead of leaving the
			// list empty. The matching list therefore always holds at least one entry, and an
			// empty name means no SCP matched.
			StorageCapabilityProfileV2 dummyProfile = new StorageCapabilityProfileV2();
			dummyProfile.setName(""); // Set Profile Name
			createdVol.getMatchingScpList().add(dummyProfile);
			_logger.info("RMIServiceImpl#populateMatchingScp() Populated with SCP_MIS_MATCH");
		}

		_logger.info("RMIServiceImpl#populateMatchingScp() executed successfully.");

	}

    public List<StorageMapping> getListOfStorageMappings(RequestQuery requestQuery) throws ApiException {
		_logger.debug("storageMapping: Started from kamino");
		VasaPublicAPI vpAPI = this.getVasaPublicApiClient();
		// The null check sits outside the try, so this ApiException keeps its error code. No catch
		// here rewraps it.
		if (vpAPI == null) {
			_logger.info("RMIServiceImpl#getListOfStorageMappings viAPI NULL");
			throw new ApiException(NvpfApplicationErrorCodes.VpServerException.errorCodeLevel(),
					"Error occured while setting syslog configuration");
		}
		try {
			_logger.info("storageMapping: Started,  call vp for storage mappings");
			com.soltevo.vasa.vvol.api0_4.beans.StorageMapping[] smArray = vpAPI
					.getListOfStorageMappingsWithvCenterAndDS(this.credential, requestQuery, null);

			_logger.debug("storageMapping: Finished, call vp for storage mappings");
			List<StorageMapping> smFromAPIModelList = new ArrayList<StorageMapping>();
			// A null or empty result still returns an empty list, never null.
			if (smArray != null && smArray.length > 0) {
				for (com.soltevo.vasa.vvol.api0_4.beans.StorageMapping storageMapping : Arrays.asList(smArray)) {
					// Mappings with a blank cluster IP are dropped. The result can be shorter than
					// the array the service returned.
					if (org.apache.commons.lang.StringUtils.isNotBlank(storageMapping.getClusterIp())) {
						StorageMapping smFromAPI = mapper.map(storageMapping, StorageMapping.class);
						smFromAPIModelList.add(smFromAPI);
					}
				}
			} else {
				_logger.info("storageMapping: returned empty StorageMappings. ");
			}
			_logger.debug("storageMapping: Finished from kamino");
			return smFromAPIModelList;
		} catch (Exception e) {

			throw new ApiException(e.getLocalizedMessage());
		}

	}

    public boolean datastoreNameExists(String destinationMoref, String sessionId, String datastoreName)
			throws ApiException {
		_logger.info("datastoreNameExists entered");
		boolean isVvolDsExists = false;
		VasaPublicAPI vpAPI = getVasaPublicApiClient();
		if (vpAPI == null) {
			_logger.error("Kamino - RMIServiceImpl#datastoreNameExists - vpAPI is NULL");
			throw new ApiException(NvpfApplicationErrorCodes.VpServerException.errorCodeLevel(),
					"Unable to establish session with VP server. Make sure VP service is up and running and try again.");
		}
		try {
			_logger.info("datastoreNameExists execution started");

			VCIdentifier vcId = new VCIdentifier();
			vcId.setVcGuid(sessionId);
			// The VC identifier carries only the session id as its GUID. The vCenter name is left
			// unset here, whereas other methods set it to an empty string.
			isVvolDsExists = vpAPI.doesVvolDatastoreNameExistOnDatacenter(this.credential, datastoreName,
					destinationMoref, vcId);
			_logger.debug("Vvol datastore with the name: " + datastoreName + " exist/doesn't exist with status"
					+ isVvolDsExists);
			return isVvolDsExists;

		} catch (VPServerException e) {
			_logger.error("Exception occurred while discovering dataStore" + e.getLocalizedMessage());
			throw new ApiException(e.getAppErrorCode(), e.getLocalizedMessage());
		}
	}

    private Container getContainerByDatastoreMoref(String datastoreMoref, VasaPublicAPI vpAPI, VCIdentifier vcId)
			throws ApiException, VPServerException {
		_logger.info("RMIServiceImpl#getContainerByDatastoreMoref() is called.");

		Container containerFromVVol;
		// This is the single place a container is resolved from a moref. It never returns null: a
		// missing container becomes GetContainerByDatastoreMorefError.
		containerFromVVol = vpAPI.getContainerByMoref(this.credential, datastoreMoref, vcId);
		if (containerFromVVol != null) {
			_logger.info("RMIServiceImpl#getContainerByDatastoreMoref() executed successfully.");
			return containerFromVVol;
		}

		_logger.info("RMIServiceImpl#getContainerByDatastoreMoref() container found null.");
		throw new ApiException(NvpfApplicationErrorCodes.GetContainerByDatastoreMorefError.errorCodeLevel(),
				MessageFormat.format("No containers is associated with vVol datastore moref {0}.", datastoreMoref));
	}

    private String[] getFlexVolNameArray(Container containerFromVvol) {

		_logger.info("RMIServiceImpl#getFlexVolNameArray() is called.");
		// get flex volume
		String[] flexVolNameArray = null;
		// Returns null, not an empty array, when the container has no flexvols. That null is
		// passed straight on to getFilteredDCPForEditDatastore.
		List<FlexVol> flexVolList = containerFromVvol.getFlexvols();
		int size = 0;
		if (flexVolList != null && flexVolList.size() > 0) {
			size = flexVolList.size();
		}
		if (size > 0) {
			flexVolNameArray = new String[size];
			for (int i = 0; i < size; i++) {
				flexVolNameArray[i] = flexVolList.get(i).getName();
			}
		}

		_logger.info("RMIServiceImpl#getFlexVolNameArray() executed successfully.");
		return flexVolNameArray;
	}

    public List<StorageCapabilityProfileV2> getSCPListByDataStoreMoref(String datastoreMoref, VCenterInfo vCenterInfo)
			throws ApiException {
		_logger.info("RMIServiceImpl#getSCPListByDataStoreMoref() is called.");
		_logger.info("RMIServiceImpl#getSCPListByDataStoreMoref() " + datastoreMoref);
		VasaPublicAPI vpAPI = getVasaPublicApiClient();
		List<StorageCapabilityProfileV2> scpList = null;
		try {
			if (vpAPI == null) {
				_logger.info("RMIServiceImpl#getSCPListByDataStoreMoref() - vpAPI is NULL");
				throw new ApiException(NvpfApplicationErrorCodes.VpServerException.errorCodeLevel(),
						MessageFormat.format(
								"Error occurred while fetching scp list for datastore with vVol datastore moref: {0}.",
								datastoreMoref));
			}

			VCIdentifier vcId = new VCIdentifier();
			vcId.setVcenterName("");
			vcId.setVcGuid(vCenterInfo.getVcGuid());

			Container containerFromVvol = getContainerByDatastoreMoref(datastoreMoref, vpAPI, vcId);

			scpList = getSCPListForEditVVolDataStore(containerFromVvol, datastoreMoref, vpAPI);

		} catch (VPServerException e) {
			_logger.error(e.getLocalizedMessage());
			throw new ApiException(NvpfApplicationErrorCodes.GetScpListByDataStoreMorefError.errorCodeLevel(),
					e.getLocalizedMessage());
		} catch (Exception e) {
			_logger.error(e.getLocalizedMessage());
			throw new ApiException(e.getLocalizedMessage());
		}

		_logger.info("RMIServiceImpl#getSCPListByDataStoreMoref() executed successfully.");
		return scpList;
	}

    private List<StorageCapabilityProfileV2> getSCPListForEditVVolDataStore(Container containerFromVvol,
			String datastoreMoref, VasaPublicAPI vpAPI) throws VPServerException, ApiException {

		_logger.info("RMIServiceImpl#getSCPListForEditVVolDataStore() is called.");

		List<StorageCapabilityProfileV2> scpList = null;
		if (containerFromVvol != null) {
			// The service filters profiles using the name of the container's default profile
			// together with the container's flexvol names.
			DatastoreCapabilityProfile[] datastoreCapabilityProfile = vpAPI.getFilteredDCPForEditDatastore(
					this.credential,
					getProfileById(containerFromVvol.getDefaultDatastoreCapabilityProfileId()).getName(),
					getFlexVolNameArray(containerFromVvol));
			// A non-null container always yields a non-null list, which is empty when the service
			// returns no profiles.
			scpList = new ArrayList<StorageCapabilityProfileV2>();
			if (datastoreCapabilityProfile != null && datastoreCapabilityProfile.length > 0) {
				for (int i = 0; i < datastoreCapabilityProfile.length; i++) {
					StorageCapabilityProfileV2 mappedProfile = (StorageCapabilityProfileV2) new ScpToDatastoreProfileTransformerV2()
							.transform(datastoreCapabilityProfile[i]);
					// Both ids are null-checked, so a profile is marked default only when its id
					// equals the container's default profile id.
					if ((containerFromVvol.getDefaultDatastoreCapabilityProfileId() != null)
							&& (mappedProfile.getId() != null)) {
						if (containerFromVvol.getDefaultDatastoreCapabilityProfileId().equals(mappedProfile.getId())) {
							mappedProfile.setDefault(true);
						}
					}
					scpList.add(mappedProfile);
				}
			}
			_logger.info("RMIServiceImpl#getSCPListForEditVVolDataStore() scpList.size() " + scpList.size());
			_logger.info("RMIServiceImpl#getSCPListForEditVVolDataStore() executed successfully.");
			return scpList;
		}
		// This is reached only for a null container. The caller shown here always passes a
		// non-null one.
		throw new ApiException(NvpfApplicationErrorCodes.GetScpListByDataStoreMorefError.errorCodeLevel(),
				MessageFormat.format("No containers is associated with vVol datastore moref {0}.", datastoreMoref));
	}

    public FlexVolSCPV2[] getRemovableStorageByMoref(String datastoreMoref, String vcGuid) throws ApiException {
		_logger.info("RMIServiceImpl#getRemovableStorageByMoref() is called.");
		VasaPublicAPI vpAPI = getVasaPublicApiClient();

		try {
			if (vpAPI == null) {
				_logger.info("RMIServiceImpl#getRemovableStorageByMoref() - vpAPI is NULL");
				throw new ApiException(NvpfApplicationErrorCodes.VpServerException.errorCodeLevel(),
						MessageFormat.format(
								"Error occurred while fetching removable storage for datastore with vVol datastore moref: {0}.",
								datastoreMoref));
			}

			VCIdentifier vcId = new VCIdentifier();
			vcId.setVcenterName("");
			vcId.setVcGuid(vcGuid);

			com.soltevo.vasa.vvol.api0_4.beans.FlexVolSCP[] flexVolsFromService = vpAPI
					.getRemovableStorageByMoref(this.credential, datastoreMoref, vcId);

			// The result array is index-aligned with the service array, one mapped entry per
			// flexvol. A null service array causes a NullPointerException, which the generic catch
			// rewraps.
			FlexVolSCPV2[] flexVols = new FlexVolSCPV2[flexVolsFromService.length];
			for (int i = 0; i < flexVolsFromService.length; i++) {
				FlexVolSCPV2 createdVol = mapper.map(flexVolsFromService[i], FlexVolSCPV2.class);
				// Runs after the Dozer mapping so that it overrides the matching-SCP list the
				// mapper produced.
				populateMatchingScp(flexVolsFromService[i], createdVol);
				flexVols[i] = createdVol;
			}
			_logger.info("RMIServiceImpl#getRemovableStorageByMoref() executed successfully.");
			return flexVols;

		} catch (VPServerException e) {
			_logger.error(e.getLocalizedMessage());
			throw new ApiException(NvpfApplicationErrorCodes.GetRemovableStorageByDatastoreMorefError.errorCodeLevel(),
					e.getLocalizedMessage());
		} catch (Exception e) {
			_logger.error(e.getLocalizedMessage());
			throw new ApiException(e.getLocalizedMessage());
		}
	}

    public BackingStorageDetail[] getVvolBackingStorageDetail(String datastoreMoref, String vcGuid)
			throws ApiException {
		VasaPublicAPI vpAPI = getVasaPublicApiClient();

		try {
			if (vpAPI == null) {
				_logger.info("RMIServiceImpl#getVvolBackingStorageDetail() - vpAPI is NULL");
				throw new ApiException(NvpfApplicationErrorCodes.VpServerException.errorCodeLevel(),
						MessageFormat
								.format("Error occurred while fetching vVol Datastore Backing Storage detail for datastore with vVol datastore moref: {0}.",
										datastoreMoref));
			}

			VCIdentifier vcId = new VCIdentifier();
			vcId.setVcenterName("");
			vcId.setVcGuid(vcGuid);

			com.soltevo.vasa.vvol.api0_4.beans.BackingStorageDetail[] backingStorage = vpAPI
					.getBackingStorageDetailForVvolDatastore(this.credential, datastoreMoref, vcId);
			// The container is fetched once, after the backing storage. Its replication settings
			// are applied to every entry below, and a missing container aborts the whole call.
			Container containerFromVvol = getContainerByDatastoreMoref(datastoreMoref, vpAPI, vcId);
			BackingStorageDetail[] returnBackingDetails = new BackingStorageDetail[backingStorage.length];
			for (int i = 0; i < backingStorage.length; i++) {
				BackingStorageDetail backingStorageDetail = mapper.map(backingStorage[i], BackingStorageDetail.class);
				// The same object is stored in the array and later updated through both
				// references. Setting replication fields on backingStorageDetail therefore changes
				// the returned element.
				returnBackingDetails[i] = backingStorageDetail;

				_logger.info("RMIServiceImpl#getVvolBackingStorageDetail() adding matching SCP for FlexVolume = "
						+ backingStorage[i].getName());
				// Only the first matching SCP is kept. Any further matches for the flexvol are
				// ignored.
				if (backingStorage[i].getMatchingScpList() != null && backingStorage[i].getMatchingScpList().length > 0) {
					StorageCapabilityProfileV2 capabilityProfile = (StorageCapabilityProfileV2) new ScpToDatastoreProfileTransformerV2()
							.transform(backingStorage[i].getMatchingScpList()[0]);
					returnBackingDetails[i].setMatchingScp(capabilityProfile);
					_logger.error("RMIServiceImpl#getVvolBackingStorageDetail() matching SCP for FlexVolume = "
							+ backingStorage[i].getName() + " is " + returnBackingDetails[i].getMatchingScp().getName());
				} else {
					_logger.error("RMIServiceImpl#getVvolBackingStorageDetail() NO matching SCP for FlexVolume = "
							+ backingStorage[i].getName());
					// An empty-named profile marks an SCP mismatch, the same convention
					// populateMatchingScp uses. MatchingScp is therefore never null in the result.
					StorageCapabilityProfileV2 capabilityProfile = new StorageCapabilityProfileV2();
					capabilityProfile.setName("");
					returnBackingDetails[i].setMatchingScp(capabilityProfile);
					_logger.error("RMIServiceImpl#getVvolBackingStorageDetail() Added SCP MisMatch for FlexVolume = "
							+ backingStorage[i].getName() + returnBackingDetails[i].getMatchingScp().getName());
				}

				_logger.info("RMIServiceImpl#getVvolBackingStorageDetail() adding replication detail");
				// The replication schedule is copied only when a replication type is present. A
				// schedule without a type is dropped.
				if (!StringUtils.isEmpty(containerFromVvol.getReplicationType())) {
					backingStorageDetail.setReplicationType(containerFromVvol.getReplicationType());
					if (!StringUtils.isEmpty(containerFromVvol.getReplicationSchedule())) {
						backingStorageDetail.setReplicationSchedule(containerFromVvol.getReplicationSchedule());
					}
				}

			}
			_logger.info("RMIServiceImpl#getVvolBackingStorageDetail() executed successfully");
			return returnBackingDetails;
		} catch (VPServerException e) {
			_logger.error("VPServerException in RMIServiceImpl#getVvolBackingStorageDetail() " + e.getLocalizedMessage());
			// VP errors keep the service's own application error code. All other failures share
			// GetVvolBackingStorageDetailError.
			throw new ApiException(e.getAppErrorCode(), e.getLocalizedMessage());
		} catch (Exception e) {
			_logger.error("Exception in RMIServiceImpl#getVvolBackingStorageDetail() : " + e.getClass());
			e.printStackTrace();
			// This falls back to a fixed text when the exception has no message, for example a
			// NullPointerException, so the caller never sees an empty message.
			if (StringUtils.isEmpty(e.getMessage())) {
				throw new ApiException(NvpfApplicationErrorCodes.GetVvolBackingStorageDetailError.errorCodeLevel(),
						"Failed to get Backing storage details");
			} else {
				throw new ApiException(NvpfApplicationErrorCodes.GetVvolBackingStorageDetailError.errorCodeLevel(),
						e.getLocalizedMessage());
			}
		}
	}

    public StorageCapabilityProfileV2 createStorageCapabilityProfileV2(StorageCapabilityProfileV2 profile)
			throws ApiException {

		VasaPublicApiWrapper vasaPublicApiWrapper = null;
		try {
			vasaPublicApiWrapper = new VasaPublicApiWrapper();
			_logger.debug("RMIServiceImpl() - Going to call createStorageCapabilityProfileV2");
			// The V2 profile is converted to the VASA bean, created through the wrapper, and the
			// returned bean is converted back. The caller receives what the service stored, not
			// its own input.
			com.soltevo.vasa.vvol.api0_4.beans.DatastoreCapabilityProfile capabilityProfile = vasaPublicApiWrapper
					.createStorageCapabilityProfile((com.soltevo.vasa.vvol.api0_4.beans.DatastoreCapabilityProfile) new DatastoreProfileToSCPTransformerV2()
							.transform(profile));
			_logger.debug("RMIServiceImpl() - Done!");
			return (StorageCapabilityProfileV2) new ScpToDatastoreProfileTransformerV2().transform(capabilityProfile);
		} catch (VPServerException e) {
			e.printStackTrace();
			// Only VPServerException is translated. Any runtime failure in the transformers or the
			// wrapper propagates unchanged.
			throw new ApiException(e.getAppErrorCode(), e.getMessage());
		}
	}

    @Override
	public StorageCapabilityProfileV2 updateDatastoreCapabilityProfileV2(StorageCapabilityProfileV2 newProfile) throws ApiException {
		_logger.info("RMIServiceImpl#updateDatastoreCapabilityProfile(" + newProfile.getName() + ") - called");
		try {
			VasaPublicAPI vpAPI = getVasaPublicApiClient();
			if (vpAPI == null) {
				_logger.debug("RMIServiceImpl#updateDatastoreCapabilityProfile(" + newProfile.getName()
						+ ") - vpAPI NULL, returning NULL!");
				throw new ApiException(NvpfApplicationErrorCodes.VpServerException.errorCodeLevel(),
						"VP is not accessible. Verify vp server is enabled and running.");
			}

			// The current profile is fetched first because both update calls take the old and new
			// versions together. This read must happen before either update is sent.
			DatastoreCapabilityProfile oldScp = vpAPI.getProfileById(credential, newProfile.getId());
			new VasaPublicApiWrapper();
			DatastoreCapabilityProfile capabilityProfile = (DatastoreCapabilityProfile) new DatastoreProfileToSCPTransformerV2()
					.transform(newProfile);
			// Based on what is changed, hit the vpserver API's
			if (newProfile.getCapabilities() != null) {
				// The contents and the header are separate calls. A request that sets both makes
				// two calls, and the first is not rolled back if the second throws.
				vpAPI.profileUpdateContents(credential, oldScp, capabilityProfile);
			}
			// A null description leaves the header untouched, so header fields are only pushed
			// when the caller supplies a description. The same null-means-unchanged rule applies
			// to capabilities above.
			if (newProfile.getDescription() != null) {
				vpAPI.profileUpdateHeaderFields(credential, oldScp, capabilityProfile);
			}
			// The return value is re-read from the VP server instead of being built from the
			// request. The caller therefore gets what the server actually stored after both
			// updates.
			StorageCapabilityProfileV2 profileByIdV2 = getProfileByIdV2(newProfile.getId());

			return profileByIdV2;
		} catch (VPServerException e) {
			e.printStackTrace();
			throw new ApiException(e.getAppErrorCode(), e.getMessage());
		}
	}

    @Override
	public StorageCapabilityProfileV2 cloneStorageCapabilityProfileV2(StorageCapabilityProfileV2 profileToClone)
			throws ApiException {
		try {
			VasaPublicAPI vpAPI = getVasaPublicApiClient();
			if (vpAPI == null) {
				_logger.debug("RMIServiceImpl#cloneStorageCapabilityProfile - vpAPI NULL, returning NULL!");
				throw new ApiException(NvpfApplicationErrorCodes.VpServerException.errorCodeLevel(),
						"VP is not accessible. Verify vp server is enabled and running.");
			}
			new VasaPublicApiWrapper();
			DatastoreCapabilityProfile capabilityProfile = (DatastoreCapabilityProfile) new DatastoreProfileToSCPTransformerV2()
					.transform(profileToClone);
			return (StorageCapabilityProfileV2) new ScpToDatastoreProfileTransformerV2()
					.transform(vpAPI.profileCreate(credential, capabilityProfile));
		} catch (VPServerException e) {
			e.printStackTrace();
			throw new ApiException(e.getAppErrorCode(), e.getMessage());
		}
	}

    @Override
	public StorageCapabilityProfileV2 getProfileByIdV2(Long profileId) throws ApiException {
		_logger.debug("RMIServiceImpl#getProfileById(" + profileId + ") - called");
		if (Objects.isNull(profileId)) {
			return null;
		}
		// A missing profile returns an empty profile object, not null. Null is returned only for a
		// null id or when no client is available.
		StorageCapabilityProfileV2 mappedProfile = new StorageCapabilityProfileV2();
		try {
			VasaPublicAPI vpAPI = getVasaPublicApiClient();
			if (vpAPI == null) {
				_logger.debug("RMIServiceImpl#getProfileById - vpAPI is NULL");
				return null;
			}
			DatastoreCapabilityProfile scpObj = vpAPI.getProfileById(credential, profileId);
			if (scpObj != null) {
				mappedProfile = (StorageCapabilityProfileV2) new ScpToDatastoreProfileTransformerV2()
						.transform(scpObj);
			}
		} catch (VPServerException e) {
			throw new ApiException(e.getAppErrorCode(), e.getMessage());
		} catch (Exception ex) {
			// Transport failures are recognised only by the message text "Could not send Message".
			// They are reported as VP-unreachable, and every other unexpected exception is wrapped
			// as a generic API error.
			if (ex.getLocalizedMessage() != null && ex.getLocalizedMessage().contains("Could not send Message")) {
				_logger.error(
						"Unable to establish session with VP server. Make sure VP service is up and running and try again.");
				throw new ApiException(NvpfApplicationErrorCodes.VpServerException.errorCodeLevel(),
						"Unable to establish session with VP server. Make sure VP service is up and running and try again.");
			} else {
				_logger.error(
						"Error occurred while retrieving the provisionable targets list the datastore. Please see vpserver logs for more details");
				throw new ApiException(NvpfApplicationErrorCodes.VSCApiException.errorCodeLevel(),
						ex.getLocalizedMessage());
			}
		}
		return mappedProfile;
	}

    @Override
	public StorageCapabilityProfileV2 getProfileByNameV2(String profileName) throws ApiException {
		_logger.debug("RMIServiceImpl#getProfileByName(" + profileName + ") - called");
		if (StringUtils.isEmpty(profileName)) {
			return null;
		}
		// Same rule as lookup by id: an unknown name yields an empty profile. Null is returned
		// only for a null or empty name or when no client is available.
		StorageCapabilityProfileV2 mappedProfile = new StorageCapabilityProfileV2();
		try {
			VasaPublicAPI vpAPI = getVasaPublicApiClient();
			if (vpAPI == null) {
				_logger.debug("RMIServiceImpl#getProfileByName - vpAPI is NULL");
				return null;
			}
			DatastoreCapabilityProfile scpObj = vpAPI.getProfileByName(credential, profileName);
			if (scpObj != null) {
				mappedProfile = (StorageCapabilityProfileV2) new ScpToDatastoreProfileTransformerV2()
						.transform(scpObj);
			}
		} catch (VPServerException e) {
			throw new ApiException(e.getAppErrorCode(), e.getMessage());
		}
		return mappedProfile;
	}

    @Override
	public Boolean checkDatastoreMorefExists(String datastoreMoref, String moref, NvpfVSphereSession session)
			throws ApiException {
		// The session is modified in place, so the caller's session object keeps this moref after
		// the call returns.
		session.setMoref(moref);
		return serverServiceAdapter.checkDatastoreMorefExists(datastoreMoref, populateSession(session));
	}

    @Override
	public DatastoreCategory getDatastoreType(String datastoreMoref, NvpfVSphereSession session) throws ApiException {
		return serverServiceAdapter.getDatastoreType(datastoreMoref, populateSession(session));
	}

	/**
	 * Throws on the first failing argument, so the caller cannot tell which argument was invalid.
	 * Calling this with no strings checks only the object.
	 */
	private void checkParmatersForNullOrEmpty(Object object, String... args) throws ApiException {
		if (Objects.isNull(object)) {
			_logger.error("Invalid method arguments. Cannot be null");
			throw new ApiException(NvpfApplicationErrorCodes.VpServerException.errorCodeLevel(),
					"Invalid request arguments");
		}
		for (String arg : args) {
			if (org.springframework.util.StringUtils.isEmpty(arg)) {
				_logger.error("Invalid method arguments. Cannot be null or blank ");
				throw new ApiException(NvpfApplicationErrorCodes.VpServerException.errorCodeLevel(),
						"Invalid request arguments");
			}
		}
	}

    @Override
	public List<FlexVolSCP> createFlexVolForStorageContainerV2(String vServerName, String clusterIp, String targetMoref,
			List<TargetVolumeV2> targetVolumes, String protocol, VCenterInfo vcIdentifier) throws ApiException {
		_logger.info("createVvolDs: create flexvols started from kamino");

		VasaPublicAPI vpAPI = getVasaPublicApiClient();
		if (vpAPI == null) {
			_logger.error("createVvolDs: vpAPI is NULL");
			throw new ApiException(NvpfApplicationErrorCodes.VpServerException.errorCodeLevel(),
					"Unable to establish session with VP server. Make sure VP service is up and running and try again.");
		}
		// An empty or null volume list is rejected before any mapping or remote call takes place.
		if (CollectionUtils.isEmpty(targetVolumes)) {
			_logger.error("createVvolDs:No flexvol to create");
			String msg = MessageFormat.format("No Flexvol(s) found in request.", "");
			throw new ApiException(NvpfApplicationErrorCodes.InvalidRequestException.errorCodeLevel(), msg);
		}
		// checking nullity of request parameters
		checkParmatersForNullOrEmpty(vcIdentifier, clusterIp, vServerName, targetMoref);
		ProvisioningTargetVolumeV2 mappedTargetVol = null;
		List<ProvisioningTargetVolumeV2> targetVolBean4 = new ArrayList<>();
		List<com.soltevo.vasa.vvol.api0_4.beans.FlexVolSCP> flexvols = null;
		FlexVolSCP createdVol = null;
		List<FlexVolSCP> volSCPsToReturn = new ArrayList<>();
		try {
			VCIdentifier vcId = mapper.map(vcIdentifier, VCIdentifier.class);
			for (TargetVolumeV2 targetVolume : targetVolumes) {
				mappedTargetVol = mapper.map(targetVolume, ProvisioningTargetVolumeV2.class);
				// set profile name to targetVolume
				StorageCapabilityProfile scp = getProfileById(targetVolume.getProfileId());
				mappedTargetVol.setProfileName(scp.getName());
				AutoGrow mappedAutoGrow = new AutoGrow();
				if (targetVolume.getAutogrow() != null) {
					mappedAutoGrow = mapper.map(targetVolume.getAutogrow(), AutoGrow.class);
					// Autogrow is enabled only when a non-blank mode is given. An autogrow block
					// whose mode is null or blank is still mapped, but it is sent as disabled.
					mappedAutoGrow.setEnabled(
							org.apache.commons.lang.StringUtils.isNotBlank(targetVolume.getAutogrow().getMode() != null
									? targetVolume.getAutogrow().getMode() : null));
				} else {
					// When no autogrow block is supplied, autogrow is sent explicitly disabled.
					mappedAutoGrow.setEnabled(Boolean.FALSE);
				}
				mappedTargetVol.setAutoGrow(mappedAutoGrow);
				targetVolBean4.add(mappedTargetVol);
			}
			_logger.info("createVvolDs: flexvol creation started from VP");
			// All mapped volumes are sent in a single call. If that call fails, nothing from this
			// request is returned.
			flexvols = vpAPI.createFlexVolsForStorageContainerWithTask(credential, vServerName, clusterIp, targetMoref,
					protocol, targetVolBean4, vcId);
			_logger.info("createVvolDs: flexvol creation finished from VP");
			for (com.soltevo.vasa.vvol.api0_4.beans.FlexVolSCP toConvertFlexvol : flexvols) {
				createdVol = mapper.map(toConvertFlexvol, FlexVolSCP.class);
				volSCPsToReturn.add(createdVol);
			}
			_logger.info("createVvolDs: create flexvols finished from kamino");
			return volSCPsToReturn;
		} catch (VPServerException e) {
			_logger.error("VPServerException while creating Flexvols ", e);
			throw new ApiException(e.getAppErrorCode(), e.getLocalizedMessage());
		} catch (Exception e) {
			_logger.error("Generic exception raised while creating Flexvols ", e);
			throw new ApiException(NvpfApplicationErrorCodes.FlexVolServerError.errorCodeLevel(),
					e.getLocalizedMessage());
		}
	}

    @Override
	public List<com.soltevo.nvpf.api.model.host.EsxHost> getVvolDsHosts(String destinationMoref, String vcGuid,
			String protocol) throws ApiException {
		_logger.info("getVvolDsHosts reached");
		List<com.soltevo.nvpf.api.model.host.EsxHost> esxHostsList = null;
		VasaPublicAPI vpAPI = getVasaPublicApiClient();
		if (vpAPI == null) {
			_logger.error("Kamino - RMIServiceImpl#getVvolDsHosts - vpAPI is NULL");
			throw new ApiException(NvpfApplicationErrorCodes.VPNotEnabled.errorCodeLevel(),
					"Unable to establish session with VP server. Make sure VP service is up and running and try again.");
		}
		try {
			_logger.info("getVvolDsHosts execution started");
			VCIdentifier vcId = new VCIdentifier();
			vcId.setVcenterName("");
			vcId.setVcGuid(vcGuid);
			_logger.debug("Vvol Datastore Hosts discovery started");

			List<EsxHost> esxHostsVPList = vpAPI.getHostsList(credential, destinationMoref, vcId, protocol);
			// An empty or null host list from the server leaves the result null rather than an
			// empty list.
			if (CollectionUtils.isNotEmpty(esxHostsVPList)) {
				esxHostsList = new ArrayList<>(esxHostsVPList.size());
				for (EsxHost host : esxHostsVPList) {
					com.soltevo.nvpf.api.model.host.EsxHost mappedHost = mapper.map(host,
							com.soltevo.nvpf.api.model.host.EsxHost.class);
					String moref = mappedHost.getMoref();
					if (moref != null && moref.contains(":")) {
						// Keeps only the text after the first colon, so a prefixed value like
						// "host:host-12" becomes "host-12". A moref with no colon, or a null
						// moref, is passed through unchanged.
						moref = moref.substring(moref.indexOf(":") + 1, moref.length());
					}
					mappedHost.setMoref(moref);
					esxHostsList.add(mappedHost);
				}
			}
		} catch (VPServerException e) {
			_logger.error("Exception occurred while discovering hosts " + e.getLocalizedMessage());
			// The VP server reports a bad moref only through its message text. The check matches
			// on the method name inside that text and turns it into an invalid-format error, so
			// changing the server message breaks this mapping.
			if (e.getLocalizedMessage().contains("ApiImpl#getHostsByMoref")) {
				throw new ApiException(NvpfApplicationErrorCodes.InvalidDestinationMorefFormat.errorCodeLevel(),
						"Destination moref format is invalid.");
			}
			throw new ApiException(e.getAppErrorCode(), e.getLocalizedMessage());
		}
		return esxHostsList;
	}

    @Override
	public Datastore getDestroyDatastoreInfo(String moref, NvpfVSphereSession session, String controllerId)
			throws ApiException {
		_logger.debug("getDestroyDatastoreInfo: Entered");
		Datastore datstore = null;
		try {
			// As above, the caller's session object is left carrying this moref.
			session.setMoref(moref);
			datstore = serverServiceAdapter.getDestroyDatastoreInfo(populateSession(session), controllerId);
		} catch (ApiException e) {
			_logger.error("Exception while creating Flexvols ", e);
			throw new ApiException(NvpfApplicationErrorCodes.DatastoreDestroyInfoError.errorCodeLevel(),
					e.getLocalizedMessage());
		}
		_logger.debug("getDestroyDatastoreInfo: Exit");
		return datstore;
	}

    @Override
	public List<DiscoveryStatus> complianceCheck(VCenterInfo vcIdentifier) throws ApiException {
		VasaPublicAPI vpAPI = getVasaPublicApiClient();

		if (vpAPI == null) {
			String message = MessageFormat.format("Error while doing compliance check", "");
			_logger.error("Kamino - RMIServiceImpl#COMPLIANCE_CHECK_DISCOVERY_ERROR - vpAPI is NULL");
			throw new ApiException(NvpfApplicationErrorCodes.VPNotEnabled.errorCodeLevel(), message);
		}

		try {
			VCIdentifier vcenterId = new VCIdentifier();
			vcenterId.setVcenterName(vcIdentifier.getVcenterName());
			vcenterId.setVcGuid(vcIdentifier.getVcGuid());
			_logger.debug("COMPLIANCE_CHECK_DISCOVERY started");
			// Cluster rediscovery on the VP server
			List<DiscoveryReport> clusterRediscovry = vpAPI.clusterRediscover(credential, null, null);
			List<DiscoveryStatus> retDiscoveryBeanList = new ArrayList<>();

			if (CollectionUtils.isNotEmpty(clusterRediscovry)) {
				for (DiscoveryReport report : clusterRediscovry) {
					retDiscoveryBeanList.add(
							(DiscoveryStatus) new DiscoveryReportBeanTransformerV2().transform(report));
				}
			}
			// VSC rediscovery for the given vCenter
			List<DiscoveryStatus> vscDiscovery = vpAPI.requestVscRediscovery(credential, vcenterId);
			// The result holds the vCenter rediscovery entries first, followed by the cluster
			// entries. The list returned by the VP call is added to in place.
			vscDiscovery.addAll(retDiscoveryBeanList);

			_logger.debug("COMPLIANCE_CHECK_DISCOVERY succefully");
			return vscDiscovery;
		} catch (VPServerException e) {
			_logger.error("Exception occurred while complianceCheck" + e.getLocalizedMessage());
			throw new ApiException(e.getAppErrorCode(), e.getLocalizedMessage());
		}
	}

    @Override
	public void associateMatchingSCPToDatastore(String datastoreMoref, String matchingSCP) throws ApiException {
		VasaPublicAPI vpAPI = getVasaPublicApiClient();

		if (vpAPI == null) {
			String message = MessageFormat.format("Error while associate scp to Datastore", "");
			_logger.error("Kamino - RMIServiceImpl#associateMatchingSCPToDatastore - vpAPI is NULL");
			throw new ApiException(NvpfApplicationErrorCodes.VPNotEnabled.errorCodeLevel(), message);
		}
		StorageLocation sl = new StorageLocation();
		sl.setDatastoreMoref(datastoreMoref);
		try {
			DatastoreCapabilityProfile profile = new DatastoreCapabilityProfile();
			profile.setName(matchingSCP);
			// Only the profile name is filled in, so the server must resolve the profile by its
			// name.
			vpAPI.profileSet(credential, sl, profile, false);
			_logger.debug("The VP backend associated the matching SCP " + matchingSCP
					+ "to the selected datastore");
		} catch (VPServerException e) {
			_logger.error("Exception occurred while associateMatchingSCPToDatastore" + e.getLocalizedMessage());
			throw new ApiException(e.getAppErrorCode(), e.getLocalizedMessage());
		}

	}

    @Override
	public List<StorageLocationStorageProfileV2> autoGenerateProfile(String datastoreMoref)
			throws ApiException {
		
		String message = "";
		
		_logger.debug("RMIServiceImpl autoGenerateProfile started with datastoreMoref " + datastoreMoref);
		
		List<StorageLocationStorageProfileV2> storageLocationStorageProfileListV2 = new ArrayList<StorageLocationStorageProfileV2>();
		try{
			VasaPublicAPI vpAPI = getVasaPublicApiClient();
			
			message = MessageFormat.format("Error while auto generating SCP for datastore", "");
			if(vpAPI == null) {
				_logger.error("Kamino - RMIServiceImpl#globalAutoGenerateProfile - vpAPI is NULL");
				throw new ApiException(NvpfApplicationErrorCodes.VPNotEnabled.errorCodeLevel(), message);
			}	
			
			List<StorageLocationStorageProfile> storageLocationStorageProfileList = new ArrayList<StorageLocationStorageProfile>();
			StorageLocation storageLocation = new StorageLocation();
			
			if(!org.apache.commons.lang.StringUtils.isBlank(datastoreMoref)){
				storageLocation.setDatastoreMoref(datastoreMoref);
			}
			// A blank or null moref leaves the storage location without a datastore moref, so the
			// request is sent with an empty StorageLocation rather than rejected here.
			storageLocationStorageProfileList = vpAPI.profileReverseEngineerV2(credential, 
					storageLocation, null, true, true, true, true, null);
			
			// A null or empty result is treated as an error, so callers never receive an empty
			// list from this method.
			if(!CollectionUtils.isNotEmpty(storageLocationStorageProfileList)){
				_logger.error("There is no datastore to generate valid StorageProfile");
				// This exception is not caught below because only VPServerException is handled, so
				// it reaches the caller with no error code.
				throw new ApiException("No Datastore found to generate valid StorageProfile");
			}
			
			_logger.info("The VP backend auto-generated : " + storageLocationStorageProfileList.size() + "profiles" );
			
			for(StorageLocationStorageProfile profile : storageLocationStorageProfileList){
				// Defaults stay in place when the backend entry lacks a capability profile or
				// storage location, so each output entry always has non-null parts.
				StorageCapabilityProfileV2 mappedProfile = new StorageCapabilityProfileV2();
				com.soltevo.nvpf.api.model.storagemapping.StorageLocation storageLocationV2 = 
						new com.soltevo.nvpf.api.model.storagemapping.StorageLocation();
				StorageLocationStorageProfileV2 profileV2 = new StorageLocationStorageProfileV2();
				
				// Map provisioning capability profile  
				if(profile.getCapabilityProfile()!=null)
				{
					// The transformer returns a general type, so the cast ties this method to the
					// transformer producing StorageCapabilityProfileV2.
					mappedProfile = (StorageCapabilityProfileV2)new ScpToDatastoreProfileTransformerV2().transform(profile.getCapabilityProfile());
				}
				profileV2.setCapabilityProfile(mappedProfile);
				
				// Map the storage location
				if(profile.getStorageLocation()!=null){
					storageLocationV2 = (com.soltevo.nvpf.api.model.storagemapping.StorageLocation) mapper.map(profile.getStorageLocation(), 
							com.soltevo.nvpf.api.model.storagemapping.StorageLocation.class);
				}
				profileV2.setStorageLocation(storageLocationV2);
				
				storageLocationStorageProfileListV2.add(profileV2);
				
			}
		}catch (VPServerException e) {
			_logger.error("Exception occurred while auto generation profile " + e.getLocalizedMessage());
			// The backend's application error code is carried over so callers can tell the failure
			// kinds apart.
			throw new ApiException(e.getAppErrorCode(), e.getLocalizedMessage());
		}
		
		return storageLocationStorageProfileListV2;
	}
	
	/**
	 * Fetches the cluster admin of the given controller from the VP server.
	 */
	@Override
	public com.soltevo.nvpf.api.modelv2.datastore.ClusterAdmin getClusterAdmin(
			VCenterInfo vcIdentifier, String controllerIP) throws ApiException {	

		_logger.info("RMIServiceImpl#getClusterAdmin() is called.");
		// The client is obtained outside the try block, so a failure while getting it is not
		// wrapped by the handlers below.
		VasaPublicAPI vpAPI = getVasaPublicApiClient();
		com.soltevo.nvpf.api.modelv2.datastore.ClusterAdmin retClusterAdmin = null;
		try {
			if (vpAPI == null) {
				_logger.error("Kamino - RMIServiceImpl#getClusterAdmin() - vpAPI is NULL");
				String message = MessageFormat.format(
						"Error occurred while fetching cluster admin.", "");
				throw new ApiException(
						NvpfApplicationErrorCodes.GetClusterAdminError
								.errorCodeLevel(), message);
			}
			ClusterAdmin clusterAdmin = vpAPI.getClusterAdmin(credential, controllerIP);
			retClusterAdmin = (com.soltevo.nvpf.api.modelv2.datastore.ClusterAdmin) mapper.map(clusterAdmin, com.soltevo.nvpf.api.modelv2.datastore.ClusterAdmin.class);
			_logger.info("RMIServiceImpl#getClusterAdmin() is executed succssfully.");
			return retClusterAdmin;
		} catch (VPServerException e) {
			_logger.error("Kamino - RMIServiceImpl#getClusterAdmin() VPServerException " + e.getLocalizedMessage());
			throw new ApiException(e.getAppErrorCode(), e.getLocalizedMessage());
		}  catch (Exception e) {
			_logger.error("Kamino - RMIServiceImpl#getClusterAdmin() Exception " + e.getLocalizedMessage());
			if(e instanceof ApiException){
				ApiException apiException = (ApiException)e;
				throw new ApiException(apiException.getErrorCode(), apiException.getLocalizedMessage());
			}else{
				throw new ApiException(e.getLocalizedMessage());
			}
		}
	}
	
	/*
	 * Fetches all clusters from the VP server and maps them to controllers with their IP address and version.
	 */
	@Override
	public List<Controller> getAllClusterAdminDetails(NvpfVSphereSession session)
			throws ApiException {
		_logger.info("RMIServiceImpl.getAllClusterAdminDetails() : starts.");
		VasaPublicAPI vpAPI = getVasaPublicApiClient();
		List<ClusterAdmin> allClusterAdminDetails;
		List<Controller> allClusterAdminResults = new ArrayList<Controller>();
		try {
			if (vpAPI == null) {
				_logger.error("Kamino - RMIServiceImpl#getAllClusterAdminDetails() - vpAPI is NULL");
				String message = MessageFormat.format("Error occurred while fetching cluster admin.", "");
				throw new ApiException(
						NvpfApplicationErrorCodes.GetClusterAdminError
								.errorCodeLevel(), message);
			}
			// The first two filter arguments are null, so no cluster filter is applied.
			allClusterAdminDetails = vpAPI.clusterList(credential, null, null, true);
			_logger.debug("RMIServiceImpl.getAllClusterAdminDetails : cluster as fetched from VPAPI ");
			
			if(allClusterAdminDetails != null){
				for(ClusterAdmin c : allClusterAdminDetails){
					_logger.debug("cluster as fetched from VPAPI ");
					Controller clusterAdmin = (Controller) mapper.map(c, Controller.class);
					clusterAdmin.setIpAddress(c.getControllerIp());
					clusterAdmin.setUpdating(true);
					// The version is built up one part at a time. For generation 9, major 8 and
					// minor 1 it becomes "9.8.1". With an empty major it stays "9" even if a minor
					// is present, because the minor is only checked inside the major branch.
					clusterAdmin.setVersion(c.getVersionGeneration());
					if(!org.springframework.util.StringUtils.isEmpty(c.getVersionMajor())){
						clusterAdmin.setVersion(c.getVersionGeneration() + "." + c.getVersionMajor());
						
						if(!org.springframework.util.StringUtils.isEmpty(c.getVersionMinor())){
							clusterAdmin.setVersion(c.getVersionGeneration() + "." + c.getVersionMajor()
									+ "." + c.getVersionMinor());
						}
					}
					
					_logger.debug("cluster mapped for version clusterAdmin.getVersion  " + clusterAdmin.getVersion());
					allClusterAdminResults.add(clusterAdmin);
				}
				
			}
			_logger.info("RMIServiceImpl#getAllClusterAdminDetails() is executed succssfully.");
			return allClusterAdminResults; 
		} catch (VPServerException e) {
			_logger.error("Kamino - RMIServiceImpl#getAllClusterAdminDetails() VPServerException " + e.getLocalizedMessage(), e);
			throw new ApiException(e.getAppErrorCode(), e.getLocalizedMessage());
		}  catch (ApiException e) {
			_logger.error("Kamino - RMIServiceImpl#getAllClusterAdminDetails() Exception " + e.getLocalizedMessage(),  e);
			ApiException apiException = (ApiException)e;
			throw new ApiException(apiException.getErrorCode(), apiException.getLocalizedMessage());
		}
	}
	
	/**
	 * Converts the backend VM performance bean to the API model. Only the ascending list of each
	 * metric category is copied, so each resulting order object carries just that ordering. The
	 * input and each category object must be non-null, and each asc list must be non-null, or the
	 * loops throw NullPointerException.
	 */
	private VMsPerfMetricsDetailsV2 vmPerfMatricsDetailsBean04ToApiModel(com.soltevo.vasa.vvol.api0_4.beans.VMsPerfMetricsDetailsV2 vMsPerfMetricsDetailsBean04){
		VMsPerfMetricsDetailsV2 mainToReturnV2 = new VMsPerfMetricsDetailsV2();
		VMPerfMetricsOrderObjV2 orderV2Commited = new VMPerfMetricsOrderObjV2();
		VMPerfMetricsOrderObjV2 orderV2Iops = new VMPerfMetricsOrderObjV2();
		VMPerfMetricsOrderObjV2 orderV2Latency = new VMPerfMetricsOrderObjV2();
		VMPerfMetricsOrderObjV2 orderV2ThroughPut = new VMPerfMetricsOrderObjV2();
		VMPerfMetricsOrderObjV2 orderV2Uptime = new VMPerfMetricsOrderObjV2();
		VMPerfMetricsOrderObjV2 orderV2Logical = new VMPerfMetricsOrderObjV2();
		
		
		// The total VM count and the next refresh time are copied as is and are not derived from
		// the list sizes.
		long bean4VmCount = vMsPerfMetricsDetailsBean04.vmsTotalCount;
		com.soltevo.vasa.vvol.api0_4.beans.VMPerfMetricsOrderObjV2 bean4Commited = vMsPerfMetricsDetailsBean04.committedCapacityMetrics;
		com.soltevo.vasa.vvol.api0_4.beans.VMPerfMetricsOrderObjV2 bean4Iops = vMsPerfMetricsDetailsBean04.iopsMetrics;
		com.soltevo.vasa.vvol.api0_4.beans.VMPerfMetricsOrderObjV2 bean4Latency = vMsPerfMetricsDetailsBean04.latencyMetrics;
		com.soltevo.vasa.vvol.api0_4.beans.VMPerfMetricsOrderObjV2 bean4ThoughPut = vMsPerfMetricsDetailsBean04.throughputMetrics;
		com.soltevo.vasa.vvol.api0_4.beans.VMPerfMetricsOrderObjV2 bean4Uptime = vMsPerfMetricsDetailsBean04.uptimeMetrics;
		com.soltevo.vasa.vvol.api0_4.beans.VMPerfMetricsOrderObjV2 bean4Logical = vMsPerfMetricsDetailsBean04.logicalSpaceMetrics;
		
	
		List<VMPerformanceMetricsObjV2> committedAscBean = bean4Commited.asc;
		List<VMPerformanceMetricsObjV2> iopsAscBean = bean4Iops.asc;
		List<VMPerformanceMetricsObjV2> latencyAscBean = bean4Latency.asc;
		List<VMPerformanceMetricsObjV2> throughputAscBean = bean4ThoughPut.asc;
		List<VMPerformanceMetricsObjV2> upTimeAscBean = bean4Uptime.asc;
		List<VMPerformanceMetricsObjV2> logicalAscBean = bean4Logical.asc;
		
		
		List<com.soltevo.nvpf.api.modelv2.perf.dashboard.VMPerformanceMetricsObjV2> listPerfObjCommited = new ArrayList<com.soltevo.nvpf.api.modelv2.perf.dashboard.VMPerformanceMetricsObjV2>();
		List<com.soltevo.nvpf.api.modelv2.perf.dashboard.VMPerformanceMetricsObjV2> listPerfObjIops = new ArrayList<com.soltevo.nvpf.api.modelv2.perf.dashboard.VMPerformanceMetricsObjV2>();
		List<com.soltevo.nvpf.api.modelv2.perf.dashboard.VMPerformanceMetricsObjV2> listPerfObjLatency = new ArrayList<com.soltevo.nvpf.api.modelv2.perf.dashboard.VMPerformanceMetricsObjV2>();
		List<com.soltevo.nvpf.api.modelv2.perf.dashboard.VMPerformanceMetricsObjV2> listPerfObjThruput = new ArrayList<com.soltevo.nvpf.api.modelv2.perf.dashboard.VMPerformanceMetricsObjV2>();
		List<com.soltevo.nvpf.api.modelv2.perf.dashboard.VMPerformanceMetricsObjV2> listPerfObjUptime = new ArrayList<com.soltevo.nvpf.api.modelv2.perf.dashboard.VMPerformanceMetricsObjV2>();
		List<com.soltevo.nvpf.api.modelv2.perf.dashboard.VMPerformanceMetricsObjV2> listPerfObjLogical = new ArrayList<com.soltevo.nvpf.api.modelv2.perf.dashboard.VMPerformanceMetricsObjV2>();
		
		
		// The six loops below are the same except for the category. The mapping keeps the
		// backend's order within each list.
		for(VMPerformanceMetricsObjV2 beanM4 :committedAscBean){
			_logger.info("Actula data:::::::::::::::committedAscBean:::::::::" +beanM4.toString());
			listPerfObjCommited.add(mapper.map(beanM4, com.soltevo.nvpf.api.modelv2.perf.dashboard.VMPerformanceMetricsObjV2.class));
		}
		
		for(VMPerformanceMetricsObjV2 beanM4 :iopsAscBean){
			_logger.info("Actula data::::::::::::iopsAscBean::::::::::::" +beanM4.toString());
			listPerfObjIops.add(mapper.map(beanM4, com.soltevo.nvpf.api.modelv2.perf.dashboard.VMPerformanceMetricsObjV2.class));
		}
		for(VMPerformanceMetricsObjV2 beanM4 :latencyAscBean){
			_logger.info("Actula data:::::::::::::latencyAscBean:::::::::::" +beanM4.toString());
			listPerfObjLatency.add(mapper.map(beanM4, com.soltevo.nvpf.api.modelv2.perf.dashboard.VMPerformanceMetricsObjV2.class));
		}
		
		for(VMPerformanceMetricsObjV2 beanM4 :throughputAscBean){
			_logger.info("Actula data::::::::::::::throughputAscBean::::::::::" +beanM4.toString());
			listPerfObjThruput.add(mapper.map(beanM4, com.soltevo.nvpf.api.modelv2.perf.dashboard.VMPerformanceMetricsObjV2.class));
		}
		
		
		for(VMPerformanceMetricsObjV2 beanM4 :upTimeAscBean){
			_logger.info("Actula data::::::::::::::upTimeAscBean::::::::::" +beanM4.toString());
			listPerfObjUptime.add(mapper.map(beanM4, com.soltevo.nvpf.api.modelv2.perf.dashboard.VMPerformanceMetricsObjV2.class));
		}
		
		for(VMPerformanceMetricsObjV2 beanM4 :logicalAscBean){
			_logger.info("Actula data::::::::::logicalAscBean::::::::::::::" +beanM4.toString());
			listPerfObjLogical.add(mapper.map(beanM4, com.soltevo.nvpf.api.modelv2.perf.dashboard.VMPerformanceMetricsObjV2.class));
		}
		
		orderV2Commited.vmPerformanceMetricsList=listPerfObjCommited;
		orderV2Iops.vmPerformanceMetricsList=listPerfObjIops;
		orderV2Latency.vmPerformanceMetricsList=listPerfObjLatency;
		orderV2ThroughPut.vmPerformanceMetricsList=listPerfObjThruput;
		orderV2Uptime.vmPerformanceMetricsList=listPerfObjUptime;
		orderV2Logical.vmPerformanceMetricsList=listPerfObjLogical;
		
		mainToReturnV2.setCommittedCapacityMetrics(orderV2Commited);
		mainToReturnV2.setNextRefreshTime(vMsPerfMetricsDetailsBean04.getNextRefreshTime());
		mainToReturnV2.setIopsMetrics(orderV2Iops);
		mainToReturnV2.setLatencyMetrics(orderV2Latency);
		mainToReturnV2.setLogicalSpaceMetrics(orderV2Logical);
		mainToReturnV2.setThroughputMetrics(orderV2ThroughPut);
		mainToReturnV2.setUptimeMetrics(orderV2Uptime);
		mainToReturnV2.setVmsTotalCount(bean4VmCount);
		
		return mainToReturnV2;
	}

    @Override
	public VMsPerfMetricsDetailsV2 getVvolVMsReportMetrics(
			VCenterInfo vCenterInfo, boolean live) throws ApiException {
		_logger.info("Getting VVOL VM(s) report");
		VMsPerfMetricsDetailsV2 mainToReturnV2 = null;
		try{
			VasaPublicAPI vpAPI = getVasaPublicApiClient();
			if(vpAPI == null) {
				String message = MessageFormat.format("Unable to establish session with VP server. Make sure VP service is up and running and try again.", "");
				_logger.error("Kamino - RMIServiceImpl- vpAPI is NULL");
				throw new ApiException(NvpfApplicationErrorCodes.VPNotEnabled.errorCodeLevel(), message);
			}
			
			//convert VCenterInfo to  VCIdentifier
			VCIdentifier vcenterId =new VCIdentifier();
			vcenterId.setVcenterName(vCenterInfo.getVcenterName());
			vcenterId.setVcGuid(vCenterInfo.getVcGuid());
			
			_logger.info("Calling Vp API service");
			com.soltevo.vasa.vvol.api0_4.beans.VMsPerfMetricsDetailsV2 vMsPerfMetricsDetailsBean04 = vpAPI.getVMsPerfMetricsDetailsV2(credential, vcenterId,live);
			
			
			// The result must be non-null here, because toString is called before the conversion.
			_logger.info("data from Public service-----------" + vMsPerfMetricsDetailsBean04.toString());
			
			mainToReturnV2 =  vmPerfMatricsDetailsBean04ToApiModel(vMsPerfMetricsDetailsBean04);
			
			 _logger.info("vvol vm data retrieved successfully");
		}catch (Exception e) {
			_logger.error("Exception occurred while getting VVOL VM(s) report " + e.getLocalizedMessage(),e);
			throw new ApiException(NvpfApplicationErrorCodes.VvolVirtualMachineReportError
					.errorCodeLevel(), e.getLocalizedMessage());

		}

		return mainToReturnV2;
	
	}
	/*
	 * Fetches the vVol datastore performance metric report from the VP server.
	 */
	@Override
	public PerformanceMetricV2 getVvolDatastoreReportMetrics(VCenterInfo vCenterInfo, boolean live) throws ApiException {
		_logger.info("RMIServiceImpl#getPerformanceMetricDetailsV2() is called.");
		VasaPublicAPI vpAPI = getVasaPublicApiClient();
		PerformanceMetricV2 retPerformanceMetric = null;
		try {
			if (vpAPI == null) {
				_logger.error("Kamino - RMIServiceImpl#getPerformanceMetricDetailsV2() - vpAPI is NULL");
				String message = MessageFormat.format(
						"Make sure VP service is up and running and try again.","");
				throw new ApiException(
						NvpfApplicationErrorCodes.VpServerException
								.errorCodeLevel(), message);
			}
	
			_logger.info("RMIServiceImpl#getPerformanceMetricDetailsV2 vpAPI.getPerformanceMetricDetailsV2 called.");
			com.soltevo.vasa.vvol.api0_4.beans.PerformanceMetricV2 vvolPerformanceMetricV2 = vpAPI.vvolPerformanceMetricReportDetails(credential, live);
			_logger.info("RMIServiceImpl#getPerformanceMetricDetailsV2 vpAPI.getPerformanceMetricDetailsV2 executed.");
			// Cast from the transformer's general return type; a transformer returning another
			// type would fail here as a ClassCastException, which the generic handler below wraps
			// with no error code.
			retPerformanceMetric = (PerformanceMetricV2) new PerformanceMetricTransformerV2().transform(vvolPerformanceMetricV2);
			_logger.info("RMIServiceImpl#getPerformanceMetricDetailsV2() executed successfully.");
			return retPerformanceMetric;
		}
		catch (VPServerException e) {
			_logger.error("Kamino - RMIServiceImpl#getPerformanceMetricDetailsV2() VPServerException ",e);
			throw new ApiException(e.getAppErrorCode(),e.getLocalizedMessage());
		}catch (Exception e) {
			_logger.error("Kamino - RMIServiceImpl#getPerformanceMetricDetailsV2() Exception ",e);
			if(e instanceof ApiException){
				ApiException apiException = (ApiException)e;
				throw new ApiException(apiException.getErrorCode(),apiException.getLocalizedMessage());
			}else{
				_logger.error(e);
				throw new ApiException(e.getLocalizedMessage());
			}
		}
	}

    public PerformanceMetric vvolPerformanceMetricDetailsV2(VCenterInfo vCenterInfo) throws ApiException {
        _logger.info("RMIServiceImpl#getPerformanceMetricDetailsV2() is called.");
        VasaPublicAPI vpAPI = this.getVasaPublicApiClient();
        PerformanceMetric retPerformanceMetric = null;
        try {
            if (vpAPI == null) {
                _logger.error("Kamino - RMIServiceImpl#getPerformanceMetricDetailsV2() - vpAPI is NULL");
                String message = MessageFormat
                        .format("Unable to establish session with VP server. Make sure VP service is up and running and try again.", ""); //$NON-NLS-1$
                throw new ApiException(NvpfApplicationErrorCodes.VpServerException.errorCodeLevel(), message);
            }
            _logger.info("RMIServiceImpl#getPerformanceMetricDetailsV2 vpAPI.getPerformanceMetricDetailsV2 called.");
            com.soltevo.vasa.vvol.api0_4.beans.PerformanceMetricV2 vvolPerformanceMetricV2 = vpAPI
                    .vvolPerformanceMetricDetailsV2(this.credential);
            _logger.info("RMIServiceImpl#getPerformanceMetricDetailsV2 vpAPI.getPerformanceMetricDetailsV2 executed.");
            // The transformer's result is cast to PerformanceMetric. A different result type
            // surfaces as an ApiException through the generic catch.
            retPerformanceMetric = (PerformanceMetric) (new VvolDashBoardTransformer()).transform(vvolPerformanceMetricV2);
            _logger.info("RMIServiceImpl#getPerformanceMetricDetailsV2() executed successfully.");
        } catch (VPServerException e) {
            _logger.error("Kamino - RMIServiceImpl#getPerformanceMetricDetailsV2() VPServerException " + e);
            throw new ApiException(e.getAppErrorCode(), e.getLocalizedMessage());
        } catch (Exception e) {
            _logger.error("Kamino - RMIServiceImpl#getPerformanceMetricDetailsV2() Exception " + e.getLocalizedMessage());
            if (e instanceof ApiException) {
                ApiException apiException = (ApiException) e;
                throw new ApiException(apiException.getErrorCode(), apiException.getLocalizedMessage());
            } else {
                _logger.error(e);
                throw new ApiException(e.getLocalizedMessage());
            }
        }
        return retPerformanceMetric;
    }

    public void removeclusterFromVP(String clusterToBeRemoved) throws ApiException {
        _logger.info("RMIServiceImpl#removeclusterFromVP() is called.");
        VasaPublicAPI vpAPI = this.getVasaPublicApiClient();
        // This check sits outside the try, so this ApiException reaches the caller directly and is
        // not rewrapped.
        if (vpAPI == null) {
            _logger.error("Kamino - RMIServiceImpl#removeclusterFromVP() - vpAPI is NULL");
            String message = MessageFormat
                    .format("Unable to establish session with VP server. Make sure VP service is up and running and try again.", ""); //$NON-NLS-1$
            throw new ApiException(NvpfApplicationErrorCodes.VpServerException.errorCodeLevel(), message);
        }
        try {
            vpAPI.clusterDelete(this.credential, clusterToBeRemoved);
        } catch (VPServerException e) {
            _logger.error("Kamino - RMIServiceImpl#removeclusterFromVP() VPServerException " + e);
            throw new ApiException(e.getAppErrorCode(), e.getLocalizedMessage());
        } catch (Exception e) {
            _logger.error("Kamino - RMIServiceImpl#removeclusterFromVP() Exception " + e.getLocalizedMessage());
            throw new ApiException(e.getLocalizedMessage());
        }
    }

    public boolean checkIFHostSupportsNVMeProtocol(String targetMoref, VCenterInfo vcIdentifier)
                    throws ApiException {
        _logger.info("checkIFHostSupportsNVMeProtocol:  started");
        boolean supportsNVMeProtocol = false;
        VasaPublicAPI vpAPI = this.getVasaPublicApiClient();
        if (vpAPI == null) {
            _logger.debug("createDatastore: vpAPI is NULL");
            throw new ApiException(NvpfApplicationErrorCodes.VpServerException.errorCodeLevel(),
                            "Unable to establish session with VP server. Make sure VP service is up and running and try again.");
        }
        try {
            // Exceptions other than VPServerException, including mapping failures, propagate
            // uncaught instead of becoming ApiException.
            VCIdentifier vcId = (VCIdentifier) mapper.map(vcIdentifier, VCIdentifier.class);
            supportsNVMeProtocol = vpAPI.checkIFHostSupportsNVMeProtocol(this.credential, targetMoref, vcId);
        } catch (VPServerException e) {
            e.printStackTrace();
            throw new ApiException(NvpfApplicationErrorCodes.VpServerException.errorCodeLevel(),
                            e.getLocalizedMessage());
        }
        _logger.info("checkIFHostSupportsNVMeProtocol:  Finished, supportsNVMeProtocol:" + supportsNVMeProtocol);
        return supportsNVMeProtocol;
    }

    public void importVVol(VMVVolData vmVVolData, VCenterInfo vcIdentifier) throws ApiException {

        _logger.info("importVVol:  started");
        VasaPublicAPI vpAPI = this.getVasaPublicApiClient();
        if (vpAPI == null) {
            _logger.debug("importVVol: vpAPI is NULL");
            throw new ApiException(NvpfApplicationErrorCodes.VpServerException.errorCodeLevel(),
                            "Unable to establish session with VP server. Make sure VP service is up and running and try again.");
        }
        try {
            com.soltevo.vasa.vvol.api0_4.beans.VMVVolData vpVMVVolData = new com.soltevo.vasa.vvol.api0_4.beans.VMVVolData();
            vpVMVVolData.setVmName(vmVVolData.getVmName());
            vpVMVVolData.setVMW_vmID(vmVVolData.getVMW_vmID());
            List<VVolData> vpDataObjs = new ArrayList<>();
            VVolDataTransformer transformer = new VVolDataTransformer();
            // Each API vvol is converted by VVolDataTransformer. A null vvol list throws a
            // NullPointerException here, which is not caught because only VPServerException is
            // handled.
            for (com.soltevo.nvpf.api.modelv3.vvol.VVolData vdata : vmVVolData.getVvols()) {
                vpDataObjs.add((VVolData) transformer.transform(vdata));
            }
            vpVMVVolData.setVvols(vpDataObjs);
            VCIdentifier vcId = (VCIdentifier) mapper.map(vcIdentifier, VCIdentifier.class);
            vpAPI.importVVol(this.credential, vpVMVVolData, vcId);
        } catch (VPServerException e) {
            e.printStackTrace();
            throw new ApiException(NvpfApplicationErrorCodes.VpServerException.errorCodeLevel(),
                            e.getLocalizedMessage());
        }
        _logger.info("importVVol:  Finished:");

    }

    public String createVVOLDatastore(CreateDataStoreRequest datastoreSpec, VCenterInfo vcIdentifier)
                    throws ApiException {

        _logger.info("createDatastore:  started");
        VasaPublicAPI vpAPI = this.getVasaPublicApiClient();
        if (vpAPI == null) {
            _logger.debug("createDatastore: vpAPI is NULL");
            throw new ApiException(NvpfApplicationErrorCodes.VpServerException.errorCodeLevel(),
                            "Unable to establish session with VP server. Make sure VP service is up and running and try again.");
        }
        // Dozer maps the common fields first. The setters below fill fields whose names differ
        // between the two beans.
        ProvisionDatastoreSpec datastore = mapper.map(datastoreSpec, ProvisionDatastoreSpec.class);
        datastore.setDatastoreMoref(datastoreSpec.getTargetMoref());
        datastore.setDescription(datastoreSpec.getDescription());
        datastore.setSelectedControllerIP(datastoreSpec.getClusterIp());
        datastore.setSelectedVserverName(datastoreSpec.getVserverName());
        datastore.setDefaultDatastoreCapabilityProfile(datastoreSpec.getDefaultSCP());

        // Replication is passed on only when both type and schedule are non-empty. Either one
        // alone is dropped without an error.
        if (!StringUtils.isEmpty(datastoreSpec.getReplicationType())
                        && !StringUtils.isEmpty(datastoreSpec.getReplicationSchedule())) {
            datastore.setReplicationType(datastoreSpec.getReplicationType());
            datastore.setReplicationSchedule(datastoreSpec.getReplicationSchedule());
        }

        VCIdentifier vcId = (VCIdentifier) mapper.map(vcIdentifier, VCIdentifier.class);
        try {
            _logger.info("createDatastore: create vvol ds on VP started");
            // The flex volume checks run before the datastore call, so no datastore is requested
            // when validation fails. Their ApiException, already coded as
            // CreateDataStoreException, is caught below and rewrapped with the same code.
            com.soltevo.vasa.vvol.api0_4.beans.FlexVolSCP[] flexVOLSCP = flexVolValidation(datastoreSpec, vcIdentifier);
            datastore.setSelectedFlexVol(flexVOLSCP);
            String datastoreCreated = vpAPI.createDatastore(this.credential, datastoreSpec.getTargetMoref(), datastore,
                            vcId);
            _logger.info("createDatastore: create vvol datastore finished from kamino");
            return datastoreCreated;
        } catch (VPServerException e) {
            _logger.error("createDatastore: VPServerException while creating vvol datastore ", e);
            throw new ApiException(e.getAppErrorCode(), e.getLocalizedMessage());
        } catch (Exception e) {
            _logger.error("createDatastore: Exception while creating vvol datastore ", e);
            throw new ApiException(NvpfApplicationErrorCodes.CreateDataStoreException.errorCodeLevel(),
                            e.getLocalizedMessage());
        }
    }

    public void checkIfHostsSupportProtocol(String targetMoref, String protocol, VCenterInfo vcIdentifier,
                    double apiVersion) throws ApiException {
        try {
            _logger.info("@RMI level: checkIfHostsSupportProtocol() - create vvol datastore entered");
            VasaPublicAPI vpAPI = this.getVasaPublicApiClient();
            if (vpAPI == null) {
                _logger.debug("Kamino - RMIServiceImpl#checkIfHostsSupportProtocol - vpAPI is NULL");
                throw new ApiException(NvpfApplicationErrorCodes.VpServerException.errorCodeLevel(),
                                "Unable to establish session with VP server. Make sure VP service is up and running and try again.");
            }
            VCIdentifier vcId = (VCIdentifier) mapper.map(vcIdentifier, VCIdentifier.class);
            Set<String> validProtos = new HashSet<>(Arrays.asList("NFS", "ISCSI", "FCP"));
            // The version is compared exactly, so NVME is accepted only for 3.0. Any other
            // version, for example 2.5, gets only NFS, ISCSI and FCP.
            if (apiVersion == 3.0) {
                validProtos.add("NVME");
            }
            // The check is case-insensitive, so "nfs" passes. The original, uncased value is what
            // goes on to badProtocolHosts. Versions other than 2.0 get the message naming NVMe,
            // even when NVME was not accepted.
            if (StringUtils.isEmpty(protocol) || !validProtos.contains(protocol.toUpperCase())) {
                if (apiVersion == 2.0) {
                    _logger.error("@RMI level: checkIfHostsSupportProtocol() " + MessageFormat.format(
                                    "Invalid protocol: {0} specified. Following are the only protocols that are accepted by this API version, Protocols: NFS, ISCSI, FCP.",
                                    new Object[] {protocol}));

                    throw new ApiException(
                                    NvpfApplicationErrorCodes.CreateDataStoreInvalidProtocol.errorCodeLevel(),
                                    MessageFormat.format(
                                                    "Invalid protocol: {0} specified. Following are the only protocols that are accepted by this API version, Protocols: NFS, ISCSI, FCP.",
                                                    new Object[] {protocol}));
                } else {
                    _logger.error("@RMI level: checkIfHostsSupportProtocol() " + MessageFormat.format(
                                    "Invalid protocol: {0} specified. Following are the only protocols that are accepted, Protocols: NFS, ISCSI, FCP and NVMe.",
                                    new Object[] {protocol}));
                    throw new ApiException(NvpfApplicationErrorCodes.CreateDataStoreInvalidProtocol
                                    .errorCodeLevel(),
                                    MessageFormat.format(
                                                    "Invalid protocol: {0} specified. Following are the only protocols that are accepted, Protocols: NFS, ISCSI, FCP and NVMe.",
                                                    new Object[] {protocol}));
                }
            }
            List<EsxHost> unSupportedHosts = vpAPI.badProtocolHosts(this.credential, targetMoref, protocol, vcId);
            if (CollectionUtils.isNotEmpty(unSupportedHosts)) {
                // Names are joined with a trailing comma, e.g. hosts h1 and h2 give "h1,h2,".
                // Hosts without a name are left out. If every unsupported host is unnamed, nothing
                // is thrown and the check passes.
                String hosts = "";
                for (EsxHost host : unSupportedHosts) {
                    if (!StringUtils.isEmpty(host.getName())) {
                        hosts = hosts + host.getName() + ",";
                    }
                }
                if (!StringUtils.isEmpty(hosts)) {
                    _logger.error("@RMI level: checkIfHostsSupportProtocol() " + MessageFormat.format(
                                    "Following Hosts: {0} do not support {1} protocol.",
                                    new Object[] {hosts, protocol}));
                    throw new ApiException(
                                    NvpfApplicationErrorCodes.CreateDataStoreHostsDontSupportProtocol
                                                    .errorCodeLevel(),
                                    MessageFormat.format("Following Hosts: {0} do not support {1} protocol.",
                                                    new Object[] {hosts, protocol}));

                }
            }
        } catch (VPServerException e) {
            _logger.error("VPServerException while creating vvol datastore while validating badProtocolHosts: ", e);
            throw new ApiException(e.getAppErrorCode(), e.getLocalizedMessage());
        } catch (Exception e) {
            _logger.error("Exception while creating vvol datastore while validating badProtocolHosts: ", e);
            throw new ApiException(NvpfApplicationErrorCodes.CreateDataStoreException.errorCodeLevel(),
                            e.getLocalizedMessage());
        }
    }

    /**
     * Builds the FlexVolSCP array for datastore creation from the caller's volume-to-SCP map. It
     * checks existing volumes against the VP's SCP list, or builds new entries directly when
     * isNewFlexVOlList is true. Every failure surfaces as CreateDataStoreException.
     */
    public com.soltevo.vasa.vvol.api0_4.beans.FlexVolSCP[] flexVolValidation(CreateDataStoreRequest datastoreSpec,
                    VCenterInfo vcIdentifier) throws ApiException {
        try {
            _logger.info("@RMI level: flexVolValidation() - create vvol datastore entered");
            VasaPublicAPI vpAPI = this.getVasaPublicApiClient();
            if (vpAPI == null) {
                _logger.debug("Kamino - RMIServiceImpl#flexVolValidation - vpAPI is NULL");
                throw new ApiException(NvpfApplicationErrorCodes.VpServerException.errorCodeLevel(),
                                "Unable to establish session with VP server. Make sure VP service is up and running and try again.");
            }
            ArrayList<com.soltevo.vasa.vvol.api0_4.beans.FlexVolSCP> flexVols = new ArrayList<>();
            Map<String, String> volMap = datastoreSpec.getFlexVolSCPMap();
            if (!datastoreSpec.isNewFlexVOlList()) {
                VvolFlexVolSCPResults vvolFlexVolScpResponse = vpAPI.getFlexVolsSCPList(this.credential,
                                datastoreSpec.getVserverName(), datastoreSpec.getClusterIp(),
                                datastoreSpec.getProtocol());
                _logger.info("@RMI Level: flexVolValidation() - vvolFlexVolScpResponse : " + vvolFlexVolScpResponse);
                if (vvolFlexVolScpResponse != null && vvolFlexVolScpResponse.getSelectedResults() != null) {
                    _logger.debug("Selected Flexvol(s) found..");

                    ArrayList<com.soltevo.vasa.vvol.api0_4.beans.FlexVolSCP> flexVolScpList = new ArrayList<>(
                                    Arrays.asList(vvolFlexVolScpResponse.getSelectedResults()));
                    Iterator<com.soltevo.vasa.vvol.api0_4.beans.FlexVolSCP> itr = flexVolScpList.iterator();
                    while (itr.hasNext()) {
                        com.soltevo.vasa.vvol.api0_4.beans.FlexVolSCP flexVol = itr.next();
                        // Only selected volumes that the caller named are kept. Their order in the
                        // result follows the VP response, not volMap.
                        if (volMap.containsKey(flexVol.getFlexVol().getName())) {
                            flexVols.add(flexVol);
                            // A named volume with no matching profiles fails the whole request. It
                            // is added to flexVols first, but the throw discards that list.
                            if (flexVol.getMatchingScpList() == null) {
                                _logger.error("@RMI level: No matching profiles found for the volume: "
                                                + flexVol.getFlexVol().getName());
                                throw new ApiException(NvpfApplicationErrorCodes
                                                .CreateDataStoreNoMatchingProfilesFound.errorCodeLevel(),
                                                "No matching profiles found for the volume: "
                                                                + flexVol.getFlexVol().getName());
                            }
                            ArrayList<DatastoreCapabilityProfile> scpList = new ArrayList<>(
                                            Arrays.asList(flexVol.getMatchingScpList()));
                            Iterator<DatastoreCapabilityProfile> iter = scpList.iterator();
                            while (iter.hasNext()) {
                                DatastoreCapabilityProfile scp = iter.next();
                                // The SCP name is compared with the profile the caller chose for
                                // this volume. On a match the list shrinks to that single profile.
                                // With no match the volume keeps its full list of matching
                                // profiles rather than failing.
                                if (scp.getName().equals(volMap.get(flexVol.getFlexVol().getName()))) {
                                    scpList.clear();
                                    scpList.add(scp);
                                    break;
                                }
                            }
                            flexVol.setMatchingScpList(scpList.toArray(new DatastoreCapabilityProfile[scpList.size()]));
                            // Removing a handled volume leaves volMap holding only the names the
                            // VP did not report as selected. Only those remaining names go on to
                            // validateFlexvolsOfDataStore. This changes the caller's own map from
                            // getFlexVolSCPMap, and createVVOLDatastore relies on that map no
                            // further.
                            volMap.remove(flexVol.getFlexVol().getName());
                        }
                    }
                } else {
                    // In this branch the filtered volumes are only checked for protocol
                    // eligibility and never added to flexVols. Volumes checked here contribute
                    // nothing to the returned array, and volMap keeps every name.
                    _logger.debug("flexVolValidation:No Selected Flexvol(s) found. Processing for filtered ( getFilteredResults() )");
                    // This branch is also reached when the response itself is null. In that case
                    // the dereference throws, and the catch reports it as
                    // CreateDataStoreException.
                    for (com.soltevo.vasa.vvol.api0_4.beans.FlexVolSCP flexVol : vvolFlexVolScpResponse.getFilteredResults()) {
                        if (volMap.keySet().contains(flexVol.getFlexVol().getName())) {
                            // A non-blank ineligibility text for the requested protocol rejects
                            // the volume, and that text becomes the error message. A protocol
                            // other than NFS, ISCSI or FCP, such as NVME, skips all three checks.
                            if ("NFS".equalsIgnoreCase(datastoreSpec.getProtocol()) && org.apache.commons.lang.StringUtils.isNotBlank(flexVol.getFlexVol().getIneligibilityForNfsContainer())) {
                                _logger.error("@RMI level: flexVolValidation() " + flexVol.getFlexVol().getIneligibilityForNfsContainer());
                                throw new ApiException(
                                        NvpfApplicationErrorCodes.CreateDataStoreSVMDoesNotSupportProtocol.errorCodeLevel(), flexVol.getFlexVol().getIneligibilityForNfsContainer());
                            }
                            if ("ISCSI".equalsIgnoreCase(datastoreSpec.getProtocol()) && org.apache.commons.lang.StringUtils.isNotBlank(flexVol.getFlexVol().getIneligibilityForIscsiContainer())) {
                                _logger.error("@RMI level ISCSI: flexVolValidation() " + flexVol.getFlexVol().getIneligibilityForIscsiContainer());
                                throw new ApiException(
                                        NvpfApplicationErrorCodes.CreateDataStoreSVMDoesNotSupportProtocol.errorCodeLevel(), flexVol.getFlexVol().getIneligibilityForIscsiContainer());
                            }
                            if ("FCP".equalsIgnoreCase(datastoreSpec.getProtocol()) && org.apache.commons.lang.StringUtils.isNotBlank(flexVol.getFlexVol().getIneligibilityForFcpContainer())) {
                                _logger.error("@RMI level FCP: flexVolValidation() " + flexVol.getFlexVol().getIneligibilityForFcpContainer());
                                throw new ApiException(
                                        NvpfApplicationErrorCodes.CreateDataStoreSVMDoesNotSupportProtocol.errorCodeLevel(), flexVol.getFlexVol().getIneligibilityForFcpContainer());
                            }
                        }
                    }
                }
                if (volMap.size() > 0) {
                    _logger.debug(
                                    "@RMI level:  flexVolValidation()  - method validateFlexvolsOfDataStore() called");
                    validateFlexvolsOfDataStore(datastoreSpec, vpAPI, volMap);

                    _logger.debug("@RMI level:  flexVolValidation()  - validate Flexvols Of DataStore done");
                }
            } else {
                // For a new FlexVol list the VP is not consulted. Each volMap entry becomes a
                // FlexVolSCP holding only the volume name and one profile holding only the SCP
                // name. An empty map yields an empty array.
                for (Map.Entry<String, String> entry : volMap.entrySet()) {
                    com.soltevo.vasa.vvol.api0_4.beans.FlexVolSCP flexVolSCP = new com.soltevo.vasa.vvol.api0_4.beans.FlexVolSCP();
                    FlexVol flexVolObj = new FlexVol();
                    flexVolObj.setName(entry.getKey());
                    DatastoreCapabilityProfile ds = new DatastoreCapabilityProfile();
                    ds.setName(entry.getValue());
                    flexVolSCP.setMatchingScpList(new DatastoreCapabilityProfile[] {ds});
                    flexVolSCP.setFlexVol(flexVolObj);
                    flexVols.add(flexVolSCP);
                }
            }
            // The catch below also catches the ApiExceptions thrown above. It rewraps them as
            // CreateDataStoreException, so their specific error codes are lost and only the
            // message survives.
            return flexVols.toArray(new com.soltevo.vasa.vvol.api0_4.beans.FlexVolSCP[flexVols.size()]);
        } catch (Exception e) {
            _logger.error("Exception while creating vvol datastore while validating flexVolValidation: ", e);
            throw new ApiException(NvpfApplicationErrorCodes.CreateDataStoreException.errorCodeLevel(),
                            e.getLocalizedMessage());
        }
    }

    @Override
	public ResizeDatastoreInfo getSpecificDatastoreResizeInfo(String moref, NvpfVSphereSession session)
			throws ApiException {
		// The moref is stored on the session before populateSession, so the adapter reads the
		// target object from the session rather than from a separate argument.
		session.setMoref(moref);
		return serverServiceAdapter.getSpecificDatastoreResizeInfo(populateSession(session));
	}

    @Override
	public List<String> getMountedDatastoresMorefOnHost(String moref, NvpfVSphereSession session) throws ApiException{
		_logger.info("getMountedDatastoresMorefOnHost - starts.");
		session.setMoref(moref);
		try {
			_logger.debug("getMountedDatastoresMorefOnHost: Fetching mounted datastores of host: "+moref);
			return serverServiceAdapter.getMountedDatastoresMorefOnHost(populateSession(session));
		}  catch (Exception e) {
			// A RuntimeException whose cause prints exactly as the vijava ManagedObjectNotFound
			// name is reported as an invalid host moref; any other failure, checked or unchecked,
			// becomes a mountable datastore retrieval error carrying the original message.
			if (e instanceof RuntimeException && e.getCause() != null && e.getCause().toString().equals("com.vmware.vim25.ManagedObjectNotFound")){
				String errorMsg = MessageFormat.format("No ESXi host found with specified moref: " + moref,"");
				throw new ApiException(NvpfApplicationErrorCodes.InvalidHostMoref.errorCodeLevel(), errorMsg);
			}	
			throw new ApiException(NvpfApplicationErrorCodes.MountableDatastoreRetrievalError.errorCodeLevel(), e.getMessage());
		}
	}

    @Override
	public Set<String> getScheduleName(String vServerName,  String controllerIp) throws ApiException {
		_logger.debug("getScheduleName - kamino RMIServiceImpl entered");
		VasaPublicAPI vpAPI = getVasaPublicApiClient();
		// An empty or null schedule list from the VP server gives an empty set, not an error.
		// Duplicate schedule names collapse to one entry.
		Set<String> snapMirrorList= new HashSet<>();
		if (vpAPI == null) {
			_logger.debug("Kamino - RMIServiceImpl#getFlexVolsSCPList - vpAPI is NULL");
			throw new ApiException(NvpfApplicationErrorCodes.VpServerException.errorCodeLevel(), "Verify vp server is enabled and running.");
		}
		try {
			List<SnapMirrorScheduleInfo> snapInfoBeanList = vpAPI.getSchedulebyVserverNameandControllerIP(credential, vServerName,  controllerIp);
			if (CollectionUtils.isNotEmpty(snapInfoBeanList)) {
				for(SnapMirrorScheduleInfo snapInfoBeanInfo : snapInfoBeanList ) {
					snapMirrorList.add(snapInfoBeanInfo.getScheduleName());
				}
			}
			return snapMirrorList;
		} catch (VPServerException e) {
			// A VP server failure here is reported with the mountable datastore retrieval error
			// code, not a schedule-specific one.
			throw new ApiException(NvpfApplicationErrorCodes.MountableDatastoreRetrievalError.errorCodeLevel(), e.getMessage());
		}

	}

    @Override
	public void validateFlexVolSnapMirroredAndSchedule(String clusterIP, String vServerName,
			Set<String> flexVolNames, String schedule) throws ApiException {
		
		_logger.info("validateFlexVolSnapMirroredAndSchedule: validateFlexVolSnapMirrored started from kamino");
		
		VasaPublicAPI vpAPI = getVasaPublicApiClient();
		
		if (vpAPI == null) {
			_logger.error("validateFlexVolSnapMirroredAndSchedule: vpAPI is NULL");
			throw new ApiException(NvpfApplicationErrorCodes.VpServerException.errorCodeLevel(), "Unable to establish session with VP server. Make sure VP service is up and running and try again.");
		}
		try {
			// check if version is =>9.7
			if(!vpAPI.checkMinControllerVersionForReplication(credential, vServerName, clusterIP)) {
				_logger.error("Not found: Minimum supported Storage system version for vVol Replication is 9.7");
				String msg = MessageFormat.format("vVols Replication is supported from ONTAP 9.7 and later", clusterIP);
				throw new ApiException(NvpfApplicationErrorCodes.ClusterVersionCheck.errorCodeLevel(), msg);
			}

			if(!vpAPI.isClusterPeered(credential, clusterIP)) {
				_logger.error("Cluster with IP: " + clusterIP + " is not peered.");
				String msg = MessageFormat.format("Cluster with IP: {0} is not peered.", clusterIP);
				throw new ApiException(NvpfApplicationErrorCodes.ClusterNotPeered.errorCodeLevel(), msg);
			}

			if(!vpAPI.isVserverPeered(credential, vServerName, clusterIP)) {
				_logger.error("vServer with name: " + vServerName + " is not peered.");
				String msg = MessageFormat.format("vServer with Name: {0} is not peered.",vServerName);
				throw new ApiException(NvpfApplicationErrorCodes.VserverNotPeered.errorCodeLevel(), msg);
			}

			Set<String> snapMirroredFlexvol = new HashSet<>();
			List<SnapMirrorScheduleInfo> snapmirrorInfo = vpAPI.getSchedulebyVserverNameandControllerIP(credential, vServerName, clusterIP);
			
			
			// A null list from the VP server throws NullPointerException here, unlike
			// validateAndGetSnapMirrorSchedule which guards against null. A null schedule name
			// from any entry also throws.
			for (SnapMirrorScheduleInfo SnapMirrorScheduleInfo1 : snapmirrorInfo)
			{
				if (SnapMirrorScheduleInfo1.getScheduleName().equals(schedule))
				{
					snapMirroredFlexvol.add(SnapMirrorScheduleInfo1.getFlexVolName());
				}
			}
			if (CollectionUtils.isEmpty(snapMirroredFlexvol)) {
				_logger.error("validateFlexVolSnapMirroredAndSchedule: Invalid schedule found.");
				String msg = MessageFormat.format("Invalid schedule name. No SnapMirror relationship is associated with the specified schedule name: "+schedule, "");
				throw new ApiException(NvpfApplicationErrorCodes.InvalidScheduleName.errorCodeLevel(), msg);
			}

			// This mutates the caller's set: afterwards flexVolNames holds only the volumes not
			// mirrored on the given schedule, so callers must not expect the set unchanged. For
			// example, {vol1, vol2, vol3} minus mirrored {vol1, vol2} leaves {vol3} and the check
			// fails.
			flexVolNames.removeAll(snapMirroredFlexvol);
			if (!CollectionUtils.isEmpty(flexVolNames)) {
				String msg = MessageFormat.format("Ensure that specified FlexVol volumes are SnapMirrored and the selected Replication schedule is associated with them.", "");
				throw new ApiException(NvpfApplicationErrorCodes.SnapMirrorCheck.errorCodeLevel(), msg);
			}
		} catch (VPServerException e) {
			_logger.error("Exception while creating vvol datastore and validating snapMirror and Schedule. ",e);
			throw new ApiException(NvpfApplicationErrorCodes.CreateDataStoreException.errorCodeLevel(), e.getLocalizedMessage());			
		}
	}

    @Override
	public float getAutoGrowPercentage() throws ApiException {
		return UserPreferences.getInstance().getIsAutoGrowThresholdPercentage();
	}

    @Override
	public String getAutoGrowMode() throws ApiException {
		return UserPreferences.getInstance().getAutoGrowMode();
	}

	// Method to create a ReplicationGroup for vVol Datastore in destination
	public ReplicationGroupResponse createReplicationGroupsForDatastore(String datastoreName, VCenterInfo vcIdentifier)
			throws ApiException, InvalidArgumentException {
		_logger.info("Starts: createReplicationGroupsForDatastore()");

		ReplicationGroupResponse response = new ReplicationGroupResponse();
		try {
			// The client is not checked for null here, unlike the other VP callers, so an
			// unavailable VP server surfaces as a NullPointerException rather than an
			// ApiException.
			VasaPublicAPI vpClient = getVasaPublicApiClient();

			_logger.debug(MessageFormat.format(
					"createReplicationGroupsForDatastore(): Calling VP.getDatastoreByName() for datastore details of {0}",
					datastoreName));
			// Call VP.getDatastoreByName() to get the datastore details
			DatastoreDetails datastoreDetails = vpClient.getDatastoreByName(credential, datastoreName);
			_logger.debug("createReplicationGroupsForDatastore(): received datastore details from VP.getDatastoreByName()");

			String scheduleName = validateAndGetSnapMirrorSchedule(datastoreDetails);

			com.soltevo.vasa.vvol.api0_4.beans.ReplicationGroupResponse vpResponse = vpClient.createReplicationGroupForDatastore(credential, datastoreName, scheduleName);

			List<FlexVolReplicationGroupDto> flexVolReplicationGroupList = new ArrayList<FlexVolReplicationGroupDto>();
			for (FlexVolumeReplicationGroupMapper flexVolumeReplicationGroupMapper : vpResponse.getFlexVolumeReplicationGroupMapperList()) {
				FlexVolReplicationGroupDto flexVolReplicationGroup = new FlexVolReplicationGroupDto();
				flexVolReplicationGroup.setName(flexVolumeReplicationGroupMapper.getReplicationGroupName());
				flexVolReplicationGroup.setUuid(flexVolumeReplicationGroupMapper.getReplicationGroupUuid());
				// A null replication group state from the VP response throws NullPointerException
				// here.
				flexVolReplicationGroup.setState(flexVolumeReplicationGroupMapper.getReplicationGroupState().toString());

				ObjectRefrenceDto flexVolDto = new ObjectRefrenceDto();
				flexVolDto.setName(flexVolumeReplicationGroupMapper.getFlexvolName());
				flexVolDto.setUuid(flexVolumeReplicationGroupMapper.getFlexvolUuid());
				flexVolReplicationGroup.setReplicationGroupDto(flexVolDto);
				flexVolReplicationGroupList.add(flexVolReplicationGroup);
			}

			response.setReplicationGroupList(flexVolReplicationGroupList);
			// The record count equals the number of mapper entries, which matches the size of the
			// list built above.
			response.setRecordCount(vpResponse.getFlexVolumeReplicationGroupMapperList().size());
		} catch (InvalidRequestArgumentException exception) {
			_logger.debug("createReplicationGroupsForDatastore()- InvalidRequestArgumentException occurred: " + exception.getLocalizedMessage());
			throw new InvalidArgumentException(exception.getErrorCode(), exception.getErrorMessage());
		} catch (InvalidArgumentException exception) {
			_logger.debug("createReplicationGroupsForDatastore()- InvalidArgumentException occurred: " + exception.getLocalizedMessage());
			throw new InvalidArgumentException(exception.getErrorCode(), exception.getErrorMessage());
		} catch (ApiException exception) {
			_logger.debug("createReplicationGroupsForDatastore()- ApiException occurred: " + exception.getLocalizedMessage());
			throw exception;
		} catch (VPServerException exception) {
			_logger.debug("createReplicationGroupsForDatastore()- VPServerException occurred: " + exception.getLocalizedMessage());
			throw new ApiException(exception.getAppErrorCode(),exception.getLocalizedMessage());
		}
		_logger.info("Ends: createReplicationGroupsForDatastore()");
		return response;
	}

	/**
	 * Returns the single SnapMirror schedule shared by all FlexVols of the datastore, after
	 * checking that the cluster and vserver can replicate on it.
	 */
	@SuppressWarnings("null")
	private String validateAndGetSnapMirrorSchedule(DatastoreDetails datastoreDetails)
			throws InvalidArgumentException, ApiException {
		_logger.info("validateAndGetSnapMirrorSchedule(): Starts");
		String scheduleName = "";
		try {
			Set<String> scheduleNameSet = new HashSet<String>();
			VasaPublicAPI vpClient = getVasaPublicApiClient();
			Set<String> flexVolNames = datastoreDetails.getFlexVols();
			List<SnapMirrorScheduleInfo> snapmirrorInfoList = vpClient.getSchedulebyVserverNameandControllerIP(
					credential, datastoreDetails.getSvmName(), datastoreDetails.getClusterIp());
			if (Objects.nonNull(snapmirrorInfoList)) {
			for (SnapMirrorScheduleInfo snapMirrorScheduleInfo : snapmirrorInfoList) {
				if (flexVolNames.contains(snapMirrorScheduleInfo.getFlexVolName())) {
					scheduleNameSet.add(snapMirrorScheduleInfo.getScheduleName());
				}
			}
			}
			_logger.debug("validateAndGetSnapMirrorSchedule(): snapmirrorInfoList : " + snapmirrorInfoList);
			// Zero schedules means none of the datastore's FlexVols is mirrored; more than one
			// means they use different schedules. Replication group creation needs exactly one
			// shared schedule.
			if (scheduleNameSet.size() == 0) {
				_logger.error("validateAndGetSnapMirrorSchedule(): Flex volumes are not snapmirrored.");
				String msg = MessageFormat.format("Ensure that Flex volumes are SnapMirrored", "");
				throw new ApiException(NvpfApplicationErrorCodes.SnapMirrorCheck.errorCodeLevel(), msg);
			} else if (scheduleNameSet.size() != 1) {
				_logger.error("validateAndGetSnapMirrorSchedule(): Flex volumes are snapmirrored with different schedule.");
				String msg = MessageFormat.format("Ensure that all Flex volumes are SnapMirrored with single schedule", "");
				throw new ApiException(NvpfApplicationErrorCodes.SnapMirrorCheck.errorCodeLevel(), msg);
			}
			 // Reached only when the set has exactly one element, so findFirst always has a value
			 // here.
			 scheduleName = scheduleNameSet.stream().findFirst().get();
			_logger.debug(MessageFormat.format(
					"validateAndGetSnapMirrorSchedule(): Flex volumes are scheduled with snapmirror schedule:{0}",scheduleName));
			
			// Runs the full peering and version checks with the schedule just derived; this also
			// strips the mirrored volumes from the set returned by datastoreDetails.getFlexVols().
			validateFlexVolSnapMirroredAndSchedule(datastoreDetails.getClusterIp(), datastoreDetails.getSvmName(),
					datastoreDetails.getFlexVols(), scheduleName);
		} catch (ApiException exception) {
			// Only schedule and SnapMirror failures are turned into InvalidArgumentException, so
			// callers treat them as bad input; other ApiExceptions such as peering or version
			// failures pass through unchanged.
			if (exception.getErrorCode() == NvpfApplicationErrorCodes.InvalidScheduleName.errorCodeLevel()
					|| exception.getErrorCode() == NvpfApplicationErrorCodes.SnapMirrorCheck.errorCodeLevel()) {
				throw new InvalidArgumentException(exception.getErrorCode(), exception.getLocalizedMessage());
			} else {
				throw exception;
			}
		} catch (VPServerException exception) {
			throw new ApiException(exception.getAppErrorCode(),exception.getLocalizedMessage());
		}
		_logger.info("validateAndGetSnapMirrorSchedule(): Ends");
		return scheduleName;
	}

    @Override
	public List<Controller> getAllStorageControllers(NvpfVSphereSession session) throws ApiException {

		List<Controller> controllers = new ArrayList<Controller>();
		_logger.info("RMIServiceImpl.getAllStorageControllers : starts");

		// The return value is ignored; the call is made for its effect on vpAPICache, which is
		// read directly below.
		getVasaPublicApiClient();
		List<ClusterAdmin> clusterAdminList = new ArrayList<ClusterAdmin>();
		try{_logger.debug("RMIServiceImpl.getAllStorageControllers fetching Storage from VP server");
			clusterAdminList = vpAPICache.getAllStorageClusters(credential);
		_logger.debug("RMIServiceImpl.getAllStorageControllers : Total number of clusters retrieved from vp "
				+ clusterAdminList.size());

		for (ClusterAdmin cluster : clusterAdminList) {
			Controller controller = new Controller();
			_logger.debug("RMIServiceImpl.getAllStorageControllers clusterAdmin detail : " + cluster.toString());
			controller.setIpAddress(cluster.getControllerIp());
			controller.setUsername(cluster.getControllerUsername());
			controller.setPassword(cluster.getControllerPassword());
			// A missing or empty port defaults to 443; a non-numeric port throws
			// NumberFormatException, which the VPServerException handler does not catch.
			controller.setPort(cluster.getControllerPort() != null && !cluster.getControllerPort().isEmpty()
					? Integer.parseInt(cluster.getControllerPort()): 443);
			controller.setUseSSL(cluster.getUseSsl());
			controller.setId(String.valueOf(cluster.getId()));
			// Every controller gets the fixed flag set 16.
			controller.setFlagSet(16);
			_logger.debug("RMIServiceImpl.getAllStorageControllers controller detail : " + controller.toString());
			controllers.add(controller);
		}
		} catch (VPServerException e) {
			// The log names the credential's filer IP, not the cluster that failed.
			_logger.error("Failed to add Controller: " + credential.getFilerIP() + " ERROR:" + e.getLocalizedMessage());
			throw new ApiException(NvpfApplicationErrorCodes.InvalidRequestException.errorCodeLevel(),
					e.getLocalizedMessage());
		}

		_logger.info("RMIServiceImpl.getAllStorageControllers : ends");

		return controllers;
	}

    @Override
	public List<ProvisioningTargetController> getKerberosEnabledProvisionableControllers(
			List<ProvisioningTargetController> storageSystems, String kerberosAuthType) throws ApiException {
		List<ProvisioningTargetController> toReturn = new ArrayList<ProvisioningTargetController>();

		try {
			_logger.debug("RMIServiceImpl: getProvisionableControllersForKerberos - storageSystems -"
					+ storageSystems.size());
			toReturn = KerberosUtil.getProvisionableControllersForKerberos(storageSystems, kerberosAuthType);
		} catch (ApiException apiException) {
			_logger.debug("getProvisionableControllersForKerberos- ApiException : " + apiException.getLocalizedMessage());
			throw apiException;
		} catch (Exception exception) {
			_logger.error("Failed to get the Kerberos enabled storage system: ERROR:" + exception.getLocalizedMessage());
			throw new ApiException(exception.getLocalizedMessage());
		}
		return toReturn;
	}

    @Override
	public List<com.soltevo.nvpf.api.model.host.EsxHost> getKerberosEnabledProvisionableHosts(String destinationMoref,
			NvpfVSphereSession vcSession, String protocol, String kerberosAuthType) throws ApiException {
		_logger.debug("RMIServiceImpl : getKerberosEnabledProvisionableHosts");

		// The moref is both set on the session and passed explicitly to the adapter.
		vcSession.setMoref(destinationMoref);
		List<com.soltevo.nvpf.api.model.host.EsxHost> kerberosEnabledProvisionableHosts = serverServiceAdapter.getKerberosEnabledProvisionableHosts(destinationMoref, protocol, kerberosAuthType,
				populateSession(vcSession));
		return kerberosEnabledProvisionableHosts;
	}

    @Override
	public List<Datastore> getDatastoresDetails(List<String> datastoreMorefs, NvpfVSphereSession session)
			throws ApiException {
		return serverServiceAdapter.getDatastoresDetails(datastoreMorefs, populateSession(session));
	}
}
