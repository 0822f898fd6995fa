package com.soltevo.kamino.client;

import com.google.gwt.user.client.rpc.AsyncCallback;
import com.soltevo.kamino.client.model.Aggr;
import com.soltevo.kamino.client.model.CustSpec;
import com.soltevo.kamino.client.model.DataStore;
import com.soltevo.kamino.client.model.Filer;
import com.soltevo.kamino.client.model.InventoryItem;
import com.soltevo.kamino.client.model.VMWareSession;
import com.soltevo.kamino.client.model.VmInfo;

import java.util.List;
import java.util.Map;

/**
 * The client service stub for the server service asynchronous interface.
 */
public interface ServerServiceAsync {

  /**
   * Gets the managed filers.
   *
   * @param callback the caller's AsyncCallback
   */
  public void getFilers(AsyncCallback<List<Filer>> callback);

  /**
   * Adds a filer.
   *
   * @param ip the filer's IP
   * @param username the username
   * @param password the password
   * @param useSSL use SSL
   * @param callback the caller's AsyncCallback
   */
  public void addFiler(String ip, String username, String password, boolean
          useSSL, AsyncCallback<Object> callback);

  /**
   * Removes a managed filer with the given IP address.
   *
   * @param ip the IP address of the filer to remove
   * @param callback the caller's AsyncCallback
   */
  public void removeFilerWithIPAddress(String ip, AsyncCallback<Object> callback);

  /**
   * Validates a filer's credentials.
   *
   * @param ip the IP
   * @param username the username
   * @param password the passowrd
   * @param useSSL use SSL
   * @param callback the caller's AsyncCallback
   */
  public void validateFiler(String ip, String username, String password, boolean
          useSSL, AsyncCallback<Object> callback);

  /**
   * Gets the aggregates and their free space that exist on a filer or in a managed filer.
   *
   * @param ip the IP address
   * @param username the username to authenticate with if this filer is untrusted
   * @param password the password to authenticate with if this filer is untrusted
   * @param useSSL authenticate with SSL if this filer is untrusted
   * @param callback the caller's AsyncCallback
   */
  public void getAggrs(String ip, String username, String password, boolean
          useSSL, AsyncCallback<Map<String, List<Aggr>>> callback);

  /**
   * Gets the maximum dense volume size for all the aggregates that exist on the
   * filer or in the managed file if untrusted creds are provided.
   *
   * @param ip the IP address
   * @param username the filer's username, null if it is managed
   * @param password the filer's password, null if it is managed
   * @param useSSL use SSL if this is an untrusted filer
   * @param callback the caller's AsyncCallback, given a map of the filer's
   * aggregate names to the max dense size
   */
  public void getMaxDenseVolSize(String ip, String username, String password, boolean
          useSSL, AsyncCallback<Map<String, Double>> callback);

  /**
   * Gets a template's info.
   *
   * @param session the session
   * @param callback the caller's AsyncCallback
   */
  public void getTemplateInfo(VMWareSession session, AsyncCallback<VmInfo> callback);

  /**
   * Validates a VirtualCenter's credentials.
   *
   * @param password the password
   * @param session the VM session
   * @param callback the caller's AsyncCallback
   */
  public void validateVCCreds(String password, VMWareSession session, AsyncCallback<String> callback);

  /**
   * Gets the specification customizations available on VirtualCenter.
   *
   * @param session the vm session
   * @param callback the caller's AsyncCallback
   */
  public void getCustSpecs(VMWareSession session, AsyncCallback<List<CustSpec>> callback);

  /**
   * Gets the names of existing VMs.
   *
   * @param session
   * @param callback the caller's AsyncCallback
   */
  public void getExistingVMNames(VMWareSession session, AsyncCallback<List<String>> callback);

