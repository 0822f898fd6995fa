/*
 * Serves the GWT client's remote calls for a VM cloning tool that sits on NetApp storage
 * controllers and vSphere. It keeps an encrypted list of controller logins and checks each
 * controller's version and licenses over ZAPI. It reads the vSphere inventory to build a pruned
 * tree and a list of usable NFS datastores, then hands clone and destroy work to VmCloner.
 * Controller credentials live in filers.ser under install.dir; loadFilerInfoList and
 * saveFilerInfoList reread and rewrite that file whole on each filer-list call. The vSphere
 * connection and the cloning and destroying flags are kept in the servlet context, so all requests
 * share them. After cloning, createImportFiles writes a CSV of VM details and, optionally, an LDIF
 * file for View.
 */
package com.soltevo.kamino.server;

import com.google.gwt.user.server.rpc.RemoteServiceServlet;
import com.soltevo.kamino.client.ServerService;
import com.soltevo.kamino.client.model.Aggr;
import com.soltevo.kamino.client.model.CustSpec;
import com.soltevo.kamino.client.model.DataStore;
import com.soltevo.kamino.client.model.Filer;
import com.soltevo.kamino.client.model.Host;
import com.soltevo.kamino.client.model.InventoryItem;
import com.soltevo.kamino.client.model.LDAPException;
import com.soltevo.kamino.client.model.VMWareSession;
import com.soltevo.kamino.client.model.VmInfo;
import com.soltevo.kamino.client.model.ZapiException;
import com.soltevo.kamino.server.duplicator.VcInventory;
import com.soltevo.kamino.server.duplicator.VcTreeItem;
import com.soltevo.kamino.server.duplicator.VmCloner;
import com.soltevo.kamino.server.jzapi.Aggregate;
import com.soltevo.kamino.server.jzapi.Controller;
import com.soltevo.kamino.server.jzapi.JzApiException;
import com.vmware.vim25.TaskInfo;
import com.vmware.vim25.TaskInfoState;
import com.vmware.vim25.VirtualDevice;
import com.vmware.vim25.VirtualEthernetCard;
import com.vmware.vim25.mo.Datacenter;
import com.vmware.vim25.mo.InventoryNavigator;
import com.vmware.vim25.mo.ManagedEntity;
import com.vmware.vim25.mo.ServiceInstance;
import com.vmware.vim25.mo.Task;
import com.vmware.vim25.mo.TaskManager;
import com.vmware.vim25.mo.util.MorUtil;
import com.vmware.vim25.mo.util.PropertyCollectorUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.Charset;
import java.rmi.RemoteException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.xml.rpc.ServiceException;

import netapp.manage.NaElement;
import netapp.manage.NaServer;

import org.apache.log4j.Logger;

/**
 * The servlet's own fields are constants and a logger; shared state lives in the servlet context
 * and the filers file instead.
 */
public class ServerServiceImpl extends RemoteServiceServlet implements ServerService {
	private static final long serialVersionUID = -3098624422553890958L;
	private Logger logger = Logger.getLogger(ServerServiceImpl.class);
	/**
	 * Name of the encrypted, serialized List<FilerInfo>, resolved against the install.dir system
	 * property by both the load and the save path.
	 */
	private static final String FILERS_FILE = "filers.ser";
    private static final String ALGORITHM = "AES";
    /**
     * Used for both directions; CBC decryption only works with the same key and IV, which
     * createCipher supplies by deriving them the same way on every call.
     */
    private static final String TRANSFORMATION = ALGORITHM + "/CBC/PKCS5Padding";
    /**
     * 128 bits is 16 bytes for the AES key; the IV uses the same length, which matches the AES
     * block size.
     */
    private static final int KEY_BYTES = 128 / 8;
    private static final int IV_BYTES = KEY_BYTES;
    private static final Charset UTF8 = Charset.forName("UTF-8");
    /**
     * Seconds that addFiler and validateFiler wait for the controller checks before reporting
     * "timeout" to the client.
     */
    private static final long TIMEOUT = 45L;
    
	/**
	 * Only logs build metadata; a missing buildinfo.properties or a read error is logged and does
	 * not stop the servlet from being created.
	 */
	public ServerServiceImpl() {
		logger.info("Connected to ServerServiceImpl");
		try {
			// Loaded through the class loader, so the properties file must be on the classpath
			// beside the classes, not merely in the install directory.
			InputStream is = this.getClass().getClassLoader().getResourceAsStream("buildinfo.properties");
			if (is == null) {
				logger.error("Could not open build info file");
				return;
			}
			Properties props = new Properties();
			props.load(is);
			String buildNumber = props.getProperty("buildNumber");
			String buildVersion = props.getProperty("buildVersion");
			String buildDate = props.getProperty("buildDate");
			
			logger.info("=-=-=NetApp RCU version: "+buildVersion+"=-=-=");
			logger.info("=-=-=NetApp RCU build date: "+buildDate+"=-=-=");
			logger.info("=-=-=NetApp RCU build number: "+buildNumber+"=-=-=");
			
			is.close();
		} catch (IOException ioe) {
			logger.error("Unable to print build information", ioe);
		}
	}

	/**
	 * Copies each stored FilerInfo into a client-side Filer, password included; returns an empty
	 * list when the filers file is absent or unreadable.
	 */
	@Override
	public List<Filer> getFilers() {
		logger.debug("Enter getFilers.");
		List<Filer> filers = new ArrayList<Filer>();

		for (FilerInfo fi : loadFilerInfoList()) {
			filers.add(new Filer(fi.getName(), fi.getIPAddress(), fi.getUsername(), fi.getPassword(), fi.useSSL() ));
		}

		logger.debug("Exit getFilers.");
		return filers;
	}

	/**
	 * Rejects duplicates first, then runs validateFilerCredentials and the save on a separate
	 * thread, waiting at most TIMEOUT seconds. The controller's reported system name, not anything
	 * the caller typed, becomes the stored filer name.
	 */
	@Override
	public void addFiler(final String ipAddress, final String username, final String password, final boolean useSSL) throws ZapiException {
		logger.debug("Enter addFiler.");
		logger.debug("Attempting to add filer with IP:" + ipAddress + " username:" + username + " ssl:" + useSSL);
		//first check to see if this ip exists
		for (FilerInfo fi : loadFilerInfoList()) {
			// Duplicate rule: the same IP, or an address whose text contains a stored filer's
			// name; a stored name "fas1" therefore also blocks an address such as "fas1-mgmt".
			if (fi.getIPAddress().equals(ipAddress) || ipAddress.contains(fi.getName())) {
				throw new ZapiException("Filer already added");
			}
		}

		try {
			//validate the filer input (validates the Controller version also)
			FutureTask<Void> validateTask = new FutureTask<Void>(
			        new Callable<Void>() {
			            @Override
			            public Void call() throws Exception {
			                // Loading, adding and saving all happen inside the task, so the filer
			                // is written only after validation passes; the list is reloaded here
			                // rather than reused from the duplicate check.
			                String name = validateFilerCredentials(ipAddress, username, password, useSSL);
			                List<FilerInfo> fil = loadFilerInfoList();
			        		fil.add(new FilerInfo(name, ipAddress, username, password, useSSL));
			        		saveFilerInfoList(fil);
			        		logger.debug("Finished adding filer");
			                return null; // return value
			            }
			        });
	
			new Thread(validateTask).start(); // execute validator
			// get rethrows a failure of the callable wrapped in ExecutionException. On timeout the
			// task is not cancelled, so its thread keeps running and can still save the filer
			// after the caller has received "timeout".
			validateTask.get(TIMEOUT, TimeUnit.SECONDS);  // wait up to 45 seconds
		} catch (TimeoutException e) {
			logger.debug("timeout exception", e);
			throw new ZapiException("timeout");
		} catch (Exception e) {
			logger.debug("exiting with exception", e);
			// Unwraps a ZapiException raised by the validator so the client sees its own message,
			// e.g. "flex_clone not licensed"; any other failure becomes a ZapiException with the
			// wrapper's message.
			if (e.getCause() != null && (e.getCause() instanceof ZapiException)) {
				throw ((ZapiException)e.getCause());
			}
			throw new ZapiException(e.getMessage());
		}
		logger.debug("Exit addFiler");
	}

	/**
	 * Removes the last stored entry whose IP matches exactly; when nothing matches, remove(null)
	 * changes nothing but the unchanged list is still written back to disk.
	 */
	@Override
	public void removeFilerWithIPAddress(String ipAddress) {
		logger.debug("Enter removeFilerWithIPAddress.");
		FilerInfo removeInfo = null;
		List<FilerInfo> fil = loadFilerInfoList();

		for (FilerInfo fi : fil) {
			if (ipAddress.equals(fi.getIPAddress())) {
				removeInfo = fi;
			}
		}

		fil.remove(removeInfo);
		saveFilerInfoList(fil);
		logger.debug("Exit removeFilerWithIPAddress.");
	}

