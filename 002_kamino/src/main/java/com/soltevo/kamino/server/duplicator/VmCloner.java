/*
 * Clones a powered-off source VM or template many times by copying its virtual disk files on a
 * storage controller, and also lists and destroys NFS datastores backed by that controller. A
 * constructor connects to the controller and the VC server, then init loads preferences and makes
 * sure the extension lists the task types. createClones copies each source disk into a repository
 * directory and optionally builds new volumes and volume clones. It has one EsxHostTaskManager
 * thread per qualified host carry out mount commands from per-host queues, feeds TaskRequest
 * objects into workToDo, and reads finished VM references from finishedQueue to customize and
 * power them on. bailOut, reachable from almost every step, stops the workers, restores the source
 * through VmCloneSource, marks the VC tasks held in fields as errors and throws
 * IllegalStateException.
 */
package com.soltevo.kamino.server.duplicator;

import com.soltevo.kamino.client.model.VmInfo;
import com.soltevo.kamino.server.jzapi.Controller;
import com.soltevo.kamino.server.jzapi.JzApiException;
import com.vmware.vim25.ConcurrentAccess;
import com.vmware.vim25.CustomizationFault;
import com.vmware.vim25.DatastoreHostMount;
import com.vmware.vim25.DatastoreInfo;
import com.vmware.vim25.DuplicateName;
import com.vmware.vim25.Extension;
import com.vmware.vim25.ExtensionTaskTypeInfo;
import com.vmware.vim25.FileFault;
import com.vmware.vim25.HostVirtualNic;
import com.vmware.vim25.InsufficientResourcesFault;
import com.vmware.vim25.InvalidDatastore;
import com.vmware.vim25.InvalidName;
import com.vmware.vim25.InvalidProperty;
import com.vmware.vim25.InvalidState;
import com.vmware.vim25.ManagedObjectReference;
import com.vmware.vim25.NasDatastoreInfo;
import com.vmware.vim25.NotFound;
import com.vmware.vim25.RuntimeFault;
import com.vmware.vim25.TaskInProgress;
import com.vmware.vim25.TaskInfo;
import com.vmware.vim25.TaskInfoState;
import com.vmware.vim25.VirtualDevice;
import com.vmware.vim25.VirtualDeviceConfigSpec;
import com.vmware.vim25.VirtualDeviceConfigSpecOperation;
import com.vmware.vim25.VirtualDisk;
import com.vmware.vim25.VirtualDiskFlatVer1BackingInfo;
import com.vmware.vim25.VirtualDiskFlatVer2BackingInfo;
import com.vmware.vim25.VirtualDiskSparseVer1BackingInfo;
import com.vmware.vim25.VirtualDiskSparseVer2BackingInfo;
import com.vmware.vim25.VirtualMachineConfigSpec;
import com.vmware.vim25.VirtualMachinePowerState;
import com.vmware.vim25.VirtualMachineQuestionInfo;
import com.vmware.vim25.VirtualSCSIController;
import com.vmware.vim25.VmConfigFault;
import com.vmware.vim25.mo.ClusterComputeResource;
import com.vmware.vim25.mo.ComputeResource;
import com.vmware.vim25.mo.CustomizationSpecManager;
import com.vmware.vim25.mo.Datacenter;
import com.vmware.vim25.mo.Datastore;
import com.vmware.vim25.mo.ExtensionManager;
import com.vmware.vim25.mo.FileManager;
import com.vmware.vim25.mo.Folder;
import com.vmware.vim25.mo.HostSystem;
import com.vmware.vim25.mo.InventoryNavigator;
import com.vmware.vim25.mo.ManagedEntity;
import com.vmware.vim25.mo.ResourcePool;
import com.vmware.vim25.mo.ServiceInstance;
import com.vmware.vim25.mo.Task;
import com.vmware.vim25.mo.TaskManager;
import com.vmware.vim25.mo.VirtualMachine;
import com.vmware.vim25.mo.util.MorUtil;
import com.vmware.vim25.mo.util.PropertyCollectorUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.net.URL;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.TreeMap;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.PriorityBlockingQueue;
import java.util.prefs.Preferences;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import netapp.manage.NaServer;

import org.apache.log4j.Logger;

/**
 * The queues, the thread group, templateInfo, cloneRequests and the task fields are instance state
 * written by createClones and destroyDatastore, so calls on one instance share them.
 */
public class VmCloner {
    

    /**
     * prodName and version only build the summary line that createClones sends to the controller's
     * event log; the emsLogger calls elsewhere pass their own literal product name and version
     * strings.
     */
    public final static String prodName = "Rapid Cloning Utility";
    public final static String version = "2.0";
	public final static String build = "090318";

	/**
	 * Key of the VC extension that init looks up and whose task list it extends; init bails out
	 * when no extension with this key is registered.
	 */
	public final static String kaminoExtKey = "com.soltevo.kamino";
   
    /**
     * Task type IDs built in the static block from the resource bundle; init registers these IDs
     * on the extension and the same IDs are passed to taskMgr.createTask, so both sides see the
     * same strings.
     */
    public static String VM_CLONER_TASK;
    public static String VM_NDMP_SUBTASK;
    public static String VM_KILL_SUBTASK;
    public static String VMDK_SUBTASK;
    public static String IMPORT_FILE_TASK;
     
    /**
     * MOR type names compared with getMOR().getType() in getHosts and addQualifiedHost to decide
     * how to walk the inventory.
     */
    public final static String DATACENTER = "Datacenter";
    public final static String CLUSTER = "ClusterComputeResource";
    public final static String COMPUTE = "ComputeResource";
    public final static String HOST = "HostSystem";
    public final static String RESOURCE_POOL = "ResourcePool";
    
    /**
     * The bracket is a character class that tests one character: a name matches when the character
     * just before .vmdk is none of f, l, a, t or -, so "disk-flat.vmdk" does not match because of
     * its final t.
     */
    public static final String VMDK_DESCRIPTOR = "(?i)[^flat-]\\.vmdk$";
    /**
     * Splits a datastore path such as "[vol1]repo/0003hd0001.vmdk" into group 1 "vol1"
     * (datastore), group 2 "repo" (directory), group 3 "0003" (clone set index) and group 4 "0001"
     * (disk number); createClones groups disks by groups 1 and 3.
     */
    public static final String VMDK_FULLPATH = "(?i)\\[(.*)\\] ?(.*)/(.*)hd(.*)\\.vmdk$";
    
    /**
     * Splits a moref string such as "VirtualMachine:vm-42" into type and value; the first group is
     * greedy, so the split happens at the last colon.
     */
    public static final String MORREF = "(.*):(.*)";
       
	static {
		// Each task ID is the extension key plus a trailing dot and a bundle string; a missing
		// bundle or key throws MissingResourceException here, when the class is first loaded.
		ResourceBundle bundle = ResourceBundle.getBundle("com.soltevo.kamino.server.i18n.MessagesBundle");
		VM_CLONER_TASK = "com.soltevo.kamino."+bundle.getString("netAppRapidCloneVirtualMachine");
		VM_NDMP_SUBTASK = "com.soltevo.kamino."+ bundle.getString("netAppInitialCopyOfImage");
		VM_KILL_SUBTASK = "com.soltevo.kamino."+ bundle.getString("netAppDatastoreDeallocation");
		VMDK_SUBTASK = "com.soltevo.kamino."+ bundle.getString("netAppFlexCloneVirtualDisks");
		IMPORT_FILE_TASK = "com.soltevo.kamino."+ bundle.getString("netAppImportFileCreation");
	}
    
    /**
     * Selects how zapiCpVmdk copies a flat disk file: NDMP calls filer.ndmpCopy and CLONE calls
     * filer.sisClone.
     */
    public enum ZapiCopy{
        NDMP, //use ndmpcopy for file operations
        CLONE //use sis clone for file operations
      }
    /**
     * Clone requests built by addToCloneQueue and taken by the host threads; its capacity is the
     * number of clone names, and addToCloneQueue adds only while a name remains, so it never
     * overflows.
     */
    private ArrayBlockingQueue<TaskRequest> workToDo;
    /**
     * One priority queue per host thread; the host helpers post the same comma-separated command
     * into every queue. PriorityBlockingQueue<String> orders by string value, so queued commands
     * come out as NFS_MOUNT, NFS_UMOUNT, REF_STORAGE, SET_MAX_VOL.
     */
    private ArrayList<PriorityBlockingQueue<String>> esxCommands;
    /**
     * Host threads put a finished clone's VM reference here, or a reference of type "ERROR" whose
     * value goes into the bail-out message; createClones takes one entry per queued clone request.
     */
    private ArrayBlockingQueue<ManagedObjectReference> finishedQueue;
    /**
     * Counts TaskRequest objects queued by addToCloneQueue; the finished-queue loop in
     * createClones takes exactly this many entries.
     */
    int cloneRequests = 0; 
    /**
     * The same object is handed to every host thread. createClones sets it once workToDo is empty,
     * and bailOut and gatherThreads set it before interrupting the thread group.
     */
    private volatile EsxHostTaskSemaphore allStop = new EsxHostTaskSemaphore();
    
    /**
     * Thread group of the host workers, enumerated and interrupted by the thread helpers; it stays
     * null until createClones reaches host setup, which gatherThreads checks.
     */
    ThreadGroup esxHostThreads;
    
    private Logger logger = Logger.getLogger(VmCloner.class);
    /**
     * Three rows of {controller option name, "on" or "off"} for nosnap, no_atime_update and minra,
     * filled by setOnOffPref in init and passed to filer.setVolOptions for each new volume.
     */
    private String[][] volOptions = new String[3][2];
    /**
     * Snapshot reserve percentage for new volumes; init keeps it within 0 to 100 and uses 0 for
     * any bad value.
     */
    private int volSnapReserve = 0;
    /**
     * Cleared only when the sis preference is exactly "false"; even when set, setVolSis also needs
     * an a_sis license on the controller.
     */
    private boolean volSisEnable = true;
    /**
     * Dotted addresses taken from the default.restrict.mount.networks preference and passed to
     * DatastoreIpHash together with vNets.
     */
    private HashSet<String> notMountNets;
    private Controller filer;
    /**
     * Only the constructors that build their own Controller start this thread; the public
     * operations join it before using the controller, and it stays null when a Controller is
     * passed in.
     */
    private Thread filerThread;
    /**
     * Index 0 is the VC URL and index 1 the session cookie string. The user/password constructor
     * makes it length 3 and later replaces index 1 with the session, so length 3 marks a session
     * this object logged into, which createClones logs out at the end.
     */
    private String [] vcConnectInfo;
    private ServiceInstance serviceInst;
    /**
     * Set by addQualifiedHost from the first healthy host's ancestors; createClones reads
     * datastores and powers on VMs through it, so host discovery must run before those steps.
     */
    private Datacenter datacenter;
    private CustomizationSpecManager custSpecMgr;
    private FileManager fileMgr;
    private TaskManager taskMgr;
    private ExtensionManager extMgr;
    private String vcUname;
    /**
     * The container moref from the current createClones call; it goes into every TaskRequest.
     */
    private String containerMoref;
    /**
     * Network addresses (IP AND mask) on which every qualified host has a VMkernel NIC;
     * addQualifiedHost seeds it from the first host and removes networks a later host lacks.
     */
    private HashSet<String> vNets; 
    /**
     * Every VMkernel IP of qualified hosts; a newly created volume is exported to exactly these
     * addresses.
     */
    private HashSet<String> vmKernelNics;    
    /**
     * Controller addresses usable for NFS mounts; createClones fills it with the addresses of
     * existing datastores it owns and draws mount addresses with nextBestIp.
     */
    private DatastoreIpHash dsMountIpV4;
    /**
     * Wrapper of the source VM; bailOut calls its cleanUp when this is set, so the source gets its
     * devices and form back on failure.
     */
    VmCloneSource templateInfo;
    /**
     * Copy method suggested by the last zapiCpVmdk call; an NDMP value makes the next clone round
     * in createClones use ndmpcopy.
     */
    private ZapiCopy nextCpHint = ZapiCopy.CLONE;
    /**
     * VC tasks this object created; bailOut tries to mark each one as error, and each call sits in
     * its own try block because some may still be null.
     */
    private Task createClonesTask = null;
	private Task zapiCopyTask = null;
	private Task killTask = null;
	private Task cloneTask = null;
	
	//Destroy stuff
//	These only apply when we are doing a destroy.
    boolean checkPossibleCrossMount = true; //do we check for possible cross mounts?
    boolean onlyOffline = false; //false = destroy volumes, true = offline volumes.
    boolean destroyParentIfLastClone = true;  //passed to trashVolume when a volume is destroyed
    
    /**
     * Reuses an existing VC connection and a ready Controller; no filer thread is started, so
     * filerThread stays null and the later join steps are skipped.
     */
    public VmCloner(ServiceInstance serviceInst, Controller filer) throws IllegalStateException{
    	logger.info("-=-=-=-=-=-= VmCloner =-=-=-=-=-=-");
        logger.debug("Enter VmCloner :"+ serviceInst +","+ filer);
        this.serviceInst = serviceInst;
        // The URL and session cookie are kept so host threads can open their own connections with
        // the same session.
        vcConnectInfo = new String[2];
		vcConnectInfo[0] = serviceInst.getServerConnection().getUrl().toString();
		vcConnectInfo[1] = serviceInst.getServerConnection().getSessionStr();
        this.filer = filer;
        init();
    }
    /**
     * Builds and starts its own Controller thread and attaches to VC with an existing session
     * cookie; any connection failure ends in bailOut, which throws IllegalStateException.
     */
    public VmCloner(String vcUrl, String vcSession, String arrayIp, String ntapUser, String ntapPw, boolean filerSecure) throws IllegalStateException{
    	logger.info("-=-=-=-=-=-= VmCloner -=-=-=-=-=-=");
        logger.debug("Enter VmCloner :"+ vcUrl +","+ arrayIp +","+ ntapUser+ ","+ filerSecure);
		try {
    		filer = new Controller(arrayIp, ntapUser, ntapPw, filerSecure, true);
		} catch (JzApiException e) {
			// filer is still null when this bailOut runs; its event-log call then fails inside
			// bailOut's own try block, and bailOut still throws.
			bailOut("Unable to connect to " + arrayIp + ".",e);
		}
        // The controller runs on its own thread; the public operations join this thread before
        // their first controller call, so they block until its run method returns.
        filerThread = new Thread(filer);
        filerThread.start();
	    vcConnectInfo = new String[2];
	    vcConnectInfo[0] = vcUrl;
	    // Accepts either a full cookie or a bare session id: a bare id abc becomes
	    // vmware_soap_session="abc", while a value already containing the cookie name is kept as
	    // is.
	    if(vcSession.indexOf("vmware_soap_session") != -1){ 
	    	vcConnectInfo[1] = vcSession;
	    }else{
	    	vcConnectInfo[1] = "vmware_soap_session=\"" + vcSession + "\"";
	    }
	    logger.info("Connecting: " + vcConnectInfo[0]);
	    try {
			serviceInst = new ServiceInstance(new URL(vcConnectInfo[0]), vcConnectInfo[1], false);
		} catch (Exception e) {
			bailOut("Unable to connect to VC with "+ vcConnectInfo[0] +".",e);
		}
	    init();
    }
    /**
     * Like the session constructor, but wraps an existing NaServer in a Controller; the session id
     * is always wrapped into the cookie form, so it must be a bare id here.
     */
    public VmCloner(String vcUrl, String vcSession, NaServer ntapServer) throws IllegalStateException{
    	logger.info("-=-=-=-=-=-= VmCloner =-=-=-=-=-=-");
        logger.debug("Enter VmCloner :"+ vcUrl +","+ ntapServer);
    	try {
			filer = new Controller(ntapServer,true);
		} catch (JzApiException e) {
			bailOut("Unable to use NaServer.",e);
		}
        filerThread = new Thread(filer);
        filerThread.start();
	    vcConnectInfo = new String[2];
	    vcConnectInfo[0] = vcUrl;
	    vcConnectInfo[1] = "vmware_soap_session=\"" + vcSession + "\"";
	    logger.info("Connecting: " + vcConnectInfo[0]);
	    try {
			serviceInst = new ServiceInstance(new URL(vcConnectInfo[0]), vcConnectInfo[1], false);
		} catch (Exception e) {
			bailOut("Unable to connect to VC with "+ vcConnectInfo[0] +".",e);
		}
	    init();
        
    }
 
