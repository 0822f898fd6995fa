/*
 * Carries the inputs of one task in a single object: an action, a clone name, disk paths,
 * controllers and disks keyed by Integer, template and container morefs, a datastore reference and
 * a controller. The constructor sets them once and the getters read them back.
 */
package com.soltevo.kamino.server.duplicator;

import com.soltevo.kamino.server.jzapi.Controller;
import com.vmware.vim25.ManagedObjectReference;
import com.vmware.vim25.VirtualSCSIController;

import java.util.ArrayList;
import java.util.TreeMap;

/*
 * Bundles the parameters of a task into one object that can be passed
 * around.
 */
class TaskRequest
{
	/**
	 * No argument is checked, so any field may be null.
	 */
	private String action; 
	private String cloneName;
	private ArrayList<String> diskPaths;
	private TreeMap<Integer, VirtualSCSIController> vcontrollers;
	private TreeMap<Integer, VmdkFile> vdisks;
	private String templateMoref;
	private String containerMoref;
	private ManagedObjectReference datastoreMOR;
	private Controller filer;


	public TaskRequest(String action,
		String cloneName,
		ArrayList<String> diskPaths,
		TreeMap<Integer, VirtualSCSIController> vcontrollers,
		TreeMap<Integer, VmdkFile> vdisks,
		String templateMoref,
		String containerMoref, 
		ManagedObjectReference datastoreMOR, Controller filer)
	{
		this.action = action;
		this.cloneName = cloneName;
		// Lists and maps are kept by reference, not copied, so later changes the caller makes show
		// through the getters.
		this.diskPaths = diskPaths;
		this.templateMoref = templateMoref;
		this.containerMoref = containerMoref;
		this.vcontrollers = vcontrollers;
		this.vdisks = vdisks;
		this.datastoreMOR = datastoreMOR;
		this.filer = filer;
	}
	
	public String getAction() {
		return action;
	}

	public String getCloneName() {
		return cloneName;
	}
	
	public Controller getFiler() {
		return filer;
	}

	public ArrayList<String> getDiskPaths() {
		return diskPaths;
	}

	public String getTemplateMoref() {
		return templateMoref;
	}

	public String getContainerMoref() {
		return containerMoref;
	}

	public ManagedObjectReference getDatastoreMOR() {
		return datastoreMOR;
	}

	/**
	 * TreeMap keeps its keys sorted, so iterating this map or getVcontrollers visits entries in
	 * ascending Integer key order.
	 */
	public TreeMap<Integer, VmdkFile> getVmdkFiles() {
		return vdisks;
	}
	public TreeMap<Integer, VirtualSCSIController> getVcontrollers() {
		return vcontrollers;
	}
}