	/**
	 * The same threaded, time-limited check as addFiler, but nothing is stored; success is
	 * signalled by returning without an exception.
	 */
	@Override
	public void validateFiler(final String ipAddress, final String username, final String password, final boolean useSSL) throws ZapiException {
		logger.debug("Enter validateFiler.");
		logger.debug("Attempting to validate filer with IP:" + ipAddress + " username:" + username + " ssl:" + useSSL);
		try {
			FutureTask<Void> validateTask = new FutureTask<Void>(
			        new Callable<Void>() {
			            @Override
			            public Void call() throws Exception {
			                validateFilerCredentials(ipAddress, username, password, useSSL);
			                return null; // return value
			            }
			        });

			new Thread(validateTask).start(); // execute validator
			validateTask.get(TIMEOUT, TimeUnit.SECONDS);  // wait up to 45 seconds
		} catch (TimeoutException e) {
			logger.debug("timeout exception", e);
			throw new ZapiException("timeout");
		} catch (Exception e) {
			logger.debug("exiting with exception", e);
			if (e.getCause() != null && (e.getCause() instanceof ZapiException)) {
				throw ((ZapiException)e.getCause());
			}
			throw new ZapiException(e.getMessage());
		}
		logger.debug("Exit validateFiler");
	}

	/**
	 * Queries the controller in a fixed order: system info, version, then licenses. It throws
	 * ZapiException at the first rule that fails and returns the system-name from system-get-info,
	 * which addFiler stores as the filer's name.
	 */
	public String validateFilerCredentials(String ipAddress, String username, String password, boolean useSSL) throws Exception{ 
		logger.debug("Entering validateFilerCredentials");

		String version = "";
		String systemName = null;
		NaServer server = new NaServer(ipAddress);
		server.setServerType(1);
		server.setStyle(1);
		server.setAdminUser(username, (password != null ? password : ""));
		// Transport type and port both follow useSSL: the SSL transport with port 443, otherwise
		// the plain one with port 80.
		server.setTransportType((useSSL ? 2 : 1));
		server.setPort(useSSL ? 443 : 80);

		NaElement elem = new NaElement("system-get-info");

		//     First thing is to see if the filer works with zapi at all.
		NaElement results = server.invokeElem(elem);

		List<NaElement> children = results.getChildren();
		// The first child of the system-get-info result is taken as the block holding system-name;
		// an empty result would throw here and surface through the caller's catch.
		NaElement info = children.get(0);
		systemName = info.getChildContent("system-name");

		NaElement versionElement = server.invokeElem( new NaElement("system-get-version") );
		version=versionElement.getChildContent("version");

		logger.debug("Version returned from system-get-version: "+version);

		boolean validVersion=false;
		String controllerVersionDottedNumber = "";

		// Captures the dotted number after "Release", allowing an optional space and "R". The
		// three-part alternative is tried first, so "Release 7.3.1P2" yields "7.3.1" rather than
		// "7.3".
		Pattern p = Pattern.compile("Release ?R?((\\d\\.\\d\\.\\d)|(\\d\\.\\d))");
		try{
			Matcher m=p.matcher(version);
			// When find() fails, group(1) throws IllegalStateException, which the catch turns into
			// "Unknown controller version".
			m.find();controllerVersionDottedNumber=m.group(1);
		} catch (IllegalStateException e) { 
			logger.debug("Controller version (" + version + "). Unable to determine version.");
			throw new ZapiException("Unknown controller version");
		}

		// Minimum-version rule: a major below 7 fails; with major 7, a minor below 3 fails and
		// minor 3 needs a third part. Traces: "8.0" passes (the minor is checked only under major
		// 7), "7.2.5" fails, bare "7.3" fails, and "7.3.1" goes on to the patch test below.
		int prevNum=0, num=0, i=0;
		validVersion=true;  // Assume version is ok.  test...
		String nums[] = controllerVersionDottedNumber.split("\\.");
		for ( final String sNum : nums) {
			num = Integer.parseInt(sNum);
			if (i==0)
				if(num<7)
					validVersion=false;
			if (i==1)
				if(prevNum==7){
					if(num<3)
						validVersion=false;
					if(num==3){
						if(nums.length<3)  // A bare 7.3 without a third number is not valid.
							validVersion=false;}}
			prevNum=num;
			i++;
		}
		// Only 7.3.1 needs a patch level of at least 2. "7.3.1P2" parses 2 and passes, "7.3.1P1"
		// fails, an unpatched "7.3.1" keeps 0 and fails, and any "7.3.1.<n>" decimal form is given
		// level 9 and passes.
		if (controllerVersionDottedNumber.equals("7.3.1")){
			// Test Patch level.  Versions return one of three formats:  7.3.1 (no patch), 7.3.1P[X], or 7.3.1.[PatchLevelInDecimal]
			int patchlevel=0;
			try{
				Pattern p2 = Pattern.compile("7\\.3\\.1P(\\d*)");
				Matcher patternMatch = p2.matcher(version);
				if(patternMatch.find())  // First test for old, 'pXX' format.  (old format)
					patchlevel=Integer.parseInt(patternMatch.group(1));
				else {
					Pattern p3 = Pattern.compile("7\\.3\\.1\\.(\\d*)");
					patternMatch = p3.matcher(version);
					if(patternMatch.find())  // Now test for new, decimal format
						patchlevel=9;
				}
			}
			catch (IllegalStateException e) { 
				logger.debug("Controller version (" + version + "). Unable to determine patch level or no patch on this version.");
				throw new ZapiException("Unknown controller version");
			}
			if (patchlevel<2){
				logger.debug("Setting controller version invalid.  Patch release is : "+patchlevel);
				validVersion=false;
			}
		}

		if(!validVersion){
			logger.debug("Controller version is not valid : " + version);
			throw new ZapiException("Non-valid controller version");}

		logger.debug("gathering license information");
		List<String> licensedItems = new ArrayList<String>();
		// Collects the service names whose is-licensed value parses as true; flex_clone and nfs
		// are required, and multistore is only logged.
		NaElement licenseElem = server.invokeElem(new NaElement("license-list-info"));
		List<NaElement> licenseListInfo = licenseElem.getChildByName("licenses").getChildren();
		for(NaElement elem2 : licenseListInfo) {
			String serviceLicensed = elem2.getChildContent("service");
			boolean isLicensed = Boolean.parseBoolean(elem2.getChildContent("is-licensed"));
			if(serviceLicensed != null && isLicensed == true)
				licensedItems.add(serviceLicensed);
		}

		logger.debug("checking flex_clone license");
		if(!licensedItems.contains("flex_clone"))
			throw new ZapiException("flex_clone not licensed");
		logger.debug("checking nfs license");
		if(!licensedItems.contains("nfs"))
			throw new ZapiException("nfs not licensed");
		logger.debug("checking multistore license");
		if(licensedItems.contains("multistore"))
			logger.info("multistore license present");

		logger.debug("Exiting validateFilerCredentials");
		return systemName;
	}

	/**
	 * Reads the whole list with one readObject through a decrypting stream. A missing file is the
	 * normal first-run case and yields an empty list; any other Exception, such as a decryption or
	 * deserialization error, is logged and also yields an empty list.
	 */
	private List<FilerInfo> loadFilerInfoList() {
		logger.debug("Enter loadFilerInfoList.");
		List<FilerInfo> list = new ArrayList<FilerInfo>();
		ObjectInputStream ois = null;
		CipherInputStream cis = null;
		InputStream is = null;

		try {
			String installDir = System.getProperty("install.dir");
			// When install.dir is unset, File(null, name) acts like File(name), so the file is
			// resolved against the working directory.
			File filerFile = new File(installDir, FILERS_FILE);
			is = new FileInputStream(filerFile);
			cis = new CipherInputStream(is, createCipher(Cipher.DECRYPT_MODE));
			ois = new ObjectInputStream(cis);
            @SuppressWarnings("unchecked")
			List<FilerInfo> filers = (List<FilerInfo>) ois.readObject();
			
			list = filers;
			ois.close();
		} catch (FileNotFoundException fnfe) {
			logger.debug("loadFilerInfoList ignoring FileNotFoundException.", fnfe);
		} catch (Exception e) {
			logger.error("loadFilerInfoList failed.", e);
		}

		logger.debug("Exit loadFilerInfoList.");
		return list;
	}

	/**
	 * Overwrites the file with the given list. Callers must pass the complete list, as addFiler
	 * and removeFilerWithIPAddress do after loading it first.
	 */
	private void saveFilerInfoList(List<FilerInfo> list) {
		logger.debug("Enter saveFilerInfoList.");
		OutputStream os = null;
		CipherOutputStream cos = null;
		ObjectOutputStream oos = null;

		try {
			String installDir = System.getProperty("install.dir");
			File filerFile = new File(installDir, FILERS_FILE);
			os = new FileOutputStream(filerFile);
			cos = new CipherOutputStream(os, createCipher(Cipher.ENCRYPT_MODE));
			oos = new ObjectOutputStream(cos);
			oos.writeObject(list);
			oos.flush();
			// Closing the ObjectOutputStream also closes the CipherOutputStream, which writes the
			// final padded block; without the close the file would not decrypt. Errors are only
			// logged, so a failed save is invisible to the caller.
			oos.close();
			logger.debug("Exit saveFilerInfoList.");
		} catch (IOException ioe) {
			logger.error("saveFilerInfoList failed with IOException.", ioe);
		}
	}

