package com.soltevo.kamino.server.jzapi;

import com.vmware.vim25.mo.Datastore;

import java.io.IOException;
import java.net.ConnectException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import netapp.manage.NaAPIFailedException;
import netapp.manage.NaAuthenticationException;
import netapp.manage.NaElement;
import netapp.manage.NaProtocolException;
import netapp.manage.NaServer;

import org.apache.log4j.Logger;

/**
 * A storage controller accessed through an NaServer session.
 *
 */
public class Controller implements Runnable {
	private Logger logger = Logger.getLogger(Controller.class);	
	
	/**
	 * Runnable Target Options
	 */
	static final short NO_ACTION = 0;
	static final short INIT      = 1;
	
	private short action = NO_ACTION;
	private NaServer filer;
	private String hostname;
	private String uname;
	private String passwd;
	private boolean ssl;
	private String name;
	private String version;
	private String id;
	private String model;
	private HashMap<String,String>  ipV4;
	private HashMap<String,Volume>  volumes;
	private HashMap<String,Aggregate>  aggrs;
	private ArrayList<String> license;
	private HashMap<String, Integer> mdv;    // store max dense volume sizes
	private HashMap<String, Integer> mdsv;   // store max dense shared volume sizes
	private String ndmpSourcePath;
	private String ndmpDestDirNameTemp;

        private boolean authenticationFailed;
	
	/**
	 * Create an instance of JzApi Controller using an initialized NaServer.
	 * @param filer NaServer Object
	 * @param deferInit if true this will return very quickly but will not have loaded data
	 * @throws JzApiException
	 */
	public Controller(NaServer filer, boolean deferInit) throws JzApiException {
		this.filer = filer;
		if (deferInit){
	            this.action = INIT;
		}
		else{
		    init();
		}
	}
	
	/**  Create an instance of JzApi Controller, defaulting to the admin user
	 *  (root user) if none is provided.
	 * @param hostname as FQDN
	 * @param user admin user on the filer (root if null)
	 * @param password password for the admin user specified
	 * @param useSSL true or false
	 * @param deferInit if true this will return very quickly but will not have loaded data
	 */
	public Controller(String hostname, String user, String password, boolean useSSL, boolean deferInit)
	throws JzApiException {

		logger.debug("Enter Controller : " + hostname + " " + user);

		this.filer    = null;
		this.hostname = hostname;
		// When user is null the admin account defaults to "root", and a null password becomes an
		// empty string.
		this.uname    = (user != null ? user : "root");
		this.passwd   = (password != null ? password : "");
		this.ssl      = useSSL;
		
		if (deferInit){
            this.action = INIT;
        }
        else{
            init();
        }
	}

	@Override
	public void run() throws RuntimeException {
		
		// With deferred construction the constructor only records INIT and the data is loaded when
		// this runs, typically on another thread. Until then getters return null and methods that
		// touch volumes, ipV4 or the max tables throw NullPointerException.
		switch(this.action){
		case INIT:
		    // The action is cleared before init runs, so a second run() does nothing even if the
		    // first failed.
		    this.action = NO_ACTION;
		    try{
		        init();
		    }
	            catch (Exception e){
	                // Only a failure whose cause is an authentication or connection error sets
	                // authenticationFailed; other failures are rethrown without it. The flag is
	                // never cleared.
	                if( e.getCause() instanceof NaAuthenticationException || 
	                    e.getCause() instanceof ConnectException ){
	                    authenticationFailed = true;
	                }
	                // run() cannot throw checked exceptions, so the JzApiException is unwrapped
	                // and its cause rethrown inside a RuntimeException.
	                throw new RuntimeException(e.getMessage(), e.getCause());
	            }
		    break;
		case NO_ACTION:
		default:
		    break;
		}
	}
	
    /**
     * Gets the NaServer of this Controller.
     * @return NaServer
     */
	public NaServer getNaServer(){
        return filer;
    }
    /**
     * Gets the name of this Controller.
     * @return name
     */
    public String getName(){
		return this.name;
	}
    /**
     * Gets the filer model
     * @return String model
     */
    public String getModel(){
    		return this.model;
    }
    /**
     * Gets the maximum dense shared volume size for this Controller.
     * 
     * @return integer max dense share volume size (m)
     */
    public int getMaxDenseSharedVolGB() {
    		logger.debug("Enter getMaxDenseSharedVolGB");
    		// Both size lookups key on the model from system-get-info; an unknown or null model
    		// gets the fallback value.
    		if (mdsv.containsKey(this.model)) {
    			return mdsv.get(this.model);
		} else {
			// at least return something
			return 17408;
		}
    }
    /**
     * Gets the maximum dense volume size for this Controller.
     * 
     * @return integer max dense volume size (m)
     */
    public int getMaxDenseVolGB() {
    		logger.debug("Enter getMaxDenseVolGB");
    		if (mdv.containsKey(this.model)) {
    			return mdv.get(this.model);
		} else {
			// at least return something
			return 1024;
		}
    }
    /**
     * Gets the id of this Controller.
     * @return id
     */
    public String getID(){
		return this.id;
	}
    /**
     * Gets the version of this Controller.
     * @return version
     */
    public String getVersion(){
		return this.version;
	}
    /**
     * Gets the licenses on this Controller.
     * @return licenses
     */
    public ArrayList<String> getLicense(){
    		return this.license;
    }
	/**
	 *  has authentication failed on this controller?
	 *
	 *  @return boolean
	 */
        public boolean hasAuthenticationFailed(){
                return this.authenticationFailed;
        }
	
	/**  createSnapshot Create a snapshot.  Given a volume and a prefix this will create a
	 *  a snapshot of the volume with the given prefix and then append a running serial
	 *  number to the snapshot until it finds a serial number that is not already in use
	 *  and will be used as the snapshot extension.  
	 *  @param volume The volume to be snapped
	 *  @param prefix  The prefix to apply to the snapshot name
	 *  
	 *  @return The name of the snapshot that was created
	 */
	public String createSnapshot(String volume, String prefix)
	throws JzApiException {
		logger.debug("Enter createSnapshot: " +volume  +"," +prefix);
		
		ArrayList<String> snapshots = new ArrayList<String>();
		
		NaElement snapList = null;
		NaElement snapCreate = null;
		
		int          extension     = 0;
		String       snapshotName  = prefix + "." + extension;
		
		/** only create a snapshot if the volume is listed as controlled by this
		 *  Controller.
		 */
		if (volumes.containsKey(volume)) {
			snapCreate = new NaElement("snapshot-list-info");
			snapCreate.addNewChild("volume", volume);
			snapCreate.addNewChild("terse", "true");
			try{
				snapList = this.filer.invokeElem(snapCreate);
				List<?> snaps = snapList.getChildByName("snapshots").getChildren();
				for(Object obj:snaps){
					NaElement elem = (NaElement)obj;
					snapshots.add(elem.getChildContent("name"));
				}
			}
			catch(Exception e){
				logger.fatal("List Snapshot " +volume +" failed.");
				throw (new JzApiException(e));
			}
			  
			// Serial numbers start at 0 and increase until a free name is found. For example, with
			// prefix "bk" and existing "bk.0" and "bk.1", the result is "bk.2". Gaps are not
			// reused below the first free number, only the lowest free number is taken.
			while (true){
				if (snapshots.contains(snapshotName)){
					extension++;
					snapshotName = prefix + "." + extension;
				}
				else{
					break;
				}
			}
			  /** When we have determined that the snapshot does not already exist
			   *  we will take the new snapshot.
			   */
			snapCreate = new NaElement("snapshot-create");
			snapCreate.addNewChild("volume", volume);
			snapCreate.addNewChild("snapshot", snapshotName);
			try{
				this.filer.invokeElem(snapCreate);
			}
			catch(Exception e){
				logger.fatal("Created Snapshot " +snapshotName +" failed.");
				throw (new JzApiException(e));
			}
			logger.info("Created Snapshot " +snapshotName +".");
			return snapshotName;
		}
		return null;
	}
	
