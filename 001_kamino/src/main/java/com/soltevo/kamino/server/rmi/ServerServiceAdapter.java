/*
 * Adapts the server's internal data objects and failures to the API layer. Each public method
 * takes API model objects or IDs and converts them into internal types with transformer classes.
 * It then delegates to the ServerServiceImpl held in serverService, or to a datastore or cloning
 * service built around it, and converts the result back. Controller lookups try the
 * ControllerManagerInstance singleton first and, in several methods, fall back to the map from
 * serverService.getControllers(). ZapiException failures are mostly turned into ApiException
 * through ServerServiceExceptionUtil, and other failures into ApiException with text from the
 * MessagesBundle resource bundle. The no-argument constructor leaves serverService null, so any
 * method that reaches it throws NullPointerException until the ServerServiceImpl constructor has
 * been used instead.
 */
package com.soltevo.kamino.server.rmi;

import com.soltevo.kamino.data.Datastore;
import com.soltevo.kamino.data.DatastoreProtocol;
import com.soltevo.kamino.data.DatastoreType;
import com.soltevo.kamino.data.Host;
import com.soltevo.kamino.data.LDAPException;
import com.soltevo.kamino.data.ProvisioningController;
import com.soltevo.kamino.data.Result;
import com.soltevo.kamino.data.UsageControls;
import com.soltevo.kamino.data.VMWareSession;
import com.soltevo.kamino.data.VirtualMachineFile;
import com.soltevo.kamino.data.ZapiException;
import com.soltevo.kamino.data.spec.DatastoreSpec;
import com.soltevo.kamino.server.ControllerManagerInstance;
import com.soltevo.kamino.server.ServerServiceImpl;
import com.soltevo.kamino.server.duplicator.UserPreferences;
import com.soltevo.kamino.server.model.GXTDedupeItemToDedupeItemTransformer;
import com.soltevo.kamino.server.model.ProvisioningControllerToControllerTransformer;
import com.soltevo.kamino.server.rmi.datastore.service.DatastoreOperationService;
import com.soltevo.kamino.server.rmi.datastore.service.DatastoreProvisioningService;
import com.soltevo.kamino.server.rmi.domain.ConnectionBrokerToKaminoConnectionBrokerTransformer;
import com.soltevo.kamino.server.rmi.domain.ConnectionBrokerTransformer;
import com.soltevo.kamino.server.rmi.domain.DatastoreToKaminoDatastoreTransformer;
import com.soltevo.kamino.server.rmi.domain.InventoryItemToKaminoInventoryItemTransformer;
import com.soltevo.kamino.server.rmi.domain.KaminoDatastoreToDatastoreTransformer;
import com.soltevo.kamino.server.rmi.domain.KaminoInventoryItemToInventoryItemTransformer;
import com.soltevo.kamino.server.rmi.domain.KaminoVirtualMachineFileToVirtualMachineFileTransformer;
import com.soltevo.kamino.server.rmi.domain.KaminoVirtualMachineToVirtualMachineTransformer;
import com.soltevo.kamino.server.rmi.domain.ProvisioningDatastoreSpecToDatastoreSpecTransformer;
import com.soltevo.kamino.server.rmi.util.ServerServiceExceptionUtil;
import com.soltevo.kamino.server.rmi.virtualmachine.service.VirtualMachineCloningService;
import com.soltevo.nvpf.api.model.ApiException;
import com.soltevo.nvpf.api.model.NvpfApplicationErrorCodes;
import com.soltevo.nvpf.api.model.cb.ConnectionBroker;
import com.soltevo.nvpf.api.model.datastore.ResizeDatastoreInfo;
import com.soltevo.nvpf.api.model.datastore.provisioning.DatastoreCategory;
import com.soltevo.nvpf.api.model.datastore.provisioning.ProvisioningDatastoreSpec;
import com.soltevo.nvpf.api.model.datastore.provisioning.ProvisioningMessage;
import com.soltevo.nvpf.api.model.datastore.provisioning.ProvisioningTargetController;
import com.soltevo.nvpf.api.model.datastore.provisioning.ProvisioningTargetControllerDetail;
import com.soltevo.nvpf.api.model.exception.MountTraditionalDatastoreResponse;
import com.soltevo.nvpf.api.model.exception.VPServerException;
import com.soltevo.nvpf.api.model.host.EsxHost;
import com.soltevo.nvpf.api.model.storagesystem.Controller;
import com.soltevo.nvpf.api.model.storagesystem.DedupeData;
import com.soltevo.nvpf.api.model.storagesystem.DedupeItem;
import com.soltevo.nvpf.api.model.storagesystem.QosThroughput;
import com.soltevo.nvpf.api.model.virtualmachine.VirtualMachine;
import com.soltevo.nvpf.api.model.virtualmachine.cloning.CloningLimits;
import com.soltevo.nvpf.api.model.virtualmachine.cloning.CloningModel;
import com.soltevo.nvpf.api.model.virtualmachine.cloning.InventoryItem;
import com.soltevo.nvpf.api.model.virtualmachine.cloning.RedeployClones;
import com.soltevo.nvpf.api.modelv2.datastore.provisioning.DatastoreCluster;
import com.soltevo.offtap.data.NtapAggregate;
import com.soltevo.offtap.data.NtapVServer;
import com.vmware.vim25.mo.Task;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.Set;

import javax.servlet.ServletContext;

import org.apache.log4j.Logger;

/**
 * Holds no per-request state of its own: serverService, the controller cache and one transformer
 * are shared by all calls on an instance, and most methods build their helper services fresh on
 * each call.
 */
public class ServerServiceAdapter {
	
	/**
	 * The backend that nearly every method delegates to. It is set only through the one-argument
	 * constructor.
	 */
	ServerServiceImpl serverService = null; 
	/**
	 * Resolved once when the adapter is constructed. Controller IDs are looked up here first, and
	 * some methods fall back to serverService.getControllers() when the cache has no entry.
	 */
	ControllerManagerInstance controllerManagerInstance = ControllerManagerInstance.getInstance();
	
	private static Logger _logger = Logger.getLogger(ServerServiceAdapter.class);
	/**
	 * Loaded once for the class. Keys such as serverServiceAdapter.controllerDoesNotExist supply
	 * the ApiException texts, and ResourceBundle.getString throws MissingResourceException if a
	 * key is absent.
	 */
	private static ResourceBundle messages = ResourceBundle.getBundle("com.soltevo.kamino.server.i18n.MessagesBundle");

	/**
	 * Shared converter, used only by getControllerById. getAllControllers builds a new transformer
	 * for each element instead.
	 */
	private ProvisioningControllerToControllerTransformer provisionControllerToControllerTransformer = new ProvisioningControllerToControllerTransformer();

	public ServerServiceAdapter() {}
	
	public ServerServiceAdapter(ServerServiceImpl ss) {
		serverService = ss;
	}
	
	 /**
	  * Normalizes the API controller's usable interface, volume and aggregate sets and stores them
	  * on the cached controller as locked usables, with no refresh first. Null sets become empty
	  * sets, so updateControllerUsables clears that category instead of failing on addAll(null).
	  */
	 public void updateProvisioningResources(Controller controller, VMWareSession vcSession) throws ApiException {
	       try {
	           Set<String> usableInterfaceNames = controller.getUsableInterfaceNames();
	           Set<String> usableVolumeNames = controller.getUsableVolumeNames();
	           Set<String> usableAggregateNames = controller.getUsableAggregateNames();
	           // A null interface set becomes empty. A non-null one is reduced by
	           // filterSetOfIpAddress to the part after the last hyphen of each entry.
	           if(usableInterfaceNames == null) {
	        	   usableInterfaceNames = new HashSet<String>();
	           } else {
	        	   //filter out set of ip address from interface names having name and ip address both 
	        	   usableInterfaceNames = this.filterSetOfIpAddress(usableInterfaceNames);
	           }
	           if(usableVolumeNames == null) {
	               usableVolumeNames = new HashSet<String>();
	           }
	           if(usableAggregateNames == null) {
	               usableAggregateNames = new HashSet<String>();
	           }
	           // The available-name sets are only defaulted to empty on the caller's Controller
	           // object and are not passed on. This step just guarantees they are non-null when
	           // the caller reads them afterwards.
	           if(controller.getAvailableAggregateNames() == null) {
	               controller.setAvailableAggregateNames(new HashSet<String>());
	           }
	           if(controller.getAvailableInterfaceNames() == null) {
	               controller.setAvailableInterfaceNames(new HashSet<String>());
	           }
	           if(controller.getAvailableVolumeNames() == null) {
	               controller.setAvailableVolumeNames(new HashSet<String>());
	           }
	           _logger.debug("updateProvisioningResources() - calling method updateControllerUsables()");
	           _logger.debug("updateProvisioningResources() - Input ipaddress :"+controller.getIpAddress());
	           _logger.debug("updateProvisioningResources() - Input UsableInterfaceNames :"+usableInterfaceNames);
	           _logger.debug("updateProvisioningResources() - Input UsableVolumeNames :"+usableVolumeNames);
	           _logger.debug("updateProvisioningResources() - Input UsableAggregateNames :"+usableAggregateNames);
	           _logger.debug("updateProvisioningResources() - Input locked :"+controller.getId());
	           // refreshController is false and locked is true. The cached controller keeps its
	           // current data, and the three supplied sets replace its usables and are marked
	           // locked.
	           updateControllerUsables(controller.getId(), usableInterfaceNames, usableVolumeNames, usableAggregateNames,
	                   false, vcSession, true);
	           _logger.debug("updateProvisioningResources() - output: " + controller.toString());
	    	} catch (ZapiException ex) {
	    		_logger.error("updateProvisioningResources() - Error updating provisioning resources - ", ex);
	            throw new ApiException(ServerServiceExceptionUtil.getMessageForException(ex));
	       	}	        
	    }
	 
