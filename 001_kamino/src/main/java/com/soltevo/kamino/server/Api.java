package com.soltevo.kamino.server;

import com.soltevo.kamino.data.BasicHost;
import com.soltevo.kamino.data.HostToInititatorMapping;
import com.soltevo.kamino.data.StatusMessage;
import com.soltevo.kamino.data.ZapiException;
import com.soltevo.kamino.data.spec.ConnectionBrokerSpec;
import com.soltevo.kamino.data.spec.ControllerSpec;
import com.soltevo.kamino.data.spec.DatastoreSpec;
import com.soltevo.kamino.data.spec.VmFileSpec;
import com.soltevo.kamino.data.spec.VmSpec;
import com.soltevo.kamino.server.spec.RequestSpec;

import java.util.List;

import javax.jws.WebMethod;
import javax.jws.WebParam;
import javax.jws.WebService;

/**
 * Public, server-side web service API for Kamino.
 * 
 * A description of each  operation is as such: <b>Description</b> : Holds the description of the operation. <b>Prerequsites</b> : Pre-requisites for the call. <b>Input Parameters</b> : Explains what the operation generally takes as input. <b>Output</b> : Holds the output if any. <b>Side-Effects</b> : Any side effect that the operation can cause like creating a clone etc. <b>Error Handling</b>: Errors thrown in case of underlying failures.
 * 
 */
@WebService
public interface Api {

    /**
     * <b>Description</b> : Get the version of the vCenter associated with this session.
     * 
     * <b>Prerequisites</b> Credentials must be correct for the session.
     * 
     * <b>Input Parameters</b> <br>
     * 1) Session - Details about session in the parameter RequestSpec. <br>
     * <br>
     * <b>Output</b> : Can be a String indicating version number of the vCenter. ERROR: in case the operation did not succeed, For e.g. due to wrong credentials, or inaccessible server address, SUCCESS as the return type on success, in case we get a valid version
     * 
     * <b>Side-Effects</b>: None
     * 
     * <b>Error Handling</b>: In case of wrong credentials, server address will throw the appropriate exceptions.
     * 
     * 
     * @param requestSpec
     */
    @WebMethod
    public String getVCenterVersion(RequestSpec requestSpec);

    /**
     * <b>Description</b> : Operation that initiates creation of clones.
     * 
     * <b>Prerequisites</b> None
     * 
     * <b>Input Parameters</b> <br>
     * 1) Session - Details about session in the parameter RequestSpec. <br>
     * <br>
     * <br>
     * 
     * <b>Output</b> : Can be a String indicating that the threads are successfully launched or an error code. ERROR: in case the operation did not succeed, For e.g. due to wrong credentials, or inaccessible server address, SUCCESS if the threads are launched.<br>
     * 
     * <b>Side-Effects</b>: Creates the requested clones.
     * 
     * <b>Error Handling</b>: In case of wrong credentials, server address will throw the appropriate exceptions.
     * 
     * 
     * @param requestSpec
     */
    @WebMethod
    public String createClones(RequestSpec requestSpec);

    /**
     * Rebuild one or more VMs by discarding changes made to the underlying disks.
     * 
     * <b>Description</b> : Rebuild one or more VMs by discarding changes made to the underlying disks.
     * 
     * <b>Prerequisites</b> None
     * 
     * <b>Input Parameters</b> <br>
     * 1) Session - Details about session in the parameter RequestSpec. <br>
     * 2) List of controller specifications.
     *
     *  
     * @param requestSpec
     * @param controllerSpecs
     */
    @WebMethod
    public String redeployVMs(RequestSpec requestSpec, List<ControllerSpec> controllerSpecs);

    /**
     * <b>Description</b> : Generates list of VmFileSpec objects from a given moref
     * 
     * <b>Prerequisites</b> Valid login credentials
     * 
     * <b>Input Parameters</b> <br>
     * 1) Session - Details for current session. <br>
     * 2) VM - moref to search files in
     * 
     * <b>Output</b> : List of VmFileSpec objects where each element is some sort of disk from the VM Each object contains pieces like moref, datastore(name, multiprotocolType, nfsMountIp, nfsMountPath, existingFlexVolName etc...) controllerSpec(name, clusterName, userName, password, mountPort etc...)
     * 
     * <b>Side-Effects</b>: none
     * 
     * <b>Error Handling</b>: If initial login fails or if target VM did not exist
     * 
     * 
     * @param moref
     * @param requestSpec
     */
    @WebMethod
    public List<VmFileSpec> getVmFiles(String moref, RequestSpec requestSpec);