	/**  Identify Ownership relations between controller and Interconnect storage
	 *
	 *  @param  ip     The ipv4 address of a controllers data lif 
	 *  @param  volume The volume the IP serves.
	 *
	 *  @return boolean
	 */
	public boolean owns(String ip, String volume) {
		logger.debug("Enter owns: " +ip +"," +volume); 
		
		if (ipV4.containsKey(ip) && volumes.containsKey(volume)) return true;
		
		return false;
	}
	/**  Test to determine if a Controller has volume to Storage Relationship.
	 *
	 *  @param  volume The volume the IP serves.
	 *
	 *  @return boolean
	 */
	public boolean owns(String volume) {
		logger.debug("Enter owns: " +volume);
		
		if (volumes.containsKey(volume)) return true;
		
		return false;
	}
	/**  getNetwork Get the data network for a given ip
	 *
	 *  @param  ip A String representation of an ipv4 address
	 *
	 *  @return String representation of an ipv4 network byte representation
	 */
	public String getNetwork(String ip) {
		logger.debug("Enter getNetwork: " +ip);
		
		return ipV4.get(ip);
	}
	
	/** get a list of the network interfaces configured on this controller
	 * @return HashMap<String,String> keyed by the ip address
	 */
	public HashMap<String, String> getNetworkInterfaces() {
		logger.debug("Enter getNetworkInterfaces");
		return ipV4;
	}
	
	
	/**  has a network interface on the data network named in the method parameter?
	 *  @param  address String representation of an ipv4 network byte representation
	 *  @return boolean
	 */
    public boolean hasInterfaceOnNetwork(String address) {
        logger.debug("Enter hasInterfaceOnNetwork: " +address);
        
        if( ipV4.containsValue(address) ){
            return true;
        }
        
        return false;
    }
	
	/**  setVolOptions Apply a volume option to a volume.
	 *  @param volume  Volume to apply the option to.
	 *  @param options 2D Array of String, [i][0] Option, [i][1] Value.
	 */
	public void setVolOptions(String volume, String [][] options) 
	throws JzApiException {
		logger.debug("Enter setVolOptions: " +volume);
		
		// Options are applied one at a time in array order; a failure stops the loop and the
		// options already applied stay set.
		for(String[] option : options) {
			NaElement modOptions = new NaElement("volume-set-option");
			modOptions.addNewChild("volume", volume);
			modOptions.addNewChild("option-name", option[0]);
			modOptions.addNewChild("option-value", option[1]);
			try{
				this.filer.invokeElem(modOptions);
			}
			catch(Exception e){
				logger.fatal("Failed to set volume options.");
				throw(new JzApiException(e));
			}
			logger.info("Applied option " +option[0] +" " +option[1] +" to " +volume +".");
		}
	}
	/**  getVolume Get a Volume object if the volume name is in the Controllers name
	 *  space.
	 *
	 *  @param volume Volume name
	 *
	 *  @return Volume The volume object or null.
	 */
	public Volume getVolume(String volume)
	throws JzApiException {
		logger.debug("Enter getVolume: " +volume);
		if (volumes.containsKey(volume)) return volumes.get(volume);
		return null;
	}
	
    /**
     * 
     * @return a HashMap of the Volumes or null if none exist.
     * @throws JzApiException
     */
	public HashMap<String, Volume> getVolumes()
	throws JzApiException  {
		logger.debug("Enter getVolumes");
		
		// An empty map comes back as null rather than an empty map, so callers must check for
		// null.
		if (volumes.isEmpty()) return null;
		
		return (volumes);
	}
	/**  getAggrList Get the list of aggregates controlled by this Controller
	 *
	 *  @return a HashMap of the Aggregates or null if none exist.
	 */
	public HashMap<String, Aggregate> getAggregateList()
	throws JzApiException  {
		logger.debug("Enter getAggregateList");
		
		if (aggrs.isEmpty()) return null;
		
		return (aggrs);
	}
	
	/** emsLogger sends a message to the Controller for logging to the EMS
	 * 
	 * @param description
	 * @param level
	 * @param source
	 * @param appVersion
	 * @throws JzApiException
	 */
	public void emsLogger(String description, LoggerLogLevel level, String source, String appVersion)
	throws JzApiException {		
		emsLogger(description, level, source, appVersion, false);
	}

	/** emsLogger sends a message to the Controller for logging to the EMS
	 * 
	 * @param description
	 * @param level uses LoggerLogLevel enum
	 * @param source
	 * @param appVersion
	 * @param autoSupport whether the message is logged as an auto support message
	 * @throws JzApiException
	 */
	public void emsLogger(String description, LoggerLogLevel level, String source, String appVersion, Boolean autoSupport)
	throws JzApiException {
		logger.debug("Enter emsLogger: " +description +" level: " +level.toString());

		String computerName = "unknown";
		try {
			computerName = java.net.InetAddress.getLocalHost().getHostName();
		} catch (Exception e) {
			logger.error("Unable to get local host's hostname.");
		}
		
		NaElement request = new NaElement("ems-autosupport-log");
		// autoSupport is unboxed with toString(), so null is not accepted; the four-argument form
		// passes false.
		request.addNewChild("auto-support", autoSupport.toString());
		request.addNewChild("category", " ");
		request.addNewChild("computer-name", computerName);
		request.addNewChild("event-description", description);
		request.addNewChild("app-version", appVersion);
		request.addNewChild("event-id", "0");
		request.addNewChild("event-source", source);
		// The EMS log level sent is the numeric code from LoggerLogLevel, e.g. error sends "3".
		request.addNewChild("log-level", String.valueOf(level.zapiEmsLevel()));
		
		logByLevel("logging to EMS: " +description, level);		

		try {
			this.filer.invokeElem(request);
		} catch(Exception e){
			logger.fatal("Unable to add message to EMS on controller. " + description);
			throw (new JzApiException(e));
		}
	}