	 /** This method checks whether a datastore with the given name exists on any qualified host.
	  * 
	  * @param datastoreName
	  * @param vcSession
	  * @return true if the name is already used by a datastore
	  * @throws ApiException
	  */
	  public Boolean checkDatastoreNameExists(String datastoreName, VMWareSession vcSession)
	    throws ApiException
	  {
	    // Returns at the first datastore, on any qualified host, whose name equals datastoreName
	    // exactly, case-sensitive. A null or empty host list gives false.
	    Boolean result = Boolean.valueOf(false);
	    try
	    {
	      _logger.debug("checkDatastoreNameExists() - calling method getQualifiedHosts()");
	      // The second argument is the flag that getLicensingErrors names skipDatastoreInfo. It is
	      // false here because the loop below reads each host's datastores.
	      List<Host> hosts = this.serverService.getQualifiedHosts(vcSession, false);
	      if ((hosts != null) && (hosts.size() > 0))
	      {
	        _logger.debug("checkDatastoreNameExists() Qualified Host list size:" + hosts.size());
	        for (Host host : hosts)
	        {
	          List<Datastore> datastores = host.getDatastores();
	          // A null datastore list on a host or a null datastoreName throws
	          // NullPointerException, which the catch below reports as the generic name-check
	          // error.
	          for (Datastore ds : datastores) {
	            if (datastoreName.equals(ds.getName())) {
	              result = Boolean.valueOf(true);
	              _logger.debug("checkDatastoreNameExists() - returning result is :" + result);
	              return result;
	            }
	          }
	        }
	      }
	    }
	    catch (Exception ex)
	    {
	      _logger.error("checkDatastoreNameExists()-Error while check DatastoreName Exist", ex);
	      throw new ApiException(messages.getString("serverServiceAdapter.errorCheckDatastoreName"));
	    }
	    _logger.debug("checkDatastoreNameExists() - returning result is :" + result);
	    return result;
	  }

	/**
	 * Returns true when the proposed name matches a volume name on the controller (NFS) or a LUN
	 * name inside volumeName (VMFS). Any other datastoreType returns false without checking.
	 * datastoreType must not be null, or equalsIgnoreCase throws and the generic error is
	 * reported.
	 */
	public Boolean validateDatastoreNameAgainstVolumeAndLunNames(String datastoreName,String controllerID, String datastoreType, String volumeName,VMWareSession vcSession) 
			throws ApiException{
	    try{
	    	_logger.debug("checkVolumeAndLunNameExists() - calling method datastoreName ");
	    	
	    	// Only the ControllerManagerInstance cache is consulted here. A controller known only
	    	// to serverService.getControllers() is therefore reported as not found, with the
	    	// ControllerNotFoundException error code.
	    	ProvisioningController provisioningController=controllerManagerInstance.getController(controllerID);
	    	if(provisioningController==null){
	    		 _logger.error("checkVolumeAndLunNameExists- Controller/Vserver with UUid "+controllerID+" does not exist");
	    		 throw new ApiException(NvpfApplicationErrorCodes.ControllerNotFoundException.errorCodeLevel(),
							MessageFormat.format(messages.getString("serverServiceAdapter.vserverDoesNotExist"),controllerID));
	    	}

	    	// The type is compared to the enum's text in any letter case. The name lookups below
	    	// use List.contains and so are exact and case-sensitive.
	    	if(datastoreType.equalsIgnoreCase(DatastoreType.NFS.toString())){
	    		 List<String> existingVolumeNames = getExistingVolumNames(controllerID);
	    		 if(existingVolumeNames.contains(datastoreName))
	    			 return true;
	    	}else if(datastoreType.equalsIgnoreCase(DatastoreType.VMFS.toString())){
	    		
	    		 List<String> existingLunNames=getExistingLunNames(volumeName,controllerID);
	    		 if(existingLunNames.contains(datastoreName))
	    			 return true;
	    	}
	    	
	    }catch(ApiException ex){
	    	throw new ApiException(ex.getErrorCode(),ex.getMessage());
	    }
	    catch (Exception ex){
	      _logger.error("checkVolumeAndLunNameExists-Error while check DatastoreName Exist in volume or lun", ex);
	      throw new ApiException(NvpfApplicationErrorCodes.VSCApiException.errorCodeLevel(),messages.getString("serverServiceAdapter.errorCheckDatastoreName"));
	    }
	    _logger.debug("checkVolumeAndLunNameExists() - returning false");
	    return false;
	}

	/**
	 * Returns the list held under the first value of the map that serverService reports for this
	 * controller, using the controller's stored credentials and SSL flag. The caller has already
	 * confirmed that the controller is in the cache. An empty map makes next() throw
	 * NoSuchElementException, which the caller reports as the generic name-check error.
	 */
	private List<String> getExistingVolumNames(String controllerID) {
		//fetch the existing volume names of this controller
		ProvisioningController controller = controllerManagerInstance
				.getController(controllerID);
		Map<String, List<String>> existingVolumeMap = this.serverService.getExistingVolumeNames(controller.getId(), controller.getUsername(),
				controller.getPassword(), controller.isSsl());
		return (List<String>)existingVolumeMap.values().iterator().next();
	}
	
	/**
	 * Keeps the last path segment of every LUN path whose text contains volumeName. For example,
	 * '/vol/vol1/lun_a' with volumeName 'vol1' yields 'lun_a'. Only the first value of the map is
	 * read, as in getExistingVolumNames.
	 */
	private List<String> getExistingLunNames(String volumeName, String controllerID) {
		Map<String, List<String>> existingLunPaths = this.serverService.getLunPaths(controllerID);

		List<String> lunPaths = (List<String>)existingLunPaths.values().iterator().next();
		List<String> lunNames=new ArrayList<String>();
		for(String lunPath:lunPaths){
			//get the lun name from the lun path
			if(lunPath.contains(volumeName)){
				// A path with no '/' gives lastIndexOf -1, so substring(0) keeps the whole path as
				// the name.
				lunNames.add(lunPath.substring(lunPath.lastIndexOf("/") + 1));
			}
		}
		return lunNames;
	}
	
	 private Set<String> filterSetOfIpAddress(Set<String> usableInterfaceNames){
	    	Set<String> interfaceNames = new HashSet<String>();
	    	for(String inte: usableInterfaceNames) {
	     		String[] all = inte.split("-");
	     		String interfaceName = all[all.length - 1].trim();
		    	if(interfaceName.length() > 0) {
		    		interfaceNames.add(interfaceName);
		    	}
	     	}  
	    	return interfaceNames;
	    }
	    
	     /**
	      * Replaces the usable aggregate, interface and volume sets of the controller, copies them
	      * to each of its vControllers, and then persists them through serverService. All three
	      * input sets must be non-null, because addAll(null) throws NullPointerException. A
	      * missing controller is reported as ZapiException, not ApiException.
	      */
	     public void updateControllerUsables(String controllerId, Set<String> usableInterfaces,
	          Set<String> usableVolumes, Set<String> usableAggrs, boolean refreshController, VMWareSession vcSession, boolean locked) throws ZapiException {
	        _logger.debug("Enter updateFilerUsables.");

	        _logger.debug("Attempting to update usables on filer with ID:" + controllerId);

	        //check controller manager thread for controller with id controllerID
	        ProvisioningController controller = controllerManagerInstance.getController(controllerId);
	        //didn't find the controller but it may still exist
	        if (controller == null) {
	            // Fallback to the server's controller map. A null map is treated the same as a
	            // missing entry.
	            Map<String, ProvisioningController> controllers = serverService.getControllers();
	            controller = (controllers == null) ? null : controllers.get(controllerId);
	            //didn't find controller, either it doesn't exist or something is wrong with the controller's cached mapping.
	            if (controller == null) {
	                _logger.error("Controller with id " + controllerId + " was not found");
	                throw new ZapiException(MessageFormat.format(messages.getString("serverServiceAdapter.controllerDoesNotExist"),controllerId));
	            }
	        }
	        
	        // When refreshController is true, the object returned by refreshController replaces
	        // the cached one, and the usables are written to that refreshed object.
	        if(refreshController) {
		        controller = serverService.refreshController(controller, vcSession);
	        }
	        
	        UsageControls usables = controller.getUsables();

	        // Each set is cleared before addAll, so afterwards it holds exactly the supplied names
	        // rather than a union with the old ones.
	        usables.getUsableAggregateNames().clear();
	        usables.getUsableAggregateNames().addAll(usableAggrs);
	        usables.getUsableInterfaceNames().clear();
	        usables.getUsableInterfaceNames().addAll(usableInterfaces);
	        usables.getUsableVolumeNames().clear();
	        usables.getUsableVolumeNames().addAll(usableVolumes);
	        usables.setLocked(locked);

	        controller.setUsables(usables);

	        // Each vController in the map receives the parent's usables through
	        // controllerManagerInstance.setUsables. This happens before the persist call below, so
	        // a failure there leaves the in-memory changes in place.
	        if (controller.getVControllers() != null && !controller.getVControllers().isEmpty()) {
	            for (ProvisioningController vController : controller.getVControllers().values()) {
	                controllerManagerInstance.setUsables(vController, controller);
	            }
	        }
	        
	        // Persisted under the ID of the controller's model object, not under the controllerId
	        // argument.
	        serverService.updateControllerUsables(controller.getModel().getId(), usables);

	        _logger.debug("Exit updateControllerUsables.");
	    }
	 
	    /**
	     * Converts every controller in serverService.getControllers() to the API Controller type,
	     * in the map's value order. A null map gives an empty list. Any failure, including one
	     * from a single transform, discards the partial list and throws the generic
	     * storage-systems ApiException without logging the cause.
	     */
	    public List<Controller> getAllControllers() throws ApiException {
		       List<Controller> list = new ArrayList<Controller>();
		       try {
		           Map<String, ProvisioningController> mapControllers = serverService.getControllers();
		           if(mapControllers != null) {
		               Iterator<ProvisioningController> it = mapControllers.values().iterator();
		               while(it.hasNext()) {
		                   Controller controller = 
		                        (Controller) new ProvisioningControllerToControllerTransformer().transform(it.next());
		                   list.add(controller);
		               }
		           }
		       } catch (Exception ex) {
		    	   throw new ApiException(messages.getString("serverServiceAdapter.errorWhileGettingStorageSystems"));
		       }
		       _logger.debug("getAllControllers() - returning - " + list);
		       return list;	       
	    }
	 
