package com.soltevo.kamino.server.rmi;
import com.soltevo.nvpf.api.model.ApiException;
import com.soltevo.nvpf.api.model.KaminoApiService;
import com.soltevo.nvpf.api.model.NvpfApplicationErrorCodes;
import com.soltevo.nvpf.api.model.VCenterInfo;
import com.soltevo.nvpf.api.model.datastore.provisioning.CreateDataStoreRequest;
import com.soltevo.vasa.vvol.api0_4.VasaPublicAPI;
import com.soltevo.vasa.vvol.api0_4.beans.Container;
import com.soltevo.vasa.vvol.api0_4.beans.DatastoreCapabilityProfile;
import com.soltevo.vasa.vvol.api0_4.beans.EsxHost;
import com.soltevo.vasa.vvol.api0_4.beans.FlexVol;
import com.soltevo.vasa.vvol.api0_4.beans.ProvisionDatastoreSpec;
import com.soltevo.vasa.vvol.api0_4.beans.VCIdentifier;
import com.soltevo.vasa.vvol.api0_4.beans.VPCredential;
import com.soltevo.vasa.vvol.api0_4.beans.VvolFlexVolSCPResults;
import com.soltevo.vasa.vvol.api0_4.beans.exceptions.VPServerException;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.collections.CollectionUtils;
import org.apache.cxf.common.util.StringUtils;
import org.apache.log4j.Logger;
import org.dozer.DozerBeanMapperSingletonWrapper;
import org.dozer.Mapper;

public class RMIServiceImpl implements KaminoApiService{
	
	private static Logger _logger  = Logger.getLogger(RMIServiceImpl.class);
	private Mapper mapper = DozerBeanMapperSingletonWrapper.getInstance();
	VPCredential credential = null;
	
	
	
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
}