	/**
	 * A null level is logged at debug, and the switch covers every enum constant.
	 */
	private void logByLevel(String message, LoggerLogLevel level) {
		if (level == null) {
			level = LoggerLogLevel.debug;  // set the default
		}
		switch (level) {
		case info:
			logger.info(message);
			break;
		case debug:
			logger.debug(message);
			break;
		case error:
			logger.error(message);
			break;
		case fatal:
			logger.fatal(message);
		}
	}
	
	
	/**  getFile Get File and file information
	 *
	 *  @param path Fully Qualified path name for a file
	 *
	 *  @return File The file object.
	 */
	public File getFile(String path)
	throws JzApiException {
		logger.debug("Enter getFile: " +path);
		NaElement    fileElem  = null;
		NaElement    elem      = null;
		File         file      = null;
		
		elem = new NaElement("file-get-file-info");
		elem.addNewChild("path", path);
		
		try {
			fileElem = this.filer.invokeElem(elem);
			file = new File(path, fileElem.getChildByName("file-info"));
			logger.debug("getFile " +"request " +path +" : " +fileElem.getAttr("status") +".");
		}
		catch(Exception e){
			logger.fatal("Failed to get file " +path +".");
			throw(new JzApiException(e));
		}
		return file;
	}
	
	
	/**  exportVolume Create an export object to a host or network for read/write and root.
	 *
	 *  @param volume The base name of the volume to export
	 *  @param clientlist  A set of host names or ip addresses that will be allowed to
	 *                     access the volume.
	 */
	public void exportVolume(String volume, HashSet<String> clientlist) 
	throws JzApiException {
		logger.debug("Enter exportVolume: " +volume);
		
	    NaElement invoke = null;
	    NaElement listRule = null;
	    NaElement listExports = null;
	    NaElement setRule = new NaElement("nfs-exportfs-append-rules-2 ");
	    NaElement rulesList = new NaElement("rules");
	    boolean addRule = true;
		
		listRule = new NaElement("nfs-exportfs-list-rules-2");

		try {
			listExports = this.filer.invokeElem(listRule);
			// Only when listing succeeds and at least one rule exists is the volume's path
			// searched. A match switches to modifying that rule; otherwise a new rule is appended.
			if (listExports.getAttr("status").equals("passed")) {
	    			if (listExports.getChildByName("rules").getChildContent("exports-rule-info-2") != null) {
	    				for (Object obj : listExports.getChildByName("rules").getChildren()) {
	    					NaElement elem = (NaElement)obj;
	    					// The match is on the exact path "/vol/" plus the volume name.
	    					if (elem.getChildContent("pathname").equals("/vol/"+volume)) {
	    						addRule = false;
	    						break;
	    					}
	    				}
	    				if (!addRule) {
	    					setRule = new NaElement("nfs-exportfs-modify-rule-2");
	    					rulesList = new NaElement("rule");
	    				}
	    			}
			}
		}
		catch(Exception e){
			logger.fatal("Failed to list exports " +volume +".");
			throw(new JzApiException(e));
		}
		
		setRule.addChildElem(rulesList);
		setRule.addNewChild("persistent", "true");

		NaElement ruleInfo = new NaElement("exports-rule-info-2");
		rulesList.addChildElem(ruleInfo);
		ruleInfo.addNewChild("pathname","/vol/"+volume);
		NaElement secRules = new NaElement("security-rules");
		ruleInfo.addChildElem(secRules);
		NaElement secRuleInfo = new NaElement("security-rule-info");
		secRules.addChildElem(secRuleInfo);
		NaElement rw = new NaElement("read-write");
		secRuleInfo.addChildElem(rw);
		NaElement root = new NaElement("root");
		secRuleInfo.addChildElem(root);
		
		// Each client is given both root and read-write access; an empty set sends a rule with no
		// hosts.
		for (String clientname : clientlist) {
			// add root
			NaElement host = new NaElement("exports-hostname-info");
			root.addChildElem(host);
			host.addNewChild("name", clientname);
			logger.debug("adding root access to " + volume + " for " + clientname);
			
			// add rw
			host = new NaElement("exports-hostname-info");
			rw.addChildElem(host);
			host.addNewChild("name", clientname);
			logger.debug("adding rw access to " + volume + " for " + clientname);
		}
		
		// The rule is sent with nosuid and the sys security flavour.
		secRuleInfo.addNewChild("nosuid", "true");
		secRuleInfo.addNewChild("sec-flavor", "sys");	
		
		try{
			invoke = this.filer.invokeElem(setRule);
			logger.info("Export " +volume +":" +invoke.getAttr("status") +".");			
		}
		catch(Exception e){
			logger.fatal("Failed to export " +volume +".");
			throw(new JzApiException(e));
		}
		
		// need to reload the exports to give the changes effect
		invoke = new NaElement("nfs-exportfs-load-exports");
		try{
			invoke = this.filer.invokeElem(invoke);
			logger.debug("Reload exports :" +invoke.getAttr("status") +".");
			return;
		}
		catch(Exception e){
			logger.fatal("Failed to export " +volume +".");
			throw(new JzApiException(e));
		}	
	}
	
	/**  setVolSnapReserve Set the percentage of volume space reserved for snapshots.
	 *
	 *  @param volume  The volume to set the percentage of
	 *  @param percentage The percentage of reserve to allocate for snapshots
	 */
	public void setVolSnapReserve(String volume, Integer percentage)
	throws JzApiException {
		logger.debug("setVolSnapReserve: " +volume +" " +percentage.toString());
		
		NaElement invoke = new NaElement("snapshot-set-reserve");
		
		invoke.addNewChild("volume", volume);
		invoke.addNewChild("percentage", percentage.toString());
		
		try{
			NaElement ret = this.filer.invokeElem(invoke);
			logger.info("Set SnapReserve to " +percentage.toString() +"% for " +volume +":" +ret.getAttr("status") +".");
		  }
		catch(Exception e){
			logger.fatal("Failed to set volume snap reserve for " +volume +".");
			throw(new JzApiException(e));
		}
	}
	