    /**
     * Logs in to VC with a user name and password rather than a session, and builds its own
     * Controller thread.
     */
    public VmCloner(String vcUrl, String vcUser, String vcPw,String arrayIp, String ntapUser, String ntapPw, boolean filerSecure) throws IllegalStateException{
    	logger.info("-=-=-=-=-=-= VmCloner -=-=-=-=-=-=");
        logger.debug("Enter VmCloner :"+ vcUrl +","+ vcUser+ ","+ arrayIp +","+ ntapUser+ ","+ filerSecure);
		try {
	        filer = new Controller(arrayIp, ntapUser, ntapPw, filerSecure, true);
		} catch (JzApiException e) {
			bailOut("Unable to connect to " + arrayIp + ".",e);
		}
        filerThread = new Thread(filer);
        filerThread.start();
	    // Length 3 is what createClones checks at the end to log out the session opened here.
	    vcConnectInfo = new String[3];
	    vcConnectInfo[0] = vcUrl;
	    vcConnectInfo[1] = vcUser;
	    vcConnectInfo[2] = vcPw;
	    logger.info("Connecting to VC server at/named " + vcConnectInfo[0]);
	    try {
	    	serviceInst = new ServiceInstance(new URL(vcConnectInfo[0]), vcConnectInfo[1], vcConnectInfo[2], false);
		} catch (Exception e) {
			bailOut("Unable to connect to VC with "+ vcConnectInfo[0] + " and " + vcConnectInfo[1] +".",e);
		}
	    // The password slot stays in the array, but index 1 now holds the new session string that
	    // host threads use to connect.
	    vcConnectInfo[1] = serviceInst.getServerConnection().getSessionStr();
	    init();
    }
    
    /**
     * Requires serviceInst to be set; fetches the VC managers, reads preferences into the volume
     * and destroy options, and makes sure the extension lists all five task IDs, bailing out if
     * the extension is missing or cannot be updated.
     */
    private void init() throws IllegalStateException{
    	
    	logger.debug("Enter init, this is VmCloner build " + build);
        logger.info("Attempting to create VC managers");
        
        custSpecMgr = serviceInst.getCustomizationSpecManager();
        fileMgr = serviceInst.getFileManager();
        taskMgr = serviceInst.getTaskManager();
        extMgr = serviceInst.getExtensionManager();
        logger.info("Created VC managers.");
        vNets = new HashSet<String>();    
        vmKernelNics = new HashSet<String>(); 
        // The current session's user name is used as the initiator of every task this object
        // creates and appears in event-log messages.
        vcUname = serviceInst.getSessionManager().getCurrentSession().getUserName();
        
	    // The file is looked for in install.dir followed by \conf. importPreferences loads its
	    // entries into the preferences store before the gets below read the user node for this
	    // package; a missing file only logs, and every key then uses its default.
	    String prefsDir = System.getProperty("install.dir") + "\\conf";
	    File preferenceFile = new File(prefsDir,"rcuPreferences.xml");
	    String key = null;
	    Preferences systemPrefs = Preferences.userNodeForPackage(VmCloner.class);
	    try {
		    FileInputStream inputStream = new FileInputStream(preferenceFile);
			Preferences.importPreferences(inputStream);
			inputStream.close();
		} catch (FileNotFoundException e) {
			logger.info("No preferences file was found.");
		}catch (Exception e){
			logger.error("Error loading preferences.",e);
	    }
	    notMountNets = new HashSet<String>();
	    String [] tempArray = systemPrefs.get("default.restrict.mount.networks","NONE").split(";");
	    if(tempArray != null){
		    for(String section:tempArray){
		    	if(section.matches("[0-9]+\\.[0-9]+\\.[0-9]+\\.[0-9]+")){
		    		notMountNets.add(section);
		    	}
		    }
	    }
        // Rows 0, 1 and 2 of volOptions; each option defaults to "on".
        setOnOffPref(systemPrefs,volOptions,"default.create.volume.option.nosnap","nosnap","on",0);
        setOnOffPref(systemPrefs,volOptions,"default.create.volume.option.no_atime_update","no_atime_update","on",1);
        setOnOffPref(systemPrefs,volOptions,"default.create.volume.option.minra","minra","on",2);
        // Only the exact string "false" disables sis; any other value, including "FALSE", leaves
        // it enabled.
        if(systemPrefs.get("default.create.volume.option.sis","true").equals("false")){ 
    		volSisEnable = false;
    	}
		// A non-numeric value such as "ten" logs an error and becomes 0 here; the range check
		// below does the same for numbers outside 0 to 100, such as 120.
		key = systemPrefs.get("default.create.volume.option.snapreserve","0"); 
		try{
			volSnapReserve = Integer.parseInt(key);
		}catch (java.lang.NumberFormatException ex){
			logger.error(key + " is not valid for default.create.volume.option.snapreserve");
			volSnapReserve = 0;
		}
		if(volSnapReserve < 0 || volSnapReserve > 100){
			logger.error(key + " is not valid for default.create.volume.option.snapreserve.  Must be 0-100.");
			volSnapReserve = 0;
		}else{
			logger.info("default.create.volume.option.snapreserve="+volSnapReserve);
		}
			
	
		try{
	    	// Each destroy option changes only on the exact opposite string: "false" here, "true"
	    	// for onlyOffline and "false" for destroyParentIfLastClone; any other text keeps the
	    	// field's initial value.
	    	key = systemPrefs.get("default.destroy.checkPossibleCrossMount","true");
	    	logger.debug("default.destroy.checkPossibleCrossMount: " + key);
		    if(key.equals("false")){ 
		    	checkPossibleCrossMount = false;
		    }
		}catch (Exception ex){
			logger.error("Invalid value for default.destroy.checkPossibleCrossMount: " + key);
		}
	    	
		try{
	    	key = systemPrefs.get("default.destroy.onlyOffline","false");
	    	logger.debug("default.destroy.onlyOffline: " + key);
		    if(key.equals("true")){ 
		    	onlyOffline = true;
		    }
		}catch (Exception ex){
			logger.error("Invalid value for default.destroy.onlyOffline: " + key);
		}
	    	
		try{
	    	key = systemPrefs.get("default.destroy.destroyParentIfLastClone","true");
	    	logger.debug("default.destroy.destroyParentIfLastClone: " + key);
		    if(key.equals("false")){ 
		    	destroyParentIfLastClone = false;
		    }
		}catch (Exception ex){
			logger.error("Invalid value for default.destroy.destroyParentIfLastClone:" + key);
		}

			//Make sure the extension has all of our task types registered.
			Extension kaminoExt = null;
			try {
				// findExtension returns null for an unknown key, so both the exception path and
				// the null check below end in bailOut, and kaminoExt is non-null past this point.
				kaminoExt = extMgr.findExtension(kaminoExtKey);
			} catch (Exception e) {
				bailOut("Unable to find extention "+ kaminoExtKey,e);
			}
			if(kaminoExt == null){
				bailOut("Unable to find extention "+ kaminoExtKey);
			
			}
				// Each flag records whether one of the five task IDs is already listed;
				// primaryExists becomes 1 only when all five are present.
				int primaryExists = 0;
				int cloneVmExists = 0;
				int ndmpCopyExists = 0;
				int killDsExists = 0;
				int cloneVmdkExists = 0;
				int filecreateExists = 0;
				ArrayList<ExtensionTaskTypeInfo> existingTypesList = new ArrayList<ExtensionTaskTypeInfo>();
				if(kaminoExt.getTaskList() != null){
					for(ExtensionTaskTypeInfo type:kaminoExt.getTaskList()){
						if(type.getTaskID().equals(VM_CLONER_TASK)){
							cloneVmExists = 1;
						}
						if(type.getTaskID().equals(VM_NDMP_SUBTASK)){
							ndmpCopyExists =1;
							}
						if(type.getTaskID().equals(VM_KILL_SUBTASK)){
							killDsExists = 1;
						}
						if(type.getTaskID().equals(VMDK_SUBTASK)){
							cloneVmdkExists =1;
						}
						if(type.getTaskID().equals(IMPORT_FILE_TASK)){
							filecreateExists =1;
						}
						existingTypesList.add(type);
						}
						
					if(cloneVmExists != 0 && ndmpCopyExists != 0 && killDsExists != 0 && cloneVmdkExists != 0 && filecreateExists != 0){
						primaryExists = 1;
					}
				}
				// When any ID is missing, the task list is replaced with exactly the five IDs
				// rather than merged with the types already listed, and the extension is then
				// updated on the server.
				if(primaryExists==0){
					ArrayList<ExtensionTaskTypeInfo> newTypesList = new ArrayList<ExtensionTaskTypeInfo>();
					String [] tasksToAdd = new String[]{VM_CLONER_TASK,VM_NDMP_SUBTASK, VM_KILL_SUBTASK, VMDK_SUBTASK, IMPORT_FILE_TASK}; 
					for(String query:tasksToAdd){
						ExtensionTaskTypeInfo type = new ExtensionTaskTypeInfo();
						type.setTaskID(query);
						newTypesList.add(type);
					}
					kaminoExt.setTaskList(newTypesList.toArray(new ExtensionTaskTypeInfo[newTypesList.size()]));
					try {
						extMgr.updateExtension(kaminoExt);
					} catch (Exception e) {
						bailOut("Unable to update extention "+ kaminoExtKey,e);
					}

				} 

    }

    /**
     * Clones into an existing datastore given by datastoreMoref: no prefix and no new datastores,
     * so the full method takes the volume name from that datastore's URL.
     */
    public void createClones(String templateMoref, String containerMoref, String datastoreMoref, String customizationSpecName, List<String> cloneNames, boolean powerOn)throws IllegalStateException {
        createClones(null,0,templateMoref,containerMoref,datastoreMoref,false,customizationSpecName,cloneNames,null,null,powerOn,null,0L,true,false,0L,0L, null);
    }    
    
    /**
     * Creates one new datastore per entry of flexCloneNames; the list size becomes numDatastores
     * and the names are passed on to createVolumeClone.
     */
    public void createClones(String newDatastoreNamePrefix,List<String> flexCloneNames, String templateMoref, String containerMoref, String customizationSpecName, List<String> cloneNames, boolean powerOn, String aggrName, Long volSizeInMB, boolean volThinProvision, boolean volAutoGrow, Long volAutoGrowInc, Long volAutoGrowMax)throws IllegalStateException {
        createClones(newDatastoreNamePrefix,flexCloneNames.size(),templateMoref,containerMoref,null,false,customizationSpecName,cloneNames,null,null,powerOn,aggrName,volSizeInMB,volThinProvision,volAutoGrow,volAutoGrowInc,volAutoGrowMax, flexCloneNames);
    }

    /**
     * Creates numDatastores new volumes, starting from newDatastoreNamePrefix as the base volume
     * name, and spreads the clones across them.
     */
    public void createClones(String newDatastoreNamePrefix,int numDatastores, String templateMoref, String containerMoref, String customizationSpecName, List<String> cloneNames, boolean powerOn, String aggrName, Long volSizeInMB, boolean volThinProvision, boolean volAutoGrow, Long volAutoGrowInc, Long volAutoGrowMax)throws IllegalStateException {
        createClones(newDatastoreNamePrefix,numDatastores,templateMoref,containerMoref,null,false,customizationSpecName,cloneNames,null,null,powerOn,aggrName,volSizeInMB,volThinProvision,volAutoGrow,volAutoGrowInc,volAutoGrowMax, null);
    }    