	 /**
	  * Passes the five volume-related settings of the API controller to serverService under its
	  * ID. Every exception becomes the same generic ApiException, and the cause is dropped and not
	  * logged.
	  */
	 public void updateControllerSettings(Controller controller) throws ApiException {
	        try {
	            serverService.updateControllerSettings(controller.getId(), controller.getCreateVolumeWrapper(),
	                    controller.getSpaceReserveNewVolumes(), controller.getThinProvisionVolumeClones(), 
	                    controller.getDeleteVolumeIfLastLun(), controller.getVolumeWrapperBuffer());
	        } catch (Exception ex) {
	        	throw new ApiException(messages.getString("serverServiceAdapter.errorUpdatingStorageSystemSettings"));
	       }
	   }
	 
	    /**
	     * Returns null rather than throwing when the ID is in neither the
	     * ControllerManagerInstance cache nor the server's controller map. When refreshController
	     * is true, the controller is refreshed through vcSession before conversion.
	     * IllegalStateException and ZapiException become ApiException, and other runtime
	     * exceptions propagate as they are.
	     */
	    public Controller getControllerById(String controllerId, boolean refreshController, VMWareSession vcSession) throws ApiException {
	        Controller returnMe = null;
	        try {
	            ProvisioningController provController = controllerManagerInstance.getController(controllerId);
	            if (provController == null) {
	            	Map<String, ProvisioningController> controllers = serverService.getControllers();
	            	provController = (controllers == null) ? null : controllers.get(controllerId);
	                if (provController == null) {
	                	_logger.debug(" serverserviceadapter#controller = null ");
	                    return null;
	                }
	            }
	           
	            if(refreshController) {
	            	_logger.debug(" serverserviceadapter#Executing refreshController API");
	            	provController = serverService.refreshController(provController, vcSession);
	            }
	            
	            _logger.debug(" serverserviceadapter#controller before transform = " + provController.getId() + " ip = " + provController.getIpAddress() + " name = " + provController.getName());
	            returnMe = (Controller) provisionControllerToControllerTransformer.transform(provController);
	        } catch (IllegalStateException cause) {
	        	_logger.error("Error while searching for controller id [" + controllerId + "]", cause);
	            throw new ApiException("Error while searching for controller id [" + controllerId + "]");
	        } 
	            catch (ZapiException ex) {
	        	_logger.error("Error while refershing prov controller to fetch aggr,interfaces and volumes for controllerId [" + controllerId +"]", ex);
	            throw new ApiException(ServerServiceExceptionUtil.getMessageForException(ex));
	        }
	        _logger.debug("getControllerAggrVolumesAndInterfaces() - Returning - " + returnMe);
	        return returnMe;
	    }
	    
	    /**
	     * Checks the API controller's username, password and SSL choice through serverService
	     * under the controller's ID, and returns normally on success. A ZapiException keeps its
	     * mapped message. Every other exception becomes the generic authentication-failure
	     * message.
	     */
	    public void confirmCredentials(Controller controller) throws ApiException {
	           _logger.debug("Enter confirmCredentials().");
	           _logger.debug("Attempting to confirm Credentials for username :"+controller.getUsername());
	            
	        try {
	            serverService.confirmCredentials(controller.getId(),   
	                    controller.getUsername(), controller.getPassword(), controller.isUseSSL());
	          }      
	        catch (ZapiException ex) {
	            _logger.error("Error while confirm Credentials for username [" + controller.getUsername() + "]", ex);
	            throw new ApiException(ServerServiceExceptionUtil.getMessageForException(ex));
	        }
	        catch(Exception ex ){
	           _logger.error("Error while confirm Credentials for username ["+controller.getUsername()+"]",ex);
	            throw new ApiException(messages.getString("serverServiceAdapter.authenticationFailure"));
	       	}
	        
	        _logger.debug("Returning from confirmCredentials() :"+controller);
	   }
	    
	    /**
	     * Forwards the servlet context to the backing ServerServiceImpl, so serverService must
	     * already be set.
	     */
	    public void setServletContext(ServletContext servletContext){
	         serverService.setServletContext(servletContext);
	    }
	    
	/**
	 * Finds the controller the same way as getControllerById (cache first, then the server map)
	 * and returns null when it is absent. Otherwise it fetches the internal dedupe model with a
	 * null second argument and converts it to the API DedupeItem. vcSession is not used.
	 */
	public DedupeItem getStorageCapacityDetail(String controllerId, VMWareSession vcSession) throws ApiException {
		_logger.debug("loadStorageSystemById: started getStorageCapacityDetail");
		
		ProvisioningController provController = controllerManagerInstance.getController(controllerId);
		if (provController == null) {
			Map<String, ProvisioningController> controllers = serverService.getControllers();
			provController = (controllers == null) ? null : controllers.get(controllerId);
			
			if (provController == null) 
				return null;
			}
		// This empty DedupeItem is only a placeholder. On success it is replaced by the transform
		// result, and on failure an exception is thrown instead.
		DedupeItem modelDedupeItem = new DedupeItem();
		
		try {
			com.soltevo.kamino.data.DedupeItem dedupeItem = serverService.getDedupeModel(provController, null);
			/* Transform dedupe data in to gxt data attributes */
	            _logger.debug("loadStorageSystemById: transform dedupe data"); 
	            
	            modelDedupeItem = (DedupeItem) new GXTDedupeItemToDedupeItemTransformer().transform(dedupeItem);
			
		} catch (ZapiException ex) {
			_logger.error("Error while trying to fetch capacity detail for  [" + provController.getUsername() + "]", ex);
	        	throw new ApiException(ServerServiceExceptionUtil.getMessageForException(ex));
		} catch(Exception ex){
			_logger.error("Error while trying to fetch capacity detail for [" + provController.getUsername() + "]", ex);
	        	throw new ApiException(MessageFormat.format(messages.getString("serverServiceAdapter.errorTryingFetchCapacityDetail"),provController.getUsername()));
		}
		_logger.debug("loadStorageSystemById: return from getStorageCapacityDetail");
		
		return modelDedupeItem;
	}
	
	/* Update dedupe settings on datastore */
	public void updateDedupeOnDataStore(VMWareSession vcSession, String moref, DedupeData dedupeData) throws ApiException{
		
		// The flags arrive as strings. Boolean.valueOf(String) is true only for "true" in any
		// letter case, so null or any other text counts as false.
		boolean startDedupe = Boolean.valueOf(dedupeData.getDedupeStart());
		boolean enabledDedupe = Boolean.valueOf(dedupeData.getDedupenabled());
		boolean scanDedupe = Boolean.valueOf(dedupeData.getScan());
		
		// getDatastoreDedupeInfo takes only the session, so the datastore is passed through the
		// session's moref. This overwrites any moref already on vcSession.
		vcSession.setMoref(moref);
		
		Result result  = null;
		try {
				result = serverService.getDatastoreDedupeInfo(vcSession);	
				
		} catch (ZapiException ex) {
			_logger.error("Error while trying to update Dedupe Settings for moref [" + moref + "]", ex);
	        	throw new ApiException(ServerServiceExceptionUtil.getMessageForException(ex));
		}catch(Exception ex){
			_logger.error("Error while trying to update Dedupe Settings for moref [" + moref + "]", ex);
				throw new ApiException(MessageFormat.format(messages.getString("serverServiceAdapter.errorTryingUpdateDedupeSettings"),moref));
		}
		
		// A request to start a scan while the volume's SIS is already active is refused before any
		// setting is changed.
		if(startDedupe && result.getVolume().isSisActive()){
			throw new ApiException(messages.getString("serverServiceAdapter.deduplicationScanInProgress"));
		}
		
		// Settings are written only when something would change. Any start request that gets this
		// far writes, because the active case was refused above. Otherwise a write happens only
		// when the enabled flag differs from the volume's current state. For example, start=false
		// and enabled=true on an enabled volume match no clause, so nothing is sent. A scan flag
		// on its own never triggers a write.
		if((startDedupe && enabledDedupe && !result.getVolume().isSisEnabled()) 
				|| (startDedupe && !result.getVolume().isSisActive()) 
				|| (enabledDedupe && !result.getVolume().isSisEnabled())
				|| (!enabledDedupe && result.getVolume().isSisEnabled())){
			
			try {
				
				// The controller and volume found for the datastore are passed back with all three
				// flags, so a write also carries scanDedupe.
				serverService.setDedupeSettings(vcSession, result.getController(),result.getVolume(),enabledDedupe,startDedupe,scanDedupe);
				
			} catch (ZapiException ex) {
				_logger.error("Error while trying to update Dedupe Settings for moref [" + moref + "]", ex);
		        	throw new ApiException(ServerServiceExceptionUtil.getMessageForException(ex));
			}catch(Exception ex){
				_logger.error("Error while trying to update Dedupe Settings for moref [" + moref + "]", ex);
					throw new ApiException(MessageFormat.format(messages.getString("serverServiceAdapter.errorTryingUpdateDedupeSettings"),moref));
			}
		}
	}
	
	
	/**
	 * Fetches the qualified hosts without their datastore information and lets
	 * DatastoreProvisioningService report licensing problems as a map of message lists. Any
	 * failure becomes the generic licensing ApiException, with only the exception's message
	 * logged.
	 */
	public Map<String, List<ProvisioningMessage>> getLicensingErrors(VMWareSession session) throws ApiException {
		Map<String, List<ProvisioningMessage>> licensingErrors = null;
		boolean skipDatastoreInfo = true;
		try {
			List<com.soltevo.kamino.data.Host> hosts = this.serverService.getQualifiedHosts(session,skipDatastoreInfo);
			licensingErrors = new DatastoreProvisioningService(serverService).getLicensingErrors(hosts);
			_logger.error("getLicensingErrors() returning licensingErrors: " + licensingErrors);
		} catch (Exception e) {
			_logger.error("Error while trying to getLicensingErrors" + e.getMessage());
			throw new ApiException(messages.getString("serverServiceAdapter.errorTryingGetLicensingErrors"));
		} 
		return licensingErrors;
	}
	
	
	/**
	 * Works like the one-argument overload, except that the hosts are scoped to a destination. The
	 * API InventoryItem is converted, and its MOR is set on the session before the host query,
	 * which overwrites the session's moref.
	 */
	public Map<String, List<ProvisioningMessage>> getLicensingErrors(VMWareSession session, InventoryItem destination) throws ApiException {
		Map<String, List<ProvisioningMessage>> licensingErrors = null;
		boolean skipDatastoreInfo = true;
		try {
			  com.soltevo.kamino.data.InventoryItem selectedInventoryItem = (com.soltevo.kamino.data.InventoryItem) new InventoryItemToKaminoInventoryItemTransformer()
		      .transform(destination);
			  session.setMoref(selectedInventoryItem.getMOR());
			  List<com.soltevo.kamino.data.Host> hosts= this.serverService.getQualifiedHosts(session,skipDatastoreInfo); 
			  licensingErrors = new DatastoreProvisioningService(serverService).getLicensingErrors(hosts);
			  _logger.error("getLicensingErrors() returning licensingErrors: " + licensingErrors);
		}catch(Exception e) {
			_logger.error("Error while trying to getLicensingErrors" + e.getMessage());
			throw new ApiException(messages.getString("serverServiceAdapter.errorTryingGetLicensingErrors"));
		}
		return licensingErrors;
	}
	