	/**  setVolSis Enables or Disable Deduplication on a volume.
	 *  @param volume The volume to SIS enable or disable.
	 *  @param enable True or False.
	 *  @param scan Whether or not to immediately scan the volume
	 *  
	 */
	public void setVolSis(String volume, boolean enable, boolean scan) 
	throws JzApiException {
		NaElement sis = null;
		
		logger.debug("setVolSis: " + volume);
		if (enable) {
			sis = new NaElement("sis-enable");
			sis.addNewChild("path", "/vol/" + volume);
		    	  
			try{
				this.filer.invokeElem(sis);
				// A scan is started only after enabling succeeds, and a failure in either call
				// reports the volume as not enabled.
				if(scan) {
					sis = new NaElement("sis-start");
					sis.addNewChild("path", "/vol/" + volume);
					sis.addNewChild("scan", "true");
					this.filer.invokeElem(sis);
				}
			}
			catch(Exception e){
				logger.fatal("Failed to sis enable volume " + volume +".");
				throw(new JzApiException(e));
			}
			logger.info(volume +" has been sis enabled.");
		} else { 
			// stop if started
			sis = new NaElement("sis-stop");
			sis.addNewChild("path", "/vol/" + volume);
			// A failure to stop is ignored on purpose, since no scan may be running, and disabling
			// is tried regardless.
			try{
				this.filer.invokeElem(sis);
			}
			catch(Exception e){
				// fine we'll just try to disable instead
			}

			// disable deduplication
			sis = new NaElement("sis-disable");
			sis.addNewChild("path", "/vol/" + volume);
			try{
				this.filer.invokeElem(sis);
			}
			catch(Exception e){
				logger.fatal("Failed to disable sis on volume " + volume +".");
				throw(new JzApiException(e));
			}
			logger.info(volume +" has been sis disabled.");
		}
	}
	
	
	/**  Create a new flexible volume
	 *
	 *  @param base       Volume Name
	 *  @param aggregate  Aggregate to place the object in
	 *  @param size       Size in MB
	 *  @param spaceReserve  The setting for the space reserve parameter (none, file vol)
	 *
	 *  @return The name of the created volume
	 */
	public String createFlexVolume(String base, String aggregate, String size, Datastore[] datastores, String spaceReserve)
	throws JzApiException {
		logger.debug("createFlexVolume: " +base +" " +aggregate +" " +size +" " +spaceReserve);
		NaElement          invocation = null;
		String             name       = null;
		int                suffix     = 0;
		ArrayList<String> dsNamesAry = new ArrayList<String>();
		  
		  
		/* Qualify the name with an incremented suffix if the name already exists
		 */
		name=base;

		// Each datastore's getInfo() is called, so datastores must not be null; an empty array
		// only checks against existing volumes.
		for(int i = 0; i < datastores.length; i++) {
			dsNamesAry.add(datastores[i].getInfo().getName());
		}

		// New names avoid both volumes on this controller and existing datastore names. For
		// example, base "vol" with "vol" and "vol01" taken gives "vol02"; from the 100th suffix
		// onward the number simply grows beyond two digits.
		while (volumes.containsKey(name) || dsNamesAry.contains(name)){
		    suffix++;
		    name = String.format("%s%02d", base, suffix);
		}
		
		invocation = new NaElement("volume-create");
		invocation.addNewChild("containing-aggr-name", aggregate);
		invocation.addNewChild("volume", name);
		invocation.addNewChild("size", size +"m");
		invocation.addNewChild("space-reserve", spaceReserve);
		try{
			NaElement elem = this.filer.invokeElem(invocation);
			logger.info("Create " +base +":" +elem.getAttr("status") +".");
		}
		catch(Exception e){
			logger.fatal("Failed to create volume " +base +".");
			throw(new JzApiException(e));
		}
		// This entry is discarded straight away because the map is replaced and reloaded from the
		// controller below.
		volumes.put(name, null);
		
		//force reload of volumes
		volumes   = new HashMap<String, Volume>();
		this.loadVolumes();
		
		return(name);
	}
	
	
	/**  createVolumeClone Clone a volume.
	 *  @param original   The qualified name of the source volume.
	 *  @param snapshot   The name of snapshot to use on the original
	 *  @param reserve    The clone is created with the setting of
	 *                    the reserve parameter (none,file,volume)
	 *  @param datastores   The names of existing datastores.
	 *
	 *  @return A list of Strings that contain the unqualified name
	 *          of the created clones.
	 */
	public ArrayList<String> createVolumeClone(String original, 
			  String snapshot,
			  String reserve,
			  int cloneCount,
			  Datastore[] datastores)
	throws JzApiException {
		return createVolumeClone(original, snapshot, reserve, cloneCount, datastores, null);
	}
	
	
	/**  createVolumeClone Clone a volume.
	 *  @param original   The qualified name of the source volume.
	 *  @param snapshot   The name of snapshot to use on the original
	 *  @param reserve    the volume is created with the setting of
	 *                    the reserve parameter (none,file,volume)
	 *  @param datastores   The names of existing datastores.
	 *  @param cloneNames   The names to use on the clones.
	 *
	 *  @return A list of Strings that contain the unqualified name
	 *          of the created clones.
	 */
	public ArrayList<String> createVolumeClone(String original, 
									String snapshot, 
									String reserve, 
									int qty, 
									Datastore[] datastores, 
									List<String> cloneNames)
	throws JzApiException {
		logger.debug("createVolumeClone: " +original +" " +snapshot +" " +reserve);
		
		NaElement          invocation = null;
		String             name       = null;
		int                suffix     = 0;
		ArrayList<String> list       = new ArrayList<String>();
		ArrayList<String> dsNamesAry = new ArrayList<String>();
		  
		/* Qualify the name with an incremented suffix if the name already exists
		  */
		
		for(int i = 0; i < datastores.length; i++) {
			dsNamesAry.add(datastores[i].getInfo().getName());
		}		
		
		// An unknown original gives null, and no clone is created.
		if (volumes.containsKey(original)){
			String base=original;
		    
			for (int i = 0 ; i < qty; i++) {
				if(cloneNames != null) {
					// With cloneNames given, each supplied name is still changed to base_NNN form
					// if it collides; cloneNames must hold at least qty entries or get(i) throws.
					name = cloneNames.get(i);
				}
				else {
					// suffix is shared across all qty iterations and never reset, so generated
					// names keep increasing, e.g. "db_000", "db_001", matching CLONE_NAME_FORMAT
					// ("%s_%03d").
					name = String.format(CLONE_NAME_FORMAT, base, suffix);
				}
				// Clones created earlier in this loop were added to volumes at the end of each
				// iteration, so a later iteration cannot reuse a name just created.
				while (volumes.containsKey(name) || dsNamesAry.contains(name)){
					suffix++;
					name = String.format(CLONE_NAME_FORMAT, base, suffix);
				}
				invocation = new NaElement("volume-clone-create");
				invocation.addNewChild("parent-snapshot", snapshot);
				invocation.addNewChild("parent-volume", original);
				invocation.addNewChild("space-reserve", reserve);
				invocation.addNewChild("volume", name);
				try{
					this.filer.invokeElem(invocation);
				}
				catch(Exception e){
					logger.fatal("Failed to create clone of volume " +original +".");
					throw(new JzApiException(e));
				}
				volumes.put(name, null);
				list.add(name);
			}
	
			//force reload of volumes
			volumes   = new HashMap<String, Volume>();
			this.loadVolumes();
			
			return(list);
		}
		return(null);
	}
	
	/**  trashVolume Take a volume offline and destroy it.
	 *
	 *  @param name Volume Name
	 */
	public void trashVolume(String name)
	throws JzApiException {
		trashVolume(name, false);
	}
	
	/**  trashVolume Take a volume offline and destroy it.
	 *
	 *  @param name Volume Name
	 */
	public void trashVolume(String name, boolean destroyParentIfNoClones)
	throws JzApiException {
		logger.debug("trashVolume: " +name);

		Volume v = null;
		
		if (volumes.containsKey(name)){
			v = volumes.get(name);
		    // The volume is taken offline before destruction; offlineVolume also reloads the map,
		    // so v is read before that call and still describes the volume as it was.
		    offlineVolume(name);
		    NaElement Invocation = null;
		    try{
		    		logger.info("Destroy " +name +".");
		    		Invocation = new NaElement("volume-destroy");
                            Invocation.addNewChild("name", name);
		    		NaElement invoke = this.filer.invokeElem(Invocation);
		    		logger.debug(name +" has been destroyed.");
		    }
		    catch(Exception e){
		    		logger.fatal("Failed to destroy  " +name +".", e);
		    		throw(new JzApiException(e));
		    }
		    
		    // The parent is removed only when this volume was its single clone child, measured
		    // from the map as loaded after offlining. The recursive call uses the one-argument
		    // form, so removal does not continue past the direct parent.
		    if (destroyParentIfNoClones && v.getParentVolumeName() != null && volumes.get(v.getParentVolumeName()).getCloneChildren().size() == 1) { 
				trashVolume(v.getParentVolumeName());
		    }
		    
		    // Reloading makes later lookups see that the destroyed volume (and possibly its
		    // parent) are gone.
		    loadVolumes();
		}
	}
	
	/**  Take a volume offline
	 * 
	 *  @param name Volume Name
	 */
	public void offlineVolume(String name)
	throws JzApiException {
		logger.debug("offlineVolume: " +name);

		// A name not in the cached map is ignored silently rather than reported.
		if (volumes.containsKey(name)){
		    NaElement Invocation = null;
		    try{
	    			logger.info("Offline " +name +".");
	    			Invocation = new NaElement("volume-offline");
	    			Invocation.addNewChild("name", name);
	    			NaElement invoke = this.filer.invokeElem(Invocation);
	    			logger.debug(name +"is now offline.");
		    }
		    catch(Exception e){
		    		logger.fatal("Failed to offline " +name +".", e);
		    		throw(new JzApiException(e));
		    }
		    
		    loadVolumes();
		}
	}
	