	/**
	 * Builds an AES/CBC cipher whose key and IV are computed from an MD5 digest of this object's
	 * runtime class name, so encrypting and decrypting get identical parameters. Renaming or
	 * subclassing the class changes the key, and an existing filers file would then fail to
	 * decrypt and load as an empty list.
	 */
	private Cipher createCipher(int mode) {
		logger.debug("Enter createCipher.");
		try {

			byte[] keyb = new byte[KEY_BYTES];

			byte[] ivb = new byte[IV_BYTES];

			// Create the hash of the class for the initialization vector and key
			MessageDigest md = MessageDigest.getInstance("MD5");
			byte[] thedigest = md.digest((this.getClass().getName().getBytes(UTF8)));

			// Copy bytes to the IV and key.
			System.arraycopy(thedigest, 0, keyb, 0, Math.min(thedigest.length,
					keyb.length));

			// The key takes the first KEY_BYTES of the 16-byte digest.
			Arrays.fill(thedigest, (byte)0);

			md.reset();

			// The IV comes from a second MD5 pass, copied into ivb below.
			byte[] thedigest2 = md.digest(thedigest);

			Arrays.fill(thedigest, (byte)0);

			System.arraycopy(thedigest2, 0, ivb, 0, Math.min(thedigest2.length,
					ivb.length));

			Arrays.fill(thedigest2, (byte)0);

			// Create IvParameterSpec and SecretKeySpec objects.
			Cipher cipher = Cipher.getInstance(TRANSFORMATION);
			cipher.init(mode, new SecretKeySpec(keyb, ALGORITHM),
					new IvParameterSpec(ivb));

			// SecretKeySpec and IvParameterSpec copy their byte arrays, so zeroing the local
			// copies after init leaves the returned cipher usable.
			Arrays.fill(keyb, (byte)0);
			Arrays.fill(ivb, (byte)0);

			logger.debug("Exit createCipher.");
			return cipher;
		} catch (InvalidAlgorithmParameterException iape) {
			logger.debug("createCipher failed with InvalidAlgorithmParameterException.", iape);
			throw new AssertionError(iape);
		} catch (InvalidKeyException ike) {
			logger.debug("createCipher failed with InvalidKeyException.", ike);
			throw new AssertionError(ike);
		} catch (NoSuchPaddingException nspe) {
			logger.debug("createCipher failed with NoSuchPaddingException.", nspe);
			throw new AssertionError(nspe);
		} catch (NoSuchAlgorithmException nsae) {
			logger.debug("createCipher failed with NoSuchAlgorithmException.", nsae);
			throw new AssertionError(nsae);
		}
	}

	/**
	 * Returns at most one entry, keyed by ipAddress, listing each aggregate's name and available
	 * MB; when the controller call fails the map is empty rather than holding an empty list.
	 */
	@Override
	public Map<String, List<Aggr>> getAggrs(String ipAddress, String username, String password, boolean useSSL) {
		logger.debug("Enter getAggrs.");
		Map<String, List<Aggr>> aggrs = new HashMap<String, List<Aggr>>();
		try {
			Controller filer = new Controller(ipAddress, username, password, useSSL, false);
			List<Aggr> aggrStores = new ArrayList<Aggr>();

			for (final Aggregate aggr : filer.getAggregateList().values()) {
				aggrStores.add(new Aggr(aggr.getName(), aggr.getSizeAvailableMB()));
			}

			aggrs.put(ipAddress, aggrStores);
		} catch (JzApiException ioe) {
			logger.error("getAggrs failed with IOException.", ioe);
		}

		logger.debug("Exit getAggrs.");
		return aggrs;
	}

	/**
	 * Multiplies the controller's maximum dense volume size by 1024, e.g. 16 becomes 16384.0; on
	 * failure the key maps to 0.0 instead of being absent.
	 */
	@Override
	public Map<String, Double> getMaxDenseVolSize(String ipAddress, String username, String password, boolean useSSL) {
		logger.debug("Enter getMaxDenseVolSize");
		Map<String, Double> maxDenseVol = new HashMap<String, Double>();
		try {
			Controller filer = new Controller(ipAddress, username, password, useSSL, false);
			maxDenseVol.put(ipAddress, new Double( filer.getMaxDenseVolGB()*1024) );
		} catch (JzApiException ioe) {
			logger.error("getMaxDenseVolSize failed with JzApiException.", ioe);
			maxDenseVol.put(ipAddress, 0.0);
		}

		logger.debug("Exit getMaxDenseVolSize");
		return maxDenseVol;
	}

	/**
	 * Keeps a single ServiceInstance for the whole web application in the servlet context, tagged
	 * with the session id it was built from. It is rebuilt when absent or when a request carries a
	 * different session id, so requests from two vSphere sessions that alternate reconnect each
	 * time. Returns null on any failure.
	 */
	private ServiceInstance getServiceInstance(VMWareSession vmwareSession) {
		logger.debug("Enter getServiceInstance.");
		try {
			//Retrieve ServiceInstance from ServletContext
			ServiceInstance si;
			// Locking on the shared context makes the read, compare and replace of "si" and
			// "session" one step, so two requests cannot leave a ServiceInstance paired with
			// another session's id.
			synchronized (getServletContext()) {
				String oldSessionId = (String)getServletContext().getAttribute("session");
				si = (ServiceInstance)getServletContext().getAttribute("si");
				if (si == null || !vmwareSession.getSessionId().equals(oldSessionId)) {  //Create ServiceInstance
					si = new ServiceInstance(new URL(vmwareSession.getServiceUrl()), vmwareSession.getSessionId(), true);
					getServletContext().setAttribute("session", vmwareSession.getSessionId());
					getServletContext().setAttribute("si", si);
				}
			}
			logger.debug("Exit getServiceInstance.");
			return si;       
		} catch (Exception e) {
			logger.error("getServiceInstance failed with Exception.", e);
		}

		logger.debug("Exit getServiceInstance.");
		return null;
	}

	/**
	 * Checks a password by reading the user name of the current vSphere session and logging in
	 * again as that user with passwd. Returns the user name on success and null when the session
	 * lookup or the new login fails.
	 */
	@Override
	public String validateVCCreds(String passwd, VMWareSession vmwareSession) {
		logger.debug("Enter validateVCCreds");
		String vcUsername = null;
		String uName = null;

		//Get login ID from current session
		ServiceInstance si = getServiceInstance(vmwareSession);
		if (si != null)
			uName = si.getSessionManager().getCurrentSession().getUserName();
		if (uName != null) {
			logger.info("Connecting to VC server at " + vmwareSession.getServiceUrl() + " as " + uName);
			
			try {
				// A separate, password-based ServiceInstance that is logged out at once, leaving
				// the cached session-based one in the servlet context untouched.
				si = new ServiceInstance(new URL(vmwareSession.getServiceUrl()), uName, passwd, true);
				vcUsername = si.getSessionManager().getCurrentSession().getUserName();
				si.getServerConnection().logout();
			} catch (RemoteException re) {
				logger.error("RemoteException (expected if passwd was wrong).", re);
			} catch (MalformedURLException e) {
				logger.error("MalformedURLException.", e);
			} catch (ServiceException e) {
				logger.error("ServiceException.", e);
			}
		}

		if (vcUsername == null) {
			logger.error("Returning null.");
		} else {
			logger.info("Returning " + vcUsername + ".  Passwd was valid.");
		} 
		return vcUsername;
	}

	/**
	 * Template details come from the object at the session's moref; any failure, including a null
	 * ServiceInstance, is logged and returns null.
	 */
	@Override
	public VmInfo getTemplateInfo(VMWareSession vmwareSession) {
		logger.debug("Enter getTemplateInfo.");
		try {
			VmInfo info = VcInventory.getTemplateInfo(getServiceInstance(vmwareSession), vmwareSession.getMoref());
			logger.debug("Template total vdisk in MB: " + info.getTotalVdiskInMb());
			logger.debug("Template vmem in MB: " + info.getVmemInMb());
			return info;
		} catch (Exception e) {
			logger.error("getTemplateInfo failed with Exception.", e);
		}
		logger.debug("Exit getTemplateInfo.");
		return null;
	}

	/**
	 * Wraps each customization spec name in a CustSpec; on failure it returns whatever was added
	 * before the exception, usually an empty list.
	 */
	@Override
	public List<CustSpec> getCustSpecs(VMWareSession vmwareSession) {
		logger.debug("Enter getCustSpecs.");
		List<CustSpec> custSpecs = new ArrayList<CustSpec>();
		try {
			List<String> specs = VcInventory.getCustSpecNames(getServiceInstance(vmwareSession).getCustomizationSpecManager());
			for(String specName : specs) {
				custSpecs.add(new CustSpec(specName));
			}
		} catch(Exception e) {
			logger.error("getCustSpecs failed with Exception.", e);
		}
		logger.debug("Exit getCustSpecs.");
		return custSpecs;
	}

	/**
	 * Returns the VM names found under the root folder, or an empty list when the lookup fails.
	 */
	@Override
	public List<String> getExistingVMNames(VMWareSession vmwareSession) {
		logger.debug("Enter getExistingVMNames.");
		List<String> vmNames = new ArrayList<String>();
		try {
			vmNames = VcInventory.getVmNames(getServiceInstance(vmwareSession).getRootFolder());
		} catch (Exception e) {
			logger.error("getExistingVMNames failed with Exception.", e);
		}
		logger.debug("Exit getExistingVMNames.");
		return vmNames;
	}

