package com.soltevo.kamino.server.rmi;

import com.soltevo.kamino.server.policy.VasaPublicApiWrapper;
import com.soltevo.kamino.server.rmi.domain.DatastoreProfileToSCPTransformer;
import com.soltevo.kamino.server.rmi.domain.ScpToDatastoreProfileTransformer;
import com.soltevo.kamino.server.rmi.domainv2.ScpToDatastoreProfileTransformerV2;
import com.soltevo.nvpf.api.model.ApiException;
import com.soltevo.nvpf.api.model.KaminoApiService;
import com.soltevo.nvpf.api.model.NvpfVSphereSession;
import com.soltevo.nvpf.api.model.cb.ConnectionBroker;
import com.soltevo.nvpf.api.model.datastore.Datastore;
import com.soltevo.nvpf.api.model.datastore.ResizeDatastoreInfo;
import com.soltevo.nvpf.api.model.datastore.provisioning.DatastoreCapability;
import com.soltevo.nvpf.api.model.datastore.provisioning.ProvisioningMessage;
import com.soltevo.nvpf.api.model.datastore.provisioning.ProvisioningTargetController;
import com.soltevo.nvpf.api.model.datastore.provisioning.StorageCapabilityProfile;
import com.soltevo.nvpf.api.model.storagesystem.QosThroughput;
import com.soltevo.nvpf.api.model.virtualmachine.VirtualMachine;
import com.soltevo.nvpf.api.model.virtualmachine.VirtualMachineFile;
import com.soltevo.nvpf.api.model.virtualmachine.cloning.CloningLimits;
import com.soltevo.nvpf.api.model.virtualmachine.cloning.CloningModel;
import com.soltevo.nvpf.api.model.virtualmachine.cloning.InventoryItem;
import com.soltevo.nvpf.api.model.virtualmachine.cloning.RedeployClones;
import com.soltevo.nvpf.api.modelv2.datastore.provisioning.StorageCapabilityProfileV2;
import com.soltevo.vasa.vvol.api0_4.VasaPublicAPI;
import com.soltevo.vasa.vvol.api0_4.beans.DatastoreCapabilityProfile;
import com.soltevo.vasa.vvol.api0_4.beans.ImpactedDatastoreAndVcenter;
import com.soltevo.vasa.vvol.api0_4.beans.ProfileDataTuple;
import com.soltevo.vasa.vvol.api0_4.beans.StorageLocation;
import com.soltevo.vasa.vvol.api0_4.beans.VPCredential;
import com.soltevo.vasa.vvol.api0_4.beans.exceptions.VPServerException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import org.apache.cxf.common.util.StringUtils;
import org.apache.log4j.Logger;

/*
 * Implements the Kamino API datastore, virtual machine, cloning and storage
 * capability profile operations by delegating to the server service adapter
 * and the VASA public API.
 */
public class RMIServiceImpl implements KaminoApiService {

	/**
	 * Used by every datastore, virtual machine and cloning method below, which pass straight
	 * through to it.
	 */
	ServerServiceAdapter serverServiceAdapter = null;	
	
	/**
	 * The Log4j logger
	 */
	private static Logger _logger = Logger.getLogger(RMIServiceImpl.class);
	
	/**
	 * Passed to every profileList call. When it is null, isPolicyBasedProvisioningSupported
	 * reports FALSE.
	 */
	VPCredential credential = null;
	
	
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
	
}