	 public void setQtreeSecurity(String path, String sstyle) throws JzApiException {
		logger.debug("setQtreeSecurity: " + path +" " + sstyle);
		NaElement invocation = null;
		NaElement response   = null;
	    
		/** 7-mode specific so use system-cli
		 */
		invocation = new NaElement("system-cli");
		invocation.addNewChild("priv", "admin");
		NaElement args = new NaElement("args");
		args.addNewChild("arg", "qtree");
		args.addNewChild("arg", "security");
		args.addNewChild("arg", path);
		args.addNewChild("arg", sstyle);
		invocation.addChildElem(args);
	    
		try {
			response = this.filer.invokeElem(invocation);
			int ret = response.getChildIntValue("cli-result-value", 0);
			String out = response.getChildContent("cli-output");
			
			// On a non-1 result the JzApiException thrown here is caught by the handler below and
			// wrapped again, so callers receive a wrapped exception in both cases.
			if (ret == 1) return;
			logger.fatal("Qtree (volume) security set to "+sstyle+" on " + path +" failed. - " +out);
			throw(new JzApiException("Qtree (volume) security set to "+sstyle+" on " + path +" failed. - " +out));
		} catch(Exception e) {
			logger.fatal("Qtree (volume) security set to "+sstyle+" on " + path +" failed.");
		    throw(new JzApiException(e));
		}
	}
	
	
	/**  move - Use the CLI to move a file
	 *
	 *  @param source The fully qualified source path
	 *  @param destination The fully qualified destination path
	 */
	public void moveFile(String source, String destination)
	throws JzApiException {
		logger.debug("moveFile: " + source +" " + destination);
		NaElement invocation = null;
		NaElement response   = null;
	    
		/** 7-mode specific so use system-cli
		 */
		invocation = new NaElement("system-cli");
		invocation.addNewChild("priv", "admin");
		NaElement args = new NaElement("args");
		args.addNewChild("arg", "mv");
		args.addNewChild("arg", source);
		args.addNewChild("arg", destination);
		invocation.addChildElem(args);
	    
		try {
			response = this.filer.invokeElem(invocation);
			int ret = response.getChildIntValue("cli-result-value", 0);
			String out = response.getChildContent("cli-output");
			
			if (ret == 1) return;
			logger.fatal("Move of " + source +" to " +destination +" failed. - " +out);
			throw(new JzApiException("Move of " + source +" to " +destination +" failed. - " +out));
		} catch(Exception e) {
			logger.fatal("Move of " + source +" to " +destination +" failed.");
		    throw(new JzApiException(e));
		}	
	}
	
	
	/**  mkdir Create a simple directory
	 *
	 *  @param path Fully Qualified path name for the directory
	 */
	public void mkdir(String path)
	throws JzApiException {
		logger.debug("mkdir: " +path);
		
		NaElement    fileElem  = null;
		NaElement    elem      = null;
		
		elem = new NaElement("file-create-directory");
		elem.addNewChild("path", path);
		elem.addNewChild("perm", "0755");
		
		try {
			fileElem = this.filer.invokeElem(elem);
			logger.info("Make Directory " +path +":" +fileElem.getAttr("status") +".");
		}
		catch(Exception e){
			logger.fatal("Make Directory " +path +"failed.");
			throw(new JzApiException(e));
		}
	}
	
	/**  rmdir remove a simple directory
	 *
	 *  @param path Fully Qualified path name for the directory
	 */
	public void rmdir(String path)
	throws JzApiException {
		logger.debug("rmdir: " +path);
		
		NaElement    fileElem  = null;
		NaElement    elem      = null;
		
		elem = new NaElement("file-delete-directory");
		elem.addNewChild("path", path);
		
		try {
			fileElem = this.filer.invokeElem(elem);
		}
		catch(Exception e){
			logger.fatal("Remove Directory " +path +"failed.");
			throw(new JzApiException(e));
		}
		logger.info("Remove Directory " +path +":" +fileElem.getAttr("status") +".");
	}

	
	/** Initialize the Controller.
	 * @throws JzApiException
	 */
	private void init() throws JzApiException {

		logger.debug("Enter init.");
	    /**
	     *  Only create the server if it doesn't exist.  This 
	     *  allows the possibility of running unilaterally against
	     *  a NaController that was passed in without access to
	     *  root credentials.
	     */
		if (this.filer == null){  // -- filer not provided by caller
			// configure filer session & connect
			try {
				this.filer = new NaServer(this.hostname);
		    } catch(UnknownHostException e){
		        logger.fatal("Can not connect to host " +this.hostname +".");
		        throw(new JzApiException(e));
		    }
			// Transport type 2 with port 443 is used for SSL, and type 1 with port 80 for plain
			// HTTP. No connection is made here; the first invokeElem below is the first call to
			// reach the host.
			this.filer.setStyle(1);
			if(this.ssl) {
				this.filer.setTransportType(2);
				this.filer.setPort(443);	        	   
			}
			else {
				this.filer.setTransportType(1);
				this.filer.setPort(80);
			}
			this.filer.setAdminUser(this.uname, this.passwd);
	           
			logger.info("Connected to " +this.hostname +".");
		}

		// Get System information
		NaElement inst = new NaElement("system-get-info");
		try{
			NaElement ret = this.filer.invokeElem(inst);
			List<?> invokeList = ret.getChildren();
			for(Object obj:invokeList) {
				NaElement elem     = (NaElement)obj;
				// Every child of the system-get-info reply overwrites name, id and model, so with
				// several children the last one wins.
				this.name      = elem.getChildContent("system-name");
				this.id        = elem.getChildContent("system-id");
				this.model     = elem.getChildContent("system-model");
			}
		}
		catch(Exception e){
			logger.fatal("Failed to get system info. :" +e.getMessage());
			throw(new JzApiException(e));
		}

		// Get version
		inst = new NaElement("system-get-version");
		try{
			NaElement ret = this.filer.invokeElem(inst);
			// Only the first version-like token after "Release" is kept, as either three digits or
			// two separated by dots, e.g. "Release 7.3.1P2" gives "7.3.1". The three-part
			// alternative comes first so that "7.3.1" is not cut down to "7.3".
			Pattern p = Pattern.compile("Release ((\\d\\.\\d\\.\\d)|(\\d\\.\\d))");
			Matcher m;
			try {
				m = p.matcher(ret.getChildContent("version"));
				// If find() fails, group(1) throws IllegalStateException, which is caught to
				// record "unknown" rather than failing init.
				m.find();
				this.version = m.group(1);
			} catch (IllegalStateException e) {
				this.version = "unknown";
			}
		}
		catch(Exception e){
			logger.fatal("Failed to get system version. :" +e.getMessage());
			throw(new JzApiException(e));
		}
		
		// setMaxVals must run before getMaxDenseVolGB or getMaxDenseSharedVolGB is used, or those
		// methods dereference a null map. It only fills static tables, so its place after the
		// version query does not depend on the model read above.
		setMaxVals();

		// Get license
		this.license = new ArrayList<String>();
		inst = new NaElement("license-list-info");
		try{
			NaElement elem = this.filer.invokeElem(inst);
			String lic;
			boolean isLic;

			// get a list of the licenses enabled on the filer
			for(Object obj:elem.getChildByName("licenses").getChildren()) {
				NaElement licinfo = (NaElement)obj;
				lic = licinfo.getChildContent("service");
				isLic = Boolean.parseBoolean(licinfo.getChildContent("is-licensed"));

				if (lic != null && isLic) {
					license.add(lic);
				}
			}
			
		}
		catch(Exception e){
			String msg = "Failed to get system license. :" +e.getMessage();
			logger.fatal(msg);
			throw(new JzApiException(e));
		}

		try{
		    
			// get a list of the network interfaces configured on the filer
			this.ipV4 = new HashMap<String, String>();
			
			NaElement invoke = new NaElement("system-cli");
			invoke.addNewChild("priv", "admin");
			NaElement args = new NaElement("args");
			args.addNewChild("arg", "ifconfig");
			args.addNewChild("arg", "-a");
			invoke.addChildElem(args);
		    	  
			NaElement elem = this.filer.invokeElem(invoke);
			
			int ret = elem.getChildIntValue("cli-result-value", 0);
			String out = elem.getChildContent("cli-output");
			
			// For system-cli calls a cli-result-value of 1 is treated as success throughout this
			// class; any other value, including the default 0 when the child is missing, is a
			// failure.
			if (ret != 1) {
				logger.fatal("Get ip hash failed. " +out +".");
				throw(new JzApiException("Get ip hash failed. " +out +"."));
			}

			int ip[] = new int[4];
			int nm[] = new int[4];
			Integer term[] = new Integer[4];
			
			// Each match yields the address (groups 1-4), the netmask as four hex byte pairs
			// (groups 5-8) and the broadcast address (group 9). Only interfaces printed with all
			// three on one "inet ... netmask 0x... broadcast ..." run are recorded; an interface
			// whose line lacks a broadcast field is skipped.
			Pattern p = Pattern.compile("inet\\s([0-9]+)\\.([0-9]+)\\.([0-9]+)\\.([0-9]+)\\snetmask\\s0x(\\S{2})(\\S{2})(\\S{2})(\\S{2})\\sbroadcast\\s(\\d\\d?\\d?\\.\\d\\d?\\d?\\.\\d\\d?\\d?\\.\\d\\d?\\d?)", Pattern.MULTILINE);
			Matcher m = p.matcher(out);
			while (m.find()) {
				if (m.groupCount() != 9) continue;
				// The loopback address is never stored, so owns, getNetwork and
				// hasInterfaceOnNetwork only see external interfaces.
				if (m.group(1).equals("127") && m.group(2).equals("0") && m.group(3).equals("0") && m.group(4).equals("1")) continue;
				
				for (int i=0; i < 4; i++) {
					ip[i] = Integer.parseInt(m.group(i+1));
					nm[i] = Integer.decode("0x"+m.group(i+5));
					term[i] = ip[i] & nm[i];
				}
				// The map is keyed by the dotted host address and holds the dotted network
				// address; hasInterfaceOnNetwork searches the values, owns and getNetwork search
				// the keys.
				ipV4.put(m.group(1) +"." +m.group(2) +"." +m.group(3) +"." +m.group(4), term[0].toString() +"." +term[1].toString() +"." +term[2].toString() +"." +term[3].toString());
			}

			// Find aggregates
			this.aggrs = new HashMap<String, Aggregate>();
			loadAggrs();
			// Find volumes
			this.volumes   = new HashMap<String, Volume>();
			loadVolumes();

		} catch (NaAuthenticationException e) {
            	    String msg = "Failed to get network info. :" + e.getMessage();
            	    logger.fatal(msg);
		    throw (new JzApiException(e));
		} catch (NaAPIFailedException e) {
	            String msg = "Failed to get network info. :" + e.getMessage();
		    logger.fatal(msg);
		    throw (new JzApiException(e));
		} catch (NaProtocolException e) {
	            String msg = "Failed to get network info. :" + e.getMessage();
		    logger.fatal(msg);
		    throw (new JzApiException(e));
		} catch (IOException e) {
	            String msg = "Failed to get network info. :" + e.getMessage();
		    logger.fatal(msg);
		    throw (new JzApiException(e));
		}
		logger.debug("Leave init: " + "- name: " +this.name +", version: " +this.version +" id: " +this.id +", model:" +this.model +".");
		return;
	}
	