    /**
     * Runs the whole job in order: master task, source and spec checks, host discovery and worker
     * threads, controller address map, disk inventory, optional new volume, copy of each source
     * disk into a repository directory, further copies inside the volume, optional volume clones
     * and mounts, queueing of clone requests, and collection of finished VMs. cloneNames is
     * consumed, one name per queued request. Failures go through bailOut, which throws
     * IllegalStateException after cleanup.
     */
    public void createClones(String newDatastoreNamePrefix,int numDatastores, String templateMoref, String containerMoref,String datastoreMoref, boolean useVcfm, String customizationSpecName, List<String> cloneNames, String datacenterName, String repository, boolean powerOn, String aggrName, Long volSizeInMB, boolean volThinProvision, boolean volAutoGrow, Long volAutoGrowInc, Long volAutoGrowMax, List<String> flexCloneNames)throws IllegalStateException {

		// infoString goes only to the debug log; fDebugRTU is a one-line summary sent to the
		// controller's event log once the filer thread has been joined, and it leaves out
		// aggrName.
		StringBuilder infoString = new StringBuilder("Enter createClones:");
		StringBuilder fDebugRTU = new StringBuilder(prodName+ " (RCU) v" + version +":");
		
		fDebugRTU.append(" vcUserId: " + vcUname);
		infoString.append("\n vcUserId: " + vcUname);
		
		fDebugRTU.append(" VMware Version:"+serviceInst.getAboutInfo().getVersion()+" Build: "+serviceInst.getAboutInfo().getBuild()+" API: "+serviceInst.getAboutInfo().getApiVersion());
		
		fDebugRTU.append(" newDatastoreNamePrefix: " + newDatastoreNamePrefix);
		infoString.append("\n newDatastoreNamePrefix: " + newDatastoreNamePrefix);
		fDebugRTU.append(" numDatastores: " + numDatastores);
		infoString.append("\n numDatastores: " + numDatastores);
		fDebugRTU.append(" templateMoref: " + templateMoref);
		infoString.append("\n templateMoref: " + templateMoref);
		fDebugRTU.append(" containerMoref: " + containerMoref);
		infoString.append("\n containerMoref: " + containerMoref);
		fDebugRTU.append(" datastoreMoref: " + datastoreMoref);
		infoString.append("\n datastoreMoref: " + datastoreMoref);
		fDebugRTU.append(" useVcfm: " + useVcfm);
		infoString.append("\n useVcfm: " + useVcfm);
		fDebugRTU.append(" custSpecName: " + customizationSpecName);
		infoString.append("\n custSpecName: " + customizationSpecName);
		fDebugRTU.append(" number clones: " + cloneNames.size());
		infoString.append("\n number clones: " + cloneNames.size());
		fDebugRTU.append(" datacenterName: " + datacenterName);
		infoString.append("\n datacenterName: " + datacenterName);
		fDebugRTU.append(" repository: " + repository);
		infoString.append("\n repository: " + repository);
		fDebugRTU.append(" powerOn: " + powerOn);
		infoString.append("\n powerOn: " + powerOn);
		infoString.append("\n aggrName: " + aggrName); 
		fDebugRTU.append(" volSizeInMB: " + volSizeInMB);
		infoString.append("\n volSizeInMB: " + volSizeInMB);
		fDebugRTU.append(" volThinProvision: " + volThinProvision);
		infoString.append("\n volThinProvision: " + volThinProvision);
		fDebugRTU.append(" volAutoGrow: " + volAutoGrow);
		infoString.append("\n volAutoGrow: " + volAutoGrow);
		fDebugRTU.append(" volAutoGrowInc: " + volAutoGrowInc);
		infoString.append("\n volAutoGrowInc: " + volAutoGrowInc);
		fDebugRTU.append(" volAutoGrowMax: " + volAutoGrowMax);
		infoString.append("\n volAutoGrowMax: " + volAutoGrowMax);
        logger.debug(infoString.toString()); 
        
    	      
		
        try{
        	long scriptStartTime = new Date().getTime();
        	String repoName = repository;
        	// Without a repository name, a directory name is made from the start time in
        	// milliseconds, for example ntap_rcu1234567890123.
        	if (repository == null){
        		repoName = "ntap_rcu" + Long.toString(scriptStartTime);
        		logger.debug("repoName: " + repoName);
        	}
        	
            ArrayList<String> volNames = new ArrayList<String>();       
                this.containerMoref = containerMoref;
                // VmCloneSource bails out unless the source is powered off, and this happens
                // before any task, volume or thread exists.
                templateInfo = new VmCloneSource(templateMoref);

            // Create the master task, it is updated as we go.
            TaskInfo updateTaskInfo = null;
			try {
				// The master task is attached to the source VM and created as cancelable;
				// updateTask checks for a user cancel at every progress step and bails out when it
				// sees one.
				updateTaskInfo = taskMgr.createTask(templateInfo.getVmObject(),VM_CLONER_TASK,vcUname, true);
			} catch (Exception e) {
				bailOut("Unable to create master task.",e);
			}
			if(updateTaskInfo!= null){
				createClonesTask = (Task) MorUtil.createExactManagedObject(serviceInst.getServerConnection(),updateTaskInfo.getTask());
				if(createClonesTask == null){
					bailOut("Unable to create master task." );
				}
			}else{
				bailOut("Unable to create master task." );
			}
			try {
				createClonesTask.setTaskState(TaskInfoState.running,null, null);
			} catch (Exception e1) {
				logger.fatal("Unable to set task to running.",e1);
			}
				
            // The source is turned into a template if it is not already one; wasTemplate, recorded
            // by VmCloneSource's constructor before this conversion, lets cleanUp restore the
            // original form.
            if(!templateInfo.isTemplate()){
                templateInfo.makeTemplate();
            }
             
            Pattern volPattern = Pattern.compile("^netfs://(.*)//vol/(.*)/");
            String volName = newDatastoreNamePrefix;
            Datastore dnafDatastore = null;
            // Without a prefix, numDatastores must be 0 and the clones go into the volume behind
            // datastoreMoref. dnafDatastore stays null whenever a prefix is given, which later
            // decides both the SAME_VOL check and the datastore name used in clone paths.
            if(volName==null){
            	if(numDatastores > 0){
            		bailOut("New datastores requested and no name was specified.");
            	}else{
	                if(datastoreMoref==null){
	                	bailOut("newDatastoreNamePrefix and datastoreMoref cannot both be null.");
	                }else{
		            	dnafDatastore = (Datastore) VcInventory.getMo(serviceInst, datastoreMoref);
		            	Matcher volMatcher = volPattern.matcher(dnafDatastore.getInfo().getUrl());
		                if (volMatcher.find()) {
		                        volName = volMatcher.group(2);
		                        logger.info("Found "+volMatcher.group(2)+ "datastore mounted on " + volName + "url is " + dnafDatastore.getInfo().getUrl() + ".");
		                }else{
							bailOut("Failed to find volume info for :"+ dnafDatastore.getInfo().getUrl() + ".");
		                }
		            	
	                }
            	}
            }

            // Regex used to split the clone disk paths into volume, group and disk number.
            Pattern vmdkPattern = Pattern.compile(VMDK_FULLPATH);

			// Fixed percentages mark the master task's stages (1, 2, 3, 4, 5, 9, 40, 50, 100); the
			// ranged updateTask overload fills the gaps during the copy, queue and finish loops.
			updateTask(1,createClonesTask);
            
            // We need the number of VMs we expect to create later,  no time like the present to check.
            if(cloneNames.size()== 0){
            	bailOut("The number of VMs must be greater than zero");
            }
                

            // The spec's existence is checked before any copy work, so a wrong spec name fails
            // early rather than after the clones are built.
            if(customizationSpecName != null){
	            try {
					if(custSpecMgr.doesCustomizationSpecExist(customizationSpecName)){
						logger.info("Customization Spec named " + customizationSpecName + " was found");
					}else{
						bailOut("Customization Spec named " + customizationSpecName + " was NOT found");
					}
				} catch (RuntimeFault e) {
					bailOut("RuntimeFault while looking for spec.",e);
				} catch (RemoteException e) {
					bailOut("RemoteException while looking for spec.",e);
				}
            }
			         
            // Grab all the hosts at or beneath the location.            
            List<String> hostMors = null;
			try {
				// Returns the MOR values of healthy hosts under the container and, as a side
				// effect, fills vNets, vmKernelNics and datacenter, which the steps below depend
				// on.
				hostMors = getHostsByMor(containerMoref);
			} catch (InvalidProperty e1) {
				bailOut("InvalidProperty error while looking for spec.",e1);
			} catch (RuntimeFault e1) {
				bailOut("RuntimeFault while looking for spec.",e1);
			} catch (RemoteException e1) {
				bailOut("RemoteException while looking for spec.",e1);
			}
			
			updateTask(2,createClonesTask); //Host QA OK
			if(hostMors == null || hostMors.size() == 0){
				bailOut("No HostSystems were capable of creating clones.");
			}

			
			
			//variables for the esx host threads
			esxHostThreads = new ThreadGroup("esxHostThreads");
			esxCommands = new ArrayList<PriorityBlockingQueue<String>>();
			// Both queues are sized to the number of names: at most one TaskRequest and one
			// finished reference per VM name.
			finishedQueue = new ArrayBlockingQueue<ManagedObjectReference>(cloneNames.size());
			workToDo = new ArrayBlockingQueue<TaskRequest>(cloneNames.size());

            // Create an ESX host thread for each host.
            while(!hostMors.isEmpty()){
				//We have one Q per Thread.  
				PriorityBlockingQueue<String> hostCommands = new PriorityBlockingQueue<String>();
				esxCommands.add(hostCommands);
				// Each worker gets its host's MOR value, its own command queue, the shared work
				// and finished queues, the VC URL and session, allStop and the start time;
				// removing from hostMors empties the list as the threads start.
				new EsxHostTaskManager(esxHostThreads,hostMors.remove(0),hostCommands,finishedQueue,workToDo, vcConnectInfo, allStop, scriptStartTime).start();
            }       
            logger.debug("allStop is " + allStop);
            
            
            // setMaxVolEsx only posts SET_MAX_VOL and interrupts, without waiting;
            // refreshEsxStorage then posts REF_STORAGE and does wait, so both commands are queued
            // before the wait starts.
            setMaxVolEsx(esxHostThreads);
            
            // Reload all host storage.
            refreshEsxStorage(esxHostThreads);            
            
            updateTask(3,createClonesTask);
            
            // Block until the filer is ready for connections.
            if(filerThread != null){
                try {
                    // join returns when the Controller's run method ends, and createClones makes
                    // its first direct controller call only after this point.
                    filerThread.join();
                } catch (InterruptedException e) {
                    bailOut("Failed to join filer thread.");
                }
            }
            
            //  Log to ONTAP EMS.
            filer.emsLogger(fDebugRTU.toString(), Controller.LoggerLogLevel.info,"Rapid Cloning Utility", "2.0");
            

            // Create filer ip Hash.
            dsMountIpV4 = new DatastoreIpHash(filer,vNets,notMountNets);
            
            ArrayList<ManagedObjectReference> ourNtapDs = new ArrayList<ManagedObjectReference>(); 
            // Make a list of our datastores.
            for(Datastore ds:datacenter.getDatastores()){
            	if (ds.getSummary().getType().equals("NFS")){
                    NasDatastoreInfo dsInfo = (NasDatastoreInfo)ds.getInfo();
                    String ipAddress = VcInventory.getDSHostIP(dsInfo);
                    String volumeName = VcInventory.getDSVolumeName(dsInfo);
                    if(ipAddress!= null){
                        if (filer.owns(ipAddress,volumeName)){
                        	dsMountIpV4.put(ipAddress);
                        	ourNtapDs.add(ds.getMOR());
                        }else{
                        	logger.info(volumeName + " is mounted on " + ipAddress + " which is not an interface on " + filer.getName()); 
                        }
                    }
            	}
            }
        	// An empty address map means no controller interface matched a host network, so no
        	// volume could be mounted and the run stops here.
        	if(dsMountIpV4.isEmpty()){
        		logger.fatal("Unable to continue.  No ip addresses found when cross-referencing kernel ip addresses and addresses on the controller.");
            	for (String Vnic: vNets ){
            		logger.info("kernel ip address: " + Vnic);
            	}
            	bailOut("Unable to find a matching network to NFS mount volume to these hosts." );
        	}
            updateTask(4,createClonesTask);

        	// vmdkUpdateSpecs gets a remove spec for every SCSI controller and hard disk of the
        	// source, in device order; preCloneConfig applies them and cleanUp later reuses the
        	// same objects as add specs.
        	ArrayList<VirtualDeviceConfigSpec> vmdkUpdateSpecs = new ArrayList<VirtualDeviceConfigSpec>();
        	// Controllers are keyed by SCSI bus number and disks by their order among the source's
        	// disks (0, 1, 2, ...); both maps are passed to every TaskRequest.
        	TreeMap<Integer,VirtualSCSIController> cloneControllers = new TreeMap<Integer, VirtualSCSIController>();        	
            TreeMap<Integer,VmdkFile> cloneVmdks = new TreeMap<Integer, VmdkFile>();
            Integer hashKey = 0;	
            ManagedObjectReference vmdkDatastoreRef;
            boolean needAGoldenFile = false;
            //Run through and find controllers and disks
            for(VirtualDevice device: templateInfo.getDevice()){
            	// Devices are picked by display label, case-insensitively; any device whose label
            	// contains neither "scsi controller" nor "hard disk" stays on the source.
            	if (device.getDeviceInfo().getLabel().toLowerCase().contains("scsi controller")|| device.getDeviceInfo().getLabel().toLowerCase().contains("hard disk")){
        			//Since we will need to remove this from the template at the end,  we will build the removal specs now.
                	VirtualDeviceConfigSpec removeSpec = new VirtualDeviceConfigSpec();
                	removeSpec.setDevice(device);
                	removeSpec.setOperation(VirtualDeviceConfigSpecOperation.remove);
                	vmdkUpdateSpecs.add(removeSpec);
            		if (removeSpec.getDevice().getDeviceInfo().getLabel().toLowerCase().contains("scsi controller")){
                    	VirtualSCSIController virtualDevice = (VirtualSCSIController)removeSpec.getDevice();
                    	cloneControllers.put(virtualDevice.getBusNumber(), virtualDevice);
                	}else{
                    		String fileName = null;
                    		String diskMode = null;
                    		VirtualDisk disk = (VirtualDisk) device;
							vmdkDatastoreRef = null;
							// The backing type is matched on its exact class name, so only these
							// four classes are read and any other backing class reaches the
							// unsupported branch.
							if (disk.getBacking().getClass().getName().equals("com.vmware.vim25.VirtualDiskFlatVer2BackingInfo")){
								 logger.debug("disk backing is VirtualDiskFlatVer2");
								 VirtualDiskFlatVer2BackingInfo tempBacking = (VirtualDiskFlatVer2BackingInfo)disk.getBacking();
								 vmdkDatastoreRef = tempBacking.getDatastore();
								 fileName = tempBacking.getFileName();
								 diskMode = tempBacking.getDiskMode();										
							}else if  (disk.getBacking().getClass().getName().equals("com.vmware.vim25.VirtualDiskSparseVer2BackingInfo")){
								logger.debug("disk backing is VirtualDiskSparseVer2");
								VirtualDiskSparseVer2BackingInfo tempBacking = (VirtualDiskSparseVer2BackingInfo)disk.getBacking();
								vmdkDatastoreRef = tempBacking.getDatastore();
								fileName = tempBacking.getFileName();
								diskMode = tempBacking.getDiskMode();										
							}else if (disk.getBacking().getClass().getName().equals("com.vmware.vim25.VirtualDiskFlatVer1BackingInfo")){
								logger.debug("disk backing is VirtualDiskFlatVer1");
								VirtualDiskFlatVer1BackingInfo tempBacking = (VirtualDiskFlatVer1BackingInfo)disk.getBacking();
								// Version 1 backings in split mode stop the run; non-split version
								// 1 backings are read like the version 2 ones.
								if(tempBacking.getSplit()){
									bailOut("VirtualDiskFlatVer1 in split mode is not supported.");
								}else{
									 vmdkDatastoreRef = tempBacking.getDatastore();
									 fileName = tempBacking.getFileName();
									 diskMode = tempBacking.getDiskMode();
								}
							}else if  (disk.getBacking().getClass().getName().equals("com.vmware.vim25.VirtualDiskSparseVer1BackingInfo")){
								logger.debug("disk backing is VirtualDiskSparseVer1");
								VirtualDiskSparseVer1BackingInfo tempBacking = (VirtualDiskSparseVer1BackingInfo)disk.getBacking();
								if(tempBacking.getSplit()){
									bailOut("VirtualDiskSparseVer1 in split mode is not supported.");
								}else{
									vmdkDatastoreRef = tempBacking.getDatastore();
									fileName = tempBacking.getFileName();
									diskMode = tempBacking.getDiskMode();
								}
							}else{
								bailOut(disk.getBacking().getClass().getName()+ " is an unsupported type.");
							}
							
							//Now we work out the file type.
							if(ourNtapDs.contains(vmdkDatastoreRef)){
								//The file is on the datastore the clones will be placed on.
								if(dnafDatastore != null && dnafDatastore.getMOR().equals(vmdkDatastoreRef)){
										// SAME_VOL arises only when cloning into an existing
										// datastore, since dnafDatastore is null whenever new
										// volumes are made; such disks are later copied with sis
										// clone instead of ndmpcopy.
										cloneVmdks.put(hashKey, new VmdkFile(fileName,VmdkFile.FileLocation.SAME_VOL,disk.getControllerKey().toString(),disk.getUnitNumber().toString(), vmdkDatastoreRef,diskMode,filer,serviceInst));
								}else{
									//The file is on another volume of this controller.
									cloneVmdks.put(hashKey, new VmdkFile(fileName,VmdkFile.FileLocation.SAME_CONTROLLER,disk.getControllerKey().toString(),disk.getUnitNumber().toString(), vmdkDatastoreRef,diskMode,filer,serviceInst));
								}
							}else{
								// A disk outside this controller's datastores is copied later
								// through the VC file manager, which needs the target volume
								// mounted as a datastore; needAGoldenFile forces that mount when a
								// new volume is made.
								cloneVmdks.put(hashKey, new VmdkFile(fileName,VmdkFile.FileLocation.OTHER,disk.getControllerKey().toString(),disk.getUnitNumber().toString(), vmdkDatastoreRef,diskMode,filer,serviceInst));
								logger.info(fileName + " will cause the golden volume to be mounted.");
								needAGoldenFile = true;
							}
							// hashKey advances only for disks, so with two disks the keys are 0
							// and 1 whatever the order of controllers among the devices.
							hashKey++;
                	}
                }
            }

            
            // Thin provisioning maps to space reservation "none", otherwise "volume"; the same
            // value is used for the new volume and for its clones.
            String spaceReserve;
            if(volThinProvision){
            	spaceReserve = "none";
            }else{
            	spaceReserve = "volume";
            }
            
			boolean mountedFlexVol = false;
            //If we are creating new datastores, we will need this section.  User requested new datastores and we need to create them, then mount if necessary.
            if(numDatastores > 0){
                logger.debug("About to create flexvol.");
                filer.emsLogger("About to create flexvol(s).", Controller.LoggerLogLevel.info,"Rapid Cloning Utility", "2.0");
                try {
					volName = filer.createFlexVolume(volName,aggrName,volSizeInMB.toString(),datacenter.getDatastores(), spaceReserve);
					filer.setVolOptions(volName,volOptions);

					if(volSisEnable){
			            if (filer.getLicense().contains("a_sis")){
			            	filer.setVolSis(volName, true,true);
			            }
					}
					filer.setVolSnapReserve(volName, volSnapReserve);
					
	                filer.exportVolume(volName,vmKernelNics);
	                filer.setQtreeSecurity("/vol/"+volName,"unix");
				} catch (JzApiException e) {
					bailOut("Error creating volName");
				}

                //Mount for a single datastore or when vmdk files have to be copied from other locations.
                if(numDatastores == 1 || needAGoldenFile){
                    logger.debug("About to mount flexvol.");
                    filer.emsLogger("About to mount flexvol(s).", Controller.LoggerLogLevel.info,"Rapid Cloning Utility", "2.0");
                    String ipAddress = dsMountIpV4.nextBestIp();
                    mountNfsVol(esxHostThreads, dsMountIpV4.nextBestIp(),volName);
                    dsMountIpV4.put(ipAddress);
                    // mountedFlexVol records the mount so that, when the base volume is only going
                    // to be cloned, it can be unmounted after the disks are copied.
                    mountedFlexVol = true;
                    // All ESX servers to get storage
                    refreshEsxStorage(esxHostThreads);
                }
                
            }

            //Make the new directory
            logger.debug("About to create "+repoName +".");
            try {
				// Every source copy and every in-volume copy goes under /vol/<volName>/<repoName>;
				// at the end createClones tries to remove that directory from each clone volume
				// and only logs a failure.
				filer.mkdir("/vol/"+volName + "/" + repoName);
			} catch (JzApiException e) {
				bailOut("Error creating directory /vol/"+volName + "/" + repoName, e);
			}
            
            updateTask(5,createClonesTask);
            
            logger.debug("About to populate "+repoName +".");
            
            // Source copies are named 0000hd0000, 0000hd0001, ... (set index 0000, then disk
            // number); because cloneVmdks iterates keys in ascending order, hdIndex equals each
            // disk's key, which the later copy and naming loops rely on.
            int hdIndex = 0;
            Pattern extPattern = Pattern.compile("\\.vmdk$");
            String cloneFlat;
            
			Iterator<VmdkFile> vmdkFileIter = cloneVmdks.values().iterator();
			ZapiCopy cpHint = ZapiCopy.NDMP;
			
            VmdkFile cloneFile = null;
            VmdkFile nextVmdk;
			TaskInfo zapiCopyTaskInfo = null;
			while (vmdkFileIter.hasNext()) {
				//Init some variables
				nextVmdk = vmdkFileIter.next();
				// Turns a descriptor name into its data file name, for example "[ds] vm/vm.vmdk"
				// into "[ds] vm/vm-flat.vmdk"; only the file-manager branch uses it.
				String sourceFileName = extPattern.matcher(nextVmdk.getName()).replaceAll("-flat.vmdk");
				String cloneShortName = "0000hd"+String.format("%04d", hdIndex);
				String cloneBase = "/vol/"+volName + "/" + repoName + "/" + cloneShortName ;
				String cloneSource = cloneBase + ".vmdk";
				cpHint = ZapiCopy.NDMP;
				zapiCopyTaskInfo = null;
			   	//Files on this controller are copied with ZAPI.
				if(nextVmdk.getLocation().equals(VmdkFile.FileLocation.SAME_CONTROLLER) || nextVmdk.getLocation().equals(VmdkFile.FileLocation.SAME_VOL)){

					// Disks on this controller are copied by the controller itself under a subtask
					// created as not cancelable; a failure to create the subtask only logs, and
					// the copy still runs.
					try {
						zapiCopyTaskInfo = taskMgr.createTask(templateInfo.getVmObject(), VM_NDMP_SUBTASK,vcUname, false);
					} catch (Exception e) {
						logger.warn("Unable to create ndmpcopy task in VC.", e);
					}
					
					if(zapiCopyTaskInfo != null){
						zapiCopyTask = (Task) MorUtil.createExactManagedObject(serviceInst.getServerConnection(),zapiCopyTaskInfo.getTask());
						//if we got a task back from the MOR let's go
						if(zapiCopyTask!= null){
							// Set the task to running
							try {
								zapiCopyTask.setTaskState(TaskInfoState.running,null, null);
							} catch (Exception e1) {
								logger.fatal("Unable to set ndmp task to running.",e1);
								filer.emsLogger("Unable set ndmpcopy task to running.", Controller.LoggerLogLevel.error,"Rapid Cloning Utility", "2.0");
							}
						}else{
							logger.warn("Unable to create ndmp task.");
						}
					}else{
						logger.warn("Unable to create ndmp task.");
					}
										
					// A disk already in the target volume can be sis-cloned; a disk in another
					// volume of this controller is copied with ndmpcopy.
					if(nextVmdk.getLocation().equals(VmdkFile.FileLocation.SAME_VOL)){
						cpHint = ZapiCopy.CLONE;
					}else{
						cpHint = ZapiCopy.NDMP;
					}
					// zapiCpVmdk copies the flat file and writes the new descriptor; on failure
					// the subtask is marked error and bailOut throws.
					try {
						zapiCpVmdk(nextVmdk.getNtapPathToFile(),cloneSource,cpHint);
					} catch (JzApiException e) {
						try {
							zapiCopyTask.setTaskState(TaskInfoState.error,null, null);
						} catch (Exception e1) {
							logger.fatal("Unable to set ndmp task to running.",e1);
						}
						bailOut("Unable to copy "+nextVmdk.getNtapPathToFile()+" "+cloneSource +" using " + cpHint.toString());
					}
							
					// cloneFile opens the copied descriptor so that the MBR and alignment check
					// below looks at the copy rather than the source.
					cloneFile = new VmdkFile(cloneSource, filer,serviceInst);	
					
					//update the task the copy is done.
					if(zapiCopyTaskInfo != null){
						// zapiCopyTaskInfo is reset to null at the top of each pass, so progress
						// and success are set only when a subtask was created for this disk.
						try {
							zapiCopyTask.udpateProgress(100);
							zapiCopyTask.setTaskState(TaskInfoState.success, "All is well.", null);
						} catch (Exception e) {
							logger.error("Unable to set task to complete.",e);
							filer.emsLogger("Unable set ndmpcopy task to complete.", Controller.LoggerLogLevel.error,"Rapid Cloning Utility", "2.0");
						}
					}

				// Files on other storage are copied through the VC file manager.
				}else{
					// The VC file manager takes datastore paths, so the destination is written as
					// "[volName]repo/0000hdNNNN.vmdk" plus the matching -flat file, on the volume
					// mounted above.
					String dsCloneBase ="["+volName + "]" + repoName +"/"+ cloneShortName;
					String dsCloneSource = dsCloneBase + ".vmdk";
					cloneFlat = dsCloneBase + "-flat.vmdk";
					
					try {
						// The descriptor and then the flat file are copied as two tasks, each
						// waited on; force is false, so an existing destination file is not
						// overwritten.
						VcInventory.waitOnTask(fileMgr.copyDatastoreFile_Task(nextVmdk.getName(), datacenter , dsCloneSource,datacenter, false));
						logger.info("Requested copy of "+nextVmdk.getName() + " to "+ dsCloneSource +  ".");
						VcInventory.waitOnTask(fileMgr.copyDatastoreFile_Task(sourceFileName, datacenter,cloneFlat , datacenter, false));
					} catch (FileFault e) {
						bailOut("Unable to copy " + sourceFileName + " "+ cloneFlat+ " because of: FileFault",e);
					} catch (InvalidDatastore e) {
						bailOut("Unable to copy " + sourceFileName + " "+ cloneFlat+ " because of: InvalidDatastore",e);
					} catch (RuntimeFault e) {
						bailOut("Unable to copy " + sourceFileName + " "+ cloneFlat+ " because of: RuntimeFault",e);
					} catch (RemoteException e) {
						bailOut("Unable to copy " + sourceFileName + " "+ cloneFlat+ " because of: RemoteException",e);
					}
					
					// Use ZAPI to modify the copy of the vmdk file.
					try {
						logger.debug("Requesting fixVmdkDesc "+cloneSource+" "+cloneSource+" "+cloneShortName+" "+filer.getName());
						// The copied descriptor is rewritten in place through the controller, with
						// source and destination the same path, a new UUID from getNewVmdkUuid and
						// cloneShortName.
						VmdkFile.fixVmdkDesc(cloneSource,cloneSource,VmdkFile.getNewVmdkUuid(),cloneShortName,filer);
					} catch (JzApiException e) {
						bailOut("Unable to update "+cloneSource+".",e);
					} 
					
					cloneFile = new VmdkFile(cloneSource, filer,serviceInst);
				}
						
				// Only MBR-partitioned copies are checked for alignment; a failing check is logged
				// and cloning continues.
				if(cloneFile.isMbr()){
					logger.debug(cloneFile.getNtapPathToFile() +" is using  MBR partition.");
					try {
						cloneFile.checkAligned();
					} catch (Exception e) {
						logger.error(cloneFile.getNtapPathToFile() + " not checked.",e);
					}
				}else{
					logger.debug(cloneFile.getNtapPathToFile() +" is NOT using  MBR partition, no alignment check.");
				}
						
				hdIndex++;	
			}
			
			// We don't need or want the flexvol hanging around.
	        if(numDatastores > 1 && mountedFlexVol){
	            // With several datastores the base volume serves only as the snapshot parent, so
	            // if it was mounted for copying it is unmounted now; umountNfsVol posts the
	            // command without waiting for the hosts.
	            logger.debug("About to umount "+volName);
	        	umountNfsVol(esxHostThreads,volName);
	        }
	     
	        filer.emsLogger("Starting clone files.", Controller.LoggerLogLevel.info,"Rapid Cloning Utility", "2.0");
			updateTask(9,createClonesTask);
						
			// Disk sets per volume: 10 names over 5 datastores gives 10/5 = 2 sets in each volume,
			// and integer division drops a remainder, so 11 names over 5 datastores also gives 2.
			int totalClones = cloneNames.size();
			if(numDatastores >0){
				totalClones = cloneNames.size()/numDatastores;
			}
						
            int fileCounter = 0;
            int cpCounter = 0;
            // After 250 sis clone rounds in a row, the next round uses ndmpcopy and the counter
            // restarts; an NDMP hint from zapiCpVmdk forces ndmpcopy earlier and also resets the
            // counter.
            int maxNdmpRequests = 250;
            String cloneDsPath;
            String idxString;
            cpHint = ZapiCopy.CLONE;
            
            
        	//init our copy status and do copies locally
            int copyStatus = 0;
            zapiCopyTaskInfo = null;
            int cloneStatus = 0;
            //Lets not create a clone task if we are not going to copy.
            if(totalClones > 1){
            	// The loop below runs for idx 1 to totalClones-1, so with one set per volume
            	// nothing is copied and no clone subtask is created.
            	try {
					zapiCopyTaskInfo = taskMgr.createTask(templateInfo.getVmObject(), VMDK_SUBTASK,vcUname, true);
				} catch (Exception e) {
					logger.warn("Unable to create clone virtual disk task in VC.", e);
				}
				
				if(zapiCopyTaskInfo != null){
					cloneTask = (Task) MorUtil.createExactManagedObject(serviceInst.getServerConnection(),zapiCopyTaskInfo.getTask());
					//if we got a task back from the MOR let's go
					if(cloneTask!= null){
						// Set the task to running
						try {
							cloneTask.setTaskState(TaskInfoState.running,null, null);
						} catch (Exception e1) {
							logger.fatal("Unable to set clone virtual disk task to running.",e1);
						}
					}else{
						logger.warn("Unable to create clone virtual disk task.");
					}
				}else{
					logger.warn("Unable to create clone virtual disk task.");
				}
            }
            
            //We are going to copy 1 less because we created 1 for ourselves.
            for(int idx = 1; idx < totalClones; idx ++){
            	
                // Select a copy method
                if(cpCounter == maxNdmpRequests || nextCpHint.equals(ZapiCopy.NDMP)){
					// An NDMP round makes zapiCpVmdk set nextCpHint back to CLONE, so the
					// following round returns to sis clone unless the controller asks otherwise.
					cpHint = ZapiCopy.NDMP;
					cpCounter = 0;
				}else{
					cpHint = ZapiCopy.CLONE;
				}
				
                // Create the name for this set of disks.
            	idxString = String.format("%04dhd", idx);
            	
            	//Run through the hash of VMDK files.
            	Iterator<Integer> hdIter = cloneVmdks.keySet().iterator();
            	while(hdIter.hasNext()){
            		
            		//Grab the VMDK number.
            		int vmdkNumber = hdIter.next();
            		
            		//Build a string representing the previous clone.
            		String sourcePath = "/vol/"+volName + "/" + repoName + "/" + String.format("%04dhd", fileCounter) + String.format("%04d", vmdkNumber);
            		//Build a string representing our next filename.
            		String clonePath = "/vol/"+volName + "/" + repoName + "/" + idxString + String.format("%04d", vmdkNumber);
            		
            		try {
                		// Every disk of the previous set is copied with the method chosen for this
                		// round, keeping the disk numbers.
                		zapiCpVmdk(sourcePath+".vmdk",clonePath+".vmdk",cpHint);
    				} catch (JzApiException e) {
    					bailOut("Unable to copy "+sourcePath+".vmdk"+" "+clonePath+".vmdk"+" using " + cpHint.toString(),e);
    				}
            		
            	}
            	// cpCounter counts rounds since the last ndmpcopy round; fileCounter moves the
            	// copy source forward to the set just written.
            	cpCounter++;
            	fileCounter++;
            	
            	
            	//When we split copies up, we contribute the current value, and those previously complete
            	copyStatus = updateTask(idx, totalClones, 30, 10, 40, copyStatus, createClonesTask);
            	cloneStatus = updateTask(idx, totalClones, 100, 1, 100, cloneStatus, cloneTask);
            }

            //Create FlexClones (if necessary)
            if(numDatastores>1){
                // A snapshot named after the repository is taken of the filled volume, and one
                // clone volume is made from it per datastore or per flexCloneNames entry, so every
                // clone starts with all copied disk sets.
                filer.emsLogger("Starting clone volumes.", Controller.LoggerLogLevel.info,"Rapid Cloning Utility", "2.0");
                String cloneSnapshot = null;
                logger.debug("About to snapshot and clone "+ volName);
                
                try {
					cloneSnapshot = filer.createSnapshot(volName,repoName);
				} catch (JzApiException e) {
					bailOut("Unable to create snapshot of " + volName + ".",e);
				}
            
                if(cloneSnapshot != null){
                	logger.info("Created snapshot of " + volName + " named " + cloneSnapshot);
                	try {
						if(flexCloneNames != null){
							volNames = filer.createVolumeClone(volName, cloneSnapshot, spaceReserve,flexCloneNames.size(), datacenter.getDatastores(), flexCloneNames);
						}else{
							volNames = filer.createVolumeClone(volName, cloneSnapshot, spaceReserve,numDatastores, datacenter.getDatastores());
						}
					} catch (JzApiException e) {
						bailOut("Unable to create FlexClones of "+volName + ".", e);
					}
                }else{
                	bailOut("Unable to create snapshot.");
                }
                    
            }
			
            // The subtask is closed as successful only after the copy rounds and the volume clones
            // have finished.
            if(cloneTask != null){
				try { 
					logger.debug("Setting task to success.  Current progress is " + cloneTask.getTaskInfo().getProgress());
					cloneTask.setTaskState(TaskInfoState.success, "All is well.", null);
				} catch (Exception e) {
					logger.error("Unable to update clone task.",e);
				} 
			}
			
            //Mount additional volumes.
            filer.emsLogger("Starting to mount volumes.", Controller.LoggerLogLevel.info,"Rapid Cloning Utility", "2.0");
            logger.debug("About to mount clones.");
            String ipAddress;
            // Only volume clones are in volNames here; with one or no new datastores the base
            // volume was already mounted (or is the existing datastore) and is appended after this
            // loop.
            for(String newFlexClone :volNames){
                ipAddress = dsMountIpV4.nextBestIp();
                mountNfsVol(esxHostThreads,ipAddress,newFlexClone);
                //Our function call marks this IP used.   We need to allow each mount to get a unique IP address as well, this call returns a used IP address to the hash.
                dsMountIpV4.put(ipAddress);
            }
            
            // With several datastores the base volume is left out, so clone requests go only to
            // the volume clones.
            if(numDatastores < 2){
            	volNames.add(volName);
            }
            

            
            // Get datastore names
            logger.debug("About to load filenames to use for clones.");
         
            // Sorted by datastore path, so one set's disks are adjacent and in disk order:
            // "[v1]repo/0000hd0000.vmdk" < "[v1]repo/0000hd0001.vmdk" <
            // "[v1]repo/0001hd0000.vmdk", with volumes following one another by name.
            TreeMap<String,ManagedObjectReference> finalLocations = new TreeMap<String,ManagedObjectReference>();
            
            //Load a translation hash. 
            TreeMap<String, ManagedObjectReference> dsNames = new TreeMap<String, ManagedObjectReference>(); 
            // Datastore name -> moref; for new datastores the lookup below assumes each is named
            // like its volume.
            for(Datastore testDs: datacenter.getDatastores()){
            	// Maps datastore display names to references; when no datastore has a given
            	// volume's name, the lookup below yields null for that volume's disks.
            	dsNames.put(testDs.getInfo().getName(), testDs.getMOR());
            }
         
            // For each target volume and each set 0 to totalClones-1, one entry per disk is added;
            // in volume clones the sets exist because they were in the volume when the snapshot
            // was taken.
            for(String volClone:volNames){
                for(int idx =0; idx < totalClones; idx ++){
                	idxString = String.format("%04dhd", idx);
                	
                	//Run through the hash of VMDK files.
                	Iterator<Integer> hdIter = cloneVmdks.keySet().iterator();
                	while(hdIter.hasNext()){
                		
                		//Grab the VMDK number.
                		int vmdkNumber = hdIter.next();                		
                		//Build a string representing our next filename.
                		cloneFlat = idxString + String.format("%04d", vmdkNumber)+ ".vmdk";
                		
                		//Key is the datastore path of the disk, value the datastore it lives on.
                		String cloneDsName = (dnafDatastore != null) ? dnafDatastore.getInfo().getName() : volClone;
                		// Paths have no space after the bracket, matching the optional space in
                		// VMDK_FULLPATH; with an existing datastore every path uses that
                		// datastore's name.
                		cloneDsPath = "["+cloneDsName+ "]"+ repoName + "/" + cloneFlat;
                    	finalLocations.put(cloneDsPath, dsNames.get(cloneDsName));  
                	}
                }
            }
            
            
            updateTask(40,createClonesTask);
            logger.debug("About to add work to the clone queue, so we remove the disk and controllers from the template.");
            
            // Remove the disks and controllers from the template, we have all the info we need from it.
            VirtualDeviceConfigSpec[] tempConfigSpec = new VirtualDeviceConfigSpec[0];
            tempConfigSpec = vmdkUpdateSpecs.toArray(tempConfigSpec);
            templateInfo.preCloneConfig(tempConfigSpec);

            filer.emsLogger("Starting to submit work to main queue.", Controller.LoggerLogLevel.info,"Rapid Cloning Utility", "2.0");
            logger.debug("About to add work to the clone queue.");
            int cloneCount = cloneNames.size();
            Iterator<String> cloneIter = finalLocations.keySet().iterator();
            int taskProgress = 0;
            String lastPath = null;
            String lastPathVolume = null;
            String lastPathGroup = null;
            String currentVolume = null;
            String currentGroup = null;
            ArrayList<String> workList = new ArrayList<String>();
            // Walks the sorted paths and starts a new request whenever the set index (group 3)
            // changes, or with several datastores the datastore (group 1) changes. For paths A0,
            // A1, B0, the list [A0, A1] is queued when B0 arrives, and the returned list starts as
            // [B0].
            while(cloneIter.hasNext()){
                String cloneDataPath =  cloneIter.next();
                Matcher volMatcher = vmdkPattern.matcher(cloneDataPath);
                // Every key was built as "[name]repo/NNNNhdMMMM.vmdk", so find() succeeds and the
                // groups below are set.
                volMatcher.find();
            	if(numDatastores>1){
                	currentVolume = volMatcher.group(1);
                	currentGroup = volMatcher.group(3);
                }else{
                	// With one target volume only the set index separates requests, so
                	// currentVolume stays null and lastPathVolume never becomes non-null.
                	currentVolume = null;
                	currentGroup = volMatcher.group(3);
                }
    			if(lastPathVolume==null){
    				if(lastPathGroup==null){
    					workList.add(cloneDataPath);
    				}else{
    					if(currentGroup.equals(lastPathGroup)){
    						workList.add(cloneDataPath);
    					}else{
    						// The datastore passed is that of lastPath, the set just completed,
    						// not that of the path starting the new list.
    						workList = addToCloneQueue(cloneNames, workList, cloneControllers, cloneVmdks,  cloneDataPath,finalLocations.get(lastPath),filer);
    					}	
    				}
    			}else{
    				if(currentVolume.equals(lastPathVolume)){
    					if(currentGroup.equals(lastPathGroup)){
    						workList.add(cloneDataPath);
    					}else{
    						workList = addToCloneQueue(cloneNames, workList, cloneControllers, cloneVmdks,  cloneDataPath,finalLocations.get(lastPath),filer);
    					}
    				}else{
    					workList = addToCloneQueue(cloneNames, workList, cloneControllers, cloneVmdks,  cloneDataPath,finalLocations.get(lastPath),filer);
    				}
    			}
                lastPath = cloneDataPath;
                lastPathGroup = currentGroup;
                lastPathVolume = currentVolume;
        	    // cloneRequests grows as requests are queued, so master progress climbs from 40
        	    // towards 50 as sets are handed over.
        	    taskProgress = updateTask(cloneRequests+1, cloneCount, 10, 40, 50, taskProgress,createClonesTask);
            }
            // The last list is queued with a null path, so no new list is started.
            if(lastPath != null ){
            	addToCloneQueue(cloneNames, workList, cloneControllers, cloneVmdks,  null,finalLocations.get(lastPath),filer);
            }

            // Leftover names mean there were fewer sets than names: 11 names over 5 datastores
            // gives 5 times 2 = 10 requests and one unused name, which is only logged.
            if(!cloneNames.isEmpty()){
            	logger.fatal("Ran out of disks (vmdk files) before running out of VM names to create!");
            }
            
            
                    
            List<VirtualMachine> retryCustomizeList;
            List<VirtualMachine> powerOnList;
            retryCustomizeList = new ArrayList<VirtualMachine>();
            powerOnList = new ArrayList<VirtualMachine>();
            updateTask(50,createClonesTask);
            logger.debug("About to process finishedQueue.");
            filer.emsLogger("Starting to process finished queue.", Controller.LoggerLogLevel.info,"Rapid Cloning Utility", "2.0");
	       
    		taskProgress = 0;
            int counter = 1;
            VirtualMachine newClone;
            ManagedObjectReference moref;

            // Takes exactly cloneRequests references. Once workToDo is empty the workers are
            // signalled through allStop and an interrupt, and an empty finished queue with no live
            // worker ends the run through bailOut instead of blocking on take.
            while (counter <= cloneRequests){
            	logger.info("Processing clone request " + counter + "/" + cloneRequests + ".");
            	if (workToDo.isEmpty() && !allStop.getStatus()){
            		logger.info("The work queue is now empty, so we'll signal the workers to stop.");
            		allStop.setToStop();
            		esxHostThreads.interrupt();
            	}
            	int activeThreadCount = esxHostThreads.activeCount();
            	if(finishedQueue.isEmpty()){
            		if(activeThreadCount > 0){
            			logger.debug("finishedQueue was empty, but " + activeThreadCount + " are running.");
            		}else{            		
            			bailOut("finishedQueue was empty and " + activeThreadCount + " are running.");
            		}
            	}
                 

                // take blocks until a worker reports a result.
                moref = finishedQueue.take();
                // A worker reports a failure as a reference of type "ERROR"; one failed clone
                // stops the whole run.
                if(moref.getType().equals("ERROR")){
                	bailOut(moref.get_value() + " reported an Error.");
                }else{
                	// Customization runs right after each VM is checked in; a VM whose
                	// customization fails goes to retryCustomizeList for one later pass.
                	newClone = (VirtualMachine)MorUtil.createExactManagedEntity(serviceInst.getServerConnection(),moref);
	            	logger.info("Checking in " + moref.getType() + " named "+ newClone.getName());
	                if(customizationSpecName != null){
	                	customizeVM(customizationSpecName,newClone,retryCustomizeList);
	                }
	                if(powerOn){
	                	powerOnList.add(newClone);
	                }
                }
                counter ++;
                // counter is already advanced, so progress runs from 50 towards 95: with 4
                // requests, counter 3 gives 3/4*45 = 33.75, truncated to 33, plus 50 = 83.
                taskProgress = updateTask(counter, cloneRequests, 45, 50, 95, taskProgress,createClonesTask);
            }
            
            // The source gets its devices and form back before the customization retry and
            // cleanup, since every request has been answered.
            templateInfo.cleanUp();
            
            //VMs whose customization failed get one more try.
            if(!retryCustomizeList.isEmpty()){
            		// The retry pass is given no retry list, so a second failure is only logged;
            		// its progress runs from 95 towards 100.
            		customizeVMs(customizationSpecName,retryCustomizeList);
            }
            updateTask(100,createClonesTask);
            filer.emsLogger("Finished work, about to power up (if requested).", Controller.LoggerLogLevel.info,"Rapid Cloning Utility", "2.0");
            for(String volClone:volNames){
            	try {
					filer.rmdir("/vol/"+ volClone + "/" + repoName);
				} catch (JzApiException e) {
					logger.error("Unable to clean up /vol/" + volClone + "/" + repoName,e);
				}
            }
            
    		 try {
    			createClonesTask.setTaskState(TaskInfoState.success, "All is well.", null);
    		 } catch (Exception e1) {
    			logger.fatal("Unable to set task to complete.",e1);
    		 }
	        if(powerOn){
				try {
					VirtualMachine[] powerOnArray = new VirtualMachine[0];
					powerOnArray = powerOnList.toArray(powerOnArray);	
					// The VMs are powered on in one multi-VM task that is not waited on; the
					// logged state is the task's state at that moment.
					Task  powerOnTask = datacenter.powerOnMultiVM_Task(powerOnArray);
					logger.info("Power on of "+powerOnArray.length+" VMs : " + powerOnTask.getTaskInfo().getState().toString());
				} catch (Exception e) {
					logger.error("Power on of "+ powerOnList.size()+ " VMs.",e);
				}
	        }
	        filer.emsLogger("Cleaning up threads.", Controller.LoggerLogLevel.info,"Rapid Cloning Utility", "2.0");
            // gatherThreads sets allStop and interrupts the workers, taking 5 or 10 seconds before
            // it returns.
            gatherThreads(esxHostThreads);
            logger.info("Finished executing.");
            filer.emsLogger("Finished executing.", Controller.LoggerLogLevel.info,"Rapid Cloning Utility", "2.0");
			// Only a session opened by the user/password constructor is logged out; a session
			// passed in stays open.
			if(vcConnectInfo.length == 3){
				serviceInst.getServerConnection().logout();
			}
        //End of super big try block
        }catch(Exception e){
            // IllegalStateException from an inner bailOut is also caught here, so cleanup runs a
            // second time before bailOut throws again.
            bailOut("This is the second layer try...  the prior trace may be more useful.",e);
        }
    }