	/**
	 * Merges vSphere datastore names and the controller's volume names into one list stored under
	 * the ipAddress key. Any failure discards the partial list and returns an empty map.
	 */
	@Override
	public Map<String, List<String>> getExistingDatastoreAndVolumeNames(VMWareSession vmwareSession, String ipAddress, String username, String password, boolean useSSL) {
		logger.debug("Enter getExistingDatastoreAndVolumeNames.");
		Map<String, List<String>> allVNames = new HashMap<String, List<String>>();
		List<String> vmNames = new ArrayList<String>();

		logger.debug("Connecting: " + vmwareSession.getServiceUrl());
		try {
			ServiceInstance si = getServiceInstance(vmwareSession);
			logger.debug("Adding datastore names");
			vmNames.addAll(VcInventory.getDataStoreNames(si));
			logger.debug("loading volumes from " + ipAddress);
			// Same connection settings as validateFilerCredentials.
			NaServer server = new NaServer(ipAddress);
			server.setServerType(1);
			server.setStyle(1);
			server.setAdminUser(username, (password != null ? password : ""));
			server.setTransportType((useSSL ? 2 : 1));
			server.setPort(useSSL ? 443 : 80); 

			NaElement elem = new NaElement("volume-list-info");
			NaElement results = server.invokeElem(elem);
			List<NaElement> volumes = results.getChildByName("volumes").getChildren();
			for(NaElement volume : volumes) {
				String vName = volume.getChildContent("name");
				vmNames.add(vName);
				logger.debug("Adding " + ipAddress + " " + vName);
			}
			allVNames.put(ipAddress, vmNames);
		} catch (Exception e) {
			logger.error("Exception thrown when getting datastore and volume names", e);
		}
		logger.debug("Exiting getExistingDatastoreAndVolumeNames");
		return allVNames;
	}

	//Recursively search the whole tree for the item, obj. Returns the parent item of obj
	private InventoryItem getResourcePoolParent(InventoryItem item, InventoryItem obj) {
		logger.debug("Enter getResourcePoolParent. item:"+item.toString()+" pool:"+obj.toString());
		InventoryItem result = null;
		List list = null;

		// Depth-first over item's descendants: returns the first child whose own children contain
		// obj. An obj placed directly under item itself is never matched, and null comes back when
		// nothing matches.
		if (item.getChildCount() > 0) {
			list = item.getChildren();
			for (int ii = 0; ii < list.size(); ii++) {
				InventoryItem new_item = (InventoryItem) list.get(ii);
				if (new_item.getChildCount() > 0) {
					if (new_item.getChildren().contains(obj)) {
						logger.debug(new_item.toString() + " contains " + obj.toString());
						return new_item;
					} else {
						result = getResourcePoolParent(new_item, obj);
						if (result != null) {
							return result;
						}
					}
				}
			}
		}
		return result;
	}


	/**
	 * Returns the NFS datastores mounted on every host under the chosen node. Example: a cluster
	 * of three hosts where datastore A is on all three and B on two gives hostCount 3, A at 3 and
	 * B at 2, so only A is kept and then filled in by VcInventory.updateNasDataStore.
	 */
	@Override
	public List<DataStore> updateDataStores(VMWareSession vmwareSession, String ipAddress, String username, String password, boolean useSSL, InventoryItem root, InventoryItem item) {
		logger.debug("Enter updateDataStores. root:"+root.toString()+" chosen:"+item.toString());
		List<DataStore> dataStores = new ArrayList<DataStore>();
		List<DataStore> filtered_DataStores = new ArrayList<DataStore>();
		int ii=0;

		// type 5: resource pool
		if (item.getType() == 5) {
			logger.debug("This is a resource pool.");
			// Types 4 and 5 are the codes set by getType; a resource pool is swapped for the node
			// that contains it before hosts are counted.
			item = getResourcePoolParent(root, item);
		}

		logger.debug(item.toString()+" has been selected.");


		int hostCount = getDataStores(0, item, dataStores);
		logger.debug("hostCount is "+hostCount+" there are "+dataStores.size()+" datastores.");
		ServiceInstance si = this.getServiceInstance(vmwareSession);

		Controller filer = null;

		// When the controller cannot be reached, an empty list is returned even if matching
		// datastores exist.
		try {
			filer = new Controller(ipAddress, username, password, useSSL, false);
		} catch (JzApiException ioe) {
			logger.error("Exception creating the controller", ioe);
			return filtered_DataStores;
		}

		for (DataStore ds : dataStores) {
			//Only return DataStores that are mounted to all hosts under this vAPP
			if (ds.getHostCount() == hostCount) {
				// A failed update is only logged; the datastore is still returned.
				try {
					VcInventory.updateNasDataStore(si, ds, vmwareSession.getMoref(), filer);
				} catch (Exception e) {
					logger.error("VcInventory.updateNasDataStore failed with Exception.", e);
				}
				filtered_DataStores.add(ds);
				logger.debug("Adding  "+ds.getName()+" to Possible Datastores.");
			}

		}
		logger.debug("Exit updateDataStores. Count is "+filtered_DataStores.size());
		return filtered_DataStores;
	}

	/**
	 * Walks the subtree and returns hostCount plus the number of hosts (type 4) found. For each
	 * NFS datastore on those hosts, dsList holds one object whose hostCount counts the hosts that
	 * have it; the first sighting resets that object's count to 1, so the tree's DataStore objects
	 * are changed in place.
	 */
	private int getDataStores(int hostCount, InventoryItem item, List<DataStore> dsList) {
		// type 4: host
		if (item.getType() == 4) {
			hostCount = hostCount + 1;
			Host host = (Host)item;
			for (DataStore ds : host.getDataStores()) {
				if (!ds.isNFS())
					continue;
				// Both contains and the inner loop rely on DataStore.equals, so a datastore
				// reached through a second host increments the stored instance instead of being
				// added again.
				if (dsList.contains(ds))
					for (DataStore tmpDs: dsList) {
						if (tmpDs.equals(ds)) {
							tmpDs.setHostCount(tmpDs.getHostCount() + 1);
							break;
						}
					}
				else {
					ds.setHostCount(1);
					dsList.add(ds);
				}
			}
		} else {
			// Non-host nodes only recurse; a node without children adds nothing and returns the
			// count unchanged.
			for (InventoryItem i : (List<InventoryItem>) (List) item.getChildren())
				hostCount = getDataStores(hostCount, i, dsList);
		}

		return hostCount;
	}

	/**
	 * Finds the Datacenter above the session's moref and flattens the vSphere inventory into a map
	 * keyed by moref. It then calls addToTree for every entry whose parent is "ROOT" and hangs the
	 * kept items under a synthetic root. Only the datacenter found here survives the filter in
	 * addToTree, and a failure inside the try returns null.
	 */
	@Override
	public InventoryItem getTreeModel(VMWareSession vmwareSession) {
		logger.debug("Enter getTreeModel.");
		InventoryItem root = null;
		ServiceInstance si = getServiceInstance(vmwareSession);
		Datacenter dc = null;
		ManagedEntity me = VcInventory.getMe(si, vmwareSession.getMoref());

		// Follows parent links upward until a Datacenter; dc stays null when none is found.
		while (me != null) {
			if (me.getMOR().getType().equals("Datacenter")) {
				dc = (Datacenter) me;
				break;
			}
			me = me.getParent();
		}
		logger.debug("datacenter: " + dc);

		try {
			HashMap<String, VcTreeItem> bigHashMap = VcInventory.buildMiniTree(si.getRootFolder());

			List<InventoryItem> levelList = new ArrayList<InventoryItem>();
			Iterator<String> iter = bigHashMap.keySet().iterator();
			while (iter.hasNext()) {
				String key = iter.next();
				if (bigHashMap.get(key).getParentMoref().equals("ROOT")) {
					addToTree(bigHashMap, key, levelList, dc, false);
				}
			}

			root = new InventoryItem("root", "", 0);
			root.add(levelList);
			logger.debug("Added this to tree: " + root);
		} catch (Exception e) {
			logger.error("getTreeModel failed with Exception.", e);
		}

		logger.debug("Finished building tree.  Returning root.");
		return root;
	}