	/**
	 * Builds provisioning targets for the datastore type and protocol from every known controller,
	 * ordered by total free aggregate space with the largest first. Controllers for which
	 * transformController returns null are left out. Any exception, including a non-numeric
	 * version string, gives the generic ApiException.
	 */
	public List<ProvisioningTargetController> getProvisionableControllers(String datastoreType, String protocol,boolean isFlexGroupCreateWorkflow) throws ApiException {
		_logger.info("Execute getProvisionableControllers with datastoreType :"+ datastoreType+"and protocol "+protocol);

		try {

			Map<String, ProvisioningController> controllers = serverService.getControllers();
			List<ProvisioningTargetController> provisionableControllers = new ArrayList<ProvisioningTargetController>();
			DatastoreProvisioningService datastoreService = new DatastoreProvisioningService(this.serverService);
			_logger.info("getProvisionableControllers() controllers : "+ controllers);
			if (controllers != null && controllers.values() != null) {
				// The values are copied into a new list, so sorting does not reorder or change the
				// server's map.
				List<ProvisioningController> list = new ArrayList<ProvisioningController>(controllers.values());

				// Sorts in descending order of summed free MB. For example, a controller whose
				// aggregates hold 500 and 300 MB (800 in total) is compared with one holding 1000
				// MB: compare returns 1000 - 800 = 200, which is greater than 0, so the 1000 MB
				// controller comes first.
				Collections.sort(list, new Comparator<ProvisioningController>() {
					@Override
					public int compare(final ProvisioningController pc1,final ProvisioningController pc2) {
						int pc1FreeSize = 0;
						int pc2FreeSize = 0;

						// Every aggregate value is cast to NtapAggregate, so any other object in
						// the map throws ClassCastException. The sizes are summed into an int.
						for (Object ntapAggregateObj : pc1.getModel()
								.getAggregates().values()) {
							NtapAggregate ntapAggregate = (NtapAggregate) ntapAggregateObj;
							pc1FreeSize += ntapAggregate.getFreeSpaceInMBs();
						}

						for (Object ntapAggregateObj : pc2.getModel()
								.getAggregates().values()) {
							NtapAggregate ntapAggregate = (NtapAggregate) ntapAggregateObj;
							pc2FreeSize += ntapAggregate.getFreeSpaceInMBs();
						}

						return pc2FreeSize-pc1FreeSize;
					}
				});
				
				Iterator<ProvisioningController> it = list.iterator();
				while (it.hasNext()) {
					
					ProvisioningController proController = it.next();
					// In the FlexGroup workflow, a vserver model with generation 9 and major
					// version below 8 (for example 9.7) is skipped. 9.8 and later and other
					// generations are kept, and non-vserver models are not version-checked.
					// Integer.parseInt throws on null or non-numeric parts, which fails the whole
					// call.
					if (isFlexGroupCreateWorkflow && proController.getModel() instanceof NtapVServer) {
						NtapVServer model  =(NtapVServer) proController.getModel();
						if(Integer.parseInt(model.getVersionGeneration()) == 9
								&&  Integer.parseInt(model.getVersionMajor()) < 8){
							continue;
						}
					}
					_logger.error("getProvisionableControllers() proController : "
							+ proController);
					// transformController decides for each controller whether it can serve this
					// datastore type and protocol. A null result excludes the controller.
					ProvisioningTargetController provTargetController = datastoreService.transformController(proController,datastoreType ,protocol);
					_logger.error("getProvisionableControllers() provTargetController : "+ provTargetController);
					if (provTargetController != null) {
						provisionableControllers.add(provTargetController);
					}
				}
			}
			_logger.error("getProvisionableControllers() provisionableControllers : "+ provisionableControllers);
			return provisionableControllers;
		} catch (Exception e) {
			_logger.error("Error while trying to getList of provisionable controllers"+ e.getMessage());
			throw new ApiException(messages.getString("serverServiceAdapter.errorTryingGetProvisionableControllers"));
		}
	}

	/**
	 * Delegates to a new DatastoreProvisioningService. Only ZapiException is translated, so an
	 * ApiException or runtime failure from the service propagates unchanged.
	 */
	public ProvisioningTargetControllerDetail getProvisioningTargetControllerDetail(String controllerId, String parentControllerId,
			String datastoreType, String protocol, Boolean thinProvisioned, VMWareSession vmwareSession) throws ApiException {
		_logger.info("Execute getProvisioningTargetControllerDetail with controllerId :"+ controllerId+",datastoreType :"+ datastoreType+"and protocol "+protocol);
			try 
			{
			
				 ProvisioningTargetControllerDetail provisioningTargetControllerDetail = new DatastoreProvisioningService(this.serverService).getProvisioningTargetControllerDetail(controllerId,parentControllerId,
						 datastoreType, protocol, thinProvisioned, vmwareSession);
				 
				return provisioningTargetControllerDetail;
			}
			catch(ZapiException e)
			{
				_logger.error("Error while trying to load details for controller ID ["+ controllerId + "]", e);
				throw new ApiException(ServerServiceExceptionUtil.getMessageForException(e));
			}
	}
	
	/**
	 * Returns the datastore clusters for targetMoref and datastoreType. Any exception is rethrown
	 * as VPServerException with the DatastoreClustersGenericError code and the cause's localized
	 * message.
	 */
	public List<DatastoreCluster> getDatastoreClustersList(VMWareSession session, String targetMoref, String datastoreType) throws  VPServerException  {
		_logger.info("Entered getProvisionableTargetList in ServerServiceAdapter");
		List<DatastoreCluster>  datastoreClusters = null;
		try 
		{
			datastoreClusters = this.serverService.getDatastoreClustersList(targetMoref, datastoreType, session);
		}
		catch(Exception ex)
		{
			_logger.info("Caught Exception : getDatastoreClustersList - ServerServiceAdapter");
			throw new VPServerException(NvpfApplicationErrorCodes.DatastoreClustersGenericError.errorCodeLevel(), ex.getLocalizedMessage());
		}
		
		return datastoreClusters;
	}
	
	/**
	 * Refuses to start while serverService reports a provisioning operation in progress. Otherwise
	 * it sets volume auto-grow from the UserPreferences singleton, converts the API spec to a
	 * DatastoreSpec, and points the session at the spec's target MOR. It then returns the moref
	 * that createDatastore reports for the new datastore.
	 */
	public String createDatastore(String controllerId, ProvisioningDatastoreSpec pds,VMWareSession vcSession)
		    throws ApiException
	{
			String dsMoref = null;
			_logger.info("TradDSProv: serverservice layer create DS started");
		    if(this.serverService.isProvisioning()) {
		    	_logger.error("A provisioning operation is already in progress... don't try another");
		        throw new ApiException(messages.getString("serverServiceAdapter.provisioningOperationIsInProgress"));
		    }
		    
		    try
		    {	
		      UserPreferences userPrefs = UserPreferences.getInstance();
		      // Auto-grow on the caller's spec is overwritten from user preferences, whatever
		      // value the caller set.
		      if (userPrefs.isAutoGrowSupported()) {
		        pds.setVolAutoGrow(Boolean.valueOf(true));
		      } else {
		        pds.setVolAutoGrow(Boolean.valueOf(false));
		      }
		      DatastoreSpec datastoreSpec = (DatastoreSpec)new ProvisioningDatastoreSpecToDatastoreSpecTransformer()
		        .transform(pds);
		      vcSession.setMoref(pds.getTargetMor());
		      // An empty vfiler context is always passed to createDatastore.
		      String vfilerContext = "";
		      // A block size below 1, such as 0, is cleared to null so that no block size is sent.
		      // getBlockSize must not return null here, or intValue throws and the failure
		      // surfaces as ApiException.
		      if (datastoreSpec.getBlockSize().intValue() < 1) {
		        datastoreSpec.setBlockSize(null);
		      }
		      
		      dsMoref = this.serverService.createDatastore(vcSession, controllerId, vfilerContext, datastoreSpec,pds.getVmwareTaskMoref());
		      _logger.info("TradDSProv: serverservice layer Datastore created successfully");
		    } 
		    catch (Exception e)
		    {
		    	// Every failure, including an ApiException raised inside the try, is rewrapped
		    	// with only its localized message, so any error code is lost.
		    	_logger.error("@ServerServiceAdapter level : Error while trying to createDatastore for controllerId :" + controllerId + e.getMessage(), e);
		    	throw new ApiException(e.getLocalizedMessage());
		    }
		    return dsMoref;
	  }
	