    /**
     * Retry pass: with no retry list, a VM that fails again is only logged.
     */
    private void customizeVMs(String specName, List<VirtualMachine> vmList){
    	customizeVMs(specName,vmList,null);
    }
    
    
    private void customizeVMs(String specName, List<VirtualMachine> vmList, List<VirtualMachine> retryCustomizeList){
    	int counter = 0;
    	int startPct = 75;
        int endPct = 100;    	
    	int initialCount = vmList.size();
    	// prevPct starts at 75, below the 95 floor of the progress range, so the first VM always
    	// produces a progress update.
    	int prevPct = startPct;
		for(VirtualMachine vm:vmList){
			customizeVM(specName,vm,retryCustomizeList);
			counter ++;
            prevPct = updateTask(counter, initialCount, 5, 95, endPct, prevPct,createClonesTask);
		}
    }
    

    /**
     * Runs the named spec's customization task on the VM and waits for it; a non-success state or
     * any of the caught faults adds the VM to retryCustomizeList when a list is given.
     */
    private void customizeVM(String specName, VirtualMachine vm, List<VirtualMachine> retryCustomizeList){
        Task t = null;
        String m = null;
        
		try {
			// The spec is fetched from VC again for each VM.
			t = vm.customizeVM_Task(custSpecMgr.getCustomizationSpec(specName).getSpec());
	        m = VcInventory.waitOnTask(t);
	        if(t != null){
	            if (!t.getTaskInfo().getState().equals(TaskInfoState.success)){
	            	if(retryCustomizeList != null){
	            		logger.debug("Adding this VM to second try...");
	            		retryCustomizeList.add(vm);
	            	}
	            }
	    	}else{
	    			logger.debug("Adding this VM to second try...");
	    			retryCustomizeList.add(vm);
	    	}
	        logger.info("Customization of " + vm.getName() + " result : "+ m);
		} catch (CustomizationFault e) {
			logger.warn("Unable to customize " + vm.getName() + " using " + specName + ".",e);
			if(retryCustomizeList != null){
				logger.debug("Adding this VM to second try...");
				retryCustomizeList.add(vm);
			}
		} catch (NotFound e) {
			logger.warn("Unable to customize " + vm.getName() + ": " +  specName + "not found.",e);
			if(retryCustomizeList != null){
				logger.debug("Adding this VM to second try...");
				retryCustomizeList.add(vm);
			}
		} catch (RuntimeFault e) {
			logger.warn("Unable to customize " + vm.getName() + " using "  + specName  + " due to RuntimeFault.",e);
			if(retryCustomizeList != null){
				logger.debug("Adding this VM to second try...");
				retryCustomizeList.add(vm);
			}
		} catch (RemoteException e) {
			logger.warn("Unable to customize " + vm.getName() + " using "  + specName  + " due to RemoteException.",e);
			if(retryCustomizeList != null){
				logger.debug("Adding this VM to second try...");
				retryCustomizeList.add(vm);
			}
		}
    }
    
