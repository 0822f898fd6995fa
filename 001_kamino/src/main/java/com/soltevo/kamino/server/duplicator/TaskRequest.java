/*
 * Carries the inputs for one task: an action string, the clone name, disk paths, integer-keyed
 * SCSI controllers and VMDK files, the clone source, a container reference, the datastore
 * reference, a VM spec and an optional tools version. All fields are set in a constructor and only
 * read afterwards. The template moref and NVRAM file are fetched from the clone source on each
 * call.
 */
package com.soltevo.kamino.server.duplicator;

import com.soltevo.kamino.data.spec.VmSpec;
import com.vmware.vim25.ManagedObjectReference;
import com.vmware.vim25.VirtualSCSIController;

import java.util.List;
import java.util.Map;

class TaskRequest {

	private final String action;
	private final String cloneName;
	private final List<String> diskPaths;
	private final Map<Integer, VirtualSCSIController> vcontrollers;
	private final Map<Integer, VmdkFile> vdisks;
	private final VmCloneSource template;
	private final String containerMoref;
	private final ManagedObjectReference datastoreMOR;
	private final VmSpec vmSpec;
	/**
	 * Not final because only the second constructor assigns it; requests built with the first
	 * constructor report 0.
	 */
	private int toolsVersion;
	
	/**
	 * Stores every argument as given, with no null checks or defensive copies, so the getters hand
	 * back the caller's own list and map instances.
	 */
	public TaskRequest(String action, String cloneName, List<String> diskPaths,
			Map<Integer, VirtualSCSIController> vcontrollers,
			Map<Integer, VmdkFile> vdisks,
			VmCloneSource template, String containerMoref, ManagedObjectReference datastoreMOR, VmSpec vmSpec) {

		super();

		this.action = action;
		this.cloneName = cloneName;
		this.diskPaths = diskPaths;
		this.template = template;
		this.containerMoref = containerMoref;
		this.vcontrollers = vcontrollers;
		this.vdisks = vdisks;
		this.datastoreMOR = datastoreMOR;
		this.vmSpec = vmSpec;
	}

	public TaskRequest(String action, String cloneName, List<String> diskPaths,
			Map<Integer, VirtualSCSIController> vcontrollers,
			Map<Integer, VmdkFile> vdisks,
			VmCloneSource template, String containerMoref, ManagedObjectReference datastoreMOR,
			VmSpec vmSpec, int toolsVersion) {

		super();

		this.action = action;
		this.cloneName = cloneName;
		this.diskPaths = diskPaths;
		this.template = template;
		this.containerMoref = containerMoref;
		this.vcontrollers = vcontrollers;
		this.vdisks = vdisks;
		this.datastoreMOR = datastoreMOR;
		this.vmSpec = vmSpec;
		this.toolsVersion = toolsVersion;
	}
	
	public String getAction() {

		return action;
	}

	public String getCloneName() {

		return this.cloneName;
	}

	public List<String> getDiskPaths() {

		return diskPaths;
	}

	/**
	 * Reads the moref from the clone source at call time, and returns null when no source was
	 * supplied.
	 */
	public String getTemplateMoref() 
	{
		if (template != null)
		{
			return template.getCopyMoref(); 
		}
		return null;
	}

	public String getContainerMoref() {

		return containerMoref;
	}

	public ManagedObjectReference getDatastoreMOR() {

		return this.datastoreMOR;
	}

	public Map<Integer, VmdkFile> getVmdkFiles() {

		return vdisks;
	}

	public Map<Integer, VirtualSCSIController> getVcontrollers() {

		return vcontrollers;
	}

	public VmCloneSource getTemplate() {

		return template;
	}

	/**
	 * @return the tools version
	 */
	public int getToolsVersion() {
		return toolsVersion;
	}

	/**
	 * Iterates diskPaths and vdisks directly, so both must be non-null. The templateMoref line
	 * appears only when a clone source exists and yields a non-null moref.
	 */
	@Override
	public String toString() 
	{
		StringBuilder builder = new StringBuilder("TaskRequest:\n");

		builder.append("cloneName: " + cloneName + "\ndisks: [");
		for (String disk : diskPaths)
		{
			builder.append(" " + disk);
		}
		if (getTemplateMoref() != null)
		{
			builder.append("]\ntemplateMoref: " + getTemplateMoref() + "\n");
		}
		builder.append("containerMoref: " + containerMoref + "\n");
		builder.append("vmSpec: " + vmSpec + "\n");

		for (VmdkFile v : this.vdisks.values())
		{
			builder.append("vdisk: " + v);
		}
		return builder.toString();
	}

	public VmSpec getVmSpec() {
		return this.vmSpec;
	}

	/**
	 * Follows the same rule as getTemplateMoref: null when there is no clone source.
	 */
	public String getNvramFile() {
		if (template != null)
		{
			return template.getNvramFile();
		}
		return null;
	}
}