	    /**
	     * Delegates to a new DatastoreOperationService, as do the destroy, resize and reclaim
	     * methods below. No exception translation happens in this class for these calls.
	     */
	    public com.soltevo.nvpf.api.model.datastore.Datastore getDatastoreDestroyInfo(VMWareSession session,String controllerId)
		      throws ApiException
		  {
		    return new DatastoreOperationService(this.serverService)
		      .getDatastoreDestroyInfo(session, controllerId);
		  }
	    
	    
	    /**
		 * This method fetches the list of mountable datastores on the host.
		 * 
		 * @return List of Mountable datastores
		 * @throws ApiException
		 */
		public List<com.soltevo.nvpf.api.model.datastore.Datastore> getMountableDatastores(VMWareSession session) throws ApiException {
			_logger.debug("Enter serverServiceAdapter.getMountableDataStores().");
			List<com.soltevo.nvpf.api.model.datastore.Datastore> datastores = null;
			com.soltevo.nvpf.api.model.datastore.Datastore datastoreObj = null;
			KaminoDatastoreToDatastoreTransformer kaminoDatastoreToDatastore = new KaminoDatastoreToDatastoreTransformer();
			try {
				// Returns null, not an empty list, when nothing is mountable. Otherwise each
				// internal Datastore is converted with one shared transformer.
				List<Datastore> kaminoDatastoreList = this.serverService.getMountableDatastores(session);
				if (kaminoDatastoreList != null && !kaminoDatastoreList.isEmpty()) {
					datastores = new ArrayList<com.soltevo.nvpf.api.model.datastore.Datastore>();
					for (Datastore kaminoDatastore : kaminoDatastoreList) {
						datastoreObj = (com.soltevo.nvpf.api.model.datastore.Datastore) kaminoDatastoreToDatastore.transform(kaminoDatastore);
						datastores.add(datastoreObj);
					}
					_logger.debug("ServerServiceAdapter.getMountableDataStores(). returned datastore size"+ datastores.size());
				} else {
					_logger.debug("No datastores available to mount.");				
				}
				return datastores;
			} catch (ZapiException e) {
				// Only ZapiException is translated. Runtime failures during conversion propagate
				// unchanged.
				throw new ApiException(ServerServiceExceptionUtil	.getMessageForException(e));
			}
		}
		
		
	    
	    /**
		 * This method fetches the list of mounted datastores from host moref.
		 * 
		 * @return List of Datastore morefs
		 * @throws ApiException
		 */
		public List<String> getMountedDatastoresMorefOnHost(VMWareSession session) throws ApiException {
			_logger.debug("Enter serverServiceAdapter.getMountableDataStores().");
			try {
				// The backend list is returned as it is, null included. Only ZapiException is
				// translated.
				List<String> kaminoDatastoreList = this.serverService.getMountedDatastoresMorefOnHost(session);
				
				
				return kaminoDatastoreList;
			} catch (ZapiException e) {
				throw new ApiException(ServerServiceExceptionUtil	.getMessageForException(e));
			}
		}
		
		/**
		 * This method mounts the selected datastores on the host.
		 * 
		 * @param session
		 * @param datastoresList 
		 * @return MountTraditionalDatastoreResponse
		 * @throws ApiException
		 */
		public MountTraditionalDatastoreResponse mountDatastores(VMWareSession session, List<com.soltevo.nvpf.api.model.datastore.Datastore> datastoresList) throws ApiException {
			_logger.debug("Enter serverServiceAdapter.mountDatastores");
			// This empty response is returned only when datastoresList is null or empty. Otherwise
			// the backend's own response is returned.
			MountTraditionalDatastoreResponse res = new MountTraditionalDatastoreResponse();
	
			DatastoreToKaminoDatastoreTransformer datastoreToKaminoDatastore = new DatastoreToKaminoDatastoreTransformer();
			// Converted datastores are collected in a HashSet, so entries that are equal under the
			// internal Datastore's equals and hashCode are passed on only once.
			Set<Datastore> datastoresSet = new HashSet<Datastore>();
			try {
	
				if (datastoresList != null && !datastoresList.isEmpty()) {
	
					for (com.soltevo.nvpf.api.model.datastore.Datastore datastore : datastoresList) {
	
						datastoresSet.add((Datastore) datastoreToKaminoDatastore.transform(datastore));
	
					}
	
					return this.serverService.mountDatastores(session, datastoresSet);
				}
	
				_logger.debug("Exit mountDatastores from Server Service Adapter.");
	
			} catch (ZapiException e) {
				_logger.error("Error while trying to mountDatastores."	+ e.getExceptionType(), e);
				throw new ApiException(ServerServiceExceptionUtil.getMessageForException(e));
			} catch (Exception e) {
				_logger.error("Error while trying to mountDatastores.", e);
				throw new ApiException(e.getLocalizedMessage());
			}
	
			return res;
	
		}

		
		/**
		 * This method mounts the Flexgroup datastores on the host.
		 * 
		 * @param session
		 * @param filerId
		 * @param volName
		 * @param protocol NAS protocol
		 * @param podMoref storage pod moref
		 * @return result of the mount operation
		 * @throws ApiException
		 */
		
		public String mountFGDatastore(VMWareSession session,String filerId, String volName, DatastoreProtocol protocol, String podMoref)
				throws ApiException {
			try {
				 // The podMoref and protocol are passed through as given. Any failure is rewrapped
				 // as ApiException carrying only its localized message.
				 return this.serverService.mountFGdatastore(session,filerId, volName,protocol,podMoref);
			} catch (Exception e) {
				_logger.error("Error while trying to mountFGDatastore.", e);
				throw new ApiException(e.getLocalizedMessage());
			}
		}
	    
	    public Task createDatastoreCreateTask(VMWareSession session) throws ApiException {
	    	// Plain pass-through with no logging or exception translation. The VMware Task it
	    	// returns is what updateVmwareTask later refers to by its moref.
	    	return this.serverService.createDatastoreCreateTask(session);
	    }
	    
	    public void updateVmwareTask(VMWareSession session, final String taskMoref, final int progressPercentage, final String failureMessage) throws ApiException {
	    	// Pass-through with no translation. progressPercentage and failureMessage reach
	    	// serverService unchanged.
	    	this.serverService.updateVmwareTask(session, taskMoref, progressPercentage, failureMessage);
	    }
		  
	    public void destroyDatastore(VMWareSession session, String controllerId)
	    	      throws ApiException
	    	  {
	    	    new DatastoreOperationService(this.serverService)
	    	      .destroyDatastore(session, controllerId);
	    	  }
	    
	    public ResizeDatastoreInfo getDatastoreResizeInfo(VMWareSession session)
	    	      throws ApiException
	    {
	    	return new DatastoreOperationService(this.serverService)
	    	      .getDatastoreResizeInfo(session);
	    }
	    
	    
	    public ResizeDatastoreInfo getSpecificDatastoreResizeInfo(VMWareSession session)
	    	      throws ApiException
	    {
	    	return new DatastoreOperationService(this.serverService)
	    	      .getSpecificDatastoreResizeInfo(session);
	    }
	    
	    public com.soltevo.nvpf.api.model.datastore.Datastore getDatastoreReclaimSpaceInfo(VMWareSession session)
	    	      throws ApiException
	    {
	    	return new DatastoreOperationService(this.serverService)
	    	      .getDatastoreReclaimSpaceInfo(session);
	    }
	    
	    /**
	     * Runs space reclamation only when the controller is in the ControllerManagerInstance
	     * cache. An unknown ID is just logged at debug level and the call returns normally,
	     * because this method does not consult the server's controller map.
	     */
	    public void reclaimSpaceDatastore(String controllerId, VMWareSession session) throws ApiException {
	        //check controller manager thread for controller with id controllerID
	        ProvisioningController provisioningcontroller = controllerManagerInstance.getController(controllerId);
	        _logger.debug("reclaimSpaceDatastore() provisioningcontroller"+provisioningcontroller);
	        // This if has no braces: the whole try statement is its then-branch, and the else
	        // further down pairs with this if, not with the try.
	        if(provisioningcontroller != null) 
	         try{
	         		serverService.reclaimSpace(session,provisioningcontroller);
	         }
	         catch(ZapiException e)
	         {
	        	 _logger.error("Error while reclaimDatastore operation"  + e.getExceptionType(), e);
					throw new ApiException(ServerServiceExceptionUtil.getMessageForException(e));
	         }
	         else
	         {
	        	 _logger.debug("No Provisioning Controller");
	         }
	    }
	    
	    public void resizeDatastore(VMWareSession session, String controllerId, double newSizeInMB)
	    	      throws ApiException
	    {
	    	 new DatastoreOperationService(this.serverService)
	    	      .resizeDatastore(session, controllerId, newSizeInMB);
	    }   
	    
	    /**
	     * The overload that differs only by the extra containerName argument, which it passes on
	     * to the service.
	     */
	    public void resizeDatastore(VMWareSession session, String controllerId, double newSizeInMB , String containerName)
    	      throws ApiException
	    {
	    	 new DatastoreOperationService(this.serverService)
	    	      .resizeDatastore(session, controllerId, newSizeInMB , containerName);
	    }   
	    
	    public void refreshDatstoreAfterResize(VMWareSession session, String controllerId, String datastoreMoRef) throws ApiException
	    {
	    	// Delegates the post-resize refresh of the datastore identified by datastoreMoRef.
	    	new DatastoreOperationService(this.serverService)
  	      .refreshDatstoreAfterResize(session, controllerId, datastoreMoRef);
	    }
	    
	    /**
	     * Pairs with finishDatastorePropertyChangeTask, which takes a taskKey and an isFailure
	     * flag to close the change. Neither method declares ApiException.
	     */
	    public String startDatastorePropertyChangeTask(VMWareSession session, String controllerId, String datastoreMoref) {
	    	
	    	return new DatastoreOperationService(this.serverService).startDatastorePropertyChangeTask(session, controllerId, datastoreMoref);
	    }
	    
	    public void finishDatastorePropertyChangeTask(VMWareSession session, String controllerId, String datastoreMoref, String taskKey, boolean isFailure) {
	    	
	    	new DatastoreOperationService(this.serverService).finishDatastorePropertyChangeTask(session, controllerId, datastoreMoref, taskKey, isFailure);
	    }
	    
	    /* get the virtual machine details from moref  */
		public VirtualMachine getVirtualMachineByMoref(VMWareSession session,String moref) throws ApiException {
			// Each call builds its own VirtualMachineCloningService around serverService.
			VirtualMachineCloningService vmCloningService = new VirtualMachineCloningService(this.serverService);
			_logger.debug("Enter serverServiceAdapter.getVirtualMachineByMoref().");
			return vmCloningService.getVirtualMachine(session, moref);
		}
		