	/**
	 * Adds the item at moref to levelList when it passes the filters below and, for containers,
	 * when some descendant is usable. It returns true when its subtree holds a usable node, such
	 * as a ready HostSystem or a childless ResourcePool, which prunes branches with nothing to
	 * place clones on. The ret parameter seeds the result; every call site passes false.
	 */
	private boolean addToTree(HashMap<String, VcTreeItem> bigHashMap, String moref, List<InventoryItem> levelList, Datacenter dc, boolean ret) throws RemoteException {
		VcTreeItem item = bigHashMap.get(moref);
		boolean add = true;

		// Empty clusters, datacenters other than dc or with an empty folder, empty folders and the
		// default childless "Resources" pool are not added, and they return ret unchanged.
		if (item.getType().equals("ClusterComputeResource") &&
				!item.hasChildren()) {
			logger.debug("Skipped (empty ClusterComputeResource): " + item.getName());
			add = false;
		}

		if (item.getType().equals("Datacenter") &&
				(!bigHashMap.get(item.getFolderMoref()).hasChildren() || !item.getName().equals(dc.getName()))) {
			logger.debug("Skipped (empty Datacenter): " + item.getName());
			add = false;
		}

		if (item.getType().equals("Folder") &&
				!item.hasChildren()) {
			logger.debug("Skipped (empty Folder): " + item.getName());
			add = false;
		}

		if (item.getType().equals("ResourcePool") &&
				!item.hasChildren() && item.getName().equals("Resources")) {
			logger.debug("Skipped (default ResourcePool): " + item.getName());
			add = false;
		}

		if (add) {
			// With both direct children and folder children, both sets are gathered into one level
			// under this item.
			if (item.hasChildren() && item.hasChildrenInFolder()) {
				List<InventoryItem> myLevel = new ArrayList<InventoryItem>();

				// A standalone ComputeResource's hosts are only checked for readiness, not
				// recursed into; addToInventory later folds their datastores into a single Host
				// node.
				if (item.getType().equals("ComputeResource")) {
					for (String s : item.getChildren()) {
						if(bigHashMap.get(s).isReady()){
							ret = true;
						}
						else {
							logger.warn("Skipped ComputeResource : " + item.getName() + " becuase of bad state. in "+bigHashMap.get(s).getName()+".");
						}
					}
				} else {
					for (String s : item.getChildren()) {
						if (addToTree(bigHashMap, s, myLevel, dc, false)) {
							ret = true;
						}
					}
				}

				for (String s : bigHashMap.get(item.getFolderMoref()).getChildren()) {
					if (addToTree(bigHashMap, s, myLevel, dc, false)) {
						ret = true;
					}
				}

				if (ret) {
					addToInventory(item, myLevel, levelList, bigHashMap);
				}
			} else if (item.hasChildren()) {
				List<InventoryItem> myLevel = new ArrayList<InventoryItem>();

				for (String s : item.getChildren()) {
					if (addToTree(bigHashMap, s, myLevel, dc, false)) {
						ret = true;
					}
				}
				if (ret) {
					addToInventory(item, myLevel, levelList, bigHashMap);
				}
			} else if (item.hasChildrenInFolder()) {
				List<InventoryItem> myLevel = new ArrayList<InventoryItem>();

				if (bigHashMap.get(item.getFolderMoref()) != null) {
					for (String s : bigHashMap.get(item.getFolderMoref()).getChildren()) {
						if (addToTree(bigHashMap, s, myLevel, dc, false)) {
							ret = true;
						}
					}
				}

				if (ret) {
					addToInventory(item, myLevel, levelList, bigHashMap);
				}
			} else {
				// Leaves are added before their usefulness is decided, so a not-ready HostSystem
				// still appears in its parent's level; it only fails to make the parent count as
				// useful.
				addToInventory(item, null, levelList, bigHashMap);

				if (item.getType().equals("ResourcePool") ||
						item.getType().equals("HostSystem") ||
						item.getType().equals("ComputeResource")) {
					if(item.getType().equals("HostSystem")){ 
						if(item.isReady()) {
							ret = true;
						}
						else {
							logger.warn("Skipped ComputeResource : " + item.getName() + " becuase of bad state.");
						}
					} else {
						ret = true;
					}
				}
			}
		}

		return ret;
	}

	/**
	 * Turns a VcTreeItem into the client model. HostSystem and standalone ComputeResource items
	 * become Host nodes carrying their NFS datastores, and the rest become plain InventoryItems
	 * with the getType code; myLevel is attached as children before appending to levelList.
	 */
	private void addToInventory(VcTreeItem item, List<InventoryItem> myLevel, List<InventoryItem> levelList, HashMap<String, VcTreeItem> bigHashMap) {
		InventoryItem i = null;
		if (item.getType().equals("HostSystem")) {
			i = new Host(item.getName(), item.getMoref());
			Host host = (Host)i;
			for (String s : item.getDatastores()) {
				VcTreeItem ds = bigHashMap.get(s);
				// Only NFS datastores are attached, so getDataStores later filters an already
				// NFS-only set.
				if (ds.isNfs()) {
					host.add(new DataStore(ds.getName(), ds.getMoref(), ds.getDsUrl(), ds.isNfs()));
				}
			}
		} else if (item.getType().equals("ComputeResource") &&
				!item.getType().equals("ClusterComputeResource")) {
			//In this case we use 'Host' for the compute resource
			i = new Host(item.getName(), item.getMoref());
			Host host = (Host)i;
			// For a ComputeResource the datastores of all its child hosts are gathered onto the
			// one Host node.
			Iterator<String> iter = item.getChildren().iterator();
			while (iter.hasNext()) {
				VcTreeItem iItem = bigHashMap.get(iter.next());
				Iterator<String> iter2 = iItem.getDatastores().iterator();
				while (iter2.hasNext()) {
					VcTreeItem ds = bigHashMap.get(iter2.next());
					if (ds.isNfs()) {
						host.add(new DataStore(ds.getName(), ds.getMoref(), ds.getDsUrl(), ds.isNfs()));
					}
				}
			}
		} else {
			i = new InventoryItem(item.getName(), item.getMoref(), getType(item.getType()));
		}
		// A null or empty level adds no children, leaving the node a leaf on the client.
		if (myLevel != null && myLevel.size() > 0) {
			i.add(myLevel);
		}

		levelList.add(i);
		logger.debug("Added this to tree: " + i);
	}

	// Maps a vSphere managed object type to the tree item type code
	private int getType(String s) {
		// Codes 4 and 5 are the values that updateDataStores and getDataStores test for; Folder
		// and any unlisted type fall through to 1.
		if ("Datacenter".equals(s)) {
			return 2;
		}
		if ("ClusterComputeResource".equals(s)) {
			return 3;
		}
		if ("HostSystem".equals(s) ||
				"ComputeResource".equals(s)) {
			return 4;
		}
		if ("ResourcePool".equals(s)) {
			return 5;
		}
		return 1;
	}

	/**
	 * Asks each stored filer in turn. A filer that throws IllegalStateException is taken as not
	 * owning the moref and the next is tried, and the first call that returns ends the loop. If
	 * that result is null or every filer failed, the method throws "Cannot authenticate to filer"
	 * when any attempt failed authentication, otherwise "Datastore not on this controller."; an
	 * empty filer list goes straight to the second message.
	 */
	@Override
	public Map<String, List<VmInfo>> getDestroyableVMs(VMWareSession vmwareSession) throws ZapiException {
		logger.debug("Enter getDestroyableVMs.");
		List<FilerInfo> filerInfoList = loadFilerInfoList();
		Map<String, List<VmInfo>> destroyableVMs = null;
		boolean authFailed = false;

		for (FilerInfo filerInfo : filerInfoList) {
			logger.debug("building VmCloner with filerInfo: " + filerInfo.getName());
			VmCloner cloner = new VmCloner(vmwareSession.getServiceUrl(), vmwareSession.getSessionId(), filerInfo.getIPAddress(), filerInfo.getUsername(), filerInfo.getPassword(), filerInfo.useSSL());
			logger.debug("finished building VmCloner");
			try {
				destroyableVMs = cloner.getDestroyableVMs(vmwareSession.getMoref());
			} catch (IllegalStateException ise) {
				// An authentication failure is remembered but the loop still tries the remaining
				// filers, so a later success is returned instead of the error.
				if (ise.getMessage().indexOf("Cannot authenticate to filer") != -1) {
					logger.debug(filerInfo.getName() + " cannot be authenticated.  Perhaps the password has changed.");
					authFailed = true;
				}
				logger.debug(filerInfo.getName() + " didn't own " + vmwareSession.getMoref());
				continue;
			} 

			break;
		}
		if (destroyableVMs != null) {
			logger.debug("Exit getDestroyableVMs.");
			return destroyableVMs;
		}

		if (authFailed) {
			throw new ZapiException("Cannot authenticate to filer");
		}

		logger.debug("The datastore is not on netapp storage");
		logger.debug("Exit getDestroyableVMs.");
		throw new ZapiException("Datastore not on this controller.");
	}

	/**
	 * Guards with the shared destroying flag, then tries each stored filer until one reports that
	 * it destroyed the datastore. An exception from one filer is logged and the next is tried, and
	 * the flag is cleared after the loop. A request arriving while the flag is set returns without
	 * doing anything.
	 */
	@Override
	public void destroyDataStore(VMWareSession vmwareSession) {
		if (isDestroying()) {
			logger.error("A destroy operation is already in progress... don't try another");
			return;
		}
		setDestroying(true);
		logger.debug("Enter destroyDataStore.");
		for (FilerInfo fi : loadFilerInfoList()) {
			VmCloner cloner = new VmCloner(vmwareSession.getServiceUrl(), vmwareSession.getSessionId(), fi.getIPAddress(), fi.getUsername(), fi.getPassword(), fi.useSSL());
			try {
				if (cloner.destroyDatastore(vmwareSession.getMoref()))
					break;
			} catch (Exception e) {
				logger.error("destroyDataStore failed with Exception.", e);
			}
		}
		setDestroying(false);
		logger.debug("Exit destroyDataStore.");
	}
	
	/**
	 * Clones onto the existing datastore dsName, then writes the import files for the requested VM
	 * names. The shared cloning flag makes a concurrent request return at once, and the finally
	 * block clears it even when cloning throws, so one failure does not block later clones.
	 * HAEnabled is passed to createImportFiles as its genLdifData switch.
	 */
	@Override
	public void createClones(VMWareSession vmwareSession, String ipAddress, String username, String password, boolean useSSL, String dsName,
			String dsNameSuffix, String custSpecName, List<String> names, boolean powerOn, boolean HAEnabled,
			String viewHost, String viewDomain, String viewUsername, String viewPassword, int poolMode, int changeMode, int poolType, String poolName) {
		if (isCloning()) {
			logger.error("A clone operation is already in progress... don't try another");
			return;
		}
		setCloning(true);
		logger.debug("Enter createClones (Existing datastore).");
		VmCloner cloner = null;
        List<String> moids = new ArrayList<String>();
                    
        // moids copies the names for createImportFiles, which matches them against each VM's
        // config.name.
        for (String s : names) {
            moids.add(s);
        }
		try {
			// A stored vCenter password selects a user and password login; otherwise the cloner
			// reuses the browser's vSphere session id.
			if (vmwareSession.getVCPass() != null) {
				cloner = new VmCloner(vmwareSession.getServiceUrl(), vmwareSession.getVCUser(), vmwareSession.getVCPass(), ipAddress, username, password, useSSL);
			} else {
				cloner = new VmCloner(vmwareSession.getServiceUrl(), vmwareSession.getSessionId(), ipAddress, username, password, useSSL);
			}

			cloner.createClones(vmwareSession.getMoref(), dsName, dsNameSuffix, custSpecName, names, powerOn);
			createImportFiles(getServiceInstance(vmwareSession), vmwareSession.getMoref(), moids, viewHost, viewDomain, viewUsername, viewPassword, poolMode, changeMode, poolType, poolName, HAEnabled);
		} finally {
			setCloning(false);
		}
		logger.debug("Exit createClones (Existing datastore).");
	}