    /**
     * Bails out without an exception to log.
     */
    private void bailOut(String message){
        bailOut(message,null);
    }
    
    /**
     * Always ends by throwing IllegalStateException. Before that it sets allStop, logs, tries the
     * controller's event log, gathers the worker threads, restores the source and marks every task
     * this object made as error; it is called from the constructors, updateTask and VmCloneSource,
     * among others.
     */
    private void bailOut(String message,Exception e){
    	allStop.setToStop();
    	logger.debug("Entering bailOut.");
    	if(e != null){
    		logger.fatal(message,e);
    	}else{
    		logger.fatal(message);
    	}
    	//Attempt to alert admin.
    	try {
			filer.emsLogger(message, Controller.LoggerLogLevel.error,"Rapid Cloning Utility", "2.0");
		} catch (Exception e1) {
			logger.error("Unable to write to ems log.");
		}
        // With esxHostThreads still null, gatherThreads only sets allStop and logs.
        gatherThreads(esxHostThreads);
        // templateInfo is null if bailOut runs before it is set (for example in a constructor or
        // init), and cleanup of the source is then skipped.
        if(templateInfo != null){
            templateInfo.cleanUp();
        }

        
    	// Each task field may still be null or refer to a finished task; each call is in its own
    	// try so one failure does not skip the rest.
    	try {
    		 createClonesTask.setTaskState(TaskInfoState.error, null, null);
		} catch (Exception e1) {
			logger.fatal("Unable to cleanup main task.");
		}
    	try {
    		zapiCopyTask.setTaskState(TaskInfoState.error, null, null);
		} catch (Exception e1) {
			logger.fatal("Unable to cleanup copy task.");
		}
    	try {
    		killTask.setTaskState(TaskInfoState.error, null, null);
		} catch (Exception e1) {
			logger.fatal("Unable to cleanup kill task.");
		}
    	try {
    		cloneTask.setTaskState(TaskInfoState.error, null, null);
		} catch (Exception e1) {
			logger.fatal("Unable to cleanup clone task.");
		}

		// Thrown last so the cleanup above always runs.
        throw new IllegalStateException();
	}
         
    /**
     * Maps counter/max onto startPct to startPct+range and sends it only when it exceeds prevPct,
     * capped at endPct-1; it returns the uncapped value, which callers pass back as prevPct.
     * Example: counter 3, max 4, range 30, start 10 gives 3/4*30 = 22.5, truncated to 22, plus 10
     * = 32.
     */
    private int updateTask(int counter, int max, int range, int startPct, int endPct, int prevPct,Task task){
    	int taskProgress = new Double((double)counter/max*range).intValue() + startPct;
    	
    	//If they match  we don't need to do anything.
    	//If our progress is larger then the previous update,  let's try to update
    	if(taskProgress>prevPct){
    		// Capping at endPct-1 leaves the stage's final value to the next fixed-percentage
    		// update, so a stage never reports its end early.
    		if(taskProgress<endPct){
        		updateTask(taskProgress,task);
    		//If we are at or passed our ending number let's update to 1 less to (hopefully) show progress without leaving a gap.
    		}else{
    			updateTask(endPct-1,task);
    		}
    	}
        // Returning the uncapped value means a later call with the same counter does not update
        // again.
        return taskProgress;
    }
    
    /**
     * Sets the task's progress unless the task was cancelled in VC, in which case it bails out; a
     * failed progress update only logs a warning.
     */
    private void updateTask(int value,Task task){
    	
    	//Just in case the task have been cancelled by someone in the VC GUI.
    	boolean cancelled = false;
    	// The cancel check is tried twice; if both tries throw, the task counts as not cancelled
    	// and progress is set anyway.
    	try {
			cancelled = task.getTaskInfo().isCancelled();
		} catch (Exception e1) {
    		logger.error("Caught Exception while trying to check if task was cancelled.",e1);
			try {
				cancelled = task.getTaskInfo().isCancelled();
			} catch (Exception e2) {
	    		logger.error("Caught Exception while trying again to check if task was cancelled.",e2);
			}
		}
    	// A cancel always ends in bailOut, even when reading the description for the log fails.
    	if(cancelled){
    		try {
    			logger.fatal(task.getTaskInfo().getDescriptionId() + " was cancelled!");
    		} catch (Exception e) {
    			bailOut("A task has been cancelled.  We will now exit.");
    		}	 
    		bailOut("A task has been cancelled.  We will now exit.");
    	}else{
    		try {
    			task.udpateProgress(value);
    		} catch (Exception e) {
    			logger.warn("Unable to update task progress to " + value + ".");
    		}
    		logger.info("Updated the task progress to " + value + ".");
    	}
    
    }
    