    /**
     * <b>Description</b> : Generates the managed object ID from the given name
     * 
     * <b>Prerequisites</b> Valid login credentials
     * 
     * <b>Input Parameters</b><br>
     * 1) Session - Details for current session<br>
     * 2) Type of the object - Valid types include datacenter, networkfolder, vm, network, hostsystem, computeresource, datastore, folder
     * 3) Name of the referred object
     * 
     * <b>Output</b> : Managed Object Reference
     * 
     * <b>Side-Effects</b>: none
     * 
     * <b>Error Handling</b>: In case of invalid session or if the object name was wrong. Invalid type also results in error.
     * 
     * 
     * @param type
     * @param name
     * @param requestSpec
     */
    @WebMethod
    public String getMoref(String type, String name, RequestSpec requestSpec);

    /**
     * <b>Description</b> : Generates the managed object ID from the given name (checks to ensure the retrieved managed object reference exists under passed in Datacenter)
     * 
     * <b>Prerequisites</b> valid login credentials must be provided. must provide the name and type of entity for which you want to get the managed object reference
     * 
     * <b>Input Parameters</b><br>
     * 1) Session - Details for current session<br>
     * 2) Type of the object - Valid types include datacenter, networkfolder, vm, network, hostsystem, computeresource, datastore, folder
     * 3) Name of the referred object
     * <br>
     * <b>Output</b> : Managed Object Reference
     * <br>
     * <b>Side-Effects</b>: none
     * <br>
     * <b>Error Handling</b>: In case of invalid session or if the object name was wrong. Invalid type also results in error.
     * 
     * @param datacenter
     * @param type
     * @param name
     * @param requestSpec
     */
    @WebMethod
    public String getMorefWithDatacenter(String datacenter, String type, String name, RequestSpec requestSpec);

    /**
     * <b>Description</b> : Creates a datastore and asociated storage container with the passed in DatastoreSpec.
     * 
     * <b>Prerequisites</b> existing datastore may be provided. If none exists, the datastore will be created. existing storage container may be provided. If none exists, a new container will be created and associated with the storage system. volume size for new storage container must be >= 1GB. Current binary installation directory on remote host (DatastoreSpec.baseDirToBinary) must be provided.
     * 
     * <b>Input Parameters</b> <br>
     * 1) Datastore Specification - Datastore specifications in the parameter DatastoreSpec. <br>
     * 2) Session - Details about session in the parameter RequestSpec. <br>
     * <br>
     * <b>Side-Effects</b>: Creates a storage container for Data ONTAP that is of size allocatedGB and sits on a volume with name datastoreName (if a new storage container is to be created). Else, skip ahead... Creates a datastore with name datastoreName and is associated with the storage container created.
     * 
     * <b>Error Handling</b>: Wrong credentials causes the underlying VCenter API to throw an InvalidSession exception
     * 
     * 
     * @param datastoreSpec
     * @param requestSpec
     */
    @WebMethod
    public String createDatastore(DatastoreSpec datastoreSpec, RequestSpec requestSpec);

    /**
     * <p>
     * Prepare the storage systems for mounting on the targetHost. This method will modify initiator groups to add initiators associated with each targetHost.
     * </p>
     * 
     * @param datastoreSpecs
     * @param requestSpec
     */
    @WebMethod
    public List<HostToInititatorMapping> prepareStorageForMounting(List<DatastoreSpec> datastoreSpecs, RequestSpec requestSpec);

    /**
     * Create a flexible volume on ONTAP for use as a storage container in vSphere.
     * 
     * <p>
     * If any flexible volume already exists on the storage system designated in DatastoreSpec, this will be used. If a flexible volume does not exist on the storage system designated in the DatastoreSpec, a new one will be created with the name specified in the DatastoreSpec. If the flexible volume in the DatastoreSpec exists, it will be re-used. All VMs/files located on the flexible volume will be mapped to the flex volume in all DatastoreSpecs in the List.
     * </p>
     * <p>
     * For now, the new flexible volume is going to be created on an aggregate belonging to the passed in vserver/vfiler.
     * </p>
     * <p>
     * Error will be thrown if the new storage system is DATA ONTAP 7-mode and size < 20GB, or if size < 1GB
     * </p>
     * <p>
     * <b>Prerequisites</b> The logged in credential (as part of the RequestSpec) must have access to the hypervisor, as well as the storage system.
     * </p>
     * 
     * <b>Input Parameters</b><br>
     * 1) List<DatastoreSpec> that represent the mapping between VMs and where they are stored on the storage system. All files in each DatastoreSpec will be located on the flexible volume designated in the DatastoreSpec.<br>
     * 2) Session - Details about session in the parameter RequestSpec.<br>
     * <br>
     * 
     * <b>Output</b> : ERROR: in case the operation did not succeed, For e.g. due to wrong credentials<br>
     * SUCCESS: If all operations were successfull<br>
     * 
     * <b>Side-Effects</b>: Creates a new flexible volume if one does not exist on the storage system
     * 
     * <b>Error Handling</b>: In case of wrong credentials, errors will be thrown.
     * 
     * @param datastoreSpecs
     * @param requestSpec
     */
    @WebMethod
    public String createFlexVolForStorageContainer(List<DatastoreSpec> datastoreSpecs, RequestSpec requestSpec);