	/**
	 * Same flag handling, login choice and import-file step as the first overload, but VmCloner is
	 * given vmName, maxVM and dsSize for the new-datastore case.
	 */
	@Override
	public void createClones(VMWareSession vmwareSession, String ipAddress, String username, String password, boolean useSSL, String dsNameSuffix,
			String vmName, double dsSize, int maxVM, String custSpec, List<String> vmNamePrefixes, boolean powerOn, String guid, boolean nfeEnabled,
			boolean HAEnabled, String viewHost, String viewDomain, String viewUsername, String viewPassword, int poolMode, int changeMode, int poolType, String poolName) {
		if (isCloning()) {
			logger.error("A clone operation is already in progress... don't try another");
			return;
		}
		setCloning(true);
		logger.debug("Enter createClones (New datastore(s).");
		VmCloner cloner = null;
        List<String> moids = new ArrayList<String>();
                    
        for (String s : vmNamePrefixes) {
            moids.add(s);
        }

		try {
			if (vmwareSession.getVCPass() != null) {
				cloner = new VmCloner(vmwareSession.getServiceUrl(), vmwareSession.getVCUser(), vmwareSession.getVCPass(), ipAddress, username, password, useSSL);
			} else {
				cloner = new VmCloner(vmwareSession.getServiceUrl(), vmwareSession.getSessionId(), ipAddress, username, password, useSSL);
			}

			// dsSize is truncated to a whole number by the long cast, e.g. 250.9 becomes 250.
			cloner.createClones(vmName, maxVM, vmwareSession.getMoref(), dsNameSuffix, custSpec, vmNamePrefixes, powerOn, guid, (new Long((long) dsSize)), nfeEnabled, false, 0l, 0l);
			createImportFiles(getServiceInstance(vmwareSession), vmwareSession.getMoref(), moids, viewHost, viewDomain, viewUsername, viewPassword, poolMode, changeMode, poolType, poolName, HAEnabled);

		} finally {
			setCloning(false);
		}
		logger.debug("Exit createClones (New datastore(s).");
	}

	/**
	 * Like the previous overload but passes an explicit vmNames list instead of maxVM; the import
	 * files are still matched against vmNamePrefixes.
	 */
	@Override
	public void createClones(VMWareSession vmwareSession, String ipAddress, String username, String password, boolean useSSL, String dsNameSuffix,
			String vmName, double dsSize, List<String> vmNames, String custSpec, List<String> vmNamePrefixes, boolean powerOn, String guid, boolean nfeEnabled,
			boolean HAEnabled, String viewHost, String viewDomain, String viewUsername, String viewPassword, int poolMode, int changeMode, int poolType, String poolName) {
		if (isCloning()) {
			logger.error("A clone operation is already in progress... don't try another");
			return;
		}
		setCloning(true);
		logger.debug("Enter createClones (New datastore(s) with custom names.");
		VmCloner cloner = null;
        List<String> moids = new ArrayList<String>();
                    
        for (String s : vmNamePrefixes) {
            moids.add(s);
        }

		try {
			if (vmwareSession.getVCPass() != null) {
				cloner = new VmCloner(vmwareSession.getServiceUrl(), vmwareSession.getVCUser(), vmwareSession.getVCPass(), ipAddress, username, password, useSSL);
			} else {
				cloner = new VmCloner(vmwareSession.getServiceUrl(), vmwareSession.getSessionId(), ipAddress, username, password, useSSL);
			}

			cloner.createClones(vmName, vmNames, vmwareSession.getMoref(), dsNameSuffix, custSpec, vmNamePrefixes, powerOn, guid, (new Long((long) dsSize)), nfeEnabled, false, 0l, 0l);
			createImportFiles(getServiceInstance(vmwareSession), vmwareSession.getMoref(), moids, viewHost, viewDomain, viewUsername, viewPassword, poolMode, changeMode, poolType, poolName, HAEnabled);
		} finally {
			setCloning(false);
		}
		logger.debug("Exit createClones (New datastore(s) with custom names.");
	}

	/**
	 * A non-zero return code from ViewServerInfo becomes an LDAPException carrying that code; 0
	 * means the credentials were accepted.
	 */
	@Override
	public void validateViewServerCredentials(String host, String domain, String username, String password) throws LDAPException {
		logger.debug("Attempting to validate to view server using host: " + host + "; domain: " + domain + "; username: " + username);
		int ret = ViewServerInfo.validateCredentials(host, domain, username, password);
		logger.debug("ldap return code: "+ret);
		if (ret != 0) {
			logger.debug("validateViewServerCredentials throwing LDAPException");
			throw new LDAPException(ret);
		}
		logger.debug("Exiting validateViewServerCredentials successfully");
	}

	/**
	 * The text is returned unchecked; createImportFiles screens it with isVcGuidValid before using
	 * it.
	 */
	@Override
	public String getVirtualCenterGUID(String host, String domain, String username, String password) {
		logger.debug("Entering getVirtualCenterGUID");
		return ViewServerInfo.getVirtualCenterGUID(host, domain, username, password);
	}

	/**
	 * Kept in the servlet context so every request and servlet instance that shares the context
	 * sees the same flag.
	 */
	private void setDestroying(boolean destroying) {
		logger.debug("Setting the destroying flag to: " + destroying);
		getServletContext().setAttribute("destroying", destroying);
	}

	@Override
	public boolean isDestroying() {
		// Lazily stores false on first use so the Boolean cast below never unboxes null.
		if (getServletContext().getAttribute("destroying") == null)
			setDestroying(false);
		return ((Boolean)getServletContext().getAttribute("destroying")).booleanValue();
	}

	private void setCloning(boolean cloning) {
		logger.debug("Setting the cloning flag to: " + cloning);
		getServletContext().setAttribute("cloning", cloning);
	}

	@Override
	public boolean isCloning() {
		// Same lazy false default as isDestroying.
		if (getServletContext().getAttribute("cloning") == null)
			setCloning(false);
		return ((Boolean)getServletContext().getAttribute("cloning")).booleanValue();
	}

