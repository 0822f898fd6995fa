package com.soltevo.kamino.server;

import com.google.common.base.Joiner;
import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.soltevo.kamino.data.DatastoreProtocol;
import com.soltevo.kamino.data.DatastoreType;
import com.soltevo.kamino.data.ProvisioningController;
import com.soltevo.kamino.data.Result;
import com.soltevo.kamino.data.VMWareSession;
import com.soltevo.kamino.data.VirtualMachineFile;
import com.soltevo.kamino.data.ZapiException;
import com.soltevo.kamino.server.duplicator.DatastoreUtil;
import com.soltevo.kamino.server.duplicator.VcConnectionManager;
import com.soltevo.kamino.server.duplicator.VcInventory;
import com.soltevo.kamino.server.duplicator.VmCloner;
import com.soltevo.kamino.server.duplicator.VmdkFile;
import com.soltevo.kamino.server.rmi.kerberos.KerberosUtil;
import com.soltevo.nvpf.api.model.ApiException;
import com.soltevo.nvpf.api.model.NvpfApplicationErrorCodes;
import com.soltevo.nvpf.api.model.exception.MountTraditionalDatastoreResponse;
import com.soltevo.nvpf.api.model.host.EsxHost;
import com.soltevo.nvpf.api.model.storagesystem.QosThroughput;
import com.soltevo.nvpf.subplugin.tools.SubPluginResourceManager;
import com.soltevo.nvpf.subplugin.tools.lockmanager.AcquireLockException;
import com.soltevo.offtap.ControllerManager;
import com.soltevo.offtap.data.NtapController;
import com.soltevo.offtap.data.NtapLun;
import com.soltevo.offtap.data.NtapQosThroughput;
import com.soltevo.offtap.data.NtapVolume;
import com.vmware.vijava.vim25.DatastoreHostMount;
import com.vmware.vijava.vim25.NasDatastoreInfo;
import com.vmware.vijava.vim25.TaskInfo;
import com.vmware.vijava.vim25.TaskInfoState;
import com.vmware.vijava.vim25.mo.ClusterComputeResource;
import com.vmware.vijava.vim25.mo.Datacenter;
import com.vmware.vijava.vim25.mo.Datastore;
import com.vmware.vijava.vim25.mo.HostSystem;
import com.vmware.vijava.vim25.mo.ManagedEntity;
import com.vmware.vijava.vim25.mo.ManagedObject;
import com.vmware.vijava.vim25.mo.ServiceInstance;
import com.vmware.vijava.vim25.mo.Task;
import com.vmware.vijava.vim25.mo.util.MorUtil;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.Serializable;
import java.rmi.RemoteException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.regex.Matcher;
import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;
import javax.servlet.ServletContext;
import javax.servlet.http.HttpServlet;
import org.apache.commons.lang.SerializationUtils;
import org.apache.log4j.Logger;

/**
 * Servlet-hosted service that drives vCenter (through a ServiceInstance for each session) and
 * NetApp controllers for datastore mounting, QoS, resize and destroy lookups.
 */
public class ServerServiceImpl extends HttpServlet {
    private static Logger logger = Logger.getLogger(ServerServiceImpl.class);

    private static ResourceBundle messages = ResourceBundle.getBundle("com.soltevo.kamino.server.i18n.MessagesBundle");

    private static ControllerManager controllerManager;

    private ServletContext servletContext;

    
    
