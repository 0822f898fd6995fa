/*
 * Wraps one ESX host reached through a parent service instance. The constructor resolves the host
 * object, records its health and finds its nearest Datacenter ancestor. connectToHost then opens a
 * separate worker session directly to the host, trying its console NIC addresses first and then
 * its other vnic addresses, and rebinds the datacenter to the worker session's inventory.
 * createVirtualDisk uses that worker session, so connectToHost must succeed before it is called.
 */
package com.soltevo.kamino.server.duplicator;

import com.vmware.vim25.FileBackedVirtualDiskSpec;
import com.vmware.vim25.FileFault;
import com.vmware.vim25.HostVirtualNic;
import com.vmware.vim25.RuntimeFault;
import com.vmware.vim25.TaskInfo;
import com.vmware.vim25.mo.Datacenter;
import com.vmware.vim25.mo.HostSystem;
import com.vmware.vim25.mo.ManagedEntity;
import com.vmware.vim25.mo.ServiceInstance;
import com.vmware.vim25.mo.Task;
import com.vmware.vim25.mo.VirtualDiskManager;

import java.net.URL;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * The class that handles the ESX host connection.
 */
public class EsxHostConnection {

	private String esxIp;
	private String esxUserID;
	private String esxPass;
	private ServiceInstance parentServiceInst;
	private ServiceInstance workerServiceInst;
	/**
	 * Only ever set to true, never reset, so one healthy check keeps it true.
	 */
	private boolean heathly = false;
	/**
	 * Addresses are appended on each connectToHost call and never cleared, so repeated calls add
	 * duplicates.
	 */
	private List<String> hostIP;
	private HostSystem hostSystem;
	private Datacenter datacenter;

	private static final Logger logger = Logger.getLogger(EsxHostConnection.class);

	/**
	 * Constructor.
	 */
	public EsxHostConnection(ServiceInstance serviceInstance, String esxMoref, String esxUserID, String esxPass) {
		parentServiceInst = serviceInstance;
		this.esxUserID = esxUserID;
		this.esxPass = esxPass;
		hostIP = new ArrayList<String>();
		hostSystem = (HostSystem) VcInventory.getMo(parentServiceInst, esxMoref);

		if (VcInventory.hostHealthy(hostSystem))
			heathly = true;

		// Walks up the parent chain and stops at the first Datacenter; if none exists, datacenter
		// stays null.
		for (ManagedEntity parent = hostSystem.getParent(); parent != null; parent = parent.getParent()) {
			if (parent.getMOR().getType().equals("Datacenter")) {
				this.datacenter = (Datacenter) parent;
				break;
			}
		}
	}

	/**
	 * Connect to host.
	 */
	public void connectToHost() throws RemoteException {

		boolean connected = false;

		if (VcInventory.hostHealthy(hostSystem)) {
			heathly = true;

			workerServiceInst = null;
			// The instanceof test also rejects a null array, so a host without console NICs adds
			// nothing here.
			if (hostSystem.getConfig().getNetwork().getConsoleVnic() instanceof HostVirtualNic[]) {
				HostVirtualNic[] phn = (HostVirtualNic[]) hostSystem.getConfig().getNetwork().getConsoleVnic();
				for (HostVirtualNic nic : phn) {
					hostIP.add(nic.getSpec().getIp().getIpAddress());
				}
			}

			connected = makeConnection();

			// A true result means some address answered HTTP 500, so trying more addresses with
			// the same credentials is skipped and a credential error is raised.
			if (workerServiceInst == null) {
				if (connected) {
					throw new RemoteException("Internal Server Error, likely an invalid username or password.");
				}
				// Console addresses stay in the list, so the second makeConnection retries them
				// before reaching these vnic addresses.
				if (hostSystem.getConfig().getNetwork().getVnic() instanceof HostVirtualNic[]) {
					HostVirtualNic[] phn = (HostVirtualNic[]) hostSystem.getConfig().getNetwork().getVnic();
					for (HostVirtualNic nic : phn) {
						hostIP.add(nic.getSpec().getIp().getIpAddress());
					}
				}

				connected = makeConnection();
				if (workerServiceInst == null) {
					if (connected) {
						throw new RemoteException("Internal Server Error, likely an invalid username or password.");
					}
					else {
						throw new RemoteException("Unable to connect to ESX server.");
					}
				}
			}

			// Replaces the ancestor found in the constructor with a Datacenter from the worker
			// session; if several exist, the last one listed wins.
			for (ManagedEntity me : workerServiceInst.getRootFolder().getChildEntity()) {
				if (me.getMOR().getType().equals("Datacenter")) {
					datacenter = (Datacenter) me;
				}
			}
		}
		else {
			throw new RemoteException("Host is not healthy.");
		}
	}