	/** ndmpcopy is a surrogate for the 7-mode cli command of the same name.
	 *  The source file is copied with ndmpcopy into a scratch directory next
	 *  to the destination, then moved to the destination, and the scratch
	 *  directory is removed afterwards.
	 *  
	 *  Care should be taken to avoid removing either volume while this operation
	 *  is in process.
	 *  
	 *  @param ndmpSourcePath The full file path of the source file
	 *  @param destination    The full path name to the destination file
	 */

	public void ndmpCopy(String ndmpSourcePath, String destination)
	throws JzApiException {
		// The source path is held in a field so that the copy task below can read it; concurrent
		// calls on the same Controller overwrite each other's paths.
		this.ndmpSourcePath = ndmpSourcePath;
		logger.debug("ndmpcopy: " + this.ndmpSourcePath +" " +destination +" starting.");
		
		// The greedy first group splits at the last slash: "/vol/a/b/f.vmdk" gives directory
		// "/vol/a/b" and file "f.vmdk". A path with no leading directory part makes group() throw
		// IllegalStateException, which escapes without being wrapped.
		Pattern p = Pattern.compile("^(/.*)/(.*)$");
		Matcher m = p.matcher(this.ndmpSourcePath);
		m.find();
		String ndmpSF = m.group(2);  // get the file name
		
		m = p.matcher(destination);
		m.find();
		String destinationPath = m.group(1); // get the directory
		// The scratch directory sits beside the destination with a fixed name, so two copies into
		// the same directory at once share it.
		ndmpDestDirNameTemp = destinationPath + "/" + ".tmpNdmpDir";
		String destinationFile = m.group(2); // get the filename
		
		NaElement invocation = new NaElement("system-cli");
		invocation.addNewChild("priv", "admin");
		NaElement args = new NaElement("args");
		args.addNewChild("arg", "ndmpd");
		args.addNewChild("arg", "on");
		invocation.addChildElem(args);

		try {
		    NaElement ret      = this.filer.invokeElem(invocation);
		    int       value    = ret.getChildIntValue("cli-result-value", 0);
		    String    out      = ret.getChildContent("cli-output");

		    if (value != 1) {
		        logger.fatal("Unable to enable ndmp. Copy of " + ndmpSourcePath +" to " +destination +" not possible. - " +out);
		        throw(new JzApiException("Copy of " + ndmpSourcePath +" to " +destination +" failed. - " +out));
		    }
	      } catch (NaAuthenticationException e) {
              logger.fatal("Unable to enable ndmp. Copy of " + ndmpSourcePath +" to " +destination +" not possible. - " + e.getMessage());
              throw (new JzApiException(e));
          } catch (NaAPIFailedException e) {
              logger.fatal("Unable to enable ndmp. Copy of " + ndmpSourcePath +" to " +destination +" not possible. - " + e.getMessage());
              throw (new JzApiException(e));
          } catch (NaProtocolException e) {
              logger.fatal("Unable to enable ndmp. Copy of " + ndmpSourcePath +" to " +destination +" not possible. - " + e.getMessage());
              throw (new JzApiException(e));
          } catch (IOException e) {
              logger.fatal("Unable to enable ndmp. Copy of " + ndmpSourcePath +" to " +destination +" not possible. - " + e.getMessage());
              throw (new JzApiException(e));
          }
		
		
		try
		{
	    		// The copy runs on its own thread so that this thread can poll the controller's
	    		// reachability while the CLI call blocks.
	    		Callable<Integer> ndmpCopyTaskCallable = new Callable<Integer>() {
	    			@Override
	    			public Integer call() throws Exception {
				    		NaElement invocation = new NaElement("system-cli");
				    		invocation.addNewChild("priv", "admin");
				    		NaElement args = new NaElement("args");
				    		args.addNewChild("arg", "ndmpcopy");
				    		args.addNewChild("arg", Controller.this.ndmpSourcePath);
				    		args.addNewChild("arg", ndmpDestDirNameTemp);
				    		invocation.addChildElem(args);
	
				    		NaElement ret;
				    		try {
				    			ret = filer.invokeElem(invocation);
				    		} catch (NaAuthenticationException e1) {
		                    logger.fatal("Copy of " + Controller.this.ndmpSourcePath +" to " +ndmpDestDirNameTemp +" failed. - " + e1.getMessage());
		                    		throw (new JzApiException(e1));
		                } catch (NaAPIFailedException e1) {
		                    logger.fatal("Copy of " + Controller.this.ndmpSourcePath +" to " +ndmpDestDirNameTemp +" failed. - " + e1.getMessage());
		                    throw (new JzApiException(e1));
		                } catch (NaProtocolException e1) {
		                    logger.fatal("Copy of " + Controller.this.ndmpSourcePath +" to " +ndmpDestDirNameTemp +" failed. - " + e1.getMessage());
		                    throw (new JzApiException(e1));
		                } catch (IOException e1) {
		                    logger.fatal("Copy of " + Controller.this.ndmpSourcePath +" to " +ndmpDestDirNameTemp +" failed. - " + e1.getMessage());
		                    throw (new JzApiException(e1));
		                }
		                
	
				    		int       value    = ret.getChildIntValue("cli-result-value", 0);
				    		String    out      = ret.getChildContent("cli-output");
				    		if (value != 1) {
				    			logger.fatal("ndmpcopy of " + Controller.this.ndmpSourcePath +" to " +ndmpDestDirNameTemp +" failed. - " +out);
				    			throw(new JzApiException("ndmpcopy of " + Controller.this.ndmpSourcePath +" to " +ndmpDestDirNameTemp +" failed. - " +out));
				    		}
				    		return value;
	    			}
	    		};
	    		FutureTask<Integer> ndmpCopyTask = new FutureTask<Integer>(ndmpCopyTaskCallable);
	    		Thread t = new Thread(ndmpCopyTask);
	    		t.start();
	    		boolean ndmpCopyInProgress = true;
	    		// Reachability is checked every 30 seconds. If the host stops answering, waiting
	    		// ends and only 30 more seconds are given. Otherwise, once the task is done, get()
	    		// returns at once, and the 30-minute limit only applies if the loop exits without
	    		// the task finishing.
	    		while (!ndmpCopyTask.isDone() && ndmpCopyInProgress) {
	    			if (!ipIsReachable(this.hostname)) {
	    				ndmpCopyInProgress = false;
	    			}
	    			try {
	    				// 30 seconds
	                    Thread.sleep(30000);
	                } catch (Exception e){
	                	logger.debug("Woke up while waiting for ndmpCopyTask");
	                }
	    		}
	    		if (ndmpCopyInProgress) {
	    			// half hour
	    			ndmpCopyTask.get(30, TimeUnit.MINUTES);
	    		} else {
	    			// 30 seconds because the host could not be reached
	    			ndmpCopyTask.get(30, TimeUnit.SECONDS);
	    		}
	    }
		catch(TimeoutException e) {
			logger.error("Copy of " + ndmpSourcePath +" to " +destination +" timed out. - " , e);
			// On timeout the copy thread is not cancelled and may still be running.
			throw(new JzApiException("timeout"));
		}
		catch(Exception e){
			logger.fatal("Copy of " + ndmpSourcePath +" to " +destination +" failed. - " , e);
			throw(new JzApiException(e));
		}
		
		// The file copied into the scratch directory keeps its source name and is renamed to the
		// destination name on the move.
		moveFile(ndmpDestDirNameTemp + "/" + ndmpSF, destinationPath + "/" +destinationFile);
		// remove restore_symboltable
		com.soltevo.kamino.server.jzapi.File f = new com.soltevo.kamino.server.jzapi.File(ndmpDestDirNameTemp + "/restore_symboltable");
		f.deleteFile(this.getNaServer());
		rmdir(ndmpDestDirNameTemp);
	      
	      logger.info("ndmpcopy " +ndmpSourcePath+" " +destination+" finished.");
	}
	