		/**
		 * Looks up each moref in order, so the result matches morefList position by position. The
		 * first failure stops the loop and propagates.
		 */
		public List<VirtualMachine> getVirtualMachineListByMoref(VMWareSession session,List<String> morefList) throws ApiException {
			VirtualMachineCloningService vmCloningService = new VirtualMachineCloningService(this.serverService);
			_logger.debug("Enter serverServiceAdapter.getVirtualMachineListByMoref().");
			List<VirtualMachine> vmList=new ArrayList<VirtualMachine> ();
			for(String moref:morefList){
				vmList.add(vmCloningService.getVirtualMachine(session, moref));
			}
			return vmList;
		}

		public VirtualMachine getVirtualMachineInfo(VMWareSession session) throws ApiException {
			_logger.debug("Enter serverServiceAdapter.getVirtualMachineInfo().");
			try {
				com.soltevo.kamino.data.VirtualMachine kaminoVirtualMachine = this.serverService.getVirtualMachineReclaimSpaceInfo(session);
				// This empty VirtualMachine is never returned: every path either returns the
				// converted VM or throws.
				VirtualMachine virtualMachine = new VirtualMachine();
				if (kaminoVirtualMachine != null) {
					
					// The snapshot, tools and NTFS checks throw ApiException with a plain key
					// string such as "errorVmHasSnapshot" rather than localized text, and they run
					// in this order.
					if (kaminoVirtualMachine.hasSnapshot()) {
						_logger.error("You cannot space reclaim a virtual machine that contains a snapshot.");
						throw new ApiException("errorVmHasSnapshot");
					}
					
					/* Do not try to punch NTFS files if guest tools are not running for powered on guest */
					if (kaminoVirtualMachine.getPowerState() == 1) {
						if (!kaminoVirtualMachine.hasGuestToolsRunning()) {
							_logger.error("Space reclaim requires the virtual machine to have VMware Tools installed.");
				        	throw new ApiException("toolsNotInstalled");
				        }
					}  
					
					List<VirtualMachineFile> virtualMachineList = kaminoVirtualMachine.getFiles();
					
					boolean isAnyFilePunchable = false;
					// Stops at the first punchable file. An empty file list leaves the flag false,
					// and the VM is rejected below.
					for (VirtualMachineFile virtualMachineFile : virtualMachineList) {
						if (virtualMachineFile.isPunchable()) {
							isAnyFilePunchable = true;
							break;
						}
					}
					
					if (!isAnyFilePunchable) {
						_logger.error("Error: There are no files on the virtual machine that contain NTFS partitions.");
						throw new ApiException("errorNoNtfsPartition");
					}
					
					virtualMachine = (VirtualMachine) new KaminoVirtualMachineToVirtualMachineTransformer().transform(kaminoVirtualMachine);
					
					return virtualMachine;
				} else {
					_logger.error("Error loading VM details");
		        	throw new ApiException(messages.getString("serverServiceAdapter.errorLoadingVMDetails"));
		         
		        }
			} catch (ZapiException e) {
				_logger.error("Error while trying to get vminfo in reclaim."	+ e.getExceptionType(), e);
				throw new ApiException(ServerServiceExceptionUtil.getMessageForException(e));
			} 
		}
		
		
		
		/**
		 * A ZapiException keeps its mapped message. Anything else, runtime errors included,
		 * becomes the localized reclaim error.
		 */
		public void reclaimSpace(VMWareSession session) throws ApiException {
			_logger.debug("Enter serverServiceAdapter.reclaimSpace().");
			try {
				this.serverService.reclaimSpace(session);
				_logger.debug("Exit serverServiceAdapter.reclaimSpace().");
			} catch (ZapiException e) {
				_logger.error("Zapi Exception while trying to reclaim vm space."	+ e.getExceptionType(), e);
				throw new ApiException(ServerServiceExceptionUtil.getMessageForException(e));
			} catch (Exception e) {
	        	_logger.error("Exception while trying to reclaim vm space.", e);
				throw new ApiException(messages.getString("serverServiceAdapter.errorTryingReclaimVirtualMachineSpace"));
	       }
		}

		/**
		 * The session argument is not used. The result is the server-wide provisioning flag that
		 * createDatastore also checks.
		 */
		public boolean isProvisioning(VMWareSession session) {
		      return this.serverService.isProvisioning();
		}


		/**
		 * Converts each internal broker with one transformer. A null or empty backend list gives
		 * an empty list, never null.
		 */
		public List<ConnectionBroker> getConnectionBrokers() throws ApiException {
			_logger.debug("calling getConnectionBrokers(): ");
			List<com.soltevo.kamino.data.ConnectionBroker> kaminoConnectionBrokerList = this.serverService.getConnectionBrokers();
			ConnectionBrokerTransformer connectionBrokerTransformer = 
					new ConnectionBrokerTransformer();
			
			List<ConnectionBroker>  connectionBrokerList = new ArrayList<ConnectionBroker>();
			if(kaminoConnectionBrokerList!=null && !kaminoConnectionBrokerList.isEmpty()){
				for(com.soltevo.kamino.data.ConnectionBroker kaminoConnectionBroker : kaminoConnectionBrokerList){
					ConnectionBroker  connectionBroker = (ConnectionBroker)connectionBrokerTransformer.transform(kaminoConnectionBroker);
					connectionBrokerList.add(connectionBroker);
				}
			}
			return connectionBrokerList;
		}
		
		
		  public CloningLimits getCloningLimits(VMWareSession vmWareSession,
		      CloningLimits inputCloningLimits) {

		    	return new VirtualMachineCloningService(this.serverService)
		        .getCloningLimits(vmWareSession, inputCloningLimits);
		  }
		
		/**
		 * A null or empty input is passed to serverService as null rather than as an empty list.
		 * Otherwise each broker is converted and the whole list is removed in one call, whose
		 * result is returned.
		 */
		public Boolean removeConnectionBrokers(List<ConnectionBroker> connectionBrokersToRemove) {
			_logger.debug("calling removeConnectionBrokers(): ");
			List<com.soltevo.kamino.data.ConnectionBroker> kaminoConnectionBrokerList = null;
			
			if(connectionBrokersToRemove!=null && !connectionBrokersToRemove.isEmpty()){
				kaminoConnectionBrokerList = new ArrayList<com.soltevo.kamino.data.ConnectionBroker>();
				ConnectionBrokerToKaminoConnectionBrokerTransformer connectionBrokerTransformer = 
						new ConnectionBrokerToKaminoConnectionBrokerTransformer();
				
				for(ConnectionBroker  connectionBroker : connectionBrokersToRemove){
					com.soltevo.kamino.data.ConnectionBroker kaminoConnectionBroker = (com.soltevo.kamino.data.ConnectionBroker)connectionBrokerTransformer.transform(connectionBroker);
					kaminoConnectionBrokerList.add(kaminoConnectionBroker);
				}
			}
			return this.serverService.removeConnectionBrokers(kaminoConnectionBrokerList);
		}

		/**
		 * Refuses while a clone is in progress. Otherwise it fills the model with the user's
		 * rapid-clone privilege and the source VM, plus alignment results when the server asks for
		 * alignment checks.
		 */
		public CloningModel getCloningModel(VMWareSession vmWareSession, String moref) throws ApiException {
			CloningModel cloningModel = new CloningModel();
			VirtualMachineCloningService vmCloningService = new VirtualMachineCloningService(this.serverService);
			if(this.serverService.isCloning()) {
				throw new ApiException("vsc.cloning.cloneOperationInProgress");
			}		  
			
			cloningModel.setUserPrivilegedToProvision(vmCloningService.checkCreateRapidClonePrivilege(vmWareSession));
			cloningModel.setVirtualMachine(vmCloningService.getVirtualMachine(vmWareSession, moref));
			if(this.serverService.shouldCheckAlignment()) {
				// The result map is read by key. A non-null "alignmentWarningMessage" marks the VM
				// aligned and carries the warning. Otherwise "isAligned" decides; it is unboxed,
				// so it must be present. When it is false, the "vmdkFileNames" list is copied into
				// an array.
				Map<String, Object> resultMap = vmCloningService.isAligned(vmWareSession);
				String alignmentWarningMessage = (String) resultMap.get("alignmentWarningMessage");
				if(alignmentWarningMessage != null) {
					cloningModel.setAlignmentWarningMessage(alignmentWarningMessage);
					cloningModel.setAligned(true);
				} else {
					boolean align = (Boolean) resultMap.get("isAligned");
					cloningModel.setAligned(align);
					if(!align) {
						@SuppressWarnings("unchecked")
						List<String> vmdkFileNames = (List<String>) resultMap.get("vmdkFileNames");
						cloningModel.setVmdkFileNames(vmdkFileNames.toArray(new String[vmdkFileNames.size()]));
					}
				}
			}
		  _logger.debug("getCloningModel exit");
		  return cloningModel;
		}

		/**
		 * Returns the session's inventory tree converted to the API InventoryItem.
		 * getVmFolderTreeModel below does the same for the VM folder tree.
		 */
		public InventoryItem getDestinationHostDetail(VMWareSession session) {
			_logger.debug("Enter serverServiceAdapter.getDestinationHostDetail().");
			com.soltevo.kamino.data.InventoryItem kaminoInventoryItem = this.serverService.getTreeModel(session);
			InventoryItem inventoryItem = (InventoryItem) new KaminoInventoryItemToInventoryItemTransformer().transform(kaminoInventoryItem);
			_logger.debug("Exit serverServiceAdapter.getDestinationHostDetail().");
			return inventoryItem;
		}
		