    /**
     * Mounts the datastores on a host.
     *
     * @param session - the session containing the host
     * @param datastores - a set of datastores to be mounted
     * @return MountTraditionalDatastoreResponse
     */
    public MountTraditionalDatastoreResponse mountDatastores(VMWareSession session, Set<com.soltevo.kamino.data.Datastore> datastores)
            throws ZapiException, ApiException {

        logger.debug("Enter mountDatastores.");

        MountTraditionalDatastoreResponse resMain = new MountTraditionalDatastoreResponse();

        ServiceInstance si = getServiceInstance(session);
        VcConnectionManager vcConnection = new VcConnectionManager(si);
        // The vCenter task is created before the lock is taken, so a failure to acquire the lock
        // can still be recorded on the task. It may be null; every failTask call here receives
        // whatever came back.
        Task createDatastoreMountTask = createDatastoreMountTask(vcConnection, session.getMoref(), /*isFgWorkflow*/false);
        
        // Collect the morefs of the host and all datastores to be locked.
        Set<String> morefs = Sets.newHashSet(new String[]{session.getMoref()});

        Set<String> names = Sets.newHashSet();
        
        String securityType = null;
        for (com.soltevo.kamino.data.Datastore datastore : datastores) {
            logger.debug(datastore.getMor() + ", " + datastore.getName() + ", " + datastore.getSecurityType());
            morefs.add(datastore.getMor());
            names.add(datastore.getName());
            
            // All selected datastores should have the same value for securityType, so I'm really only taking the 
            // first one I come to and ignoring all others.
            if(securityType == null){
                securityType = datastore.getSecurityType();
            }
        }

        logger.debug("Attempting to mount the following datastores: " + Joiner.on(" | ").join(names));

        // The lock covers the host and every selected datastore, so two mounts that touch any of
        // the same objects cannot overlap.
        ResourceLock lock = ResourceLock.getResourceLock(ResourceLock.Type.MOUNT, session, morefs);

        try {
            lock.acquire();

            // Group datastores by controller.
            ArrayListMultimap multimap = ArrayListMultimap.create();
            for (com.soltevo.kamino.data.Datastore datastore : datastores)
                multimap.put(datastore.getFilerId(), datastore);

            Map<String, NtapController> controllers = getRawControllers();

            List<MountTraditionalDatastoreResponse> datastoreResponsesError = new ArrayList<MountTraditionalDatastoreResponse>();
            for (Object identifier : multimap.keySet()) {
                NtapController controller = controllers.get((String) identifier);

                // The securityType taken from the first datastore applies to every controller
                // group.
                DatastoreUtil du = new DatastoreUtil(vcConnection, controller, session.getMoref(), DatastoreProtocol.ISCSI, true, securityType);

                MountTraditionalDatastoreResponse res = du.mountDatastores(Lists.newArrayList(multimap.get(identifier)), createDatastoreMountTask);
                datastoreResponsesError.add(res);

            }
            // Merges the results from each controller into one response. If two controllers report
            // the same datastore key, putAll keeps the later reason.
            boolean oneFailed = false;
            Map<String, String> failedDatastoresWithReason = new HashMap<String, String>();
            for (MountTraditionalDatastoreResponse res : datastoreResponsesError) {
                if (res.isAtleastOneDatastoreMountFailed()) {
                    oneFailed = true;
                    if (res.getFailedDatastoresWithReason() != null) {
                        failedDatastoresWithReason.putAll(res.getFailedDatastoresWithReason());
                    }
                }
            }
            resMain.setAtleastOneDatastoreMountFailed(oneFailed);
            // This is always set, even when empty, so callers receive a map rather than null on
            // success.
            resMain.setFailedDatastoresWithReason(failedDatastoresWithReason);

        } catch (AcquireLockException ex) {
            logger.error("Lock acquire exception ", ex);
            VcInventory.failTask(createDatastoreMountTask, ex, ex.getLocalizedMessage());
            // A lock conflict is reported as a ZapiException. Every other known failure below is
            // wrapped in an ApiException with the mount error code.
            throw new ZapiException(28);
        } catch (ZapiException ex) {
            logger.error("Unable to mount datastores", ex);
            VcInventory.failTask(createDatastoreMountTask, ex, ex.getLocalizedMessage());
            throw new ApiException(NvpfApplicationErrorCodes.MountDatastoreError.errorCodeLevel(), ex.getLocalizedMessage());
        } catch (RemoteException e) {
            logger.error("RemoteException creating DatastoreUtil", e);
            VcInventory.failTask(createDatastoreMountTask, e, e.getLocalizedMessage());
            throw new ApiException(NvpfApplicationErrorCodes.MountDatastoreError.errorCodeLevel(), e.getLocalizedMessage());
        } catch (IllegalStateException e) {
            logger.error("IllegalStateException creating DatastoreUtil", e);
            VcInventory.failTask(createDatastoreMountTask, e, e.getLocalizedMessage());
            throw new ApiException(NvpfApplicationErrorCodes.MountDatastoreError.errorCodeLevel(), e.getLocalizedMessage());
        } catch (Exception ex) {
            logger.error("mountDatastores failed with Exception.", ex);
            VcInventory.failTask(createDatastoreMountTask, ex, ex.getLocalizedMessage());
            throw ex;
        } finally {
            logger.info("Lock releasing..");
            lock.release();
            vcConnection.cleanUp();
        }
        logger.debug("Exit mountDatastores.");
        return resMain;
    }