  /**
   * Gets the existing datastore and volume names that VI Admin uses.
   *
   * @param vmSession the session
   * @param ip the IP
   * @param username the username
   * @param password the password
   * @param useSSL use SSL?
   * @param callback the caller's AsyncCallback
   */
  public void getExistingDatastoreAndVolumeNames(VMWareSession vmSession,
          String ip, String username, String password, boolean useSSL,
          AsyncCallback<Map<String, List<String>>> callback);

  /**
   * Gets the vm tree (folder, cluster, and host) information.
   *
   * @param vmSession the vm session
   * @param callback the caller's AsyncCallback
   */
  public void getTreeModel(VMWareSession vmSession, AsyncCallback<InventoryItem> callback);

  /**
   * Updates the datastores on the controller.
   *
   * @param session the VM session
   * @param ip the ip
   * @param username the username
   * @param password the password
   * @param useSSL use SSL?
   * @param current the current tree model
   * @param last the last tree model
   * @param callback the caller's AsyncCallback
   */
  public void updateDataStores(
          VMWareSession session,
          String ip, String username, String password, boolean useSSL, InventoryItem current, InventoryItem last,
          AsyncCallback<List<DataStore>> callback);

  /**
   * Gets all appropriate destroyable VMs from VirtualCenter.
   *
   * @param vmSession
   * @param callback the caller's AsyncCallback
   */
  public void getDestroyableVMs(VMWareSession vmSession, AsyncCallback<Map<String, List<VmInfo>>> callback);

  /**
   * Destroy datastores.
   *
   * @param session the VM session
   * @param callback the caller's AsyncCallback
   */
  public void destroyDataStore(VMWareSession session, AsyncCallback<Object> callback);

  /**
   * Creates VMware machine clones on existing datastores. Apply a custom spec to each clone if defined.
   *
   * @param vmSession an object containing input parameters for creating clones
   * @param zapiHost filer IP
   * @param filerPassword filer password
   * @param filerUser filer user
   * @param useSSL true if filer uses SSL, false otherwise
   * @param datecenterName the name of the data center
   * @param folderName the name of the folder
   * @param userDefinedVMPrefix the user defined VM prefix
   * @param dataStores a list of the datastores to put the clones on
   * @param applyCustSpec true if a customization spec is to be applied
   * @param powerOn true if the VM should be powered on after cloning
   * @param customizationSpec the customization spec
   * @param targetResourcePoolName the resource pool name
   * @param targetVMhost the host
   * @param targetFolderName the target folder
   * @param newVmCount the number of clones to make
   * @param maxVMsPerDS the max number of VMs per DS
   * @param initialCloneNumber the initial clone number
   * @param cloneName the clone name
   * @param callback the caller's AsyncCallback
   */
  public void createClones(VMWareSession vmSession,
          String zapiHost, String filerPassword, String filerUser,
          boolean useSSL, String datecenterName, String folderName, String userDefinedVMPrefix, List<String> dataStores,
          boolean applyCustSpec, boolean powerOn, String customizationSpec,
          String targetResourcePoolName, String targetVMhost, String targetFolderName,
          int newVmCount, int maxVMsPerDS, int initialCloneNumber, String cloneName,
          AsyncCallback<Object> callback);