	/**
	 * Connect to host.
	 * 
	 * @return true if a host answered with an internal server error (likely bad credentials), else false.
	 */
	private boolean makeConnection() {
		// Tracks whether any address answered HTTP 500, not whether a connection succeeded;
		// success shows up as a non-null workerServiceInst.
		boolean connected = false;

		for (String ip : hostIP) {

			// Stops at the first address that yields a session, including one kept from an earlier
			// call.
			if (workerServiceInst != null) {
				logger.debug("workerServiceInst is connected to " + esxIp + ".  No need to keep searching.");
				break;
			}
			logger.info("Attempting to connect to ESX server at/named " + ip);
			try {
				workerServiceInst = new ServiceInstance(new URL("https://" + ip + "/sdk"), esxUserID, esxPass, false);
			}
			catch (RemoteException re) {
				if (re.getMessage() != null) {
					// A 500 reply is treated as a credential rejection; refused connections and
					// other failures only log and move on to the next address.
					if (re.getMessage().contains("HTTP response code: 500")) {
						logger.error("Unable to connect to ESX with " + ip + " and " + esxUserID + ".  Internal Server Error, likely an invalid username or password.");
						connected = true;
					}
					else if (re.getMessage().contains("Connection refused")) {
						logger.error("Unable to connect to ESX with " + ip + " and " + esxUserID + ". Connection refused.");
					}
					else {
						logger.error("Unable to connect to ESX with " + ip + " and " + esxUserID + ".", re);
					}
				}
				else {
					logger.error("Unable to connect to ESX with " + ip + " and " + esxUserID + ".", re);
				}
			}
			catch (Exception e) {
				logger.error("Unable to connect to ESX with " + ip + " and " + esxUserID + ".", e);
			}

			if (workerServiceInst != null) {
				// Records which address produced the live session.
				esxIp = ip;
				logger.info("Connected to ESX: " + ip + ".  Version: " + workerServiceInst.getAboutInfo().getVersion() + " Build: " + workerServiceInst.getAboutInfo().getBuild()
						+ " API: " + workerServiceInst.getAboutInfo().getApiVersion());
			}
		}
		return connected;
	}

	/**
	 * Method to create a virtual disk
	 * 
	 * @param adapterType - adapterType
	 * @param diskType - diskType
	 * @param capacityKb - size of disk
	 * @param path - Path name for disk
	 */
	public void createVirtualDisk(String adapterType, String diskType, Long capacityKb, String path) throws RemoteException {
		// Throws NullPointerException if connectToHost has not succeeded, since workerServiceInst
		// is still null.
		VirtualDiskManager vdm = workerServiceInst.getVirtualDiskManager();

		FileBackedVirtualDiskSpec spec = new FileBackedVirtualDiskSpec();
		spec.setAdapterType(adapterType);
		spec.setDiskType(diskType);
		spec.setCapacityKb(capacityKb);

		Task task = null;
		try {
			logger.debug("Creating " + path + " in " + datacenter.getName());
			// Each fault is logged with the path and rethrown unchanged.
			task = vdm.createVirtualDisk_Task(path, datacenter, spec);
		}
		catch (FileFault e) {
			logger.error("FileFault: " + path);
			throw (e);
		}
		catch (RuntimeFault e) {
			logger.error("RuntimeFault: " + path);
			throw (e);
		}
		catch (RemoteException e) {
			logger.error("RemoteException: " + path, e);
			throw (e);
		}

		// Blocks until the task ends, so the task result logged below is final.
		VcInventory.waitOnTask(task);

		TaskInfo ti = task.getTaskInfo();
		logger.debug(ti.getResult());
	}

	public String getEsxIp() {
		return esxIp;
	}

	public String getEsxUserID() {
		return esxUserID;
	}

	public boolean isHeathly() {
		return heathly;
	}

	public List<String> getHostIP() {
		return hostIP;
	}

	public HostSystem getHostSystem() {
		return hostSystem;
	}

}