    /**
     * Creates a vCenter task on the datacenter and marks it running. The result is null when no
     * datacenter is found or task creation fails. A creation failure is only logged, so the caller
     * carries on without a task.
     */
    private Task createDatastoreMountTask(VcConnectionManager vcConnection, String moref, boolean isFgWorkflow) throws ZapiException, ApiException {
        ServiceInstance serviceInst = vcConnection.getServiceInstance();
        Task datastoreMountTask = null;
        TaskInfo datastoreMountTaskInfo;
        ManagedEntity me = VcInventory.getMe(serviceInst, moref);
        Datacenter datacenter;
        // In the foreground workflow the moref can be any entity, and its datacenter is looked up
        // generically. Otherwise the moref must be a HostSystem, or the cast fails.
        if (isFgWorkflow) {
            datacenter = VcInventory.getDatacenter(me);
        } else {
            datacenter = VcInventory.getHostDatacenter(serviceInst, (HostSystem) me);
        }
        String vcUname = serviceInst.getSessionManager().getCurrentSession().getUserName();

        ManagedObject mo = null;

        mo = datacenter; // createDatastoreMountTask is for Datacenter only
        if (mo != null) {

            datastoreMountTaskInfo = null;
            try {
                datastoreMountTaskInfo =
                        serviceInst.getTaskManager().createTask(datacenter, VmCloner.DATASTORE_MOUNT_TASK_ID, vcUname,
                                false);
            } catch (Exception ex) {
                logger.error("Unable to create datastore mount task.", ex);
            }

            try {
                if (datastoreMountTaskInfo != null) {
                    datastoreMountTask =
                            (Task) MorUtil.createExactManagedObject(serviceInst.getServerConnection(), datastoreMountTaskInfo.getTask());
                    if (datastoreMountTask == null) {
                        logger.debug("Exception in datastoreMountTask");
                        VcInventory.failTask(datastoreMountTask,
                                messages.getString("datastoreUtil.unableCreateDatastoreMountTask"));
                    }
                    // This puts the task in the running state so vCenter shows it in progress
                    // until the caller completes or fails it.
                    datastoreMountTask.setTaskState(TaskInfoState.running, null, null);
                } else {
                    logger.debug("Unable to createDatastoreMountTask task.");
                }
            } catch (Exception ex) {
                logger.debug("Unable to createDatastoreMountTask." + ex.getLocalizedMessage());
                VcInventory.failTask(datastoreMountTask,
                        messages.getString("datastoreUtil.unableCreateDatastoreMountTask"));
            }
        }
        return datastoreMountTask;
    }
    
