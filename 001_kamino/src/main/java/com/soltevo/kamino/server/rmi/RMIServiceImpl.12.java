package com.soltevo.kamino.server.rmi;
import com.soltevo.kamino.server.policy.VasaPublicApiWrapper;
import com.soltevo.kamino.server.rmi.domainv2.DatastoreProfileToSCPTransformerV2;
import com.soltevo.kamino.server.rmi.domainv2.ScpToDatastoreProfileTransformerV2;
import com.soltevo.nvpf.api.model.ApiException;
import com.soltevo.nvpf.api.model.KaminoApiService;
import com.soltevo.nvpf.api.model.NvpfApplicationErrorCodes;
import com.soltevo.nvpf.api.model.RequestQuery;
import com.soltevo.nvpf.api.model.VCenterInfo;
import com.soltevo.nvpf.api.model.datastore.provisioning.FlexVolSCP;
import com.soltevo.nvpf.api.model.storagemapping.StorageMapping;
import com.soltevo.nvpf.api.modelv2.datastore.BackingStorageDetail;
import com.soltevo.nvpf.api.modelv2.datastore.provisioning.FlexVolSCPV2;
import com.soltevo.nvpf.api.modelv2.datastore.provisioning.StorageCapabilityProfileV2;
import com.soltevo.vasa.vvol.api0_4.VasaPublicAPI;
import com.soltevo.vasa.vvol.api0_4.beans.Container;
import com.soltevo.vasa.vvol.api0_4.beans.DatastoreCapabilityProfile;
import com.soltevo.vasa.vvol.api0_4.beans.FlexVol;
import com.soltevo.vasa.vvol.api0_4.beans.ProvisionDatastoreSpec;
import com.soltevo.vasa.vvol.api0_4.beans.VCIdentifier;
import com.soltevo.vasa.vvol.api0_4.beans.VPCredential;
import com.soltevo.vasa.vvol.api0_4.beans.exceptions.VPServerException;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.apache.cxf.common.util.StringUtils;
import org.apache.log4j.Logger;
import org.dozer.DozerBeanMapperSingletonWrapper;
import org.dozer.Mapper;

/**
 * Adapts the KaminoApiService calls onto VasaPublicAPI. Each method gets its own client, checks it
 * for null, and turns VPServerException into ApiException with an application error code. Other
 * exceptions are usually rewrapped with only their message.
 */
public class RMIServiceImpl implements KaminoApiService {

	private static Logger _logger = Logger.getLogger(RMIServiceImpl.class);

	private Mapper mapper = DozerBeanMapperSingletonWrapper.getInstance();

	/**
	 * This credential is passed unchanged to every VasaPublicAPI call in this class. Nothing shown
	 * here assigns it.
	 */
	VPCredential credential = null;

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

}
