package com.soltevo.kamino.server.rmi;
import com.soltevo.nvpf.api.model.ApiException;
import com.soltevo.nvpf.api.model.KaminoApiService;
import com.soltevo.nvpf.api.model.NvpfApplicationErrorCodes;
import com.soltevo.nvpf.api.model.NvpfVSphereSession;
import com.soltevo.nvpf.api.model.VCenterInfo;
import com.soltevo.nvpf.api.model.datastore.FlexVolSCPNames;
import com.soltevo.nvpf.api.model.datastore.provisioning.FlexVolSCP;
import com.soltevo.nvpf.api.model.datastore.provisioning.StorageCapabilityProfile;
import com.soltevo.nvpf.api.model.storagesystem.Controller;
import com.soltevo.nvpf.api.model.storagesystem.FlexVolData;
import com.soltevo.nvpf.api.modelv2.datastore.provisioning.ExistingFlexvolSCP;
import com.soltevo.nvpf.api.modelv2.datastore.provisioning.TargetVolumeV2;
import com.soltevo.vasa.vvol.api0_4.VasaPublicAPI;
import com.soltevo.vasa.vvol.api0_4.beans.ClusterAdmin;
import com.soltevo.vasa.vvol.api0_4.beans.Container;
import com.soltevo.vasa.vvol.api0_4.beans.DatastoreCapabilityProfile;
import com.soltevo.vasa.vvol.api0_4.beans.FlexVol;
import com.soltevo.vasa.vvol.api0_4.beans.SnapMirrorScheduleInfo;
import com.soltevo.vasa.vvol.api0_4.beans.VCIdentifier;
import com.soltevo.vasa.vvol.api0_4.beans.VPCredential;
import com.soltevo.vasa.vvol.api0_4.beans.VvolFlexVolSCPResults;
import com.soltevo.vasa.vvol.api0_4.beans.exceptions.VPServerException;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.ArrayUtils;
import org.apache.cxf.common.util.StringUtils;
import org.apache.log4j.Logger;
import org.dozer.DozerBeanMapperSingletonWrapper;
import org.dozer.Mapper;

public class RMIServiceImpl implements KaminoApiService {

	private static Logger _logger = Logger.getLogger(RMIServiceImpl.class);


	private Mapper mapper = DozerBeanMapperSingletonWrapper.getInstance();

	VPCredential credential = null;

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
}