    /**
     * Sets QoS on a virtual machine
     * @param session
     * @throws ApiException
     */
    public void setVMQos(VMWareSession session, QosThroughput qosSetting) throws ApiException {
        com.soltevo.kamino.data.VirtualMachine vm = null;
        
        vm = getTemplateInfo( session, session.getMoref(), null );
        
        ServiceInstance serviceInstance = getServiceInstance(session);
        Map<String, String> vserverToPolicyMap = new HashMap<String, String>(); 
        // An unknown unit string makes valueOf throw IllegalArgumentException. This line sits
        // outside the try below, so that error is not wrapped in an ApiException.
        NtapQosThroughput maxThroughput = new NtapQosThroughput(qosSetting.getValue(),
                NtapQosThroughput.Unit.valueOf(qosSetting.getUnitStr()) );
        
        try {
        	
        	logger.info("Setting QoS for VM " + vm.getName());
        	
        	// Files are handled in order. A failure on any file stops the loop, and policies
        	// already created or assigned remain in place.
        	for(VirtualMachineFile vmf: vm.getFiles()) {
        		// Does this file represent a virtual disk?
        		if( vmf.getName().contains(".vmdk") ) {
        			com.soltevo.kamino.data.Datastore ds = vmf.getDatastore();
        			Datastore vimDatastore = (Datastore) VcInventory.getMo(serviceInstance, 
        					ds.getMor());
        			// Is this datastore NFS?   QoS will only work if the datastore is on NFS.
        			if( ds.getDatastoreType().equals(DatastoreType.NFS) ) {
        				NtapController filer = 
        						DatastoreUtil.getControllerForDatastore(serviceInstance, vimDatastore, null);
        				// Is this datastore on a NetApp storage?
        				if( filer != null ) {
        					// Create the policy if we haven't already done so for this filer, and apply
        					// it to the vmdk file.  File paths must be relative to the root of the volume
        					
        					Matcher nameMatcher = VmdkFile.vmdkFilePath.matcher(vmf.getName());
        					
        					String fileName = vmf.getName();
        					if (nameMatcher.find()) {
        						// Builds a path relative to the volume root from regex groups 2
        						// and 3. For example, groups "vm1" and "vm1" give "vm1/vm1.vmdk".
        						// When there is no match, the full file name is used unchanged.
        						fileName = nameMatcher.group(2) + "/" + nameMatcher.group(3) + ".vmdk";
        					} 
        					
        					// One policy is created per filer id per call and reused for every
        					// disk on that filer. The name is "OTV_QOS" followed by the current
        					// time in milliseconds.
        					String policyName = vserverToPolicyMap.get(filer.getId());
        					if( policyName == null) {
        						policyName = "OTV_QOS" + System.currentTimeMillis();
                                controllerManager.createQosPolicyWithMaxThroughput(filer.getId(), policyName, maxThroughput);
        						logger.info("Policy " + policyName + " created for vserver id " + filer.getId() );
        						vserverToPolicyMap.put(filer.getId(), policyName);
        					}
        					
        					
        					/* We need to determine the volume that the datastore resides on
        					 * because we need to know the path to the file relative to the 
        					 * root of the volume.
        					 */ 
        					String volumeName = DatastoreUtil.getDSVolumeName( filer, (NasDatastoreInfo) vimDatastore.getInfo());
        					
        					logger.info("Setting policy " + policyName + " on " + fileName
        							+ " in volume " + volumeName );
        					controllerManager.assignQosPolicyToFile(filer.getId(),
        							policyName,
        							volumeName,
        							fileName );
        					
        				} else {
        					logger.info("Virtual disk not on NetApp storage, skipping setting QoS: " + vmf.getName());
        				}
        			} else {
        				logger.info("Virtual disk file not on NFS, skipping setting QoS: " +  vmf.getName());
        			}
        		} else {
        			logger.info("File not a virtual disk, skipping setting QoS: " +  vmf.getName());
        		}
        	}
        } catch ( Exception ex ) {
        	logger.error("Error while setting VM QoS: " + ex.getMessage(), ex);
        	// Every failure inside the loop reaches the caller as one ApiException carrying the
        	// localized message and the original message text.
        	throw new ApiException( MessageFormat.format(messages.getString("serverServiceImpl.errorWhileSettingVMQoS"),ex.getMessage()));
        }
        
        return;
    }
    

