package com.soltevo.kamino.server.rmi;
import com.soltevo.kamino.server.rmi.domain.ContainerToVvolDatastoreTransformer;
import com.soltevo.kamino.server.rmi.domain.FlexVolsSCPTransformer;
import com.soltevo.kamino.server.rmi.domain.ProvisioningToProvisionableAggrTransformer;
import com.soltevo.kamino.server.rmi.domainv2.ContainerToVvolDatastoreTransformerV2;
import com.soltevo.nvpf.api.model.ApiException;
import com.soltevo.nvpf.api.model.KaminoApiService;
import com.soltevo.nvpf.api.model.NvpfApplicationErrorCodes;
import com.soltevo.nvpf.api.model.NvpfVSphereSession;
import com.soltevo.nvpf.api.model.VCenterInfo;
import com.soltevo.nvpf.api.model.datastore.VvolDatastore;
import com.soltevo.nvpf.api.model.datastore.provisioning.FlexVolSCP;
import com.soltevo.nvpf.api.model.datastore.provisioning.FlexVolSCPResults;
import com.soltevo.nvpf.api.model.datastore.provisioning.ProvisionableTargetAggregate;
import com.soltevo.nvpf.api.model.datastore.provisioning.ProvisionableTargetAggregatesForSCP;
import com.soltevo.nvpf.api.model.datastore.provisioning.ProvisionableTargetsList;
import com.soltevo.nvpf.api.modelv2.datastore.VvolDatastoreV2;
import com.soltevo.nvpf.api.modelv2.datastore.provisioning.DatastoreCluster;
import com.soltevo.vasa.vvol.api0_4.VasaPublicAPI;
import com.soltevo.vasa.vvol.api0_4.beans.Container;
import com.soltevo.vasa.vvol.api0_4.beans.DatastoreCapabilityProfile;
import com.soltevo.vasa.vvol.api0_4.beans.ProvisionableTargets;
import com.soltevo.vasa.vvol.api0_4.beans.ProvisioningTargetAggregateForSCP;
import com.soltevo.vasa.vvol.api0_4.beans.SnapMirrorScheduleInfo;
import com.soltevo.vasa.vvol.api0_4.beans.VCIdentifier;
import com.soltevo.vasa.vvol.api0_4.beans.VPCredential;
import com.soltevo.vasa.vvol.api0_4.beans.VvolFlexVolSCPResults;
import com.soltevo.vasa.vvol.api0_4.beans.exceptions.VPServerException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.apache.log4j.Logger;
import org.dozer.DozerBeanMapperSingletonWrapper;
import org.dozer.Mapper;

public class RMIServiceImpl implements KaminoApiService {
     ServerServiceAdapter serverServiceAdapter = null;
    private static Logger _logger = Logger.getLogger(RMIServiceImpl.class);
     /**
      * A shared Dozer mapper instance from the singleton wrapper, used for the bean-to-model
      * conversions.
      */
     private Mapper mapper = DozerBeanMapperSingletonWrapper.getInstance();
     /**
      * This credential is passed to every VP call, and this class never assigns it.
      */
     VPCredential credential = null;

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

}
