package com.soltevo.kamino.server.rmi;

import com.soltevo.kamino.server.policy.VasaPublicApiWrapper;
import com.soltevo.kamino.server.rmi.domainv2.DatastoreProfileToSCPTransformerV2;
import com.soltevo.kamino.server.rmi.domainv2.DiscoveryReportBeanTransformerV2;
import com.soltevo.kamino.server.rmi.domainv2.ScpToDatastoreProfileTransformerV2;
import com.soltevo.nvpf.api.model.ApiException;
import com.soltevo.nvpf.api.model.KaminoApiService;
import com.soltevo.nvpf.api.model.NvpfApplicationErrorCodes;
import com.soltevo.nvpf.api.model.NvpfVSphereSession;
import com.soltevo.nvpf.api.model.VCenterInfo;
import com.soltevo.nvpf.api.model.datastore.Datastore;
import com.soltevo.nvpf.api.model.datastore.provisioning.DatastoreCategory;
import com.soltevo.nvpf.api.model.datastore.provisioning.FlexVolSCP;
import com.soltevo.nvpf.api.model.datastore.provisioning.StorageCapabilityProfile;
import com.soltevo.nvpf.api.modelv2.datastore.provisioning.StorageCapabilityProfileV2;
import com.soltevo.nvpf.api.modelv2.datastore.provisioning.TargetVolumeV2;
import com.soltevo.nvpf.api.modelv2.storagesystem.DiscoveryStatus;
import com.soltevo.vasa.vvol.api0_4.VasaPublicAPI;
import com.soltevo.vasa.vvol.api0_4.beans.AutoGrow;
import com.soltevo.vasa.vvol.api0_4.beans.DatastoreCapabilityProfile;
import com.soltevo.vasa.vvol.api0_4.beans.DiscoveryReport;
import com.soltevo.vasa.vvol.api0_4.beans.EsxHost;
import com.soltevo.vasa.vvol.api0_4.beans.ProvisioningTargetVolumeV2;
import com.soltevo.vasa.vvol.api0_4.beans.StorageLocation;
import com.soltevo.vasa.vvol.api0_4.beans.VCIdentifier;
import com.soltevo.vasa.vvol.api0_4.beans.VPCredential;
import com.soltevo.vasa.vvol.api0_4.beans.exceptions.VPServerException;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.apache.commons.collections.CollectionUtils;
import org.apache.cxf.common.util.StringUtils;
import org.apache.log4j.Logger;
import org.dozer.DozerBeanMapperSingletonWrapper;
import org.dozer.Mapper;

public class RMIServiceImpl implements KaminoApiService {
	ServerServiceAdapter serverServiceAdapter = null;
	private static Logger _logger = Logger.getLogger(RMIServiceImpl.class);
	private Mapper mapper = DozerBeanMapperSingletonWrapper.getInstance();
	/**
	 * These fields are used by every remote call but are never set in this class; they must be
	 * assigned before any method runs.
	 */
	VPCredential credential = null;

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
}
