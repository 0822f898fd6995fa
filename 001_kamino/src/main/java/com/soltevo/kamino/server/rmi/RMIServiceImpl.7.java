package com.soltevo.kamino.server.rmi;

import com.soltevo.nvpf.api.model.ApiException;
import com.soltevo.nvpf.api.model.KaminoApiService;
import com.soltevo.nvpf.api.model.NvpfApplicationErrorCodes;
import com.soltevo.nvpf.api.model.NvpfVSphereSession;
import com.soltevo.nvpf.api.model.VCenterInfo;
import com.soltevo.nvpf.api.model.container.ContainerFlexVol;
import com.soltevo.nvpf.api.model.datastore.FlexVolSCPNames;
import com.soltevo.nvpf.api.model.datastore.VvolDatastore;
import com.soltevo.nvpf.api.model.datastore.provisioning.FlexVolSCP;
import com.soltevo.nvpf.api.model.storagesystem.Aggregate;
import com.soltevo.nvpf.api.modelv2.datastore.provisioning.SCPClustersV2;
import com.soltevo.vasa.vvol.api0_4.VasaPublicAPI;
import com.soltevo.vasa.vvol.api0_4.beans.Container;
import com.soltevo.vasa.vvol.api0_4.beans.DatastoreCapabilityProfile;
import com.soltevo.vasa.vvol.api0_4.beans.FlexVol;
import com.soltevo.vasa.vvol.api0_4.beans.StorageLocation;
import com.soltevo.vasa.vvol.api0_4.beans.VCIdentifier;
import com.soltevo.vasa.vvol.api0_4.beans.VPCredential;
import com.soltevo.vasa.vvol.api0_4.beans.VvolDatastoreResults;
import com.soltevo.vasa.vvol.api0_4.beans.exceptions.VPServerException;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import org.apache.cxf.common.util.StringUtils;
import org.apache.log4j.Logger;
import org.dozer.DozerBeanMapperSingletonWrapper;
import org.dozer.Mapper;

// This file is an excerpt of the RMIServiceImpl class. It holds the service methods that
// manage FlexVols, containers, protocol endpoints, cluster lists and datastore mounts.
// Members used here but declared elsewhere in the class:
//   protected synchronized VasaPublicAPI getVasaPublicApiClient()
//   public List<com.soltevo.vasa.vvol.api0_4.beans.FlexVolSCP> getflexvols(String vServerName, String clusterIp, String protocol, List<FlexVolSCPNames> flexVolSCPNames) throws ApiException, VPServerException
public class RMIServiceImpl implements KaminoApiService {
	private static Logger _logger = Logger.getLogger(RMIServiceImpl.class);
	/**
	 * Shared Dozer mapper instance, used to convert between the API-model beans and the VASA bean
	 * types.
	 */
	private Mapper mapper = DozerBeanMapperSingletonWrapper.getInstance();
		
	/**
	 * Passed on every VASA call in this class; it is null unless set elsewhere in the class.
	 */
	VPCredential credential = null;
		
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
            // The loop assumes profileList never returns null; a null array would throw
            // NullPointerException, which the VPServerException handler does not catch.
            DatastoreCapabilityProfile[] dcpProfiles = vpAPI.profileList(credential);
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
            DatastoreCapabilityProfile[] dcpProfiles = vpAPI.profileList(credential);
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
}