	/**
	 * Queues one TaskRequest for the next VM name with the disk paths in workList, the controller
	 * and disk maps, the source moref, the container and the datastore reference. It returns a new
	 * list holding lastPath, or null when lastPath is null or no names are left.
	 */
	private ArrayList<String> addToCloneQueue(List<String> cloneNames, ArrayList<String>workList, TreeMap<Integer, VirtualSCSIController> cloneControllers, TreeMap<Integer, VmdkFile> cloneVmdks,  String lastPath, ManagedObjectReference dsRef,  Controller filer){
		logger.debug("Entering addToCloneQueue.");
		if (!cloneNames.isEmpty()){
			// Counted before queueing, so the finished-queue loop in createClones expects one
			// result per request made here.
			cloneRequests++;
			workToDo.add(new TaskRequest("CloneVM",cloneNames.remove(0),workList,cloneControllers,cloneVmdks,templateInfo.getMoref(),containerMoref,dsRef,filer));
			//Start a new list of vmdkFile objects to pass to the next task request.
			if(lastPath != null){
				ArrayList<String> newWorkList = new ArrayList<String>();
				newWorkList.add(lastPath);
				return newWorkList;
			}
		}else{
			logger.error("Ran out of new VM names before running out of disks to attach!");
		}
		// The final flush passes a null lastPath and ignores this result.
		return null;
	}
	
    /**
     * Returns a map from the datastore's name to the VMs destroying it would affect, each with
     * power state 0 for powered off and 1 otherwise. It returns null when the datastore or its
     * info is missing or the datastore is not NFS, and throws IllegalStateException when the
     * volume is not on this controller or the controller login failed.
     */
    public Map<String, List<VmInfo>> getDestroyableVMs(String datastoreMoref) throws IllegalStateException{
	
        logger.debug("Entering getDestroyableVMs.");
       
        Datastore ds = (Datastore) VcInventory.getMo(serviceInst, datastoreMoref);
        if(ds == null){
            logger.debug("Oops! Datastore ref is null");
            return null;
        }else{
            DatastoreInfo myDsInfo = ds.getInfo();

            if(myDsInfo == null){
                logger.error("Unable to get datastore info.");
                return null;
            }else{
                ManagedObjectReference dsRef = ds.getMOR();
                String dsName = myDsInfo.getName();
                logger.debug("Got datastore with name "+dsName);
                if (ds.getSummary().getType().equals("NFS")){
                    NasDatastoreInfo dsInfo = (NasDatastoreInfo)myDsInfo;
                    String ipAddress = VcInventory.getDSHostIP(dsInfo);
                    String volumeName = VcInventory.getDSVolumeName(dsInfo);
                    
                	//Block until the filer is ready for connections.
                    if(filerThread != null){
                        try {
                            filerThread.join();
                        } catch (InterruptedException e) {
                            bailOut("Failed to join filer thread.");
                        }
                    }
                    
                    // Authentication is checked only after the join, because the filer thread's
                    // run is what connects to the controller.
                    if(filer.hasAuthenticationFailed()){
                    	throw new IllegalStateException("Cannot authenticate to filer");
                    }	
                    List<VmInfo> vms = new ArrayList<VmInfo>(); 
                    if(ipAddress!= null && volumeName != null ){
                        if (filer.owns(ipAddress,volumeName)){
                            logger.debug("Selected datastore is one of ours: "+dsName);

                            /**
                             * The same volume may be mounted as another datastore in any datacenter,
                             * the VMs on such datastores are added to the list as well.
                             */
                        	if(checkPossibleCrossMount){
                                logger.debug("Enter checkPossibleCrossMount block...");
                                Hashtable[] dcSummaries = null;
								try {
									// Fetches name and datastore of every datacenter in one
									// property-collector call, then checks each NFS datastore in
									// them.
									dcSummaries = PropertyCollectorUtil.retrieveProperties(new InventoryNavigator(serviceInst.getRootFolder()).searchManagedEntities(DATACENTER),DATACENTER,new String[]{"name","datastore"});
	                                Datastore otherDs;
	                                String otherDsName;
	                                String otherHostIP;
	                                String otherVolumeName;
	                                for(int x = 0;x < dcSummaries.length; x++){
	                                	logger.debug("Checking " + dcSummaries[x].get("name") + " for cross mounted datastores.");
	                                	for (ManagedObjectReference testDsRef : (ManagedObjectReference[])dcSummaries[x].get("datastore")){
											otherDs =  (Datastore)VcInventory.getMo(serviceInst, testDsRef.getType() + ":" + testDsRef.get_value());
	                                		// The datastore being asked about is skipped by
	                                		// reference, since it has the same volume name by
	                                		// definition.
	                                		if (otherDs.getSummary().getType().equals("NFS")){
	                                			if  (otherDs.getMOR().equals(dsRef)){
	                                				logger.debug("expected false positive, ignore this.");
	                                			}else{
	                                				NasDatastoreInfo otherDsInfo = (NasDatastoreInfo)otherDs.getInfo();
	                                				otherDsName = otherDs.getInfo().getName();
	                                				otherHostIP = VcInventory.getDSHostIP(otherDsInfo);
	                                				otherVolumeName = VcInventory.getDSVolumeName(otherDsInfo);
	                                					// A match needs the same volume name and, below,
	                                					// that this controller owns the other datastore's
	                                					// address and volume; only then are that datastore's
	                                					// VMs added to the list.
	                                					if (volumeName.equals(otherVolumeName)){
	                                						logger.warn("We found a volume that has the same name as the one we are being asked to destroy.");
	                                						logger.warn("Asked to destroy   info: " + ipAddress+":"+volumeName + " datastore name:" + dsName);
	                                						logger.warn("Matching datastore info: " + otherHostIP+":"+otherVolumeName + " datastore name:" + otherDsName);
	                                						if (filer.owns(otherHostIP,otherVolumeName)){
	                                							logger.error("We found the same volume mounted twice as two different datastores (crossmount).");
	                                							logger.error("We will add " + otherDs.getVms().length + " VM(s) to the list as a precaution");
	                                							for(VirtualMachine vm:otherDs.getVms()){
	                                								// Any state other than poweredOff, including
	                                								// suspended, counts as 1.
	                                								int powerState = 1;
	                                								if(vm.getRuntime().getPowerState() == VirtualMachinePowerState.poweredOff){
	                                									powerState = 0;
	                                								}
	                                								vms.add(new VmInfo(vm.getName(),powerState));
	                                							}
	                                						}
	                                						
	                                					}
	                                			}
	                                		}//End check for cross mount.
                                      }//end foreach
	                                }//End for.
								} catch (InvalidProperty e1) {
	                                logger.error("Invalid Property error using Inventory Navigator to double check bad mounts.",e1);
								} catch (RuntimeFault e1) {
	                                logger.error("Runtime Fault using Inventory Navigator to double check bad mounts.",e1);
								} catch (RemoteException e1) {
	                                logger.error("Remote Exception using Inventory Navigator to double check bad mounts.",e1);
								}
								logger.debug("Leave checkPossibleCrossMount block...");
                            }
                            
                            int powerState;
                            
                            // The selected datastore's own VMs are always listed, after any
                            // cross-mount matches.
                            for(VirtualMachine vm:ds.getVms()){
                            	powerState = 1;
                            	if(vm.getRuntime().getPowerState() == VirtualMachinePowerState.poweredOff){
                            		powerState = 0;
                            	}
                            	vms.add(new VmInfo(vm.getName(),powerState));
                            }
                           logger.debug("Returning " + vms.size() + " vms on " + dsInfo.getName());
                           // The key is the datastore's display name, the same value as dsName.
                           Map<String,List<VmInfo>> returnInfo =  new HashMap<String,List<VmInfo>>();
                           returnInfo.put(dsInfo.getName(),vms);
                           return returnInfo;
                        }else{
                        	throw new IllegalStateException("Datastore not on this controller.");
                        }
                    }else{
                    	throw new IllegalStateException("Datastore not on this controller.");
                    }
                }else{
                    return null;
                }
            }
        }
    }
    