    /**
     * Writes files into the exports directory under install.dir for the VMs named in picks: always
     * a generic CSV, and when genLdifData is true an LDIF file for View plus a vCenter task whose
     * state tracks the run. The VC GUID fetched from the View server gates every LDIF write; if it
     * looks invalid the task is set to error and the LDIF file gets no entries. Exceptions are
     * logged, the task is set to error where possible, and nothing is thrown to the caller.
     */
    public void createImportFiles(ServiceInstance si, String dc_moref, List<String> picks, String viewHost, String viewDomain, String viewUsername, String viewPassword, int poolMode, int changeMode, int poolType, String poolName, boolean genLdifData) {
        logger.debug("Entering createImportFiles");
        String vcGuid = "";
        TaskManager tm = si.getTaskManager();
        Task task = null;
        
        try {
            ManagedEntity[] vms = new InventoryNavigator(si.getRootFolder()).searchManagedEntities("VirtualMachine");
            Datacenter dc = null;
            
            ManagedEntity me = VcInventory.getMe(si, dc_moref);
            while (me != null) {
            	if (me.getMOR().getType().equals("Datacenter")) {
            		dc = (Datacenter) me;
            		break;
            	}
            	me = me.getParent();
            }
            logger.debug("datacenter: " + dc);
            
            String installDir = System.getProperty("install.dir");

            logger.debug("installation directory set to: " + installDir);
            // The exports path is joined with a backslash, and the directory must already exist,
            // since PrintWriter does not create missing directories.
            String exportDir = installDir+"\\exports";

            Calendar currentCalendar = Calendar.getInstance();
            String yearNow = String.valueOf(currentCalendar.get(Calendar.YEAR));
            // Fields below 10 get a leading zero, e.g. month index 2 becomes "3" after the +1 and
            // then "03"; the resulting stamp names both output files.
            String monthNow = String.valueOf(currentCalendar.get(Calendar.MONTH) + 1); // Note: zero based!
            if (monthNow.length() == 1)
                    monthNow = "0"+monthNow;
            String dayOfMonthNow = String.valueOf(currentCalendar.get(Calendar.DAY_OF_MONTH));
            if (dayOfMonthNow.length() == 1)
                    dayOfMonthNow = "0"+dayOfMonthNow;
            String hourOfDayNow = String.valueOf(currentCalendar.get(Calendar.HOUR_OF_DAY));
            if (hourOfDayNow.length() == 1)
                    hourOfDayNow = "0"+hourOfDayNow;
            String minuteNow = String.valueOf(currentCalendar.get(Calendar.MINUTE));
            if (minuteNow.length() == 1)
                    minuteNow = "0"+minuteNow;

            String yymmddHHmm = yearNow+"_"+monthNow+"_"+dayOfMonthNow+"_"+hourOfDayNow+"_"+minuteNow;

            //         Open a CSV file for Generic import.
            int nicCount=10;   // Output will include this many NICs.
            PrintWriter genericImportWriter=null;
            try{
                String filename = "import_generic_" + yymmddHHmm + ".csv";
                File exportFile = new File(exportDir, filename);
                genericImportWriter = new PrintWriter(exportFile);
                // Header: 9 fixed columns plus 5 per NIC for nicCount 10, 59 columns in all;
                // writeGenericVMData must write the same count on every row.
                genericImportWriter.print("VM Name,UUID,VMX Path,Number of CPUs,Memory in MB,Guest Full Name,Guest Alternate Name,Guest ID,Datacenter Name");
                for (int nicNumber=1; nicNumber<=nicCount; nicNumber++){
                    genericImportWriter.print(",NIC "+nicNumber+",NIC "+nicNumber+" Network Label,NIC "+nicNumber+" Address Type,NIC "+nicNumber+" WOL Enabled,NIC "+nicNumber+" MAC Address");
                }
                genericImportWriter.println("");
            }
            catch(Exception e){logger.error("open genericImportWriter error", e);}

            PrintWriter writer = null;
            if (genLdifData) {
	            // Creates a vCenter task on the datacenter; this method later moves its state to
	            // running, then error or success.
	            TaskInfo ti = tm.createTask(dc, VmCloner.IMPORT_FILE_TASK, null, true);
	            
	            if (ti != null) {
	            	task = (Task)MorUtil.createExactManagedObject(si.getServerConnection(), ti.getTask());
	            	if (task == null) {
	            		logger.error("Unable to create import file task");
	            	}
	            } else {
	            	logger.error("Unable to create import file task");
	            }
	            
	            task.setTaskState(TaskInfoState.running, null, null);
	            String filename = "import_" + yymmddHHmm + ".ldf";
	            File exportFile = new File(exportDir, filename);
	            // The LDIF writer exists only when genLdifData is true, and every later LDIF write
	            // is gated on that flag.
	            writer = new PrintWriter(exportFile);
            }

            if (genLdifData) {
            	vcGuid = this.getVirtualCenterGUID(viewHost, viewDomain, viewUsername, viewPassword);            
            }
            
            //Verify that the VC guid looks right
            if (genLdifData && !isVcGuidValid(vcGuid)) {
            	logger.debug("Could not get VC DN from View Server: "+vcGuid);
        		try {
        			task.setTaskState(TaskInfoState.error, null, null);
        		} catch (Exception e2) {
        			logger.error("Unable to update import file task.", e2);
        		}
            }

            // dc must have been found above, since its name fills the CSV column and the LDIF VM
            // paths.
            String datacenterName = dc.getName();
            // props[i] is read together with vms[i], so the code relies on the property results
            // being in the same order as the entity array; the moid comes from vms[i] and the
            // values from props[i].
            Hashtable[] props = PropertyCollectorUtil.retrieveProperties(vms, "VirtualMachine", new String[] {"config.name", "config.uuid", "config.files.vmPathName", "config.hardware.numCPU", "config.hardware.memoryMB", "config.guestFullName", "config.alternateGuestName", "config.guestId", "config.hardware.device"});
            
            for (int i = 0; i < props.length; i++) {
            	String moid = vms[i].getMOR().get_value();
            	
                // All VMs in the inventory are fetched, and only those whose name is in picks are
                // exported.
                if (!picks.contains(props[i].get("config.name").toString()))
                	continue;

                //If the user wants an LDIF file with the VMs, and the vc is valid
            	if (genLdifData && isVcGuidValid(vcGuid)) {
            		writeVMData(writer, props[i].get("config.name").toString(), moid, datacenterName, viewDomain, poolMode, vcGuid);
            	}

            	//Always be generating this import file
                try{
                    writeGenericVMData(genericImportWriter, props[i], datacenterName, nicCount);
                }
                catch(Exception e){logger.error("writeGenericVMData error", e);}
                
            }

            // poolMode 1 writes one shared pool for all picks after the per-VM entries; with
            // poolMode 0, writeVMData has already written a pool per VM.
            if (genLdifData && isVcGuidValid(vcGuid) && poolMode == 1) {
            	writePoolData(writer, picks, vcGuid, poolName, changeMode, poolType);
            }

            if (writer != null) {
	            writer.flush();
	            writer.close();
            }
            
            if (genLdifData && isVcGuidValid(vcGuid)) {
            	task.setTaskState(TaskInfoState.success, "All is well.", null);
            }
            
            // This close is skipped when an earlier exception reaches the outer catch.
            try{    //         Close-out the generic-import.csv file
                genericImportWriter.flush();
                genericImportWriter.close();
            }
            catch(Exception e){logger.error("close genericImportWriter error", e);}

        } catch (Exception e) {
            logger.error("createImportFile failed with Exception.", e);
            
            try {
                task.setTaskState(TaskInfoState.error, null, null);
            } catch (Exception e2) {
                logger.error("Unable to update import file task.", e2);
            }
        }

    	logger.debug("Exiting createImportFile");
	}
	
	/**
	 * Appends the value and a trailing comma, printing null as an empty field; with quotes the
	 * value is wrapped in double quotes, e.g. ("a", true) prints "a", and (null, false) prints a
	 * lone comma.
	 */
	private void writeCSVNoNull(String data, PrintWriter myWriter, boolean quotes){
		String s = data;
		if (data==null)
			s="";
		if (quotes)
			myWriter.print("\""+s+"\",");
		else 
			myWriter.print(s+",");
		
	}
	
    
	/**
	 * Writes one CSV row to match the header. Worked count with 2 network adapters: 9 fixed fields
	 * and 10 NIC fields each end in a comma (19), the padding loop runs for 2 through 8 adding 35,
	 * and println adds 4, giving 58 commas and so 59 columns. With no adapters it is 9 + 45 + 4 =
	 * 58 as well.
	 */
	private void writeGenericVMData(PrintWriter genericImportWriter, Hashtable props, String datacenterName, int nicCount){
	    logger.debug("Enter writeGenericVMData with " + props.get("config.name"));
	    
	    writeCSVNoNull(props.get("config.name").toString(),genericImportWriter,true);
	    writeCSVNoNull(props.get("config.uuid").toString(),genericImportWriter,true);

	    writeCSVNoNull(props.get("config.files.vmPathName").toString(),genericImportWriter,true);
        writeCSVNoNull(props.get("config.hardware.numCPU").toString(),genericImportWriter,false);
	    writeCSVNoNull(props.get("config.hardware.memoryMB").toString(),genericImportWriter,false);
	    writeCSVNoNull(props.get("config.guestFullName").toString(),genericImportWriter,true);
	    // A cast instead of toString, so a missing alternate guest name becomes an empty field
	    // instead of throwing; the other fields call toString and must be present.
	    writeCSVNoNull((String) props.get("config.alternateGuestName"),genericImportWriter,true);
	    writeCSVNoNull(props.get("config.guestId").toString(),genericImportWriter,true);
	    writeCSVNoNull(datacenterName,genericImportWriter,true);

	    
	    int nicsTaken=0;
	    // Adapters are recognised by a label containing "Network Adapter" and cast to
	    // VirtualEthernetCard. Each contributes label, summary, address type, wake-on-LAN flag and
	    // MAC address, the five NIC columns of the header.
	    for(VirtualDevice device : (VirtualDevice[]) props.get("config.hardware.device")) {
	    	String testFor;
	        testFor=device.getDeviceInfo().getLabel();
	        if(testFor.contains("Network Adapter") ){
	          VirtualEthernetCard vec = (VirtualEthernetCard) device;

	          testFor=vec.getDeviceInfo().getLabel();
	          writeCSVNoNull(testFor,genericImportWriter,true);
	          testFor=vec.getDeviceInfo().getSummary();
	          writeCSVNoNull(testFor,genericImportWriter,true);
	          testFor=vec.getAddressType();  //                                       assigned or manual
	          writeCSVNoNull(testFor,genericImportWriter,true);
	          testFor=vec.getWakeOnLanEnabled().toString();  // Boolean
	          writeCSVNoNull(testFor,genericImportWriter,false);
	          if(nicsTaken==nicCount){
	            testFor=vec.getMacAddress();
	            if(testFor==null) testFor="";
	            genericImportWriter.print(testFor);}
	          else
	            writeCSVNoNull(vec.getMacAddress(),genericImportWriter,false);

	          nicsTaken++;
	        }
	    }
	    
	    // Padding stops at nicCount-1 because the final println supplies the last group of four
	    // commas.
	    for(int i = nicsTaken; i < nicCount-1; i++)
	    	genericImportWriter.print(",,,,,");
	    	
	    genericImportWriter.println(",,,,");
	    	
	}
	
	/**
	 * Treats the string as a GUID unless it starts with one of seven error prefixes. An empty
	 * string passes, so the genLdifData checks next to each call keep the unfetched value from
	 * being used.
	 */
	private boolean isVcGuidValid(String vcGuid) {
		return !vcGuid.startsWith("ldap_init call failed") && 
				!vcGuid.startsWith("ldap_set_option failed") &&
				!vcGuid.startsWith("ldap_connect failed") &&
				!vcGuid.startsWith("ldap_bind_s call failed") &&
				!vcGuid.startsWith("ldap_search_s call failed") &&
				!vcGuid.startsWith("No VC has been added") &&
				!vcGuid.startsWith("ldap_unbind call failed");
	}

