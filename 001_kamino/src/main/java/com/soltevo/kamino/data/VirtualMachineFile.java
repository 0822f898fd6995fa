/*
 * Describes one file belonging to a virtual machine: its name, size in bytes, disk id and mode,
 * datastore, sparse and punchable flags and parent name. VirtualMachine relies on
 * isConfigurationFile and isSparse to decide whether a VM is entirely sparse or flat, and on
 * getSize for its file total.
 */
package com.soltevo.kamino.data;

import java.io.Serializable;

/**
 * Holds information regarding a VM's file and its disk usage.
 */
public class VirtualMachineFile implements Serializable
{
    private static final long serialVersionUID = -942604448398050965L;

    public static final long VMX_FILE_SIZE = 4_096; // The approx size of a VMX file

    private String name;
    private int diskId;
    private String diskMode;
    private long size;
    private Datastore datastore;
    private boolean sparse;
    private boolean punchable;
    private String parentName;

    public VirtualMachineFile()
    {
    }

    public VirtualMachineFile(String name, long size)
    {
        // Files built with only a name and size are treated as flat.
        this(name, size, false);
    }

    public VirtualMachineFile(String name, long size, boolean sparse)
    {
        this.name = name;
        this.size = size;
        this.sparse = sparse;
    }

    public String getName()
    {
        return name;
    }

    public void setName(String name)
    {
        this.name = name;
    }

    public int getDiskId()
    {
        return diskId;
    }

    public void setDiskId(int diskId)
    {
        this.diskId = diskId;
    }

    public String getDiskMode()
    {
        return diskMode;
    }

    public void setDiskMode(String diskMode)
    {
        this.diskMode = diskMode;
    }

    public long getSize()
    {
        return size;
    }

    public double getSizeInGBs()
    {
        // Divides bytes by 1024 three times in double: 5368709120 bytes gives 5.0.
        return size / 1024.0 / 1024.0 / 1024.0;
    }

    public void setDatastore(Datastore datastore)
    {
        this.datastore = datastore;
    }

    public Datastore getDatastore()
    {
        return datastore;
    }

    public void setSparse(boolean sparse)
    {
        this.sparse = sparse;
    }

    public boolean isSparse()
    {
        return sparse;
    }

    public boolean isConfigurationFile()
    {
        // The literal name "Configuration File" is accepted as well as file extensions.
        if (name.equals("Configuration File"))
        {
            return true;
        }
        else
        {
            // Substring match, so ".vmx" or ".vmtx" anywhere in the name counts, not only at the
            // end.
            return name.contains(".vmx") || name.contains(".vmtx");
        }
    }

    public void setPunchable(boolean punchable)
    {
        this.punchable = punchable;
    }

    public boolean isPunchable()
    {
        return punchable;
    }

    public void setParentName(String parentName)
    {
        this.parentName = parentName;
    }
    
    public String getParentName()
    {
        return parentName;
    }
}
