/*
 * Records one snapshot of a virtual machine: its name, moref, parent moref, creation time and
 * whether it was quiesced. Identity rests on the moref alone, since equals and hashCode both
 * ignore every other field. VirtualMachine keeps a list of these objects and prints each one
 * through toString.
 */
package com.soltevo.kamino.data;

import java.io.Serializable;
import java.util.Date;

/**
 * Holds information regarding a VM's snapshots.
 */
public class VirtualMachineSnapShot implements Serializable
{
    private static final long serialVersionUID = -5620145855434507509L;

    private String name;
    private String moref;
    private String parentMoref;
    private Date createTime;
    private boolean quiesced;

    public void setName(String name)
    {
        this.name = name;
    }

    public String getName()
    {
        return name;
    }

    public void setMoref(String moref)
    {
        this.moref = moref;
    }

    public String getMoref()
    {
        return moref;
    }

    public void setParentMoref(String parentMoref)
    {
        this.parentMoref = parentMoref;
    }

    public String getParentMoref()
    {
        return parentMoref;
    }

    public void setCreateTime(Date createTime)
    {
        this.createTime = createTime;
    }

    public Date getCreateTime()
    {
        return createTime;
    }

    public void setQuiesced(boolean quiesced)
    {
        this.quiesced = quiesced;
    }

    public boolean isQuiesced()
    {
        return quiesced;
    }

    @Override
    public int hashCode()
    {
        final int prime = 31;
        int result = 1;
        // Hashes only the moref, matching equals; a null moref hashes to 31 × 1 + 0 = 31.
        result = prime * result + ((moref == null) ? 0 : moref.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj)
    {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        // Uses an exact class comparison, so an instance of a subclass never equals a plain
        // snapshot.
        if (getClass() != obj.getClass())
            return false;
        VirtualMachineSnapShot other = (VirtualMachineSnapShot)obj;
        // Two snapshots that both have a null moref are equal, and snapshots with the same moref
        // are equal even when their names or times differ.
        if (moref == null)
        {
            if (other.moref != null)
                return false;
        }
        else
            if (!moref.equals(other.moref))
                return false;
        return true;
    }

    @Override
    public String toString()
    {
        return "(VirtualMachineSnapShot) moref=" + moref + ", name=" + name + ", quiesced=" + quiesced + ", createTime=" + createTime + ", parentMoref=" + parentMoref + ".";
    }
}
