package com.soltevo.kamino.client;

import com.google.gwt.user.client.rpc.RemoteService;
import com.soltevo.kamino.client.model.Aggr;
import com.soltevo.kamino.client.model.CustSpec;
import com.soltevo.kamino.client.model.DataStore;
import com.soltevo.kamino.client.model.Filer;
import com.soltevo.kamino.client.model.InventoryItem;
import com.soltevo.kamino.client.model.LDAPException;
import com.soltevo.kamino.client.model.VMWareSession;
import com.soltevo.kamino.client.model.VmInfo;
import com.soltevo.kamino.client.model.ZapiException;

import java.util.List;
import java.util.Map;

/**
 * The client side stub for the RPC service that runs on the server (and does
 * the actual legwork)
 */
public interface ServerService extends RemoteService {

  /**
   * Gets the managed file controllers.
   *
   * @return the file controllers
   */
  public List<Filer> getFilers();

  /**
   * Adds the managed filer.
   *
   * @param ip the filer's address
   * @param username the username to authenticate with
   * @param password the password to authenticate with
   * @param useSSL use SSL for the connection
   * @throws ZapiException if a connection cannot be established
   */
  public void addFiler(String ip, String username, String password, boolean
          useSSL) throws ZapiException;

  /**
   * Removes the managed filer with the given IP address.
   *
   * @param ip the IP address of the filer to remove
   */
  public void removeFilerWithIPAddress(String ip);

  /**
   * Validates the specified filer credentials.
   *
   * @param ip the IP address
   * @param username the username
   * @param password the password
   * @param useSSL use SSL
   * @throws ZapiException
   */
  public void validateFiler(String ip, String username, String password, boolean
          useSSL) throws ZapiException;

  /**
   * Gets the aggregates and their free space that exist on the filer or in the managed filer.
   *
   * @param ip the IP address of the filer
   * @param username the username to authenticate with if the filer is to be untrusted
   * @param password the password to authenticate with if the filer is to be untrusted
   * @param useSSL authenticate with SSL if the filer is to be untrusted
   * @return the aggregates
   */
  public Map<String, List<Aggr>> getAggrs(String ip, String username,
          String password, boolean useSSL);

  /**
   * Gets the maximum dense volume size for all the aggregates that exist on the
   * filer or in the managed file if untrusted creds are provided.
   *
   * @param ip the IP address
   * @param username the filer's username, null if it is managed
   * @param password the filer's password, null if it is managed
   * @param useSSL use SSL if this is an untrusted filer
   * @return a map of the filer's aggregate names to the max dense size
   */
  public Map<String, Double> getMaxDenseVolSize(String ip, String username,
          String password, boolean useSSL);

  /**
   * Gets a template's info.
   *
   * @param session the session
   * @return the VmInfo object
   */
  public VmInfo getTemplateInfo(VMWareSession session);

  /**
   * Validates a VirtualCenter's credentials.
   *
   * @param password the password
   * @param session the vm session
   * @return the validation result
   */
  public String validateVCCreds(String password, VMWareSession session);

  /**
   * Gets the specification customization specs available on VirtualCenter.
   *
   * @param session the VirtualCenter session
   * @return all of the customization specs available
   */
  public List<CustSpec> getCustSpecs(VMWareSession session);

  /**
   * Gets the vm name possibilities.
   *
   * @return a list of possible vm names that may be used as the base for clone vm names
   */
  public List<String> getExistingVMNames(VMWareSession session);

  /**
   * Gets the datastore and volume names.
   *
   * @param vmSession the VM session
   * @param ip the IP of filer
   * @param username username for filer
   * @param password password for filer
   * @param useSSL true if using SSL with filer
   * @return map from filer to possible DS/vol names
   */
  public Map<String, List<String>> getExistingDatastoreAndVolumeNames(
          VMWareSession vmSession, String ip, String username, String password, boolean useSSL);

  /**
   * Gets the vm tree model containing folder, cluster, and host information.
   *
   * @param session the vm session
   * @return the model
   */
  public InventoryItem getTreeModel(VMWareSession session);

  /**
   * Updates data stores.
   *
   * @param currentTreeModel the current tree model
   * @param lastTreeModel the last tree model
   * @return the new datastores
   */
  public List<DataStore> updateDataStores(VMWareSession session,
          String ip, String username, String password, boolean useSSL, InventoryItem currentTreeModel,
          InventoryItem lastTreeModel);

  /**
   * Gets all appropriate VMs that can be destroyed from VirtualCenter.
   *
   * @param vmSession
   * @return all desktop VMs
   * @throws ZapiException
   */
  public Map<String, List<VmInfo>> getDestroyableVMs(VMWareSession vmSession) throws ZapiException;

  /**
   * Destroy datastores.
   */
  public void destroyDataStore(VMWareSession session);