		/**
		 * Returns true when serverService reports the broker as already saved, and it is not
		 * validated again. Otherwise credentials are validated and the broker saved through
		 * validateViewServerCredentials. That call's Boolean is not kept, so this branch returns
		 * false whether or not the save succeeds, and failures surface only as ApiException.
		 */
		public Boolean updateConnectionBroker(ConnectionBroker connectionBroker) throws ApiException{
			_logger.debug("calling updateConnectionBroker(): ");
			Boolean isConnectionBrokerSave = false;
			ConnectionBrokerToKaminoConnectionBrokerTransformer connectionBrokerTransformer = 
					new ConnectionBrokerToKaminoConnectionBrokerTransformer();
			
			com.soltevo.kamino.data.ConnectionBroker kaminoConnectionBroker = (com.soltevo.kamino.data.ConnectionBroker)connectionBrokerTransformer.transform(connectionBroker);
			
			try {
				isConnectionBrokerSave = this.serverService.isConnectionBrokerSaved(kaminoConnectionBroker);
				if(!isConnectionBrokerSave){
					isConnectionBrokerSave = false;
					validateViewServerCredentials(kaminoConnectionBroker);
				}
			} catch (ZapiException zapiException) {
				// Only the saved-check's ZapiException lands here and becomes a fixed key.
				// Exceptions from validateViewServerCredentials are already ApiException and pass
				// through.
				_logger.error("Zapi Exception while trying to validate the credentials."	+ zapiException.getExceptionType(), zapiException);
				throw new ApiException("vsc.connectionBrokers.addConnectionBroker.connectionBrokerExistenceCheckError");
			}
			
			return isConnectionBrokerSave;
		}
		
		/**
		 * For the five VMWARE_VIEW_* broker types, the host, domain, username and password are
		 * validated before saving. Every other type is saved without validation. ZapiException and
		 * LDAPException keep their mapped messages, and any other failure gives a fixed key.
		 */
		private Boolean validateViewServerCredentials(com.soltevo.kamino.data.ConnectionBroker kaminoConnectionBroker) throws ApiException{
			switch (kaminoConnectionBroker.getType()) {
				case VMWARE_VIEW_4_5 :
				case VMWARE_VIEW_4_6 :
				case VMWARE_VIEW_5_0 :	
				case VMWARE_VIEW_5_1 :
				case VMWARE_VIEW_5_2 : 
					try {
						this.serverService.validateViewServerCredentials(kaminoConnectionBroker.getHost(),kaminoConnectionBroker.getDomain(),
								kaminoConnectionBroker.getUsername(),kaminoConnectionBroker.getPassword()); 
						// Reached only after validation has returned without throwing. The save
						// result is returned from inside the case, so control never falls into
						// default.
						return this.serverService.saveConnectionBroker(kaminoConnectionBroker);
					} catch (ZapiException zapiException) {
						_logger.error("Zapi Exception while trying to validate the credentials."	+ zapiException.getExceptionType(), zapiException);
						throw new ApiException(ServerServiceExceptionUtil.getMessageForException(zapiException));
					} catch (Exception exception) {
						if(exception instanceof LDAPException){
							LDAPException LDAPexception  = (LDAPException)exception;
							throw new ApiException(ServerServiceExceptionUtil.getMessageForException(LDAPexception));
						}
						
						throw new ApiException("vsc.connectionBrokers.addConnectionBroker.couldNotValidateVMWareViewCredentials");
					}
				default:
					return this.serverService.saveConnectionBroker(kaminoConnectionBroker);
			}//end switch
		}

		
		public InventoryItem getVmFolderTreeModel(
				VMWareSession session) {
			_logger.debug("Enter serverServiceAdapter.getDestinationHostDetail().");
			// Same conversion as getDestinationHostDetail, but for the VM folder tree.
			com.soltevo.kamino.data.InventoryItem kaminoInventoryItem = this.serverService.getVmFolderTreeModel(session);
			InventoryItem inventoryItem = (InventoryItem) new KaminoInventoryItemToInventoryItemTransformer().transform(kaminoInventoryItem);
			_logger.debug("Exit serverServiceAdapter.getDestinationHostDetail().");
			return inventoryItem;
		}
		
		/**
		 * Unlike getProvisionableControllers, this keeps the map's order, has no version check,
		 * and filters only by the cloning service's transformController. The session is not used.
		 */
		public List<ProvisioningTargetController> getControllersForVMCloning(VMWareSession session) throws ApiException {
			_logger.info("Execute getClonableControllers :");

			try {
				Map<String, ProvisioningController> controllers = serverService.getControllers();
				List<ProvisioningTargetController> provisionableControllers = new ArrayList<ProvisioningTargetController>();
				VirtualMachineCloningService virtualMachineCloningService = new VirtualMachineCloningService(this.serverService);
				_logger.debug("getConableControllers() controllers : "+ controllers);
				if (controllers != null) {
					Iterator<ProvisioningController> it = controllers.values().iterator();
					while (it.hasNext()) {
						ProvisioningController proController = it.next();
						_logger.debug("getConableControllers() proController : "+ proController);
						ProvisioningTargetController provTargetController = virtualMachineCloningService.transformController(proController);
						_logger.debug("getConableControllers() provTargetController username: "+ (provTargetController == null ? null : provTargetController.getUsername()));
						if (provTargetController != null) {
							provisionableControllers.add(provTargetController);
						}
					}
				}
				_logger.debug("getConableControllers() provisionableControllers : "+ provisionableControllers);
				return provisionableControllers;
			} catch (Exception e) {
				_logger.error("Error while trying to getList of Clonable controllers"+ e.getMessage());
				throw new ApiException(messages.getString("serverServiceAdapter.errorTryingGerClonableControllers"));
			}
		}
		
		
		
		/**
		 * Converts both inventory items and sets on each the parent that the transformer derives
		 * from the API item, then returns the usable datastores converted back. It returns null,
		 * not an empty list, when there are none. Both items must be non-null, because their names
		 * are logged first.
		 */
		public List<com.soltevo.nvpf.api.model.datastore.Datastore> getDatastoresForVMCloning(VMWareSession session, String controllerId, InventoryItem rootInventoryItem, InventoryItem selectedInventoryItem) throws ApiException {
			_logger.debug("ControllerId is = " + controllerId + " rootInventoryItem is " + rootInventoryItem.getName() + " selectedInventoryItem is " + selectedInventoryItem.getName());
			List<com.soltevo.nvpf.api.model.datastore.Datastore> resultDatastores = null;
			InventoryItemToKaminoInventoryItemTransformer transformer = new InventoryItemToKaminoInventoryItemTransformer();
			com.soltevo.kamino.data.InventoryItem kaminoRootInventoryItem = (com.soltevo.kamino.data.InventoryItem) transformer.transform(rootInventoryItem);
			kaminoRootInventoryItem.setParent(transformer.getKParentInventoryItem(rootInventoryItem));
			com.soltevo.kamino.data.InventoryItem kaminoSelectedInventoryItem = (com.soltevo.kamino.data.InventoryItem) transformer.transform(selectedInventoryItem);
			kaminoSelectedInventoryItem.setParent(transformer.getKParentInventoryItem(selectedInventoryItem));
			VirtualMachineCloningService virtualMachineCloningService = new VirtualMachineCloningService(this.serverService);
			List<com.soltevo.kamino.data.Datastore> kaminoDatastores = virtualMachineCloningService.getUsableDatastores(session, controllerId, kaminoRootInventoryItem, kaminoSelectedInventoryItem);
			if(kaminoDatastores != null && !kaminoDatastores.isEmpty()){
				resultDatastores = new ArrayList<com.soltevo.nvpf.api.model.datastore.Datastore>();
				com.soltevo.nvpf.api.model.datastore.Datastore datastore = null;
				for(Datastore kaminoDatastore : kaminoDatastores) {
					datastore = (com.soltevo.nvpf.api.model.datastore.Datastore) new KaminoDatastoreToDatastoreTransformer().transform(kaminoDatastore);
					resultDatastores.add(datastore);
				}
			}
			
			return resultDatastores;
			
		}
		
		
		/**
		 * Uses the same in-progress guard as getCloningModel before delegating the whole clone job
		 * to the cloning service.
		 */
		public void createClones(VMWareSession session, CloningModel cloningModel) throws ApiException {
			_logger.info("Execute createClones Enter :");
			VirtualMachineCloningService virtualMachineCloningService = new VirtualMachineCloningService(this.serverService);
			if(this.serverService.isCloning()) {
				throw new ApiException("vsc.cloning.cloneOperationInProgress");
			}		  
			virtualMachineCloningService.createClones(session, cloningModel);
			_logger.info("Execute createClones Exit :");
		}
		

		
		public boolean checkDatastoreSpace(VMWareSession session, CloningModel cloningModel) throws ApiException {
			_logger.info("Execute checkDatastoreSpace Enter :");
			VirtualMachineCloningService virtualMachineCloningService = new VirtualMachineCloningService(this.serverService);
			// Pass-through. Whatever space check the cloning service does decides the result.
			return virtualMachineCloningService.checkDatastoreSpace(session, cloningModel);
			
		}
		
		
		public List<String> getExistingViewPoolNames(VMWareSession session, String viewServerNameOrIp, String domain, String username, String password,boolean manualPoolsOnly) throws ApiException {
			_logger.info("Execute getExistingViewPoolNames Enter");
			VirtualMachineCloningService virtualMachineCloningService = new VirtualMachineCloningService(this.serverService);
			// The View server address, domain and credentials are passed through unchanged,
			// together with the manual-pools-only flag.
			return virtualMachineCloningService.getExistingViewPoolNames(session, viewServerNameOrIp, domain, username, password, manualPoolsOnly);
			
		}