	/**  Convenience method for quickly checking if an ip is reachable
	 * 
	 * @param ip
	 * @return
	 */
	private boolean ipIsReachable(String ip) {
		boolean ret = false;
		try {
			// The reachability probe waits at most 3000 ms; any lookup or probe failure counts as
			// unreachable.
			if ( java.net.InetAddress.getByName(ip).isReachable(3000)) {
				logger.debug(ip + " is reachable.");
				ret = true;
			}
			else {
				logger.fatal("Failed to reach " + ip);
			}
		} catch (Exception e) {
			logger.fatal("Failed to reach " + ip, e);
		}
		   
		return ret;
   }
	
	/**  clone Copy a source file to a destination.
	 *  @param source      The qualified absolute path name of the source file
	 *  @param destination The qualified abs. path name to the copy destination
	 *  @return the number of blocks that required duplication
	 */
	public long sisClone(String source, String destination)
	throws JzApiException {
		logger.debug("clone: " + source +" " +destination +" starting.");
		
		NaElement invocation = null;
		long  blocks_copied = 0;

		invocation = new NaElement("clone-start");
		invocation.addNewChild("source-path", source);
		invocation.addNewChild("destination-path", destination);
		invocation.addNewChild("no-snap", "true");
	    
		try{
				NaElement elem   = this.filer.invokeElem(invocation);
				String    status = elem.getAttr("status");
				
				// Any status other than "passed" is thrown as a failure carrying that status text.
				if (status.equals("passed")) {
				    /**  Get clone id element client
				     */
					NaElement cloneId = elem.getChildByName("clone-id");
					NaElement id      = cloneId.getChildByName("clone-id-info");
				    /**  Start a polling loop to check status of the clone.
				     */
				    boolean   cloning = true;
				    int       retry   = 0;
				    // Polling stops when the state leaves "running" or after 10 failed status
				    // requests. Successful polls do not count toward the limit, so a clone that
				    // stays running keeps this loop going.
				    while (cloning && retry < 10){
						NaElement cloneListStatusRequest = new NaElement("clone-list-status");
						NaElement cloneIdElement         = new NaElement("clone-id");
					    
						// The same clone-id-info element is added again to a new request on each
						// poll.
						cloneIdElement.addChildElem(id);
						cloneListStatusRequest.addChildElem(cloneIdElement);
					    
						try{
					    	 
							NaElement cloneListstatus = this.filer.invokeElem(cloneListStatusRequest);
							NaElement status2         = cloneListstatus.getChildByName("status");
							NaElement opsInfo         = status2.getChildByName("ops-info");

					        if (!opsInfo.getChildContent("clone-state").equals("running")){
					        	cloning = false;
					        }
					        else{
					        	logger.debug(opsInfo.getChildContent("destination-file") +" clone is " +opsInfo.getChildContent("clone-state") +" and is " 
					        			+opsInfo.getChildContent("percent-done")+"% done. " +opsInfo.getChildContent("blocks-copied") +" blocks have required duplication.");		
					        	blocks_copied = opsInfo.getChildLongValue("blocks-copied", 0);
					        	/** Check for early exit on dense files
					        	 */
					        	if (opsInfo.getChildIntValue("percent-done", 0) < 99 && 
								(opsInfo.getChildIntValue("blocks-copied", 0) > 1)){
					        		logger.info(opsInfo.getChildContent("destination-file") +
									" hit max shared blocks early in the source.  Stopping clone and initiating copy for better performance");
					        		NaElement cloneStop = new NaElement("clone-stop");
					        		cloneStop.addChildElem(cloneIdElement);
					        		this.filer.invokeElem(cloneStop);

	                                            	ndmpCopy(source, destination);
	                                            	cloning = false;
	                                            	blocks_copied = 0;
					        	}
					        	// The one-second pause only happens while the clone is still
					        	// running, and an ndmpCopy failure above is passed on to the
					        	// caller.
					        	Thread.sleep(1000);
					        }
						}
						catch(JzApiException e){
							throw e;
						}
						catch(Exception e){
							logger.error("get clone status of " +source +" to " +destination +" failed. - " +status);	
							retry++;
						}
				    }
				    if (cloning) {
				    	logger.fatal("clone of " + source +" to " +destination +" failed. - status unavailable");
				    	throw(new JzApiException("clone of " + source +" to " +destination +" failed. - status unavailable"));
				    }
				}
				else {
					logger.fatal("clone of " + source +" to " +destination +" failed. - " +status);
					throw(new JzApiException("clone of " + source +" to " +destination +" failed. - " +status));
				}
		    }
		    catch (IOException e) {
		    	logger.fatal("clone of " + source +" to " +destination +" failed. - " +e.getMessage());
		    	throw (new JzApiException(e));
		    } catch (NaAuthenticationException e) {
		    	logger.fatal("clone of " + source +" to " +destination +" failed. - " +e.getMessage());
		    	throw (new JzApiException(e));
		    } catch (NaAPIFailedException e) {
		    	logger.fatal("clone of " + source +" to " +destination +" failed. - " +e.getMessage());
		    	throw (new JzApiException(e));
		    } catch (NaProtocolException e) {
		    	logger.fatal("clone of " + source +" to " +destination +" failed. - " +e.getMessage());
		    	throw (new JzApiException(e));
		    }
		logger.debug("clone " +source+" " +destination+" finished, " +blocks_copied+" blocks were duplicated.");
	    return(blocks_copied);
	 }
	
