/*
 * Declares the client-side asynchronous twin of ServerService, the interface browser code actually
 * calls through the proxy GWT generates. Each method takes the same arguments as its synchronous
 * counterpart plus a trailing AsyncCallback, and returns immediately. Later it delivers either the
 * server's result to onSuccess or a failure to onFailure, including a ZapiException or
 * LDAPException thrown on the server. Methods that are void on the server take an
 * AsyncCallback<Object> here, so their success value carries no data.
 */
package com.soltevo.kamino.client;

import com.google.gwt.user.client.rpc.AsyncCallback;
import com.soltevo.kamino.data.Aggr;
import com.soltevo.kamino.data.Datastore;
import com.soltevo.kamino.data.DatastoreProtocol;
import com.soltevo.kamino.data.DedupeItem;
import com.soltevo.kamino.data.Filer;
import com.soltevo.kamino.data.Host;
import com.soltevo.kamino.data.Interface;
import com.soltevo.kamino.data.InventoryItem;
import com.soltevo.kamino.data.Result;
import com.soltevo.kamino.data.VMWareSession;
import com.soltevo.kamino.data.VirtualMachine;
import com.soltevo.kamino.data.Volume;
import com.soltevo.kamino.data.spec.CloneSpec;
import com.soltevo.kamino.data.spec.ConnectionBrokerSpec;

import java.util.List;
import java.util.Map;

/**
 * GWT pairs each method here with the ServerService method of the same name and parameter types.
 * Parameter names may therefore differ without effect, but order and types may not.
 */
public interface ServerServiceAsync {	
	void getFilers(AsyncCallback<List<Filer>> callback);
	/**
	 * The call has not finished when this method returns. Any step that depends on the outcome
	 * belongs inside the callback, not on the following line of the caller.
	 */
	void addFiler(String hostName, String username, String password, boolean ssl, AsyncCallback<Object> callback);
	void updateFilerCredentials(String hostName, String username, String password, boolean ssl, AsyncCallback<Object> callback);
	void confirmFilerCredentials(String hostName, String username, String password, boolean ssl, AsyncCallback<Object> callback);
	void refreshFilerUsables(String ipAddress, AsyncCallback<Filer> callback);
	/**
	 * The first String here is the argument ServerService calls ipAddress; only its position
	 * matters to the pairing.
	 */
	void updateFilerUsables(String hostName, List<Interface> interfaces, 
		  	  List<Volume> volumes, List<Aggr> aggrs, boolean saveChanges, 
		  	  AsyncCallback<Object> callback);
	void removeFilerWithIPAddress(String ipAddress, AsyncCallback<Object> callback);
	void validateFiler(VMWareSession session, String ipAddress, String username, String password, boolean ssl, AsyncCallback<Filer> callback);
	void getDestinationName(VMWareSession session, AsyncCallback<String> callback);
	void getQualifiedHosts(VMWareSession session, AsyncCallback<List<Host>> callback);
	void getVolumeInfo(VMWareSession session, boolean checkNewDsNames, boolean checkExistingDsProblems, boolean checkDedupe, AsyncCallback<Map<Filer, Volume>> callback);
	void resizeVolume(VMWareSession session, Filer filer, Volume volume, long newSize, AsyncCallback<Object> callback);
	void getDedupeModel(Filer filer, Volume volume, AsyncCallback<DedupeItem> callback);
	void setDedupeSettings(VMWareSession session, Filer filer, Volume volume, boolean enableDedupe, boolean enableAutoScan, boolean trigger, AsyncCallback<Object> callback);
	void getTemplateInfo(VMWareSession session, AsyncCallback<VirtualMachine> callback);
	/**
	 * Likewise, connectionID here and connectionId on the server side are the same first argument.
	 */
	void validateVCCreds(String connectionID, VMWareSession session, AsyncCallback<String> callback);
	void getCustSpecs(VMWareSession session, AsyncCallback<List<String>> callback);
	void getExistingVMNames(VMWareSession session, AsyncCallback<List<String>> callback);
	void getExistingVolumeNames(String virtualCenterHostName, String username, String password, boolean asis, AsyncCallback<Map<String, List<String>>> callback);
	void getLunPaths(String filerName, AsyncCallback<Map<String, List<String>>> callback);
	void getTreeModel(VMWareSession session, AsyncCallback<InventoryItem> callback);
	void updateDatastores(VMWareSession session, String filerName, String aggrName, 
			String volumeName, boolean createDatastore, InventoryItem volumesNode,
			InventoryItem datastoresNode, AsyncCallback<List<Datastore>> callback);
	void getDestroyableVMs(VMWareSession session, AsyncCallback<Result> callback);
	void destroyDataStore(VMWareSession session, Filer filer, AsyncCallback<Object> callback);
	/**
	 * Each createClones overload has its own counterpart, told apart by whether a
	 * ConnectionBrokerSpec comes before the callback.
	 */
	void createClones(VMWareSession session, CloneSpec cloneSpec, AsyncCallback<Object> callback);
	void createClones(VMWareSession session, CloneSpec cloneSpec, ConnectionBrokerSpec cbSpec, AsyncCallback<Object> callback);
	void createDatastore(VMWareSession session, String protocol, String datastoreName, double size, boolean asis, 
			double iSize, double tSize, String filerName, boolean autoGrow, DatastoreProtocol importFile,
			AsyncCallback<Object> callback);
	void getExistingDesktopNames(String hostname, String username, String password, String filter, boolean persistent, AsyncCallback<List<String>> callback);
	/**
	 * No exception is declared here because async methods declare none. A server-side
	 * LDAPException is handed to onFailure instead.
	 */
	void validateViewServerCredentials(String hostname, String username, String password, String serverType, AsyncCallback<Object> callback);
	void getVirtualCenterGUID(VMWareSession session, String existingVCName, String username, String password, String protocol, AsyncCallback<String> callback);
	/**
	 * The server returns a primitive boolean, which GWT boxes so it can serve as the callback's
	 * type argument.
	 */
	void isDestroying(AsyncCallback<Boolean> callback);
	void isCloning(AsyncCallback<Boolean> callback);
	void isProvisioning(AsyncCallback<Boolean> callback);
}