    /**
     * Update the storage container with dedupe, compression, and compression dedupe settings.
     * 
     * @param datastoreSpec
     * @param requestSpec
     * @param dedupeEnabled
     * @param compressionEnabled
     * @param compressionDedupeEnabled
     */
    @WebMethod
    public void updateDedupeOnFlexVol(DatastoreSpec datastoreSpec, RequestSpec requestSpec, boolean dedupeEnabled, boolean compressionEnabled, boolean compressionDedupeEnabled) throws ZapiException;

    /**
     * <b>Description</b> : Destroy the mapped VMware datastore and storage container.
     * 
     * <b>Prerequisites</b> All VMs, snapshots, and files should have been removed from the datastore and storage container prior to running this method. No hosts should be using this datastore/storage.
     * 
     * <b>Input Parameters</b> <br>
     * 1) Datastore Specification - Datastore specifications in the parameter DatastoreSpec. <br>
     * 2) Session - Details about session in the parameter RequestSpec. <br>
     * <br>
     * <b>Side-Effects</b>: Destroys the datastore and its associated storage container.
     * 
     * <b>Error Handling</b>: Wrong credentials causes the underlying VCenter API to throw an InvalidSession exception
     * 
     * 
     * @param datastoreSpec
     * @param requestSpec
     */
    @WebMethod
    public String destroyDatastore(DatastoreSpec datastoreSpec, RequestSpec requestSpec);

    /**
     * Declared without the description block the other operations carry. Takes the same
     * DatastoreSpec and RequestSpec pair as createDatastore and destroyDatastore and returns a
     * String result.
     */
    @WebMethod
    public String resizeDatastore(DatastoreSpec datastoreSpec, RequestSpec requestSpec);

    /**
     * <b>Description</b> : Gets the list of VM objects for the passed in moref
     * 
     * <b>Prerequisites</b> Valid login credentials
     * 
     * <b>Input Parameters</b><br>
     * 1) Moref for which you want corresponding VM object details<br>
     * 2) Session - Details for current session
     * 
     * <b>Output</b> : List of Virtual Machine objects associated with the given moref
     * 
     * <b>Side-Effects</b>: none
     * 
     * <b>Error Handling</b>: None
     * 
     * 
     * @param moref
     * @param requestSpec
     */
    @WebMethod
    public List<VmSpec> getVms(String moref, RequestSpec requestSpec);

    /**
     * file copy offload
     * 
     * @param src
     * @param dst
     * @param requestSpec
     */
    @WebMethod
    public int fileCopyOffload(VmFileSpec src, VmFileSpec dst, RequestSpec requestSpec);

    /**
     * file clone offload
     * 
     * @param src
     * @param dst
     * @param requestSpec
     * @param sparse
     */
    @WebMethod
    public int fileCloneOffload(VmFileSpec src, VmFileSpec dst, RequestSpec requestSpec, Boolean sparse);

    /**
     * Clears the stored status of offload operations that have finished. After this, an opId from
     * an earlier fileCopyOffload or fileCloneOffload may no longer be found by
     * getFileOpOffloadStatus.
     */
    @WebMethod
    public void clearAllFinishedOpOffloadStatus();

    /**
     * Looks up the progress of one offload operation by the int id that fileCopyOffload or
     * fileCloneOffload returned.
     */
    @WebMethod
    public StatusMessage getFileOpOffloadStatus(int opId);

    /**
     * Map the morefs to hosts that they belong to.
     * 
     * @param requestSpec
     * @param morefs
     */
    @WebMethod
    public List<BasicHost> getHostsByMoref(RequestSpec requestSpec, List<String> morefs);

    /**
     * Perform view import for all selected VMs.
     * 
     * @param requestSpec
     * @param connectionBroker
     * @param vmsForImport
     */
    @WebMethod
    public void performViewImport(@WebParam(name = "requestSpec") RequestSpec requestSpec, @WebParam(name = "connectionBrokerSpec") ConnectionBrokerSpec connectionBroker, @WebParam(name = "vmsForImport") List<String> vmsForImport);
    
    /**
     * Create import file for the selected VMs for Citrix Xen.
     * 
     * @param requestSpec
     * @param connectionBroker
     * @param vmsForImport
     */
    @WebMethod
    public void createXenImportFile(@WebParam(name = "requestSpec") RequestSpec requestSpec, @WebParam(name = "connectionBrokerSpec") ConnectionBrokerSpec connectionBroker, @WebParam(name = "vmsForImport") List<String> vmsForImport);    

    /**
     * Retrieve build version information for the server-side.
     */
    @WebMethod
    public String getAPIVersion();

    /**
     * Attempts to return the IPv6 address of a hostname or IPv6 address.
     * 
     * @param clientRelativeServiceId
     */
    @WebMethod
    public String getInetFamilyVersion(String clientRelativeServiceId);
}