  /**
   * Creates VMware machine clones on new datastores. Apply a custom spec to each clone if defined.
   *
   * @param vmSession an object containing input parameters for creating clones
   * @param zapiHost filer IP
   * @param filerPassword filer password
   * @param filerUser filer user
   * @param useSSL true if filer uses SSL, false otherwise
   * @param templateName template name used for cloning VMs
   * @param targetFolderName the target folder
   * @param dataStoreSize size of the new datastore
   * @param numberOfDatastores the number of new datastores to create
   * @param dataStoreNamePrefix the prefix of the new datastore name
   * @param aggrNames the names of the aggregates
   * @param thinlyProvision true if a new datastore need be thinly provisioned
   * @param userDefinedVMPrefix the user defined VM prefix
   * @param applyCustSpec true if a customization spec is to be applied
   * @param powerOn true if the VM should be powered on after cloning
   * @param custSpecName the name of the customization spec
   * @param targetFileName the target folder
   * @param targetResourcePoolName the resource pool name
   * @param targetVMhost the host
   * @param newVmCount the number of clones to make
   * @param maxVMsPerDS the max number of VMs per DS
   * @param initialCloneNumber the initial clone number
   * @param cloneName the clone name
   * @param callback the caller's AsyncCallback
   */
  public void createClones(VMWareSession vmSession,
          String zapiHost, String filerPassword, String filerUser,
          boolean useSSL, String templateName, String targetFolderName, double dataStoreSize, int numberOfDatastores,
          String dataStoreNamePrefix, List<String> aggrNames, boolean thinlyProvision,
          String userDefinedVMPrefix, boolean applyCustSpec, boolean powerOn,
          String custSpecName, String targetFileName, String targetResourcePoolName,
          String targetVMhost, int newVmCount, int maxVMsPerDS, int initialCloneNumber, String cloneName,
          AsyncCallback<Object> callback);

  /**
   * Creates VMware machine clones on new datastores. Apply a custom spec to each clone if defined.
   *
   * @param vmSession an object containing input parameters for creating clones
   * @param zapiHost filer IP
   * @param filerPassword filer password
   * @param filerUser filer user
   * @param useSSL true if filer uses SSL, false otherwise
   * @param templateName template name used for cloning VMs
   * @param targetFolderName the name of the target folder
   * @param dataStoreSize size of the new datastore
   * @param aggrNames the names of the aggregates
   * @param dataStoreNamePrefix the prefix of the data store name
   * @param allDatastores the datastore names to choose from by VI Admin
   * @param thinlyProvision true if a new datastore need be thinly provisioned
   * @param userDefinedVMPrefix the user defined prefix for the VM
   * @param applyCustSpec true if a customization spec is to be applied
   * @param powerOn true if the VM should be powered on after cloning
   * @param custSpecName the name of the customization spec
   * @param targetFileName the target folder
   * @param targetResourcePoolName the resource pool name
   * @param targetVMhost the host to put the VMs on
   * @param newVmCount the number of clones to make
   * @param maxVMsPerDS the max number of VMs per DS
   * @param initialCloneNumber the initial clone number
   * @param cloneName the clone name
   * @param callback the caller's AsyncCallback
   */
  public void createClones(VMWareSession vmSession,
          String zapiHost, String filerPassword, String filerUser,
          boolean useSSL, String templateName, String targetFolderName, double dataStoreSize, List<String> aggrNames,
          String dataStoreNamePrefix, List<String> allDatastores, boolean thinlyProvision,
          String userDefinedVMPrefix, boolean applyCustSpec, boolean powerOn,
          String custSpecName, String targetFileName, String targetResourcePoolName,
          String targetVMhost, int newVmCount, int maxVMsPerDS, int initialCloneNumber, String cloneName,
          AsyncCallback<Object> callback);

  /**
   * Validate credentials for the view server.
   *
   * @param host the IP or name of domain controller
   * @param domain the NT domain of the controller
   * @param username username to authenticate with
   * @param password password to authenticate with
   * @param callback the caller's AsyncCallback
   */
  public void validateViewServerCredentials(String host, String domain, String username, String password, AsyncCallback<Object> callback);

  /**
   * Obtain GUID for vCenter we are testing.
   *
   * @param host the IP or name of vCenter
   * @param username username to authenticate with
   * @param password password to authenticate with
   * @param callback the caller's AsyncCallback
   */
  public void getVirtualCenterGUID(String host, String username, String password, String ldapdomain, AsyncCallback<String> callback);

  /**
   * Determines if destroying.
   *
   * @param callback
   */
  public void isDestroying(AsyncCallback<Boolean> callback);

  /**
   * Determines if cloning.
   *
   * @param callback
   */
  public void isCloning(AsyncCallback<Boolean> callback);
}