		/**
		 * Unlike getDatastoresForVMCloning, the converted items get no parent, and the source VM
		 * is taken from the session's current moref. The result is empty rather than null when the
		 * service returns no files, and the service's list must not be null.
		 */
		public List<com.soltevo.nvpf.api.model.virtualmachine.VirtualMachineFile> getVirtualMachineFileForVMCloning(
				VMWareSession session, String controllerId, 
				InventoryItem rootInventoryItem, InventoryItem selectedInventoryItem) throws ApiException {
			_logger.debug("ControllerId is = " + controllerId + " rootInventoryItem is " + rootInventoryItem.getName() + " selectedInventoryItem is " + selectedInventoryItem.getName());
			
			List<com.soltevo.nvpf.api.model.virtualmachine.VirtualMachineFile> virtualMachineFiles = new ArrayList<com.soltevo.nvpf.api.model.virtualmachine.VirtualMachineFile>();
			
			com.soltevo.kamino.data.InventoryItem kaminoRootInventoryItem = (com.soltevo.kamino.data.InventoryItem) new InventoryItemToKaminoInventoryItemTransformer().transform(rootInventoryItem);
			com.soltevo.kamino.data.InventoryItem kaminoSelectedInventoryItem = (com.soltevo.kamino.data.InventoryItem) new InventoryItemToKaminoInventoryItemTransformer().transform(selectedInventoryItem);
			
			VirtualMachineCloningService virtualMachineCloningService = new VirtualMachineCloningService(this.serverService);
			List<com.soltevo.kamino.data.VirtualMachineFile> kaminoVirtualMachineFiles = virtualMachineCloningService.getVirtualMachineFiles(session, session.getMoref(), controllerId, kaminoRootInventoryItem, kaminoSelectedInventoryItem);
			_logger.debug("kaminoVirtualMachineFiles size is  = " + kaminoVirtualMachineFiles.size());
			for (com.soltevo.kamino.data.VirtualMachineFile kaminoVirtualMachineFile : kaminoVirtualMachineFiles) {
				virtualMachineFiles.add((com.soltevo.nvpf.api.model.virtualmachine.VirtualMachineFile) new KaminoVirtualMachineFileToVirtualMachineFileTransformer().transform(kaminoVirtualMachineFile));
			}
			return virtualMachineFiles;
		}

		
		public List<VirtualMachine> getVirtualMachinesFromBaseline(VMWareSession session, String moref, String instanceUuid, String uuid) throws ApiException {
			_logger.info("Execute getVirtualMachinesFromBaseline Enter :");
			VirtualMachineCloningService virtualMachineCloningService = new VirtualMachineCloningService(this.serverService);
			// Pass-through of the baseline moref and both UUIDs to the cloning service.
			return virtualMachineCloningService.getVirtualMachinesFromBaseline(session, moref,instanceUuid,uuid);
			
		}
		
		public void redeployClones(VMWareSession session, RedeployClones redeployClones) throws ApiException {
			_logger.info("Execute redeployClones Enter :");
			VirtualMachineCloningService virtualMachineCloningService = new VirtualMachineCloningService(this.serverService);
			// Pass-through. Redeploy has no in-progress guard here, unlike createClones.
			virtualMachineCloningService.redeployClones(session,redeployClones);
		}

		/**
		 * Returns the baselines as API VirtualMachine objects that carry only their moref, or null
		 * when there are none. Because they go into a HashSet, entries equal under
		 * VirtualMachine's equals collapse into one.
		 */
		public Set<VirtualMachine> 	getVirtualMachines(VMWareSession session) throws ApiException {
			Set<VirtualMachine>  virtualMachines = null;
			Set<com.soltevo.kamino.data.VirtualMachine> kaminoVirtualMachines = serverService.getBaselines(session);
			if(kaminoVirtualMachines != null && !kaminoVirtualMachines.isEmpty()){
				virtualMachines = new HashSet<VirtualMachine>();
				VirtualMachine virtualMachine = null;
				for(com.soltevo.kamino.data.VirtualMachine kaminoVirtualMAchine : kaminoVirtualMachines) {
					virtualMachine = new VirtualMachine();
					virtualMachine.setMoref(kaminoVirtualMAchine.getMoref());
					virtualMachines.add(virtualMachine);
				}
			}
			return virtualMachines;
			
		}
		
		public CloningLimits getCloningLimitsForNFSDatastoreConfiguration(
				InventoryItem inventoryItem, String controllerID,
				VMWareSession session) throws ApiException {

			// Pass-through. The API InventoryItem is handed to the service without conversion.
			return new VirtualMachineCloningService(serverService)
					.getCloningLimitsForNFSDatastoreConfiguration(inventoryItem, controllerID, session);
		}

		public void setVMQos(VMWareSession session, QosThroughput qosSetting) throws ApiException {
			// Plain pass-through of the QoS setting, with no exception translation.
			this.serverService.setVMQos(session, qosSetting);
		}
		
		/**
		 * Converts the destination and its derived parent, then asks the cloning service. The
		 * service takes destination first and source second.
		 */
		public boolean doesHardwareVersionUpgradeApply(VirtualMachine source, InventoryItem destination) {
			InventoryItemToKaminoInventoryItemTransformer transformer = new InventoryItemToKaminoInventoryItemTransformer();
			com.soltevo.kamino.data.InventoryItem kDestination = (com.soltevo.kamino.data.InventoryItem) transformer.transform(destination);
			kDestination.setParent(transformer.getKParentInventoryItem(destination));
			return new VirtualMachineCloningService(this.serverService).doesHardwareVersionUpgradeApply(kDestination, source);
		}
		
		/** This method checks whether a datastore with the given moref exists.
		  * 
		  * @param datastoreMoref
		  * @param vcSession
		  * @return true if the datastore was found
		  * @throws ApiException
		  */
		  public Boolean checkDatastoreMorefExists(String datastoreMoref, VMWareSession vcSession)
				    throws ApiException
		{
				  
			  com.vmware.vim25.mo.Datastore datastore;
		      _logger.debug("checkDatastoreMorefExists() - calling method getQualifiedHosts()");
		      // True exactly when serverService resolves the moref to a non-null datastore. No
		      // host query happens, despite the log text above.
		      datastore =  this.serverService.getDatastoreFromMoref(vcSession, datastoreMoref);
		      if(datastore == null){
		    	  	return false;
		      }
		      else 
		    	  return true;
		}
	  
		/**
		 * This method fetches the destroy information for the datastore.
		 */
		public com.soltevo.nvpf.api.model.datastore.Datastore getDestroyDatastoreInfo(VMWareSession session,String controllerId) throws ApiException
		{
			// Separate from getDatastoreDestroyInfo: both delegate to DatastoreOperationService,
			// but to different methods.
			return new DatastoreOperationService(this.serverService).getDestroyDatastoreInfo(session,controllerId);
		}
		
		  /**
		   * This method fetches the destination name, or returns null if it cannot be fetched.
		   * @param session
		   * @return the destination name or null
		   */
		  public String getDestinationName(VMWareSession session)
		  {
			  _logger.debug("Entering getDestinationName");
			  // Every exception is logged and turned into a null return, so callers must treat
			  // null as failure as well as absence.
			  try {
	                return this.serverService.getDestinationName(session);
	            } catch (Exception e) {
	                _logger.error("Unable to get the DestinationName: ", e);
	            }
	            return null;

		  }

		  /**
		   * This method determines whether the selected datastore is VMFS or NFS.
		   */
		  public DatastoreCategory getDatastoreType(String datastoreMoref, VMWareSession vcSession) throws ApiException
		  {
			  // A null category becomes an ApiException naming the moref as argument {0}, and a
			  // non-null category is returned as it is.
			  DatastoreCategory category  = this.serverService.getDatastoreCategory(vcSession, datastoreMoref);
			  
			  if (category == null) {
				  _logger.error("getDatastoreType()-Error while getting DatastoreType ");
				  throw new ApiException(MessageFormat.format(messages.getString("serverServiceAdapter.errorTryingToGetDatastoreCategory"),datastoreMoref));
			  } 
			  else
			  {
				  return category;
			  }
		}


		
		/**
		   * This method returns the moref of the first host the datastore is attached to.
		   */
		public String getFirstHostOfDatastore(String datastoreMoref, VMWareSession vcSession) throws ApiException {

			_logger.debug("getFirstHostOfDatastore: Started ");

			com.vmware.vim25.mo.Datastore datastore = this.serverService
					.getDatastoreFromMoref(vcSession, datastoreMoref);
			// Takes the key of the first host mount entry. The datastore must resolve and have at
			// least one host, or this throws NullPointerException or
			// ArrayIndexOutOfBoundsException.
			String hostMoref = datastore.getHost()[0].getKey().get_value();
			_logger.debug("getFirstHostOfDatastore: Finished ");
			return hostMoref;
		}

		  public List<EsxHost> getKerberosEnabledProvisionableHosts(String destinationMoref, String protocol, String kerberosAuthType, VMWareSession vcSession) throws ApiException {
			  _logger.debug("ServerServiceAdapter : getKerberosEnabledProvisionableHosts");
			  // Pass-through, with the protocol and Kerberos auth type sent unchanged and no
			  // exception translation.
			  List<EsxHost> kerberosEnabledProvisionableHosts = 
					  this.serverService.getKerberosEnabledProvisionableHosts(destinationMoref, protocol, kerberosAuthType, vcSession);
			  
			  return kerberosEnabledProvisionableHosts;
		  }
		  
		  /**
		   * Uses the same conversion as getMountableDatastores and returns null when there are no
		   * datastores. Here every exception, not only ZapiException, is rewrapped with its
		   * localized message.
		   */
		  public List<com.soltevo.nvpf.api.model.datastore.Datastore> getDatastoresDetails(List<String> datastoreMorefs, VMWareSession session) throws ApiException {
				_logger.debug("ServerServiceAdapter : getDatastoresDetails");
				List<com.soltevo.nvpf.api.model.datastore.Datastore> datastoreList = null;
				com.soltevo.nvpf.api.model.datastore.Datastore datastoreObj = null;
				KaminoDatastoreToDatastoreTransformer kaminoDatastoreToDatastore = new KaminoDatastoreToDatastoreTransformer();
				try {
					List<Datastore> kaminoDatastoreList = this.serverService.getDatastoresDetails(datastoreMorefs, session);
					if (kaminoDatastoreList != null && !kaminoDatastoreList.isEmpty()) {
						datastoreList = new ArrayList<com.soltevo.nvpf.api.model.datastore.Datastore>();
						for (Datastore kaminoDatastore : kaminoDatastoreList) {
							datastoreObj = (com.soltevo.nvpf.api.model.datastore.Datastore) kaminoDatastoreToDatastore.transform(kaminoDatastore);
							datastoreList.add(datastoreObj);
						}
						_logger.debug("ServerServiceAdapter.getDatastoresDetails(). returned datastore size "+ datastoreList.size());
					} else {
						_logger.debug("No datastores available.");				
					}
					return datastoreList;
				} catch (Exception e) {
					throw new ApiException(e.getLocalizedMessage());
				}
			}
		  
  }