	/**  Create local installation of volume HashMap
	 */
	private void loadVolumes()
	throws JzApiException {
		logger.debug("loadVolumes");
		
	    Volume              volume = null;
	    this.volumes   = new HashMap<String, Volume>();

	    try{
		    NaElement InvokeVolList = new NaElement("volume-list-info");
		    NaElement VolList       = this.filer.invokeElem(InvokeVolList);
		    List<?> InVolList      = VolList.getChildByName("volumes").getChildren();
		    for(Object obj:InVolList){
		    	NaElement elem = (NaElement)obj;
		    	volume = new Volume(elem);
		    	volumes.put(volume.getName(), volume);
		    }
	    }
	    catch (NaProtocolException e) {
		    logger.fatal("Unable to list volumes.");
		    throw (new JzApiException(e));
	    } catch (NaAuthenticationException e) {
		    logger.fatal("Unable to list volumes.");
		    throw (new JzApiException(e));
	    } catch (NaAPIFailedException e) {
		    logger.fatal("Unable to list volumes.");
		    throw (new JzApiException(e));
	    } catch (IOException e) {
		    logger.fatal("Unable to list volumes.");
		    throw (new JzApiException(e));
	    }
	    return;
	}
	
	/**  Create local installation of aggregate HashMap
	 */
	private void loadAggrs()
	throws JzApiException {
		logger.debug("loadAggrs");
			
	    Aggregate              aggregate = null;
	    // This resets the volume map, not the aggregate map; aggregates accumulate into whatever
	    // map init created just before the call.
	    this.volumes   = new HashMap<String, Volume>();

	    try {

	        NaElement InvokeVolList = new NaElement("aggr-list-info");
	        NaElement AggrList      = this.filer.invokeElem(InvokeVolList);
	        List<?> InAggrList     = AggrList.getChildByName("aggregates").getChildren();

	        for(Object obj:InAggrList) {
	            NaElement elem = (NaElement)obj;
	            aggregate = new Aggregate(elem);
	            this.aggrs.put(aggregate.getName(), aggregate);
	        }
	    } catch (NaProtocolException e) {
	        logger.fatal("Unable to list aggregate.");
	        throw (new JzApiException(e));
	    } catch (NaAuthenticationException e) {
	        logger.fatal("Unable to list aggregate.");
	        throw (new JzApiException(e));
	    } catch (NaAPIFailedException e) {
	        logger.fatal("Unable to list aggregate.");
	        throw (new JzApiException(e));
	    } catch (IOException e) {
	        logger.fatal("Unable to list aggregate.");
	        throw (new JzApiException(e));
	    }
	

	}
	private void setMaxVals() {
		mdv = new HashMap<String, Integer>();
		mdv.put("R200", 4096);
		mdv.put("FAS2020", 1024);
		mdv.put("V2020", 1024);
		mdv.put("N3300", 1024);
		mdv.put("FAS2050", 2048);
		mdv.put("V2050", 2048);
		mdv.put("N3600", 2048);
		mdv.put("FAS3020", 2048);
		mdv.put("V3020", 2048);
		mdv.put("N5200", 2048);
		mdv.put("FAS3040", 4096);
		mdv.put("V3040", 4096);
		mdv.put("N5300", 4096);
		mdv.put("FAS3050", 3072);
		mdv.put("V3050", 3072);
		mdv.put("N5500", 3072);
		mdv.put("FAS3070", 16384);
		mdv.put("V3070", 16384);
		mdv.put("N5600", 16384);
		mdv.put("FAS3140", 4096);
		mdv.put("V3140", 4096);
		mdv.put("N6040", 4096);
		mdv.put("FAS3160", 16384);
		mdv.put("V3160", 16384);
		mdv.put("FAS3170", 16384);
		mdv.put("V3170", 16384);
		mdv.put("N6070", 16384);
		mdv.put("FAS6030", 16384);
		mdv.put("V6030", 16384);
		mdv.put("N7600", 16384);
		mdv.put("FAS6040", 16384);
		mdv.put("V6040", 16384);
		mdv.put("N7700", 16384);
		mdv.put("FAS6070", 16384);
		mdv.put("V6070", 16384);
		mdv.put("N7800", 16384);
		mdv.put("FAS6080", 16384);
		mdv.put("V6080", 16384);
		mdv.put("N7900", 16384);
		
	    mdsv = new HashMap<String, Integer>();
	    mdsv.put("R200", 20480);
	    mdsv.put("FAS2020", 17408);
	    mdsv.put("V2020", 17408);
	    mdsv.put("N3300", 17408);
	    mdsv.put("FAS2050", 18432);
	    mdsv.put("V2050", 18432);
	    mdsv.put("N3600", 18432);
	    mdsv.put("FAS3020", 18432);
	    mdsv.put("V3020", 18432);
	    mdsv.put("N5200", 18432);
	    mdsv.put("FAS3040", 20480);
	    mdsv.put("V3040", 20480);
	    mdsv.put("N5300", 20480);
	    mdsv.put("FAS3050", 19456);
	    mdsv.put("V3050", 19456);
	    mdsv.put("N5500", 19456);
	    mdsv.put("FAS3070", 32768);
	    mdsv.put("V3070", 32768);
	    mdsv.put("N5600", 32768);
	    mdsv.put("FAS3140", 20480);
	    mdsv.put("V3140", 20480);
	    mdsv.put("N6040", 20480);
	    mdsv.put("FAS3160", 32768);
	    mdsv.put("V3160", 32768);
	    mdsv.put("FAS3170", 32768);
	    mdsv.put("V3170", 32768);
	    mdsv.put("N6070", 32768);
	    mdsv.put("FAS6030", 32768);
	    mdsv.put("V6030", 32768);
	    mdsv.put("N7600", 32768);
	    mdsv.put("FAS6040", 32768);
	    mdsv.put("V6040", 32768);
	    mdsv.put("N7700", 32768);
	    mdsv.put("FAS6070", 32768);
	    mdsv.put("V6070", 32768);
	    mdsv.put("N7800", 32768);
	    mdsv.put("FAS6080", 32768);
	    mdsv.put("V6080", 32768);
	    mdsv.put("N7900", 32768);
	}
	
	@Override
	public String toString(){
		StringBuilder sb = new StringBuilder();
		
		sb.append("Controller::::");
		sb.append("\nName: " +this.getName());
		sb.append("\nHostname/IP: " +this.getHostname());
		sb.append("\nUser: " +this.getUname());
		sb.append("\nUsing SSL: " +this.isSsl());
		sb.append("\nVersion: " +this.getVersion());
		sb.append("\nModel: " +this.getModel());
        sb.append("\n");
		
		return sb.toString();
	}
	
	public String getHostname() {
		return hostname;
	}
	
	public String getUname() {
		return uname;
	}

	public boolean isSsl() {
		return ssl;
	}
	
	public String getId(){
		return this.id;
	}
	
	/**
     * EMS Logger 
     */
   public enum LoggerLogLevel {
		debug(7),
        info(6),
        error(3),
        fatal(2);
        
        private final int zapiEmsLevel;
        
        LoggerLogLevel(int zapiEmsLevel) {
            this.zapiEmsLevel = zapiEmsLevel;
        }
               
        public int zapiEmsLevel() { return zapiEmsLevel; }
    }
	
	/**
	 * Three-digit zero-padded clone suffix, e.g. base "db" with suffix 7 gives "db_007".
	 */
	public final static String CLONE_NAME_FORMAT = "%s_%03d";
	public final static String SPACE_RESERVE_NONE ="none";
	public final static String SPACE_RESERVE_FILE ="file";
	public final static String SPACE_RESERVE_VOL  ="volume";
	
}
