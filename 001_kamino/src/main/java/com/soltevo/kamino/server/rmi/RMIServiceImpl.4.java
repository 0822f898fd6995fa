package com.soltevo.kamino.server.rmi;

import com.soltevo.kamino.server.rmi.domain.ScpToDatastoreProfileTransformer;
import com.soltevo.nvpf.api.model.ApiException;
import com.soltevo.nvpf.api.model.KaminoApiService;
import com.soltevo.nvpf.api.model.NvpfApplicationErrorCodes;
import com.soltevo.nvpf.api.model.datastore.provisioning.CapabilityProfileDataTuple;
import com.soltevo.nvpf.api.model.datastore.provisioning.ProfileCapabilityEnum;
import com.soltevo.nvpf.api.model.datastore.provisioning.StorageCapabilityProfile;
import com.soltevo.vasa.vvol.api0_4.VasaPublicAPI;
import com.soltevo.vasa.vvol.api0_4.beans.DatastoreCapabilityProfile;
import com.soltevo.vasa.vvol.api0_4.beans.ProfileDataTuple;
import com.soltevo.vasa.vvol.api0_4.beans.VPCredential;
import com.soltevo.vasa.vvol.api0_4.beans.exceptions.VPServerException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import org.apache.cxf.common.util.StringUtils;
import org.apache.log4j.Logger;

public class RMIServiceImpl implements KaminoApiService {

	private static Logger _logger = Logger.getLogger(RMIServiceImpl.class);
	VPCredential credential = null;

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


}