    /**
     * Tears down one controller-owned NFS datastore: answers pending VM questions, powers off and
     * unregisters its VMs, removes the datastore from every mounting host, then offlines or
     * trashes the volume according to preferences. The return value is true whenever no exception
     * escapes the sequence, even when cloned was set; IllegalStateException is thrown when the
     * datastore is not on this controller or the login failed.
     */
    public boolean destroyDatastore(String datastoreMoref){

        logger.debug("Entering destroyDatastore.");

        Datastore ds = (Datastore) VcInventory.getMo(serviceInst, datastoreMoref);
        DatastoreInfo myDsInfo = ds.getInfo();

        NasDatastoreInfo dsInfo = (NasDatastoreInfo)myDsInfo;
        String ipAddress = VcInventory.getDSHostIP(dsInfo);
        String volumeName = VcInventory.getDSVolumeName(dsInfo);
        
        //Set when any step of the destroy fails.
        boolean cloned = false;
        boolean destroySuccess = false;
        // A datastore whose URL gives no server address or volume name is treated as not on this
        // controller.
        if(ipAddress != null && volumeName != null ){
        	
        	//Block until the filer is ready for connections.
            if(filerThread != null){
                try {
                    filerThread.join();
                } catch (InterruptedException e) {
     			   bailOut("Failed to join filer thread.");
                }
            }
            
            if(filer.hasAuthenticationFailed()){
            	throw new IllegalStateException("Cannot authenticate to filer");
            }	

            // Only a datastore whose address and volume this controller owns is touched.
            if(filer.owns(ipAddress,volumeName)){
    	  	  try {
					filer.emsLogger(vcUname + " requsted the datastore named " + ds.getSummary().getName() + " be destroyed (vol " + volumeName + ").", Controller.LoggerLogLevel.info,"Rapid Cloning Utility", "2.0");
				} catch (JzApiException e) {
					logger.error("Unable to log to ems.",e);
				}
    	  	  try {
            	TaskInfo updateTaskInfo = null;
				HostSystem hostSystem = null;
				// The same mount list is used later to unmount from every host.
				DatastoreHostMount[] mounts = ds.getHost();
				for (DatastoreHostMount mount : mounts) {
					hostSystem = (HostSystem) MorUtil.createExactManagedEntity(serviceInst.getServerConnection(), mount.getKey());
					break; //The task is attached to the first mounting host.
				}
    			try {
    				// The task is created as cancelable, so a user cancel makes the next progress
    				// update bail out. If the task cannot be made, killTask stays null and the
    				// progress calls with it only log.
    				updateTaskInfo = taskMgr.createTask(hostSystem, VM_KILL_SUBTASK,vcUname, true);
    			} catch (Exception e2) {
    				logger.warn("Unable to create destroyDatastore task in VC.",e2);
    			}
    			if(updateTaskInfo!= null){
    				killTask = (Task) MorUtil.createExactManagedObject(serviceInst.getServerConnection(),updateTaskInfo.getTask());
    				if(killTask != null){
    					// Set the task to running
    					try {
    						killTask.setTaskState(TaskInfoState.running,null, null);
                		} catch (Exception e) {
                			logger.fatal("Unable to set destroyDatastore task to running.",e);
                		}
    				}else{
    					logger.warn("Unable to create destroyDatastore task.");
    				}
    			}else{
    				logger.warn("Unable to create destroyDatastore task.");
    			}
    			
    			int taskProgress = 0;

                VirtualMachineQuestionInfo vmQuestion;
                logger.debug("Checking for questions in VMs on "+ ds);
                int vmCounter = 0;
                VirtualMachine[] possibleFailedVms = ds.getVms(); 
                // The first pass answers every pending question with choice "1"; a failure to
                // answer sets cloned and the pass continues. Progress runs from 1 to 20.
                for (VirtualMachine vm: possibleFailedVms){
                	String vmName = vm.getName();
                    if(vm.getRuntime().getQuestion() != null){
                        vmQuestion  = vm.getRuntime().getQuestion();
                        logger.info(vmName + " has a pending question : " + vmQuestion.getText());
                        try {
							vm.answerVM(vmQuestion.getId(),"1");
						} catch (Exception e) {
							logger.error("Unable to answer question for " + vmName,e);
							cloned = true;
						}
                        logger.debug("Answered 1 to "+vmName+"'s "+ "pending question : " + vmQuestion.getText());
                    }
                    vmCounter ++;
                    taskProgress = updateTask(vmCounter, possibleFailedVms.length, 20, 1, 20, taskProgress, killTask);
                }


    	  	  try {
    	  		  filer.emsLogger("Removing VMs " + ds.getSummary().getName(), Controller.LoggerLogLevel.info,"Rapid Cloning Utility", "2.0");   
    	  	  } catch (JzApiException e) {
    	  		  logger.error("Unable to log to ems.",e); 
    	  	  }
               
                logger.debug("Removing and destroying "+ds.getSummary().getName());
                // The same VM array is walked again; the list is not re-read from the datastore
                // after the question pass.
                VirtualMachine[] oldClones = possibleFailedVms;
                int oldCloneTotal = oldClones.length;
                int oldCloneCounter = 0;
                for (VirtualMachine vm : oldClones){
                	String vmName = vm.getName();
                	Task vmTask = null;
                	// Only VMs not powered off are stopped; a question still pending at this point
                	// is answered with choice "0" before the power-off.
                	if(vm.getRuntime().getPowerState() != VirtualMachinePowerState.poweredOff){
                        if(vm.getRuntime().getQuestion() != null){
                            vmQuestion  = vm.getRuntime().getQuestion();
                            logger.info(vmName + " has a pending question : " + vmQuestion.getText());
                            try {
    							vm.answerVM(vmQuestion.getId(),"0");
    						} catch (Exception e) {
    							logger.error("Unable to answer question for " + vmName,e);
    							cloned = true;
    						}
                            logger.debug("Answered 0 to "+vmName+"'s "+ "pending question : " + vmQuestion.getText());
                        }
                        logger.info("Submitting powerOffVM for "+ vmName);
                        try{
                        	vmTask = vm.powerOffVM_Task();
                        }catch (Exception e) {
    						logger.error("Unable to shutdown " + vmName,e);
    						cloned = true;
    					}
                        if(vmTask != null){
                        	try{	
    							VcInventory.waitOnTask(vmTask);
	                            TaskInfoState vmTaskState = vmTask.getTaskInfo().getState();
	                            if(vmTaskState.equals(TaskInfoState.success)){
	                            	logger.debug("Shutdown "+ vmName );
	                            }else{
	                            	logger.error("Shutdown of " + vmName + " ended with " + vmTask.getTaskInfo().getState());
	                            }
                        	}catch (Exception e) {
                				logger.error("There was an issue waiting for the task to shutdown " + vmName, e);
                				cloned = true;
                			}
                        	
                        }
                    }
                	logger.info("Submitting Unregister for " + vmName);
                	vmTask = null;
                	// unregisterVM leaves the VM's files on the datastore; destroy_Task, which
                	// also deletes them, is tried only when unregistering throws, and only that
                	// path has a task to wait on.
                	try {
						vm.unregisterVM();
					} catch (Exception e) {
						logger.error("There was an issue trying to Unregister " + vmName,e);
						try {
	                    	vmTask = vm.destroy_Task();
						} catch (Exception e1) {
							logger.error("There was an issue trying to destroy " + vmName,e1);
							cloned = true;
						}
					}
                	if (vmTask != null){
						try {
                            VcInventory.waitOnTask(vmTask);
	                        TaskInfoState vmTaskState = vmTask.getTaskInfo().getState();
	                        if(vmTaskState.equals(TaskInfoState.success)){
	                        	logger.debug("Destroyed "+ vmName );
	                        }else{
	                        	logger.error("Destroy of " + vmName + " ended with " + vmTask.getTaskInfo().getState());
	                        }
						} catch (Exception e) {
							logger.error("There was an issue waiting for destroy of " + vmName,e);
							cloned = true;
						}
                	}
                	
                	oldCloneCounter++;
    	            // VM removal covers progress 20 to 90.
    	            taskProgress = updateTask(oldCloneCounter, oldCloneTotal, 70, 20, 90, taskProgress, killTask);
                }
                
    	  		filer.emsLogger("umounting datastore from ESX hosts.", Controller.LoggerLogLevel.info,"Rapid Cloning Utility", "2.0");   
                
                DatastoreHostMount[] associatedHosts = mounts;
                HostSystem currentHost = null;
                boolean unmountSuccess;
                int unmountAttempt;
                String currentDsName;
                String currentHostName;
                int unmountCounter = 0;
                boolean unmountfailed = false;
                // Each host gets up to three removal attempts with a 10-second pause after each
                // failure; a host that still fails sets unmountfailed, which keeps the volume in
                // place.
                for (DatastoreHostMount ehost: associatedHosts){
                    currentHost = (HostSystem) MorUtil.createExactManagedEntity(serviceInst.getServerConnection(),ehost.getKey());
                    unmountAttempt = 0;
                    unmountSuccess = false;
                    currentDsName = ds.getInfo().getName();
                    currentHostName = currentHost.getName();
                    logger.info(currentHostName+ " is removing " + currentDsName);
                    while ((!(unmountSuccess))&& (unmountAttempt < 3)) {
                        try {
    						currentHost.getHostDatastoreSystem().removeDatastore(ds);
                            unmountSuccess = true;
                        } catch (Exception e) {
                            logger.error("Unable to umount datastore :"+ currentDsName + " from "+ currentHostName,e);
                            try {
            					Thread.sleep(10000);
            				} catch (InterruptedException e1) {
                                logger.debug("Caught InterruptedException.");
            				}
                        	unmountAttempt++;
                        }
                    }
                    // Progress 90 to 100 is spread over the hosts whether or not each removal
                    // worked.
                    if(!unmountSuccess){
                        logger.error("Datastore "+ currentDsName + "was NOT unmounted from " + currentHostName +".");
                        unmountfailed = true;
                        cloned = true;
                    }
                    unmountCounter ++;
        		    taskProgress = updateTask(unmountCounter, associatedHosts.length, 10,90, 100, taskProgress, killTask);
                }
                // The volume is offlined or trashed only when every host released the datastore;
                // trashVolume receives destroyParentIfLastClone from preferences.
                if (!unmountfailed){
                	logger.debug("Datastore was unmounted from all servers.");	
                	filer.emsLogger("offline and destroy volume.", Controller.LoggerLogLevel.info,"Rapid Cloning Utility", "2.0");   
                	try {
	                	if(onlyOffline){
	            			logger.debug("onlyOffline was true, do we will only offline this volume.");
	            			filer.offlineVolume(volumeName);
	            		}else{
            				logger.debug("onlyOffline was FALSE, so we will destroy this volume.");
                			filer.trashVolume(volumeName, destroyParentIfLastClone);
	            		}
                	}catch(Exception e){
                		logger.error("There was an issue removing "+ ds.getInfo().getName() + " from " + filer.getName(),e);
                		cloned = true;
                	}
                }
                // With no task nothing is reported; otherwise cloned decides between error with
                // progress reset to 0 and success.
                if (killTask == null){
            		//no task to update
            	}else if (cloned){
            		try {
        	  		    updateTask(0, killTask);
        				logger.debug("Setting task to error.  Current state is " + killTask.getTaskInfo().getState().toString());
            			killTask.setTaskState(TaskInfoState.error, null, null);
            			filer.emsLogger("Error in destroyDatastore.", Controller.LoggerLogLevel.error,"Rapid Cloning Utility", "2.0");   
        			} catch (Exception e) {
                        logger.error("Unable to update delete task.",e);
        			}           		
            	}else{
         		   try {
    	  		        logger.debug("Setting task to success.  Current progress is " + killTask.getTaskInfo().getProgress());
         				killTask.setTaskState(TaskInfoState.success, "All is well.", null);
            			filer.emsLogger("Finished destroyDatastore.", Controller.LoggerLogLevel.info,"Rapid Cloning Utility", "2.0");   
         			} catch (Exception e) {
                         logger.error("Unable to update delete task.",e);
         			}
            	}
                destroySuccess = true;
    	  	  } catch (Exception e) {
    	  		  // An unexpected exception skips destroySuccess, so the method returns false;
    	  		  // killTask may be null here, and each call on it is guarded by its own try.
    	  		  try {
    	  			  filer.emsLogger("Exception in destroyDatastore.", Controller.LoggerLogLevel.error,"Rapid Cloning Utility", "2.0");
    	  			  logger.debug("Setting task to error.  Current state is " + killTask.getTaskInfo().getState().toString());
    	  		  } catch (Exception e1) {
    	  			  logger.debug("Setting task to error.",e1);
    	  		  }
    	  		  try {
    	  			  killTask.setTaskState(TaskInfoState.error, null, null);
    	  		  } catch (Exception e1) {
    	  			  logger.debug("Unable to set destroy task to error (after error).",e1);
    	  		  }
    	  	  }
            }else{
            	throw new IllegalStateException("Datastore not on this controller.");
            }
        }else{
        	throw new IllegalStateException("Datastore not on this controller.");
        }
        return destroySuccess;
    }

    
    /**
     * For each requested name found in the datacenter at inventory path dcName, powers off and
     * unregisters its VMs and removes the datastore from every mounting host; after all names it
     * trashes each volume. Unlike destroyDatastore, any failure propagates and stops the remaining
     * names, and no VC task is created.
     */
    public void deleteClonesAndDatastoreByDatacenterName(String[] dsNamesToDelete, String dcName) throws Exception{
        
        logger.debug("Entering deleteClonesAndDatastoreByDatacenterName.");
        
        //Block until the filer is ready for connections.
        if(filerThread != null){
            filerThread.join();
        }
        
        ArrayList<String> dsNamesToDeallocate = new ArrayList<String>();
        // findByInventoryPath takes the inventory path of the datacenter.
        Datacenter myDc = (Datacenter) serviceInst.getSearchIndex().findByInventoryPath(dcName);
        ArrayList<String> datastoreNames = new ArrayList<String>();
        for(Datastore ds:myDc.getDatastores()){
            datastoreNames.add(ds.getInfo().getName());
        }

        for(String newName:dsNamesToDelete){
            logger.debug("Looking for "+newName);
            if(datastoreNames.contains(newName)){
                for(Datastore ds:myDc.getDatastores()){
                    logger.debug("Looking for "+newName+" " + ds.getInfo().getName());
                    if(newName.equals(ds.getInfo().getName())){
                        NasDatastoreInfo dsInfo = (NasDatastoreInfo)ds.getInfo();
                        String ipAddress = VcInventory.getDSHostIP(dsInfo);
                        String volumeName = VcInventory.getDSVolumeName(dsInfo);
                        // Ownership is checked per datastore, so an earlier name may already have
                        // been processed when a later one throws here.
                        if(ipAddress == null || volumeName == null || !filer.owns(ipAddress,volumeName)){
                            throw new IllegalStateException("Datastore not on this controller.");
                        }
                        logger.debug("Removing and destroying "+newName);
                        // A VM not powered off is stopped and waited on before it is unregistered;
                        // its files stay on the volume.
                        VirtualMachine[] oldClones = ds.getVms();
                        for (VirtualMachine vm : oldClones){

                            if(vm.getRuntime().getPowerState() != VirtualMachinePowerState.poweredOff){
                                VcInventory.waitOnTask(vm.powerOffVM_Task());
                            }
                            vm.unregisterVM();
                        }
                        // Remove esx mappings
                        DatastoreHostMount[] associatedHosts = ds.getHost();
                        HostSystem newHost;
                        for (DatastoreHostMount ehost: associatedHosts){
                            newHost = (HostSystem) MorUtil.createExactManagedEntity(serviceInst.getServerConnection(),ehost.getKey());
                            logger.info(newHost.getName()+ " is removing " + ds.getInfo().getName());
                            newHost.getHostDatastoreSystem().removeDatastore(ds);
                            // The name list is rebuilt after each host removal, so the contains
                            // check for later names sees the datacenter's current datastores.
                            datastoreNames.clear();
                            for(Datastore loopDs:myDc.getDatastores()){
                                datastoreNames.add(loopDs.getInfo().getName());
                            }
                        }
                        // The volume is trashed only after every requested datastore was
                        // processed; break stops the search once the matching datastore is
                        // handled.
                        dsNamesToDeallocate.add(volumeName);
                        break;
                    }
                }
            }
        }
        for(String path:dsNamesToDeallocate){
        	// Each entry is the volume behind a removed datastore.
        	filer.trashVolume(path);
        }
        logger.debug("Leaving deleteClonesAndDatastoreByDatacenterName.");
    }
    
    /**
     * Resolves the container moref and returns the MOR values of qualifying hosts under it in
     * inventory walk order; the first host qualified sets vNets and datacenter.
     */
    private List<String> getHostsByMor(String xferMor) throws InvalidProperty, RuntimeFault, RemoteException {
        
    	logger.debug("Entering getHostsByMor.");
        List<String> thisList = new ArrayList<String>();
        ManagedEntity sourceVm;
        sourceVm = VcInventory.getMe(serviceInst, xferMor);
        getHosts(sourceVm,thisList);
        return thisList;
    }
    
    /**
     * Recurses through folders and through a datacenter's host folder only. Clusters and compute
     * resources contribute their hosts, a host qualifies on its own, and a resource pool is
     * resolved through its parent; any other type, such as a VM, adds nothing.
     */
    private void getHosts(ManagedEntity vmParent, List<String> moRefList) throws InvalidProperty, RuntimeFault, RemoteException {
        logger.debug("Entering getHosts.");
        if(vmParent.getMOR().getType().equals("Folder")){
            for( ManagedEntity me : ((Folder) vmParent).getChildEntity()){
                getHosts(me, moRefList);   
            }
        }else if (vmParent.getMOR().getType().equals(DATACENTER)){
            for( ManagedEntity me : ((Datacenter) vmParent).getHostFolder().getChildEntity()){
                getHosts(me, moRefList);
            }
        }else if (vmParent.getMOR().getType().equals(CLUSTER)){
            for( HostSystem newHost: ((ClusterComputeResource) vmParent).getHosts()){
                addQualifiedHost(newHost,moRefList);
            }
        }else if (vmParent.getMOR().getType().equals(COMPUTE)){
            for( HostSystem newHost: ((ComputeResource) vmParent).getHosts()){
                addQualifiedHost(newHost,moRefList);
            }
        }else if (vmParent.getMOR().getType().equals(HOST)){
            addQualifiedHost((HostSystem)vmParent,moRefList);
        }else if (vmParent.getMOR().getType().equals(RESOURCE_POOL)){
            // A nested pool's parent is another pool, so the walk climbs until it reaches the
            // owning compute resource or cluster.
            getHosts(((ResourcePool) vmParent).getParent(),moRefList);
        }
    }
    
    /**
     * Adds a healthy host with VMkernel NICs to moRefList. On the way it sets datacenter from the
     * first healthy host and records each NIC's network and IP; an unhealthy host or one without
     * NICs only logs.
     */
    private void addQualifiedHost(HostSystem newHost,List<String> moRefList){
        logger.debug("Entering addQualifiedHost: "+newHost.getName());
        HashSet<String> workingList = new HashSet<String>(); 
        if (VcInventory.hostHealthy(newHost)){
            
            //Remember the datacenter of the first healthy host.
        	if(datacenter == null){
        		// Parents are walked upward until a Datacenter is found; later hosts do not change
        		// the value.
        		ManagedEntity testDc = newHost.getParent();
        		while (testDc != null) {
        			if(testDc.getMOR().getType().equals(DATACENTER)){
        				datacenter = (Datacenter)testDc;
        				break;
        			}
        			testDc = testDc.getParent();
                }
        	}
        	
            // A host whose NIC array is null is not qualified, but it may already have set
            // datacenter above.
            HostVirtualNic[] nicArray = newHost.getConfig().getNetwork().getVnic();
            if (nicArray != null){
                for(HostVirtualNic nic :nicArray){
                    String ipAddress = nic.getSpec().getIp().getIpAddress();
                    String netMask = nic.getSpec().getIp().getSubnetMask();
                    String [] ipSplit = ipAddress.split("\\.");
                    String [] netSplit = netMask.split("\\.");
                    String [] truthTableNet = new String[4];
                    for(int x = 0;x<4;x++){
                        truthTableNet[x] = Integer.valueOf(Integer.parseInt(ipSplit[x]) & Integer.parseInt(netSplit[x])).toString();
                    }
                    
                    //The first qualified host fills vNets, later hosts are compared against it.
                    if(moRefList.size() == 0){
                        // moRefList grows only after the NIC loop, so all NICs of the first host
                        // go into vNets and later hosts' networks go to workingList.
                        vNets.add(truthTableNet[0]+"."+truthTableNet[1]+"."+truthTableNet[2]+"."+truthTableNet[3]);
                    }else{
                        workingList.add(truthTableNet[0]+"."+truthTableNet[1]+"."+truthTableNet[2]+"."+truthTableNet[3]);
                    }
                    vmKernelNics.add(nic.getSpec().getIp().getIpAddress());
                }
                
                //Drop networks this host has no interface on.
                ArrayList<String> disQualifyNets = new ArrayList<String>(); 
                if(!workingList.isEmpty()){
                    for (String net: vNets){
                        if (!workingList.contains(net)){
                            logger.warn(newHost.getName()+" did not have an interface on "+net+" which caused this network to be disqualified for mounting.");
                            disQualifyNets.add(net);
                        }
                    }
                    for(String badNet: disQualifyNets){
                        vNets.remove(badNet);
                    }
                }
    
                // The value stored is the bare MOR value, which also becomes the worker thread's
                // name.
                moRefList.add(newHost.getMOR().get_value());
                logger.info(newHost.getName() + " qualified for use. Thread name will be " + newHost.getMOR().get_value());
            }else{
                logger.warn(newHost.getName() + " was disqualified for use (no VMkernel ip addresses/Vnics)");
            }
        }else{
        	logger.warn(newHost.getName() + " was disqualified for use (was in MaintenanceMode, poweredOFF, or diconnected)");
        }
    }
    
    /**
     * Posts REF_STORAGE to every worker's queue, interrupts the workers and waits until they
     * report idle.
     */
    private void refreshEsxStorage(ThreadGroup threadGroup){
        logger.debug("Entering refreshEsxStorage.");
        for(int count =0; count < esxCommands.size();count++){
            esxCommands.get(count).add("REF_STORAGE,,");
        }
        interruptThreads(threadGroup);
        waitForThreads(threadGroup);
    }
    
    /**
     * Posts SET_MAX_VOL to every queue and interrupts the workers without waiting for them.
     */
    private void setMaxVolEsx(ThreadGroup threadGroup) {
        logger.debug("Entering setMaxVolEsx.");
        for(int count =0; count < esxCommands.size();count++){
            esxCommands.get(count).add("SET_MAX_VOL,,");
        }
        
        interruptThreads(threadGroup);
		
	}
    private void mountNfsVol(ThreadGroup threadGroup, String ipAddress, String volume){
        logger.debug("Entering mountNfsVol: Mount of " + volume + " on " + ipAddress + " requested.");
        for(int count =0; count < esxCommands.size();count++){
            esxCommands.get(count).add("NFS_MOUNT,"+ipAddress+","+volume);
        }
        interruptThreads(threadGroup);
        waitForThreads(threadGroup);
    }
    
    /**
     * Posts "NFS_UMOUNT,,vol1" style commands with an empty address field and returns without
     * waiting.
     */
    private void umountNfsVol(ThreadGroup threadGroup, String volume){
        logger.debug("Entering umountNfsVol: Umount of " + volume + " requested.");
        for(int count =0; count < esxCommands.size();count++){
            esxCommands.get(count).add("NFS_UMOUNT,,"+volume);
        }
        interruptThreads(threadGroup);
    }
      
    /**
     * Interrupts each live worker after commands are posted; the cast requires the group to hold
     * only EsxHostTaskManager threads.
     */
    private void interruptThreads(ThreadGroup threadGroup){
        logger.debug("Entering interruptThreads.");
        Thread[] hostArray = new Thread[threadGroup.activeCount()];
        EsxHostTaskManager currentHostTM;
        // enumerate runs again on each pass and returns how many threads it copied, which bounds
        // the loop.
        for(int count =0; count < threadGroup.enumerate(hostArray);count++){
            currentHostTM = (EsxHostTaskManager)hostArray[count];
            if(currentHostTM.isAlive()){
                currentHostTM.interrupt();
            }
        }
    }
    
