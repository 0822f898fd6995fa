/*
 * Declares the synchronous GWT RPC contract for the kamino server. The server-side servlet
 * implements these methods, but browser code never calls them directly: it goes through the proxy
 * GWT generates for ServerServiceAsync, which must mirror every method here. The calls cover
 * storage controller records and their credentials, and volume, dedupe and datastore operations,
 * most of which take a VMWareSession. They also cover clone and provisioning requests and three
 * status queries. Every parameter and return type crosses the wire, so each must be
 * GWT-serializable.
 */
package com.soltevo.kamino.client;

import com.google.gwt.user.client.rpc.RemoteService;
import com.soltevo.kamino.data.Aggr;
import com.soltevo.kamino.data.Datastore;
import com.soltevo.kamino.data.DatastoreProtocol;
import com.soltevo.kamino.data.DedupeItem;
import com.soltevo.kamino.data.Filer;
import com.soltevo.kamino.data.Host;
import com.soltevo.kamino.data.Interface;
import com.soltevo.kamino.data.InventoryItem;
import com.soltevo.kamino.data.LDAPException;
import com.soltevo.kamino.data.Result;
import com.soltevo.kamino.data.VMWareSession;
import com.soltevo.kamino.data.VirtualMachine;
import com.soltevo.kamino.data.Volume;
import com.soltevo.kamino.data.ZapiException;
import com.soltevo.kamino.data.spec.CloneSpec;
import com.soltevo.kamino.data.spec.ConnectionBrokerSpec;

import java.util.List;
import java.util.Map;

/**
 * Extending RemoteService marks this interface for GWT's RPC generator. Adding, removing or
 * changing a method here without the matching change in ServerServiceAsync makes GWT reject the
 * pair.
 */
public interface ServerService extends RemoteService {		
	List<Filer> getFilers();
	/**
	 * ZapiException is declared here, so on the async side it does not reach the caller as a
	 * throw. It arrives instead as the failure passed to the callback.
	 */
	void addFiler(String hostName, String username, String password, boolean ssl) throws ZapiException;
	void updateFilerCredentials(String hostName, String username, String password, boolean ssl) throws ZapiException;
	void confirmFilerCredentials(String hostName, String username, String password, boolean ssl) throws ZapiException;
	Filer refreshFilerUsables(String ipAddress) throws ZapiException;
	void updateFilerUsables(String ipAddress, List<Interface> interfaces, 
	  	  List<Volume> volumes, List<Aggr> aggrs,	boolean saveChanges) throws ZapiException;
	void removeFilerWithIPAddress(String ipAddress);
	Filer validateFiler(VMWareSession session, String ipAddress, String username, String password, boolean ssl) throws ZapiException;
	String getDestinationName(VMWareSession session);
	List<Host> getQualifiedHosts(VMWareSession session);
	/**
	 * The result is serialized as a whole map keyed by Filer, so both Filer and Volume must be
	 * serializable for this call to work.
	 */
	Map<Filer, Volume> getVolumeInfo(VMWareSession session, boolean checkNewDsNames, boolean checkExistingDsProblems, boolean checkDedupe) throws ZapiException;
	void resizeVolume(VMWareSession session, Filer filer, Volume volume, long newSize);
	DedupeItem getDedupeModel(Filer filer, Volume volume);
	void setDedupeSettings(VMWareSession session, Filer filer, Volume volume, boolean enableDedupe, boolean enableAutoScan, boolean trigger);
	VirtualMachine getTemplateInfo(VMWareSession session);
	String validateVCCreds(String connectionId, VMWareSession session);
	List<String> getCustSpecs(VMWareSession session);
	List<String> getExistingVMNames(VMWareSession session);
	Map<String, List<String>> getExistingVolumeNames(String virtualCenterHostName, String username, String password, boolean asis);
	Map<String, List<String>> getLunPaths(String filerName);
	InventoryItem getTreeModel(VMWareSession session);
	List<Datastore> updateDatastores(VMWareSession session, String filerName, String aggrName, 
			String volumeName, boolean createDatastore, InventoryItem volumesNode,
			InventoryItem datastoresNode);
	Result getDestroyableVMs(VMWareSession session) throws ZapiException;
	void destroyDataStore(VMWareSession session, Filer filer);
	void createClones(VMWareSession session, CloneSpec cloneSpec);
	/**
	 * Overloads are allowed in GWT RPC because methods are matched by name and parameter types.
	 * Each variant therefore needs its own counterpart in ServerServiceAsync with a trailing
	 * callback.
	 */
	void createClones(VMWareSession session, CloneSpec cloneSpec, ConnectionBrokerSpec cbSpec);
	void createDatastore(VMWareSession session, String protocol, String datastoreName, double size, boolean asis, 
			double iSize, double tSize, String filerName, boolean autoGrow, DatastoreProtocol importFile);
	List<String> getExistingDesktopNames(String hostname, String username, String password, String filter, boolean persistent);
	/**
	 * LDAPException is written fully qualified although it is also imported; both forms name the
	 * same type. Like ZapiException, it reaches the client only through the callback's failure
	 * path.
	 */
	void validateViewServerCredentials(String hostname, String username, String password, String serverType) throws com.soltevo.kamino.data.LDAPException;
	String getVirtualCenterGUID(VMWareSession session, String existingVCName, String username, String password, String protocol);
	/**
	 * These three return primitive booleans, which GWT boxes to Boolean for the matching async
	 * callbacks.
	 */
	boolean isDestroying();
	boolean isCloning();
	boolean isProvisioning();
}