    /**
     * Return true if the datastore is mounted to at least one host in a cluster
     * named clusterName.
     *
     * @param si
     * @param mounts
     * @param clusterName
     * @return
     */
    private boolean isDatastoreInCluster(ServiceInstance si, DatastoreHostMount[] mounts, String clusterName) {

        if (clusterName == null) {
            return false;
        }

        if (mounts == null) {
            logger.debug("Enable to check if datastore is in cluster named " + clusterName + ". mounts is null.");
            return false;
        }

        // Assume that if the datastore is mounted to one host in the cluster, it should
        // be mounted to all hosts in the cluster.
        for (DatastoreHostMount mount : mounts) {
            HostSystem host = (HostSystem) MorUtil.createExactManagedObject(si.getServerConnection(), mount.getKey());
            if (host.getParent() instanceof ClusterComputeResource) {
                String name = host.getParent().getName();
                if (clusterName.equals(name)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Reads an object written by writeSerializedObject. The data is decrypted with the
     * DECRYPT_MODE counterpart of the same createCipher, so both sides must use matching cipher
     * settings. The cast to T is unchecked, and a wrong type fails only where the result is used.
     */
    public <T> T readSerializedObject(String filePath) throws IOException, ClassNotFoundException {
    	File filersFile = SubPluginResourceManager.getInstance().getFileResource(filePath);
    	
    	FileInputStream fileInputStream = new FileInputStream(filersFile);
    	CipherInputStream cipherInputStream = new CipherInputStream(fileInputStream, createCipher(Cipher.DECRYPT_MODE));
    	
    	return (T)SerializationUtils.deserialize(cipherInputStream);
    }

    /**
     * Serializes the object through an ENCRYPT_MODE cipher stream into the resource file,
     * replacing its contents. The object must implement Serializable, or the cast throws
     * ClassCastException.
     */
    public void writeSerializedObject(String filePath, Object serializeableObject) throws IOException {
    	File outputFile = SubPluginResourceManager.getInstance().getFileResource(filePath);
    	
    	FileOutputStream fileOutputStream = new FileOutputStream(outputFile);
        CipherOutputStream cipherOutputStream = new CipherOutputStream(fileOutputStream, createCipher(Cipher.ENCRYPT_MODE));
        SerializationUtils.serialize((Serializable)serializeableObject, cipherOutputStream);
    }

    /**
     * Used to inject a servlet context into this servlet.  Used when running in Spring
     * not as a servlet.
     * @param servletContext
     */
    public void setServletContext(ServletContext servletContext) {
        this.servletContext = servletContext;
    }

    /**
     * Returns the servlet context if running in a servlet container.  If running
     * under Spring, return the servlet context that was injected into us.
     * @return ServletContext
     */
    @Override
    public ServletContext getServletContext() {
        ServletContext returnMe = null;
        
        // Outside a servlet container the inherited lookup may throw or return null. The exception
        // is swallowed deliberately, so the injected context is used instead.
        try {
            returnMe = super.getServletContext();
        } catch( Exception e ) {}
        
        if( returnMe == null ) {
            returnMe = servletContext;
        }
        
        return returnMe;
    }


    /**
     * Returns a list of delete-able VMs on a datastore if it is located on NetApp storage
     *
     * @param session - the session containing the host
     * @return Result
     */
    public Result getDestroyDatastoreVMs(VMWareSession session, ProvisioningController controller) throws ZapiException {

        logger.debug("Enter getDestroyableVMs.");
        Map<String, List<com.soltevo.kamino.data.VirtualMachine>> destroyableMap = null;
        boolean authenticationError = false;

        ServiceInstance serviceInst = getServiceInstance(session);

        DatastoreUtil du = null;

        VcConnectionManager vcConnection = new VcConnectionManager(serviceInst);
        logger.debug("building DatastoreUtil with filerInfo: " + controller.getModel().getName());
        try {
            du = new DatastoreUtil(vcConnection, controller.getModel(), session.getMoref());
        } catch (IllegalStateException e) {
            logger.error("IllegalStateException creating DatastoreUtil", e);
        } catch (RemoteException e) {
            logger.error("RemoteException creating DatastoreUtil", e);
        }
        logger.debug("finished building DatastoreUtil");

        if (du != null) {
            try {
                destroyableMap = du.getDatastoreDestroyableVMs();

            } catch (IllegalStateException ex) {
                // No match
                logger.debug(controller.getName() + " didn't own " + session.getMoref());
            } catch (ZapiException ex) {
                // some filers may not have proper auth credentials set
                if (ex.getMessage().contains("Authorization failed")) {
                    logger.debug(controller.getName() + " cannot be authenticated.  Perhaps the password has changed.");
                    authenticationError = true;
                }
                logger.debug("ZapiException caught when attempting to get destroyable vms", ex);
            } finally {
                // The connection is cleaned only when du was built. If construction failed, this
                // block is skipped.
                vcConnection.cleanUp();
            }


            if (destroyableMap != null) {
                Result result = new Result();

                // Only the first entry of the map is used, which assumes the map holds a single
                // datastore.
                result.setDatastoreName(destroyableMap.keySet().iterator().next());
                result.setVms(destroyableMap.values().iterator().next());

                logger.debug("Exit getDestroyableVMs, result = " + result.toString());
                return result;
            } else if (authenticationError) {
                throw new ZapiException(17);
            }
        }

        logger.debug("The datastore is not on netapp storage");
        logger.debug("Exit getDestroyableVMs.");
        throw new ZapiException(8);
    }

    /**
     * Returns Datastore Resizing info about a datastore.
     *
     * @param session - the session containing the host
     * @return Result
     */
    public Result getSpecificDatastoreResizeInfo(VMWareSession session) throws ZapiException {

        logger.debug("Enter getDatastoreResizeInfo");

        Result result = new Result();
        boolean authenticationError = false;

        ServiceInstance si = getServiceInstance(session);

        // The session moref must refer to a Datastore, or the cast fails.
        Datastore ds = (Datastore) VcInventory.getMo(si, session.getMoref());
        String dsName = ds.getInfo().getName();

        ControllerManagerInstance cmi = ControllerManagerInstance.getInstance();

        // Controllers are tried in map order, and the first one that owns the volume wins through
        // the break below. A controller that does not match moves on to the next.
        for (NtapController ntapController : getRawControllers().values()) {
            // check if the filerInfo is the one
            // connect to it and get the volume info
            // populate the result object

            ProvisioningController provController = cmi.getController(ntapController.getId());

            try {
                if (ds.getInfo() instanceof NasDatastoreInfo) {
                    String volumeName = DatastoreUtil.getDSVolumeName(ntapController, (NasDatastoreInfo) ds.getInfo());
                    if (volumeName == null) {
                        continue;
                    }
                    //datastores could be sub-folders of the root volume
                    if (volumeName.contains("/")) {
                        throw new ZapiException(22);
                    }

                    if (ntapController.owns(volumeName)) {
                        result.setController(provController);
                        result.setVolume((NtapVolume) ntapController.getVolumes().get(volumeName));
                    } else {
                        continue;
                    }
                } else {
                    logger.info("Checking LUN");
                    NtapLun lun = DatastoreUtil.getLun(ds, ntapController, si);
                    if (lun == null) {
                        continue;
                    } else {
                        String volumeName = lun.getVolumeName();
                        //Volume name could be VOLUME_NAME or VOLUME_NAME/QTREE_NAME
                        if (volumeName.contains("/")) {
                            // A LUN path such as "vol1/qtree1" is reduced to "vol1" so the
                            // ownership check runs on the volume.
                            volumeName = volumeName.split("/")[0];
                        }
                        if (ntapController.owns(volumeName)) {
                            result.setDatastoreName(dsName);
                            result.setController(provController);
                            result.setVolume((NtapVolume) ntapController.getVolumes().get(volumeName));
                            result.setLun(lun);
                            result.setDatastoreName(dsName);
                        } else {
                            continue;
                        }
                    }
                }
                break; //we have found the filer
            } catch (ZapiException ex) {
                // for these error types, bubble the error up
                if (ex.getExceptionType() == 3
                        || ex.getExceptionType() == 20
                        || ex.getExceptionType() == 22
                        || ex.getExceptionType() == 30) {
                    throw ex;
                }
                if (ex.getMessage().contains("Authorization failed")) {
                    logger.debug(ntapController.getName() + " cannot be authenticated.  Perhaps the password has changed.");
                    authenticationError = true;
                }

                logger.debug("Unable to load volume/lun for datastore (" + dsName + ") on filer (" + ntapController.getName() + ")");
            } catch (Exception ex) {
                logger.debug("Unable to load volume/lun for datastore (" + dsName + ") on filer (" + ntapController.getName() + ")");
                logger.debug("Received an exception other than ZapiException", ex);
                continue;
            }
        }

        // An authentication failure on any controller takes precedence, even if another controller
        // was matched.
        if (authenticationError) {
            throw new ZapiException(17);
        }

        //At this point (object is null) it means that the we cannot find the datastore on NetApp Storage
        if (result.getController() == null) {
            logger.debug("The datastore is not on netapp storage");
            logger.debug("Exit getDatastoreResizeInfo.");
            throw new ZapiException(8);
        }
        logger.debug("Exit getDatastoreResizeInfo");
        return result;
    }

    /**
     * Returns the hosts for destinationMoref that are enabled for kerberos.
     *
     * @param destinationMoref
     * @param protocol
     * @param kerberosAuthType
     * @param vcSession
     * @return List of hosts.
     */
    public List<EsxHost> getKerberosEnabledProvisionableHosts(String destinationMoref, String protocol, String kerberosAuthType, VMWareSession vcSession) throws ApiException {
        logger.debug("ServerServiceImpl : getKerberosEnabledProvisionableHosts");
        ServiceInstance serviceInst = getServiceInstance(vcSession);
        VcConnectionManager vcConnection = new VcConnectionManager(serviceInst);
        // Host filtering is done entirely by KerberosUtil, using the given protocol and auth type.
        List<EsxHost> kerberosEnabledProvisionableHosts = KerberosUtil.getKerberosEnabledHosts(destinationMoref, protocol, kerberosAuthType, vcConnection);
        return kerberosEnabledProvisionableHosts;
    }

     /**
     * Returns datastores details for given datastore morefs
     * @param datastoreMorefs
     * @param session
     * @return List of datastores.
     */
    public List<com.soltevo.kamino.data.Datastore> getDatastoresDetails(List<String> datastoreMorefs, VMWareSession session) {
        logger.debug("ServerServiceImpl : getDatastoresDetails");
        
        List<com.soltevo.kamino.data.Datastore> dsList = new ArrayList<>();

        ServiceInstance si = getServiceInstance(session);
        
        // The output keeps the order of the input morefs and has one entry per moref, duplicates
        // included.
        for (String dsMorf : datastoreMorefs) {
            com.soltevo.kamino.data.Datastore datastore = DatastoreUtil.buildDatastore(si, dsMorf);
            dsList.add(datastore);
        }
        
        logger.debug("ServerServiceImpl : getDatastoresDetails - dsList size " + dsList.size());
        
        return dsList;
     
    }

    
    
}