    /**
     * Polls each thread with a 100 ms sleep until no live worker reports a status other than 1, or
     * until any live worker reports 0, which ends the wait at once; interrupts during the sleep
     * are ignored.
     */
    private void waitForThreads(ThreadGroup threadGroup){
        logger.debug("Entering waitForThreads.");
        boolean someThreadsActive = true;
        Thread[] hostArray = new Thread[threadGroup.activeCount()];
        boolean fDone = false;
        EsxHostTaskManager currentHostTM;
        while ((someThreadsActive) && (!fDone)){
            someThreadsActive = false;

            for(int count =0; count < threadGroup.enumerate(hostArray);count++){
                currentHostTM = (EsxHostTaskManager)hostArray[count];
                if (currentHostTM.isAlive()){
                    // Dead threads are not counted, so a worker that exited does not hold up the
                    // wait.
                    if (currentHostTM.getStatus()!= 1){
                        someThreadsActive = true;
                    }
                    if (currentHostTM.getStatus() == 0){
                        fDone = true;
                    }
                }
                Thread.yield();
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    logger.debug("Interrupt caught and ignored.");
                }
            }
        }
    }
    
    /**
     * Copies one disk given its descriptor paths: the -flat data file is copied by ndmpcopy or sis
     * clone, then the destination descriptor is written from the source with a new UUID and the
     * short name taken from cpDest.
     */
    private void zapiCpVmdk(String cpSource,String cpDest,ZapiCopy cpType) throws JzApiException{
        logger.debug("Entering zapiCpVmdk: "+cpSource+" "+cpDest + " using: " + cpType + ".");   

        //Update the VMDK file,  if this fails, bail
        //Match the path minus .vmdk to the first / encountered when starting from the end of the line. 
        Pattern shortNamePat = Pattern.compile("/.*/(.*)\\.vmdk$");
        Matcher shortNameMatch = shortNamePat.matcher(cpDest);
        String cloneShortName = null;
        if(shortNameMatch.find()){
            cloneShortName = shortNameMatch.group(1);
            logger.info("Updating vmdk desc with "+cloneShortName+".");
        }else{
            bailOut("zapiCpVmdk failed to find shortname in. "+cpSource + " "+cpDest+".");
        }

        Pattern extPattern = Pattern.compile("\\.vmdk$");
        Matcher rxMatcher = extPattern.matcher(cpSource);
        // "/vol/v1/repo/0000hd0000.vmdk" becomes "/vol/v1/repo/0000hd0000-flat.vmdk"; only the
        // data files are copied by the controller.
        String cpSourceFile = rxMatcher.replaceAll("-flat.vmdk");
        rxMatcher = extPattern.matcher(cpDest);
        String cpDestFile = rxMatcher.replaceAll("-flat.vmdk");
        // After an NDMP copy the hint returns to CLONE, so ndmpcopy is used for single rounds.
        if(cpType.equals(ZapiCopy.NDMP)){
            //use ndmp, set for clone next time.
            filer.ndmpCopy(cpSourceFile, cpDestFile);
            nextCpHint = ZapiCopy.CLONE;
        }else{    
            // A result of 1 or less leaves nextCpHint unchanged.
            if(filer.sisClone(cpSourceFile, cpDestFile) > 1){
                //A result above 1 switches the next copy to NDMP.
                nextCpHint = ZapiCopy.NDMP;    
            }
        }
        VmdkFile.fixVmdkDesc(cpSource,cpDest,VmdkFile.getNewVmdkUuid(),cloneShortName,filer);
    }
    
    /**
     * Sets allStop, interrupts the group, waits 5 seconds and interrupts again; if threads remain
     * it repeats once more, so it returns after 5 or 10 seconds whether or not every thread ended.
     * With a null group it only sets allStop.
     */
    private void gatherThreads(ThreadGroup myThreads){
                    

        logger.debug("Entering gatherThreads");
        allStop.setToStop();
        if (myThreads != null){
		
        myThreads.interrupt(); //Try once just in case one is running.
        try {
            Thread.sleep(5000);
        } catch (InterruptedException e) {
            logger.debug("gatherThreads caught an Interrupted Exception");
            
        }
        myThreads.interrupt();    
        Integer t = myThreads.activeCount();
        if(t.intValue()>0){
            logger.warn("Found "+ t.intValue() + " threads still active.");
            myThreads.interrupt();
            try {
                Thread.sleep(5000);
            } catch (InterruptedException e) {
                logger.debug("gatherThreads caught an Interrupted Exception");
            }
            myThreads.interrupt();
        } 
        logger.debug("Leave gatherThreads with " + myThreads.activeCount()+ " active threads.");
        }else{
        	logger.warn("No threads to gather...");
        }
    }
    
    /**
     * Stores the controller option name in column 0 and "on" or "off" in column 1; any other
     * value, for example "yes", becomes "on" with an error log.
     */
    private void setOnOffPref(Preferences systemPrefs, String[][] option, String key, String zapiValue, String defaultValue, int row){
        String key2 = systemPrefs.get(key, defaultValue);
        option[row][0] =zapiValue;
        if(key2.equals("on") || key2.equals("off")){
            option[row][1] = key2;
            logger.info(key+"="+key2);
        }else{
            option[row][1] ="on";
            logger.error(key2 + " is not vaild for " + key);
        }
        
    }
    //Holds the source VM or template and the changes made to it while cloning.
    class VmCloneSource {
        /**
         * Set only after the device removal succeeds; tells cleanUp to add the devices back and
         * restore the annotation.
         */
        private boolean reconfigTemplateOnError = false;
        /**
         * The source's form when this object was built, before createClones turns it into a
         * template.
         */
        private boolean wasTemplate= false;
        private VirtualMachine template = null;
        private String templateMoref = null;
        private String templateAnnotation;
        /**
         * The same spec objects passed to preCloneConfig; cleanUp flips their operation to add.
         */
        private VirtualDeviceConfigSpec[] deviceChange;
        /**
         * Host and pool are what markAsVirtualMachine needs to turn the template back into a VM.
         */
        private HostSystem hostSystem;
        private  ResourcePool pool = null;
	    private  Logger logger = Logger.getLogger(VmCloneSource.class);	
        
        /**
         * Parses a "type:value" moref, loads the VM, bails out unless it is powered off, and finds
         * a host and resource pool for later template-to-VM conversions.
         */
        VmCloneSource(String mor){
            logger.debug("Entering VmCloneSource");
            Pattern cloneMorPattern = Pattern.compile(MORREF);
            
            Matcher cloneMorMatcher = cloneMorPattern.matcher(mor);
            // The groups below are read after find(); a moref string without a colon makes group()
            // throw IllegalStateException.
            cloneMorMatcher.find();
            String morValue = cloneMorMatcher.group(2);
            String morType = cloneMorMatcher.group(1);
            templateMoref  = mor;
            template = (VirtualMachine) VcInventory.getMe(serviceInst, mor);
            if(template.getRuntime().getPowerState().equals(VirtualMachinePowerState.poweredOff)){
             logger.info(morType+" mor"+morValue+" is named "+template.getName()+" and is "+template.getRuntime().getPowerState());
            }else{
                bailOut(morType+" mor"+morValue+" was not powered off.");
            }

            hostSystem = (HostSystem) MorUtil.createExactManagedEntity(serviceInst.getServerConnection(),template.getSummary().getRuntime().getHost());
            
            // A template can have no resource pool; when the call fails or returns null, the root
            // pool of the host's cluster or compute resource is used instead.
            try {
                pool = (ResourcePool) template.getResourcePool();
            } catch (Exception e) {
                logger.warn("Failed to get ResourcePool for "+ template.getName(),e);
            }
            if(pool == null){
                if(hostSystem.getParent().getMOR().getType().equals(CLUSTER)){
                        ClusterComputeResource  cluster = (ClusterComputeResource)MorUtil.createExactManagedEntity(serviceInst.getServerConnection(),hostSystem.getParent().getMOR());
                        pool = cluster.getResourcePool();
                }else{
                        ComputeResource  resource = (ComputeResource)MorUtil.createExactManagedEntity(serviceInst.getServerConnection(),hostSystem.getParent().getMOR());
                        pool = resource.getResourcePool();
                }
            }
                        
            // Recorded before createClones converts the source, so cleanUp knows the original
            // form.
            if(isTemplate()){
                wasTemplate = true;
            }
 
        }
        
        VirtualMachine getVmObject(){
            return template;
        }
        

        
        String getMoref(){
            return templateMoref;
        }
        
        /**
         * Removes the given devices from the source: converts a template to a VM, saves the
         * annotation, reconfigures, retries once after 1 second on the transient faults, and
         * converts back to a template. The other faults, and a failed retry, bail out.
         */
        void preCloneConfig(VirtualDeviceConfigSpec[] deviceChange){    
			logger.debug("Entering preCloneConfig");
            this.deviceChange = deviceChange;
    		VirtualMachineConfigSpec newTemplate = new VirtualMachineConfigSpec();
            //The reconfigure is done on the VM form.
            if (template.getConfig().isTemplate()){
                // The reconfigure runs on the VM form, and createClones has already made the
                // source a template, so this conversion normally runs.
                makeVM();
            }
            
            // Saved so cleanUp can put it back in the same reconfigure that re-adds the devices.
            this.templateAnnotation = template.getConfig().getAnnotation();

            // Apply the removal specs for the SCSI controllers and hard disks.
			newTemplate.setDeviceChange(deviceChange);
            Task task = null;
			boolean retry = false;
			// The reconfigure is waited on before its state is read; only success sets
			// reconfigTemplateOnError.
			try {
				task = template.reconfigVM_Task(newTemplate);
				VcInventory.waitOnTask(task);
                if (task.getTaskInfo().getState().equals(TaskInfoState.success)){
                	reconfigTemplateOnError = true;
                	logger.debug("ReconfigOnError has been set to true.");
                }else{
                    bailOut("Unable to temporarly modify "+ template.getName() +". Task status was: "+task.getTaskInfo().getState() + " " + task.getTaskInfo().toString());
                }
			} catch (InvalidName e) {
				bailOut("Unable to temporarily modify "+ template.getName() +" due to InvalidName.",e);
			} catch (VmConfigFault e) {
				bailOut("Unable to temporarily modify "+ template.getName() +" due to VmConfigFault.",e);
			} catch (DuplicateName e) {
				bailOut("Unable to temporarily modify "+ template.getName() +" due to DuplicateName.",e);
			} catch (TaskInProgress e) {
				// TaskInProgress, InvalidState, ConcurrentAccess, InsufficientResourcesFault,
				// RuntimeFault and RemoteException only log and lead to one retry below.
				logger.error("Unable to temporarily modify "+ template.getName() +" due to TaskInProgress.",e);
				retry = true;
			} catch (FileFault e) {
				bailOut("Unable to temporarily modify "+ template.getName() +" due to FileFault.",e);
			} catch (InvalidState e) {
				logger.error("Unable to temporarily modify "+ template.getName() +" due to InvalidState.",e);
				retry = true;
			} catch (ConcurrentAccess e) {
				logger.error("Unable to temporarily modify "+ template.getName() +" due to ConcurrentAccess.",e);
				retry = true;
			} catch (InvalidDatastore e) {
				bailOut("Unable to temporarily modify "+ template.getName() +" due to InvalidDatastore.",e);
			} catch (InsufficientResourcesFault e) {
				logger.error("Unable to temporarily modify "+ template.getName() +" due to InsufficientResourcesFault.",e);
				retry = true;
			} catch (RuntimeFault e) {
				logger.error("Unable to temporarily modify "+ template.getName() +" due to RuntimeFault.",e);
				retry = true;
			} catch (RemoteException e) {
				logger.error("Unable to temporarily modify "+ template.getName() +" due to RemoteException.",e);
				retry = true;
			}


			// The retry waits on its task, and on success sets reconfigTemplateOnError so cleanUp
			// restores devices.
			if(retry){
				// A null state from a failed read does not match success, so it also ends in
				// bailOut.
				TaskInfoState retryState = null;
				try {
					Thread.sleep(1000);
					task = template.reconfigVM_Task(newTemplate);
					VcInventory.waitOnTask(task);
					retryState = task.getTaskInfo().getState();
				} catch (Exception e) {
					bailOut("Unable to temporarly modify "+ template.getName() + " after second try.",e);
				}
				if(TaskInfoState.success.equals(retryState)){
					reconfigTemplateOnError = true;
				}else{
					bailOut("Unable to temporarly modify "+ template.getName() + " after second try. Task status was: " + retryState);
				}
			}
            // The source stays a template while the clone requests run.
            makeTemplate();
        }
        
        /**
         * Tries the conversion twice, 1 second apart; a second failure bails out.
         */
        private void makeTemplate(){
            logger.debug("Entering makeTemplate");
			try {
				template.markAsTemplate();
			} catch (Exception e) {
    			logger.error("Unable to convert "+ template.getName()+" to template. ",e);
    			try {
					Thread.sleep(1000);
	    			template.markAsTemplate();
				} catch (Exception e1) {
					bailOut("Unable to convert "+ template.getName()+" to template.",e1);
				}
			}
    	}
        
        /**
         * Reads the current form from VC on each call, not a cached value.
         */
        boolean isTemplate(){
            return template.getConfig().isTemplate();
        }
        
        /**
         * Uses the pool and host found in the constructor, tries twice 1 second apart, and bails
         * out on the second failure.
         */
        private void makeVM(){
            logger.debug("Entering makeVM");
			try {
				template.markAsVirtualMachine(pool, hostSystem);
			} catch (Exception e) {
    			logger.error("Unable to convert "+ template.getName()+" to VM. ",e);
    			try {
					Thread.sleep(1000);
					template.markAsVirtualMachine(pool, hostSystem);
				} catch (Exception e1) {
					bailOut("Unable to convert "+ template.getName()+" to VM. ",e);
				}
			}
    	}
        
        /**
         * The device list is read live from the VM's configuration.
         */
        VirtualDevice [] getDevice(){
            return template.getConfig().getHardware().getDevice();
        }
        
        /**
         * Restores the source after cloning or during bailOut. With devices removed, it converts
         * to a VM, turns the saved remove specs into add specs, reconfigures with the saved
         * annotation and returns the source to its original form; if only the template conversion
         * happened, it converts back to a VM.
         */
        void cleanUp(){
            //Puts the removed devices and the annotation back on the template.
        	logger.debug("Entering cleanUp");
        	
            //ReconfigTemplate, AddDevice if reconfigOnError
        	if(reconfigTemplateOnError){
        		//Set this to false since we are cleaning up.
        		reconfigTemplateOnError = false;
        		
        		// bailOut calls cleanUp, and makeVM or makeTemplate can call bailOut, so the flag
        		// cleared above keeps a nested call from redoing the device add.
        		if(isTemplate()){
                    makeVM();
        		}
        		
        		//Build a spec to add the disk to the template,  taken from the same array we passed to the setDevice for removal.
        		VirtualDeviceConfigSpec [] deviceAdd = deviceChange;
        		// Flips the operation on the same objects used for removal, so each device is
        		// added back as it was read from the source.
        		for(VirtualDeviceConfigSpec newSpec : deviceAdd){
        			newSpec.setOperation(VirtualDeviceConfigSpecOperation.add);
                }
        		
        		VirtualMachineConfigSpec newTemplate = new VirtualMachineConfigSpec();
        		newTemplate.setAnnotation(templateAnnotation);
        		newTemplate.setDeviceChange(deviceChange);
			
        		try {
        			// The reconfigure task is submitted but not waited on, and a failure only
        			// logs.
        			template.reconfigVM_Task(newTemplate);
        		} catch (Exception e) {
        			logger.warn("Reconfigure of "+template.getName()+" failed.",e);
        		}
        	
        		// Returns the source to the form recorded in wasTemplate, converting only when the
        		// current form differs.
        		if(wasTemplate){
        			if(isTemplate()){
        				logger.debug("This was a template and is a template, so we don't change it.");
        			}else{
        				makeTemplate();
        			}
        		}else{
        			if(isTemplate()){
        				makeVM();
        			}else{
        				logger.debug("This was NOT a template and is NOT a template, so we don't it.");
        			}		
        		}
        		logger.info("Finished template cleanup.");
        	}else if(!wasTemplate && isTemplate()){
        		// Only converted to a template so far; put it back in VM form.
        		try {
        			// A failure here only logs, because this path can run inside bailOut.
        			template.markAsVirtualMachine(pool, hostSystem);
        		} catch (Exception e) {
        			logger.warn("Unable to convert "+ template.getName()+" to VM.",e);
        		}
        	}else{
        		logger.info("No cleanup was required." );
        	}
        }
    }
}