  /**
   * Creates VMware machine clones on existing datastores. Apply a custom spec to each clone if defined.
   *
   * @param session the VM session containing input for DC, cluster, zapi, etc
   * @param filerIP filer IP for fas parameters
   * @param filerPassword filer password
   * @param filerUser filer user
   * @param useSSL true if filer uses SSL, false otherwise
   * @param datecenterName the name of the data center
   * @param folderName the name of the folder to put the VMs in
   * @param vmPrefix prefix for VM name
   * @param dataStores the datastores to put the clones on
   * @param applyCustomizationSpec apply {@code customizationSpec} if VM is cloned from
   * template.
   * @param powerOn true if VM should be powered on after the deployment
   * @param customizationSpec spec customization spec. Null if not applied.
   * @param targetResourcePoolName the resource pool path
   * @param targetVMhost the name of the host the VMs should reside on
   * @param targetFolderName the target folder
   * @param newVmCount
   * @param maxVMsPerDS the max number of VMs per DS
   * @param initialCloneNumber the initial clone number
   * @param cloneName the clone name
   */
  public void createClones(VMWareSession session,
          String filerIP, String filerPassword, String filerUser,
          boolean useSSL, String datecenterName, String folderName, String vmPrefix, List<String> dataStores,
          boolean applyCustomizationSpec, boolean powerOn, String customizationSpec,
          String targetResourcePoolName, String targetVMhost, String targetFolderName,
          int newVmCount, int maxVMsPerDS, int initialCloneNumber, String cloneName);

  /**
   * Creates VMware machine clones on new datastores. Apply a custom spec to each clone if defined.
   *
   * @param session the VM session containing input for DC, cluster, zapi, etc
   * @param filerIP filer IP for fas parameters
   * @param filerPassword filer password
   * @param filerUser filer user
   * @param useSSL true if filer uses SSL, false otherwise
   * @param templateName template name
   * @param datecenterName the name of the data center
   * @param datastoreSize size of the datastore
   * @param numDatastores the number of new datastores to create
   * @param datastoreNamePrefix the prefix of the datastore name
   * @param aggrNames the aggregates to use
   * @param thinlyProvision true if a new datastore need be thinly provisioned
   * @param vmPrefix prefix for VM name
   * @param applyCustomizationSpec apply {@code customizationSpec} if VM is cloned from
   * template.
   * @param powerOn true if VM should be powered on after the deployment
   * @param customizationSpec spec customization spec. Null if not applied.
   * @param targetFolderName the name of the folder to put the VMs in
   * @param targetResourcePoolName the resource pool path
   * @param targetVMhost the name of the host the VMs should reside on
   * @param newVmCount
   * @param maxVMsPerDS the max number of VMs per DS
   * @param initialCloneNumber the initial clone number
   * @param cloneName the clone name
   */
  public void createClones(VMWareSession session,
          String filerIP, String filerPassword, String filerUser,
          boolean useSSL, String templateName, String datecenterName, double datastoreSize, int numDatastores,
          String datastoreNamePrefix, List<String> aggrNames, boolean thinlyProvision,
          String vmPrefix, boolean applyCustomizationSpec, boolean powerOn,
          String customizationSpec, String targetFolderName, String targetResourcePoolName,
          String targetVMhost, int newVmCount, int maxVMsPerDS, int initialCloneNumber, String cloneName);

  /**
   * Creates VMware machine clones on new datastores. Apply a custom spec to each clone if defined.
   *
   * @param session the VM session containing input for DC, cluster, zapi, etc
   * @param zapiHost filer IP for fas parameters
   * @param filerPassword filer password
   * @param filerUser filer user
   * @param useSSL true if filer uses SSL, false otherwise
   * @param templateName template name
   * @param datecenterName the name of the data center
   * @param datastoreSize size of the datastore
   * @param aggrNames the aggregates to use
   * @param datastoreNamePrefix the prefix of the datastore name
   * @param possibleDatastoreNames the datastore names to choose from
   * @param thinlyProvision true if a new datastore need be thinly provisioned
   * @param userDefinedVMPrefix prefix for VM name
   * @param applyCustSpec apply the customization spec if VM is cloned from template
   * @param powerOn true if VM should be powered on after the deployment
   * @param custSpecName the name of the customization spec
   * @param folderName the name of the folder to put the VMs in
   * @param resourcePoolName the resource pool path
   * @param hostName the name of the host the VMs should reside on
   * @param numberOfClones the number of clones to make
   * @param vmsPerDS the max number of VMs per DS
   * @param startingCloneNumber the starting clone number
   * @param cloneName the clone name
   */
  public void createClones(VMWareSession session,
          String zapiHost, String filerPassword, String filerUser,
          boolean useSSL, String templateName, String datecenterName, double datastoreSize, List<String> aggrNames,
          String datastoreNamePrefix, List<String> possibleDatastoreNames, boolean thinlyProvision,
          String userDefinedVMPrefix, boolean applyCustSpec, boolean powerOn,
          String custSpecName, String folderName, String resourcePoolName,
          String hostName, int numberOfClones, int vmsPerDS, int startingCloneNumber, String cloneName);

  /**
   * Validate credentials for the view server.
   *
   * @param host the IP or name of domain controller
   * @param domain the NT domain of the controller
   * @param username username to authenticate with
   * @param password password to authenticate with
   */
  public void validateViewServerCredentials(String host, String domain, String username, String password) throws LDAPException;

  /**
   * Obtain GUID for vCenter we are testing.
   *
   * @param host the IP or name of vCenter
   * @param username username to authenticate with
   * @param password password to authenticate with
   */
  public String getVirtualCenterGUID(String host, String username, String password, String ldapdomain) ;

  /**
   * Whether the server is destroying datastores right now. The client can poll this before
   * starting a destroy.
   */
  public boolean isDestroying();

  /**
   * Whether the server is cloning right now. The client can poll this before starting a clone
   * wizard.
   */
  public boolean isCloning();
}
