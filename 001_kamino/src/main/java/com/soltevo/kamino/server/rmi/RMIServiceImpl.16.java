package com.soltevo.kamino.server.rmi;
import com.soltevo.kamino.server.duplicator.UserPreferences;
import com.soltevo.kamino.server.rmi.kerberos.KerberosUtil;
import com.soltevo.nvpf.api.model.ApiException;
import com.soltevo.nvpf.api.model.InvalidArgumentException;
import com.soltevo.nvpf.api.model.KaminoApiService;
import com.soltevo.nvpf.api.model.NvpfApplicationErrorCodes;
import com.soltevo.nvpf.api.model.NvpfVSphereSession;
import com.soltevo.nvpf.api.model.VCenterInfo;
import com.soltevo.nvpf.api.model.datastore.Datastore;
import com.soltevo.nvpf.api.model.datastore.ResizeDatastoreInfo;
import com.soltevo.nvpf.api.model.datastore.provisioning.ProvisioningTargetController;
import com.soltevo.nvpf.api.model.replicationgroups.FlexVolReplicationGroupDto;
import com.soltevo.nvpf.api.model.replicationgroups.ObjectRefrenceDto;
import com.soltevo.nvpf.api.model.replicationgroups.ReplicationGroupResponse;
import com.soltevo.nvpf.api.model.storagesystem.Controller;
import com.soltevo.vasa.vvol.api0_4.VasaPublicAPI;
import com.soltevo.vasa.vvol.api0_4.beans.ClusterAdmin;
import com.soltevo.vasa.vvol.api0_4.beans.DatastoreDetails;
import com.soltevo.vasa.vvol.api0_4.beans.EsxHost;
import com.soltevo.vasa.vvol.api0_4.beans.FlexVolumeReplicationGroupMapper;
import com.soltevo.vasa.vvol.api0_4.beans.SnapMirrorScheduleInfo;
import com.soltevo.vasa.vvol.api0_4.beans.VPCredential;
import com.soltevo.vasa.vvol.api0_4.beans.exceptions.InvalidRequestArgumentException;
import com.soltevo.vasa.vvol.api0_4.beans.exceptions.VPServerException;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import org.apache.commons.collections.CollectionUtils;
import org.apache.log4j.Logger;

/**
 * Responsible for handling all the methods invoked through RMI external client invocations.
 */
public class RMIServiceImpl implements KaminoApiService {
	/**
	 * Both this field and credential are used without null checks by the methods below; they must
	 * be set before any call arrives.
	 */
	ServerServiceAdapter serverServiceAdapter = null;
	private static Logger _logger = Logger.getLogger(RMIServiceImpl.class);
	/**
	 * Filled by getVasaPublicApiClient; getAllStorageControllers reads this field directly instead
	 * of using the returned value.
	 */
	VasaPublicAPI vpAPICache = null;
  	VPCredential credential = null;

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
			if (e instanceof RuntimeException && e.getCause() != null && e.getCause().toString().equals("com.vmware.vijava.vim25.ManagedObjectNotFound")){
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