	/**
	 * Writes an LDIF add entry for the VM under OU=Servers, with the DNS name vmName.viewDomain
	 * and the path /datacenter/vm/vmName. Each entry ends with a blank line, which separates LDIF
	 * records.
	 */
	private void writeVMData(PrintWriter writer, String vmName, String moid, String datacenterName, String viewDomain, int poolMode, String vcGuid) {
        writer.println("# Virtual Machine: "+vmName);
        writer.println("DN: CN="+vmName+",OU=Servers,DC=vdi,DC=vmware,DC=int");
        writer.println("changetype: add");
        writer.println("objectClass: top");
        writer.println("objectClass: pae-Server");
        writer.println("objectClass: pae-WinServer");
        writer.println("objectClass: pae-ThinWinServer");
        writer.println("objectClass: pae-VM");
        writer.println("cn: "+vmName);
        writer.println("description: VM=("+vmName+") DNS Name=("+vmName+"."+viewDomain+")");
        writer.println("pae-OptIgnoreProcessList: 0");
        writer.println("pae-MOID: "+moid);
        writer.println("pae-ServerManaged: 1");
        writer.println("pae-SSOEnabled: 1");
        writer.println("pae-DisplayName: "+vmName);
        writer.println("pae-TunneledConnection: 1");
        writer.println("ipHostNumber: "+vmName+"."+viewDomain);
        writer.println("pae-pwdEncryption: KERB5");
        writer.println("pae-ClientProtVersion: 1");
        writer.println("pae-WinDomain: NULL");
        writer.println("pae-thinProto: XP_RDP");
        writer.println("pae-Services: SESSION |, HEARTBEAT |, EVENTS |, USED |");
        writer.println("pae-VmPath: /"+datacenterName+"/vm/"+vmName);
        writer.println("pae-OptSuspendTimeout: 0");
        writer.println("pae-OptDisconnectLimitTimeout: 0");
        writer.println("pae-OptMaximumSessions: 0");
        writer.println("pae-Disabled: 0");
        writer.println();

		// poolMode 0 gives every VM its own pool (type 9) and its own desktop application entry,
		// each naming that VM as the sole member.
		if(poolMode==0){
	        writer.println("# Virtual Desktop: "+vmName);
	        writer.println("DN: CN="+vmName+",OU=Server Groups,DC=vdi,DC=vmware,DC=int");
	        writer.println("changetype: add");
	        writer.println("objectClass: top");
	        writer.println("objectClass: pae-ServerPool");
	        writer.println("cn: "+vmName);
	        writer.println("pae-UserResetAllowed: 0");
	        writer.println("pae-MultiSessionAllowed: 0");
	        writer.println("pae-OptDisconnectLimitTimeout: 0");
	        writer.println("pae-ServerPoolType: 9");
	        writer.println("pae-VmMinimumCount: 0");
	        writer.println("pae-VmMaximumCount: 0");
	        writer.println("pae-VCDN: CN="+vcGuid+",OU=VirtualCenter,OU=Properties,DC=vdi,DC=vmware,DC=int");
	        writer.println("pae-Disabled: 0");
	        writer.println("pae-MemberDN: CN="+vmName+",OU=Servers,DC=vdi,DC=vmware,DC=int");
	        writer.println("pae-VmPowerPolicy: remainon");
	        writer.println("pae-VmProvEnabled: 1");
	        writer.println("pae-VmProvSuspendOnError: 0");
	        writer.println("pae-VmStartClone: 1");
	        writer.println("pae-VmPoolCalculatedValues: 1");
	        writer.println();
	        
	        writer.println("# Desktop Application entry: "+vmName);
	        writer.println("DN: CN="+vmName+",OU=Applications,DC=vdi,DC=vmware,DC=int");
	        writer.println("changetype: add");
	        writer.println("objectClass: top");
	        writer.println("objectClass: pae-Entity");
	        writer.println("objectClass: pae-App");
	        writer.println("objectClass: pae-WinApp");
	        writer.println("objectClass: pae-ThinWinApp");
	        writer.println("objectClass: pae-DesktopApplication");
	        writer.println("cn: "+vmName);
	        writer.println("pae-Icon: /thinapp/icons/desktop.gif");
	        writer.println("pae-URL: \\");
	        writer.println("pae-Servers: CN="+vmName+",OU=Server Groups,DC=vdi,DC=vmware,DC=int");
	        writer.println("pae-ServerProtocolLevel: VISTA_RGS");
	        writer.println("pae-ServerProtocolLevel: XP_RGS");
	        writer.println("pae-ServerProtocolLevel: OSX_NETOP");
	        writer.println("pae-ServerProtocolLevel: OS2_NETOP");
	        writer.println("pae-ServerProtocolLevel: NT4_NETOP");
	        writer.println("pae-ServerProtocolLevel: WIN2K_NETOP");
	        writer.println("pae-ServerProtocolLevel: NT4_RDP");
	        writer.println("pae-ServerProtocolLevel: WIN2K_RDP");
	        writer.println("pae-ServerProtocolLevel: VISTA_ICA");
	        writer.println("pae-ServerProtocolLevel: XP_ICA");
	        writer.println("pae-ServerProtocolLevel: WIN7_RDP");
	        writer.println("pae-ServerProtocolLevel: VISTA_RDP");
	        writer.println("pae-ServerProtocolLevel: XP_RDP");
	        writer.println("pae-Disabled: 0");
	        writer.println("pae-MarkedForDelete: 0");
	        writer.println();	
		}
		
	}

	/**
	 * Writes one pool entry for all picks plus its application entry. changeOP 0 gives "add" and
	 * anything else "modify"; poolTypeChoice 0 gives pae-ServerPoolType 5 and anything else 0. The
	 * application entry always uses "changetype: add".
	 */
	private void writePoolData(PrintWriter writer, List<String> picks, String vcGuid, String poolName, int changeOP, int poolTypeChoice) {

        // Any text containing "No VC" is replaced by a readable placeholder inside the pae-VCDN
        // value.
        if(vcGuid.indexOf("No VC")!=-1){
        	vcGuid = "<Unable to get the VC Distinguished name; it has not been added to the View Server>";
        }

        int poolType = (poolTypeChoice==0?5:0);
    	String changeType = changeOP==0?"add":"modify";
        
		writer.println("# Virtual Desktop Pool: "+poolName);
		writer.println("DN: CN="+poolName+",OU=Server Groups,DC=vdi,DC=vmware,DC=int");
        writer.println("changetype: "+changeType);
        writer.println("objectClass: top");
        writer.println("objectClass: pae-ServerPool");
        writer.println("cn: "+poolName);
        writer.println("pae-UserResetAllowed: 0");
        writer.println("pae-MultiSessionAllowed: 0");
        writer.println("pae-OptDisconnectLimitTimeout: 0");
        writer.println("pae-ServerPoolType: "+poolType);
        writer.println("pae-VmMinimumCount: 0");
        writer.println("pae-VmMaximumCount: 0");
        writer.println("pae-VCDN: CN="+vcGuid+",OU=VirtualCenter,OU=Properties,DC=vdi,DC=vmware,DC=int");
        writer.println("pae-Disabled: 0");
        
		// One pae-MemberDN line per picked VM, matching the DN of the entries written by
		// writeVMData.
		for(String vmName : picks){
	        writer.println("pae-MemberDN: CN="+vmName+",OU=Servers,DC=vdi,DC=vmware,DC=int");
	    }
        
        writer.println("pae-VmPowerPolicy: remainon");
        writer.println("pae-VmProvEnabled: 1");
        writer.println("pae-VmProvSuspendOnError: 0");
        writer.println("pae-VmStartClone: 1");
        writer.println("pae-VmPoolCalculatedValues: 1");
        
        writer.println();
        
        writer.println("# Desktop Application entry: "+poolName);
        writer.println("DN: CN="+poolName+",OU=Applications,DC=vdi,DC=vmware,DC=int");
        writer.println("changetype: add");
        writer.println("objectClass: top");
        writer.println("objectClass: pae-Entity");
        writer.println("objectClass: pae-App");
        writer.println("objectClass: pae-WinApp");
        writer.println("objectClass: pae-ThinWinApp");
        writer.println("objectClass: pae-DesktopApplication");
        writer.println("cn: "+poolName);
        writer.println("pae-Icon: /thinapp/icons/desktop.gif");
        writer.println("pae-URL: \\");
        writer.println("pae-Servers: CN="+poolName+",OU=Server Groups,DC=vdi,DC=vmware,DC=int");
        writer.println("pae-ServerProtocolLevel: VISTA_RGS");
        writer.println("pae-ServerProtocolLevel: XP_RGS");
        writer.println("pae-ServerProtocolLevel: OSX_NETOP");
        writer.println("pae-ServerProtocolLevel: OS2_NETOP");
        writer.println("pae-ServerProtocolLevel: NT4_NETOP");
        writer.println("pae-ServerProtocolLevel: WIN2K_NETOP");
        writer.println("pae-ServerProtocolLevel: NT4_RDP");
        writer.println("pae-ServerProtocolLevel: WIN2K_RDP");
        writer.println("pae-ServerProtocolLevel: VISTA_ICA");
        writer.println("pae-ServerProtocolLevel: XP_ICA");
        writer.println("pae-ServerProtocolLevel: WIN7_RDP");
        writer.println("pae-ServerProtocolLevel: VISTA_RDP");
        writer.println("pae-ServerProtocolLevel: XP_RDP");
        writer.println("pae-Disabled: 0");
        writer.println("pae-MarkedForDelete: 0");        
	}
}
