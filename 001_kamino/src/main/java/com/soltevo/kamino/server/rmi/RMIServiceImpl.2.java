package com.soltevo.kamino.server.rmi;

import com.soltevo.kamino.data.DatastoreProtocol;
import com.soltevo.kamino.data.ProvisioningController;
import com.soltevo.kamino.server.ControllerManagerInstance;
import com.soltevo.kamino.server.policy.StorageLocationComplianceParser;
import com.soltevo.nvpf.api.model.ApiException;
import com.soltevo.nvpf.api.model.KaminoApiService;
import com.soltevo.nvpf.api.model.NvpfApplicationErrorCodes;
import com.soltevo.nvpf.api.model.NvpfVSphereSession;
import com.soltevo.nvpf.api.model.datastore.Datastore;
import com.soltevo.nvpf.api.model.datastore.provisioning.ProvisioningDatastoreSpec;
import com.soltevo.nvpf.api.model.datastore.provisioning.ProvisioningErrorEnum;
import com.soltevo.nvpf.api.model.datastore.provisioning.ProvisioningErrorMessage;
import com.soltevo.nvpf.api.model.datastore.provisioning.ProvisioningMessage;
import com.soltevo.nvpf.api.model.datastore.provisioning.ProvisioningTargetAggregate;
import com.soltevo.nvpf.api.model.datastore.provisioning.ProvisioningTargetController;
import com.soltevo.nvpf.api.model.datastore.provisioning.ProvisioningTargetControllerDetail;
import com.soltevo.nvpf.api.model.exception.MountTraditionalDatastoreResponse;
import com.soltevo.nvpf.api.model.storagesystem.ControllerTypeEnum;
import com.soltevo.offtap.data.NtapDataVServer;
import com.soltevo.vasa.vvol.api0_4.VasaPublicAPI;
import com.soltevo.vasa.vvol.api0_4.beans.DatastoreCapabilityProfile;
import com.soltevo.vasa.vvol.api0_4.beans.StorageLocation;
import com.soltevo.vasa.vvol.api0_4.beans.StorageLocationCompliance;
import com.soltevo.vasa.vvol.api0_4.beans.VPCredential;
import com.soltevo.vasa.vvol.api0_4.beans.exceptions.VPServerException;
import com.vmware.vijava.vim25.mo.Task;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.collections.CollectionUtils;
import org.apache.cxf.common.util.StringUtils;
import org.apache.log4j.Logger;

public class RMIServiceImpl implements KaminoApiService {

	ServerServiceAdapter serverServiceAdapter = null;

	private static Logger _logger = Logger.getLogger(RMIServiceImpl.class);
	VPCredential credential = null;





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
					.equals("com.vmware.vijava.vim25.ManagedObjectNotFound")) {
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
}
