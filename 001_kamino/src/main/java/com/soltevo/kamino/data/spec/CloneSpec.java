/*
 * Serializable description of one clone request. It holds the template and container morefs, a map
 * from each clone name to its VmSpec, and the file specs. Optional settings cover the destination
 * folder, transform, hardware overrides, boot rate and quiesce flags. The two validating
 * constructors fill the required fields, while the no-arg constructor leaves everything to the
 * setters. toString summarizes the spec and needs clones and files to be set.
 */
package com.soltevo.kamino.data.spec;

import java.io.Serializable;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CloneSpec implements Serializable {
	/**
	 * Intended values for vmTransform; setVmTransform does not restrict its argument to these two.
	 */
	public static final String TRANSFORM_SPARSE = "sparse";
	public static final String TRANSFORM_FLAT = "flat";
	
    private String             templateMoref;
    private String             snapshotMoref;
    private String             containerMoref;
    /**
     * Keyed by clone name, so each name appears at most once.
     */
    private Map<String, VmSpec> clones;
    private List<VmFileSpec>   files;
    private ConnectionBrokerSpec connBroker;
	private String 				destVmFolderMoref;
	private String				vmTransform;
	private String				hardwareVersion;
	private Long				memMB;
	private Integer				numberCPU;
	/**
	 * The only field with a default; every other optional field stays null until set, so callers
	 * that unbox them must handle null.
	 */
	private Integer				bootsPerMinute = 0;
	private Boolean				quiesceIfPoweredOn;
	private Boolean 			useUnquiescedOK;
	
	private static final long serialVersionUID = 5388071139023898710L;

	/** Default no-arg constructor. */
    public CloneSpec()
    {
        
    }

    /**
     * Each required argument passes through SpecUtil.notNull, and the returned value is stored.
     * snapshotMoref and all optional fields stay unset.
     */
    public CloneSpec(String templateMoref, String containerMoref,
    	    Map<String, VmSpec> clones,
    	    List<VmFileSpec> files) {
    	super();
    	this.templateMoref = SpecUtil.notNull(templateMoref, "templateMoref");
    	this.containerMoref = SpecUtil.notNull(containerMoref, "containerMoref");
    	this.clones = SpecUtil.notNull(clones, "clones");
    	this.files = SpecUtil.notNull(files, "files");
    }

    /**
     * Spreads one shared VmSpec over a list of names. For names ["a","b","a"] the map gets two
     * entries, a and b, both pointing at the same VmSpec instance, so changing that spec affects
     * every clone.
     */
    public CloneSpec(String templateMoref, String containerMoref,
            List<String> cloneNames, VmSpec virtualMachineSpec,
            List<VmFileSpec> files) {
    	// A null templateMoref throws IllegalStateException before any other argument is checked.
    	if (templateMoref != null) {
	    	this.templateMoref = SpecUtil.notNull(templateMoref, "templateMoref");
	    	this.containerMoref = SpecUtil.notNull(containerMoref, "containerMoref");
	    	SpecUtil.notNull(virtualMachineSpec, "virtualMachineSpec");
	    	SpecUtil.notNull(cloneNames, "cloneNames");
	    	// A fresh HashMap, so the caller's name list is not kept; an empty list gives an empty
	    	// map.
	    	clones = new HashMap<String, VmSpec>();
	    	for (String name : cloneNames) {
	    		clones.put(name, virtualMachineSpec);
	    	}
	    	this.files = SpecUtil.notNull(files, "files");
    	} else throw new IllegalStateException("templateMoref can not be null");
    }

    /**
     * @return the templateMoref
     */
    public String getTemplateMoref() {
        return templateMoref;
    }
    
    /**
     * @return the containerMoref
     */
    public String getContainerMoref() {
        return containerMoref;
    }

	/**
	 * @return the clones
	 */
	public Map<String, VmSpec> getClones() {
		// Returns the live map, so caller changes alter this spec.
		return clones;
	}

	/**
	 * @return the files
	 */
	public List<VmFileSpec> getFiles() {
		// Returns the live list, with the same aliasing as getClones.
		return files;
	}

	/**
	 * @param templateMoref the templateMoref to set
	 */
	public void setTemplateMoref(String templateMoref) {
		this.templateMoref = templateMoref;
	}

	/**
	 * @param containerMoref the containerMoref to set
	 */
	public void setContainerMoref(String containerMoref) {
		this.containerMoref = containerMoref;
	}

	/**
	 * @param clones the clones to set
	 */
	public void setClones(Map<String, VmSpec> clones) {
		this.clones = clones;
	}

	/**
	 * @param files the files to set
	 */
	public void setFiles(List<VmFileSpec> files) {
		this.files = files;
	}
	
	/**
     * @param connBroker            the connBroker to set
     */
    public void setConnBroker(ConnectionBrokerSpec             connBroker) {
        this.connBroker = connBroker;
    }

    /**
     * @return the ConnectionBrokerSpec
     */
    public ConnectionBrokerSpec             getConnBroker() {
        return connBroker;
    }

	public void setDestVmFolderMoref(String destVmFolderMoref) {
		this.destVmFolderMoref = destVmFolderMoref;
	}

	public String getDestVmFolderMoref() {
		return destVmFolderMoref;		
	}

	public void setVmTransform(String vmTransform) {
		this.vmTransform = vmTransform;
	}

	public String getVmTransform() {
		return vmTransform;
	}

	public void setHardwareVersion(String hardwareVersion) {
		this.hardwareVersion = hardwareVersion;
	}

	public String getHardwareVersion() {
		return hardwareVersion;
	}

	public void setSnapshotMoref(String snapshotMoref) {
		this.snapshotMoref = snapshotMoref;
	}

	public String getSnapshotMoref() {
		return snapshotMoref;
	}
	
	public Long getMemMB() {
		return memMB;
	}

	public void setMemMB(Long memMB) {
		this.memMB = memMB;
	}

	public Integer getNumberCPU() {
		return numberCPU;
	}

	public void setNumberCPU(Integer numberCPU) {
		this.numberCPU = numberCPU;
	}

	public Integer getBootsPerMinute() {
		return bootsPerMinute;
	}

	public void setBootsPerMinute(Integer bootsPerMinute) {
		this.bootsPerMinute = bootsPerMinute;
	}
	
	/**
	 * Returns the wrapper, which is null unless set; a caller using it as a boolean condition must
	 * guard against null.
	 */
	public Boolean isQuiesceIfPoweredOn() {
		return quiesceIfPoweredOn;
	}

	public void setQuiesceIfPoweredOn(Boolean quiesceIfPoweredOn) {
		this.quiesceIfPoweredOn = quiesceIfPoweredOn;
	}

	/**
	 * Also null unless set, with the same unboxing caution as isQuiesceIfPoweredOn.
	 */
	public Boolean isUseUnquiescedOK() {
		return useUnquiescedOK;
	}

	public void setUseUnquiescedOK(Boolean useUnquiescedOK) {
		this.useUnquiescedOK = useUnquiescedOK;
	}
	
	@Override
	public String toString() {
		StringBuilder out = new StringBuilder("CloneSpec: ");
		
		out.append("\n templateMoref: " + getTemplateMoref());
		out.append("\n containerMoref: " + getContainerMoref());
		out.append("\n snapshotMoref: " + getSnapshotMoref());
		out.append("\n destVmFolderMoref: " + getDestVmFolderMoref());
		out.append("\n vmTransform: " + getVmTransform());
		// Prints only counts for clones and files, not their contents.
		out.append("\n number of clones: " + clones.keySet().size());
		out.append("\n number of files: " + files.size());		
		out.append("\n hardware mem overide: " + getMemMB());
		out.append("\n hardware cpu overide: " + getNumberCPU());
		
		return out.toString();
	}
}
